/*
 * Keeps a TCP connection to a configurable remote address and port using two repeating AsyncTask
 * loops. The send task owns the socket: it reopens it whenever the target changes or a stream has
 * been cleared, then writes queued packets. The receive task reads the shared input stream into
 * receivedBytes. updateAddress sets the target and wakes the send task.
 */
package com.garleno.sharedlibrary.ip;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.CircularByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;

public class TcpIo {
	//Read
	public CircularByteBuffer receivedBytes = new CircularByteBuffer();
	private String remoteAddressString = null;
	private InetAddress remoteAddress = null;
	private int remotePort = -1;
	public Exception error = null;
	public long lastTimeReceivedBytes = 0;
	/**
	 * Reads everything the stream currently delivers, then returns so the task can run again.
	 */
	private AsyncTask receiveBytesTask = new AsyncTask(1L) {
		byte[] receiveByteBuffer = new byte[256];
		@Override
		protected void task() {
			// A local copy is taken because the send task may close and replace inputStream at any
			// time.
			InputStream readInputStream = inputStream;
			if(readInputStream!=null) {
				//read from input stream. If positive, add to receivedBytes object.
				try {
					int numReadBytes = readInputStream.read(receiveByteBuffer);
					while(numReadBytes>0) {
						lastTimeReceivedBytes = System.currentTimeMillis();
						receivedBytes.add(receiveByteBuffer, numReadBytes);
						
						numReadBytes = readInputStream.read(receiveByteBuffer);
					}
					// A return of -1 means the peer closed the stream; the identity check avoids
					// clearing a newer stream the send task opened meanwhile, and clearing it
					// makes the send task reconnect on its next run.
					if(numReadBytes<0 && inputStream==readInputStream) {
						inputStream = null;
					}
				}
				catch(Exception e) {
					error = e;
					if(inputStream==readInputStream) {
						inputStream = null;
					}
				}
			}
			else {
				if(remotePort < 0) { //Only kill the task if the destination has also been set to null (so it isn't going to turn back on anytime soon)
					receiveBytesTask.stop();
				}
			}
		}
	};
	
	//Write
	public CircularPacketBuffer packetsToSend = new CircularPacketBuffer(10, 6000);
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private AsyncTask sendBytesTask = new AsyncTask(1L) {
		private Socket localSocket = null;
		private InetAddress socketRemoteAddress = null;
		private int socketRemotePort = -1;
		@Override
		protected void task() {
			// The target is read once into locals so the socket opened below and the values
			// recorded for it agree even if updateAddress changes the fields during this run.
			int desiredRemotePort = remotePort;
			InetAddress desiredRemoteAddress = remoteAddress;
			if((socketRemotePort != remotePort) || (desiredRemoteAddress != socketRemoteAddress) || (inputStream==null) || (outputStream==null)) {
				//Cleanup the old connection
				if(inputStream!=null) {
					try {
						inputStream.close();
					} catch(Exception e) {}
				}
				if(outputStream!=null) {
					try {
						outputStream.close();
					} catch(Exception e) {}
				}
				if(localSocket!=null) {
					try {
						localSocket.close();
					} catch(Exception e) {}
				}
				localSocket = null;
				outputStream = null;
				inputStream = null;
				
				//Setup a new connection
				if(desiredRemoteAddress == null) {
					stop(); //the desired port is also -1, so wait until this thread is started until a new destination is specified
				} else {
					try {
						localSocket = new Socket(desiredRemoteAddress, desiredRemotePort);
						outputStream = localSocket.getOutputStream();
						inputStream = localSocket.getInputStream();
						error = null;
						socketRemoteAddress = desiredRemoteAddress;
						socketRemotePort = desiredRemotePort;
						// Receiving starts only once inputStream exists for the receive task to
						// read.
						receiveBytesTask.start();
					} catch(Exception e) {
						error = e;
						if(inputStream!=null) {
							try {
								inputStream.close();
							} catch(Exception e2) {}
						}
						if(outputStream!=null) {
							try {
								outputStream.close();
							} catch(Exception e2) {}
						}
						if(localSocket!=null) {
							try {
								localSocket.close();
							} catch(Exception e2) {}
						}
						localSocket = null;
						outputStream = null;
						inputStream = null;
						receiveBytesTask.stop();
					}
				}
			}
			
			//Try sending a packet
			if(outputStream!=null) {
				// At most one packet is written per run; the rest wait in the queue, which drops
				// its oldest entry when an eleventh is added to the 10 it holds.
				CircularPacketBufferPacket packetToSend = packetsToSend.removeFirst();
				if(packetToSend!=null) {
					try {
						outputStream.write(packetToSend.payload, 0, packetToSend.numBytes);
					}
					catch(Exception e) {
						// With outputStream null, the next run closes everything and rebuilds the
						// connection; the packet just removed is not requeued.
						outputStream = null;
						error = e;
					}
				}
			}
		}
	};
	
	public void updateAddress(int remotePort, String remoteAddressString) {
		// Strings are compared by reference, so the same string object means only a port change is
		// acted on.
		if(this.remoteAddressString==remoteAddressString) {
			if(this.remotePort != remotePort) {
				this.remotePort = remotePort;
				sendBytesTask.start();
			}
		} else {
			this.remotePort = remotePort;
			if(remotePort<0) {
				this.remoteAddressString = null;
				this.remoteAddress = null;
			} else {
				try {
					this.remoteAddressString = remoteAddressString;
					this.remoteAddress = Inet4Address.getByName(remoteAddressString);
				} catch (Exception e) {
					this.remoteAddressString = null;
					this.remoteAddress = null;
					error = e;
				}
				sendBytesTask.start(); //thread will shutoff automatically if the port is positive but the IP address couldn't be converted to an internet address
			}
		}
	}
	
	public void sendBytes(byte[] array, int start, int end) {
		// No address or port is stored, as the open socket already fixes the destination.
		packetsToSend.addIp(array, start, end, null, -1);
	}
}
