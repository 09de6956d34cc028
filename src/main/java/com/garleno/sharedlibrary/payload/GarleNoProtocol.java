/*
 * Frames the binary payload link and checks each frame's integrity. parsePacket works on the front
 * of a shared CircularByteBuffer. It discards bytes until a 0xDA start byte, reads a five-byte
 * header, and checks a two-byte Fletcher-16 trailer. It returns the packet type, or a negative
 * code that the caller uses to decide whether to wait for more data. On success the frame stays in
 * the buffer so the caller can decode it and then remove it.
 */
package com.garleno.sharedlibrary.payload;

import com.garleno.sharedlibrary.CircularByteBuffer;

public class GarleNoProtocol
{
	private String parsingProblem = "Hasn't parsed anything yet";
	private int supportedVersion = 1;
	public int previousSequenceNumber = -1;
    public long numPacketsParsed = 0;
	
	/**
	 * Sums bytes start to end-1, XORing each with 218 (the same value as 0xDA) before adding. The
	 * result is sum2*256+sum1, with each sum kept in 0..254, so the largest value is 65278. This
	 * overload reads through the buffer's get and otherwise matches the array version.
	 */
	public static int Fletcher16(CircularByteBuffer buffer, int start, int end)
	{
		int sum1 = 0;
		int sum2 = 0;
		
		for (int i = start; i < end; i++)
		{
			sum1 = (sum1 + ((218 ^ buffer.get(i)) & 0xFF)) % 255;
			sum2 = (sum2 + sum1) % 255;
		}
		
		return (sum2 << 8) + sum1;
	}
	
	public static int Fletcher16(byte [] bytes, int start, int end)
	{
		int sum1 = 0;
		int sum2 = 0;
		
		for (int i = start; i < end; i++)
		{
			// The & 0xFF keeps the low 8 bits of the sign-extended Java byte. For example, a byte
			// of 0xDA XORs to 0 and adds nothing, while a byte of 0x00 adds 218, giving
			// 218*256+218 = 56026 for a one-byte range.
			sum1 = (sum1 + ((218 ^ bytes[i]) & 0xFF)) % 255;
			sum2 = (sum2 + sum1) % 255;
		}
		
		return (sum2 << 8) + sum1;
	}
	
	public String getParsingProblem()
	{
	    return parsingProblem;
	}
	
	/**
	 * Returns -1 when fewer than 6 bytes remain, -2 when the frame is incomplete, -3 for a newer
	 * version, otherwise the type byte (0..255). Only the -3 case removes the frame; the caller
	 * must remove readLength bytes after a non-negative result.
	 */
	public int parsePacket(CircularByteBuffer buffer)
	{
	    // Delete superfluous bytes
	    while (buffer.size() > 0)
	    {
	        int startByte = buffer.getU8(0);

	        if ((startByte != 0xDA))
	        {
	            buffer.removeFirstByte();
	            continue;
	        }
	        else
	        {
	            break;
	        }
	    }
	    
	    if (buffer.size() < 6)
	    {
	        parsingProblem = "Not enough data for header and trailer: " + buffer.size();
	        return -1;
	    }
	    
		int startByte     = buffer.getU8(0);
		// The length byte counts the whole frame, header and checksum included, so the checksum
		// sits in its last two bytes.
		int readLength    = buffer.getU8(1);
		int sequenceNumber = buffer.getU8(2);
		int versionNumber = buffer.getU8(3);
		int packetType =    buffer.getU8(4);
		
		if (startByte != 0xDA)
		{
		    parsingProblem = "Received Start Byte: " + buffer.getU8(0);
		    buffer.removeFirstByte();
		    return parsePacket(buffer);
		}
		
		if (readLength < 6)
		{
		    parsingProblem = "Read Length too short for header and trailer: " + readLength;
		    // Dropping one byte and recursing resyncs on the next 0xDA, which skips a false start
		    // byte inside garbage.
		    buffer.removeFirstByte();
		    return parsePacket(buffer);
		}
		
		if (readLength > buffer.size())
		{
			parsingProblem = "Read Length: " + buffer.getU8(1) + " Actual Length: " + buffer.size();
			// Nothing is removed here, so the partial frame is kept and completed by later
			// appends.
			return -2; // Not enough data yet
		}
		
		int crc = buffer.getU16(readLength - 2);
		int crcCalc = Fletcher16(buffer, 0, readLength - 2);
		
		if (crc != crcCalc)
		{
		    parsingProblem = "Received Checksum: " + crc + "  Calculated Checksum: " + crcCalc;
			buffer.removeFirstByte();
			return parsePacket(buffer);
		}
		
		if (versionNumber > supportedVersion)
    	{
		    parsingProblem = "Unsupported protocol version: " + versionNumber;
		    previousSequenceNumber = sequenceNumber;
    	    // The frame is valid but newer than supportedVersion, so it is consumed whole instead
    	    // of resynced byte by byte.
    	    buffer.removeFirstBytes(readLength);
    		return -3;
    	}
		
		previousSequenceNumber = sequenceNumber;
		parsingProblem = "Success, packet type: " + packetType;
		// Counts only frames returned as a type, not rejected or incomplete ones.
		++numPacketsParsed;
		return packetType;
    }
}
