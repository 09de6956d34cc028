package com.garleno.sharedlibrary.ip;

import java.net.InetAddress;

//This doesn't keep "unused" CircularPacketBufferPackets in memory, it just overwrites the ones that have been removed from the
	//packet buffer and can be reused
public class CircularPacketBuffer {
	/**
	 * Every slot is allocated once here and then reused, so adding never allocates. A packet
	 * returned by removeFirst() or get() is the slot itself, and later adds overwrite it once the
	 * ring wraps onto it.
	 */
	private CircularPacketBufferPacket[] packets;
	private int removeLocation;
	private int addLocation;
	private int size;
	
	public CircularPacketBuffer(int maxNumPackets, int packetPayloadSizeBytes) {
		removeLocation = 0;
		addLocation = 0;
		size = 0;
		packets = new CircularPacketBufferPacket[maxNumPackets];
		for(int i = 0; i < packets.length; i++) {
			packets[i] = new CircularPacketBufferPacket(packetPayloadSizeBytes);
		}
	}
	
	public synchronized CircularPacketBufferPacket removeFirst() {
		CircularPacketBufferPacket packet = null;
		if(size > 0) {
			packet = get(0);
			removeLocation++;
			if(removeLocation >= packets.length) {
				removeLocation = 0;
			}
			size--;
		}
		return packet;
	}
	
	public synchronized void removeAll() {
		size = 0;
		addLocation = 0;
		removeLocation = 0;
	}
	
	/**
	 * When full, addLocation equals removeLocation, so the oldest packet is dropped and its slot
	 * is rewritten. Example with 3 slots and both indexes at 1: removeLocation becomes 2, and slot
	 * 1 takes the new data.
	 */
	public synchronized void add(byte[] payload, int start, int end) {
		if(size == packets.length) {
			//If necessary, remove first element
			removeLocation++;
			if(removeLocation >= packets.length) {
				removeLocation = 0;
			}
			size--;
		}
		//Add new packet
		packets[addLocation].set(payload, start, end);
		addLocation++;
		if(addLocation >= packets.length) {
			addLocation = 0;
		}
		size++;
	}
	
	public synchronized void addIp(byte[] payload, int start, int end, InetAddress address, int port) {
		if(size == packets.length) {
			//If necessary, remove first element
			removeLocation++;
			if(removeLocation >= packets.length) {
				removeLocation = 0;
			}
			size--;
		}
		//Add new packet
		packets[addLocation].setIp(payload, start, end, address, port);
		addLocation++;
		if(addLocation >= packets.length) {
			addLocation = 0;
		}
		size++;
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * Index 0 is the oldest queued packet. Indexes at or past size() reach free slots holding old
	 * data.
	 */
	public CircularPacketBufferPacket get(int index) {
		return packets[(removeLocation+index)%packets.length];
	}
}
