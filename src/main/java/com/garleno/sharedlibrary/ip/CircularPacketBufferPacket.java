/*
 * Holds one reusable packet slot: a payload array sized once at construction, the count of valid
 * bytes in it, and an optional address and port, all overwritten in place by the setters.
 */
package com.garleno.sharedlibrary.ip;

import java.net.InetAddress;

public class CircularPacketBufferPacket {
	//Payload:
	public byte[] payload;
	public int numBytes = 0;
	//IP Address Info:
	public InetAddress address = null;
	public int port = 0;
	
	public CircularPacketBufferPacket(int payloadSize) {
		payload = new byte[payloadSize];
	}
	
	public void copy(CircularPacketBufferPacket other) {
		for(int i = 0; i < other.numBytes; i++) {
			payload[i] = other.payload[i];
		}
		numBytes = other.numBytes;
		address = other.address;
		port = other.port;
	}
	
	//Does "memcpy()" for payload
	public void set(byte[] payload, int start, int end) {
		numBytes = 0;
		// Copying stops at the array's capacity, so a longer range is cut short and numBytes
		// counts only the bytes stored.
		for(int i = start; i < end && i < this.payload.length; i++) {
			this.payload[numBytes] = payload[i];
			numBytes++;
		}
	}
	
	public void setIp(byte[] payload, int start, int end, InetAddress address, int port) {
		numBytes = 0;
		for(int i = start; i < end; i++) {
			this.payload[numBytes] = payload[i];
			numBytes++;
		}
		this.address = address;
		this.port = port;
	}
}
