package com.garleno.sharedlibrary.ip;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.CircularByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UdpIo {
	public CircularByteBuffer receivedBytes = new CircularByteBuffer();
	public DatagramSocket localSocket = null;
	public Exception createSocketError = null;
	private AsyncTask receiveBytesTask = new AsyncTask(1L) {
		// Datagrams longer than 6000 bytes are truncated to this buffer.
		byte[] receivedPacketBuffer = new byte[6000];
		DatagramPacket receivedPacket = new DatagramPacket(receivedPacketBuffer, receivedPacketBuffer.length);
		@Override
		protected void task() {
			// Reads the field once, so a concurrent updateSocket cannot null it mid-loop.
			DatagramSocket receiveSocket = localSocket;
			if(receiveSocket!=null) {
				//keep receiving until the socket times out or fails
				boolean tryNewReceive = true;
				// No timeout is set on the socket here, so receive blocks until a datagram arrives
				// or the socket is closed. Closing it ends the loop with an exception.
				while(tryNewReceive) {
					tryNewReceive = false;
					try {
						receiveSocket.receive(receivedPacket);		
						// Each datagram goes both to receivedPackets, with its sender, and to the
						// receivedBytes stream. receivedPackets keeps only the newest 30.
						receivedPackets.addIp(receivedPacket.getData(), 0, receivedPacket.getLength(), receivedPacket.getAddress(), receivedPacket.getPort());
						receivedBytes.add(receivedPacketBuffer, receivedPacket.getLength());
						lastInetAddressReceivedFrom = receivedPacket.getAddress();
						lastPortReceivedFrom = receivedPacket.getPort();
						lastTimeReceivedPacket = System.currentTimeMillis();
						receiveError = null;
						tryNewReceive = true;
					} catch (SocketTimeoutException e) {
						receiveError = null;
						tryNewReceive = false;
					} catch(Exception e) {
						receiveError = e;
						tryNewReceive = false;
					}
				}
			} else {
				stop(); //only turn off the task if the local socket is not defined
			}
		}
	};
	public CircularPacketBuffer packetsToSend = new CircularPacketBuffer(30, 6000);
	public CircularPacketBuffer receivedPackets = new CircularPacketBuffer(30, 6000);
	public long lastTimeReceivedPacket = 0;
	public Exception receiveError = null;
	public Exception sendError = null;
	public InetAddress lastInetAddressReceivedFrom  = null;	//Set after receiving a packet
	public int lastPortReceivedFrom = -1;					//Set after receiving a packet
	public String defaultDestinationAddressSourceString = null;
	public InetAddress defaultDestinationAddress = null;
	public int defaultDestinationPort = -1;
	
	public void updateSocket(int port) {
		//Close the old socket if one exists, but only if the updated socket is different than the current socket
		if((localSocket==null)||(localSocket.getLocalPort()!=port)) {
			DatagramSocket deleteSocket = localSocket;
			if(deleteSocket!=null) {
				deleteSocket.close();
				deleteSocket.disconnect();
			}
			if(port>0) {
				try {
					// Binds the port on every local address. A failure, such as the port being in
					// use, leaves localSocket null with createSocketError set.
					localSocket = new DatagramSocket(port);
					receiveBytesTask.start();
					sendBytesTask.start();
					receiveError = null;
					sendError = null;
					createSocketError = null;
				} catch (Exception e) {
					localSocket = null;
					createSocketError = e;
				}
			} else {
				localSocket = null;
				createSocketError = null;
			}
		}
	}
	
	public void setDefaultDestination(String defaultDestinationAddressString, int port) {
		defaultDestinationPort = port;
		if(defaultDestinationAddressString != null) {
			// Strings are compared by reference, so equal text in a different String object is
			// resolved again. A failed lookup leaves the address null, and sendBytes then drops
			// packets.
			if(defaultDestinationAddressString != this.defaultDestinationAddressSourceString) {
				try {
					defaultDestinationAddress = InetAddress.getByName(defaultDestinationAddressString);
				} catch(Exception e) {
					defaultDestinationAddress = null;
					sendError = e;
					defaultDestinationAddressString = null;	//not cached, so the next call resolves the name again
				}
			}
		} else {
			defaultDestinationAddress = null;
		}
		defaultDestinationAddressSourceString = defaultDestinationAddressString;	//even if it is null, save that to prevent reconversion
	}
	
	public void setDefaultDestination(InetAddress inetAddress, int port) {
		defaultDestinationPort = port;
		defaultDestinationAddress = inetAddress;
		defaultDestinationAddressSourceString = null;	//no source string is known, so a later string destination is always converted again
	}
	
	public void sendBytes(byte[] array, int start, int end) {
		sendBytes(array, start, end, defaultDestinationAddress, defaultDestinationPort);
	}
	
	public void sendBytes(byte[] array, int start, int end, InetAddress receiverAdress, int port) {
		// Without an address, or with a port outside 0 to 65535, the packet is silently dropped.
		// Otherwise it joins a 30-slot queue that drops its oldest entry when full.
		if((receiverAdress!=null)&&(port>=0)&&(port<=65535)) {
			//Queue the packet
			packetsToSend.addIp(array, start, end, receiverAdress, port);
		}
	}
	
	private AsyncTask sendBytesTask = new AsyncTask(1L) {
		private byte[] sendPacketBuffer = new byte[1000];
		// The 1000-byte buffer is only the initial data. setData points the packet at each queued
		// slot, so this size does not cap outgoing datagrams.
		private DatagramPacket sendPacket = new DatagramPacket(sendPacketBuffer, sendPacketBuffer.length);
		@Override
		protected void task() {
			DatagramSocket sendSocket = localSocket;
			if(sendSocket != null) {
				//Dequeue packets to send and send them
				CircularPacketBufferPacket packetToSend = packetsToSend.removeFirst();
				// Drains the whole queue each run. A failed send is not retried, and sendError
				// reflects only the latest attempt.
				while(packetToSend!=null) {
					sendPacket.setData(packetToSend.payload, 0, packetToSend.numBytes);
					sendPacket.setAddress(packetToSend.address);
					sendPacket.setPort(packetToSend.port);
					try {
						sendSocket.send(sendPacket);
						sendError = null;
					}
					catch (IOException e) {
						sendError = e;
					}
					packetToSend = packetsToSend.removeFirst();
				}
			} else {
				stop(); //only turn off the task if the local socket is not defined
			}
		}
	};
}
