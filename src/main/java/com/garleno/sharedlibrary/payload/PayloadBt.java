/*
 * Adapts Payload to a Bluetooth link. handleBluetoothPackets drains the connection manager chunk
 * by chunk and appends each chunk to dataCopy. Binary frames found by the parser are dispatched by
 * type to the Ignis or water-sampler decoders. The same raw bytes are also scanned for plain-text
 * status blocks that begin with one of two markers. After draining, it lets the detected payload
 * type send any pending command. Nothing is drawn on the map.
 */
package com.garleno.sharedlibrary.payload;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.payload.ignis.IgnisBt;

import java.nio.charset.StandardCharsets;

public class PayloadBt extends Payload
{
    public BluetoothConnectionManager bluetoothConnectionManager;
    
    public IgnisBt ignisBt;
    
    /**
     * Either marker opens a text status block, which is published only when the next marker
     * completes.
     */
    static final byte [] startBytesA = "Uptime".getBytes(StandardCharsets.UTF_8);
    static final byte [] startBytesB = "Drone Amplified Ignis".getBytes(StandardCharsets.UTF_8);
    
    String lastBluetoothStatus = "";
    final StringBuilder statusBeingBuilt = new StringBuilder();
    
    /**
     * Bytes of each marker matched so far; the branches keep at most one of the two nonzero at a
     * time.
     */
    int numStartBytesAFound = 0;
    int numStartBytesBFound = 0;
    
    PayloadBt(BluetoothConnectionManager bluetoothConnectionManager)
    {
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        
        // ignis and ignisBt name the same object; ignisBt exposes the Bluetooth-specific fields.
        ignisBt = new IgnisBt(bluetoothConnectionManager);
        
        this.ignis = ignisBt;
    }
    
    public void handleBluetoothPackets()
    {
        while (bluetoothConnectionManager . hasBytes())
        {
            byte t[] = bluetoothConnectionManager . getBytes();
            
            // Appending before parsing lets a frame split across chunks complete; a -2 result
            // leaves it for the next chunk.
            dataCopy.add(t);
            
            
            int packet = dap.parsePacket(dataCopy);
            // Loops while the parser returns a type. Each handled frame is removed at the bottom,
            // so several frames in one chunk are all processed.
            while (packet >= 0)
            {
                if ((packet == 2) || (packet == 5))
                {
                    boolean result;
                    
                    if (packet == 2)
                    {
                        // The decoder receives dataCopy with the frame still at its front, which
                        // is why removal comes after dispatch.
                        result = ignis.parseIgnisStatusPacketType2(dataCopy);
                        if (result)
                        {
                            payloadType = 1;
                        }
                    }
                    else
                    {
                        result = ignis.parseIgnisStatusPacketType5(dataCopy);
                        if (result)
                        {
                            payloadType = 2;
                        }
                    }
                    
                    if (result)
                    {
                        lastTimeReceivedStatus = System.currentTimeMillis();
                    }
                }
                else if ((packet == 3) || (packet == 6))
                {
                    boolean result;
                    
                    if (packet == 3)
                    {
                        result = ignis.parseIgnisInformationPacketType3(dataCopy);
                        if (result)
                        {
                            payloadType = 1;
                        }
                    }
                    else
                    {
                        // Type 6 goes to both decoders, but only the water-sampler result sets the
                        // info timestamp, and payloadType is not changed.
                        ignis.parseIgnisInformationPacketType6(dataCopy);
                        result = waterSampler.parseWaterSamplerInformationPacketType6(dataCopy);
                    }
                    
                    if (result)
                    {
                        lastTimeReceivedInfo = System.currentTimeMillis();
                    }
                }
                else if (packet == 0xA0)
                {
                    // Water sampler status packet
                    if (waterSampler.parseWaterSamplerStatusPacketTypeA0(dataCopy))
                    {
                        lastTimeReceivedStatus = System.currentTimeMillis();
                        payloadType = 3;
                    }
                }
                
                // Removes by the frame's own length byte, including for types with no handler,
                // which are skipped without effect.
                int readLength = dataCopy.getU8(1);
                dataCopy.removeFirstBytes(readLength);
                
                // A handled binary frame means the bytes gathered so far are not status text.
                statusBeingBuilt.setLength(0);
                
                packet = dap.parsePacket(dataCopy);
            }

            // Runs over every byte of the chunk, binary frames included. Each byte either extends
            // a match of one marker or ends all partial matches.
            for (int i = 0; i < t.length; i++)
            {
                if ((numStartBytesBFound == 0) && (startBytesA[numStartBytesAFound] == t[i]))
                {
                    ++numStartBytesAFound;
                    
                    // On a full match, the text gathered since the previous marker becomes
                    // lastBluetoothStatus. The builder is reseeded with the marker, so each
                    // published block starts with marker text such as "Uptime".
                    if (numStartBytesAFound == startBytesA.length)
                    {
                        lastBluetoothStatus = statusBeingBuilt.toString();
                        // Text status implies the type-1 Ignis, and its running state is read from
                        // the text.
                        ignisBt.dropperRunning = lastBluetoothStatus.contains("Dropper Running");
                        ignis.ignisType = 1;
                        payloadType = 1;
                        statusBeingBuilt.setLength(0);
                        
                        for (int j = 0; j < startBytesA.length; j++)
                        {
                            statusBeingBuilt.append((char)startBytesA[j]);
                        }
                        
                        numStartBytesAFound = 0;
                    }
                }
                else if ((numStartBytesAFound == 0) && (startBytesB[numStartBytesBFound] == t[i]))
                {
                    ++numStartBytesBFound;
                    
                    if (numStartBytesBFound == startBytesB.length)
                    {
                        lastBluetoothStatus = statusBeingBuilt.toString();
                        ignisBt.dropperRunning = lastBluetoothStatus.contains("Dropper Running");
                        ignis.ignisType = 1;
                        payloadType = 1;
                        statusBeingBuilt.setLength(0);
                        
                        for (int j = 0; j < startBytesB.length; j++)
                        {
                            statusBeingBuilt.append((char)startBytesB[j]);
                        }
    
                        numStartBytesBFound = 0;
                    }
                }
                else
                {
                    // Restores the partly matched marker bytes so no text is lost. For example,
                    // after "Up" then 'x', "Upx" is appended and both counters reset.
                    for (int j = 0; j < numStartBytesAFound; j++)
                    {
                        statusBeingBuilt.append((char)startBytesA[j]);
                    }
                    
                    for (int j = 0; j < numStartBytesBFound; j++)
                    {
                        statusBeingBuilt.append((char)startBytesB[j]);
                    }
                    
                    numStartBytesAFound = 0;
                    numStartBytesBFound = 0;
                    
                    statusBeingBuilt.append((char)t[i]);
                }
            }
        }
        
        // Only payloadType 2 and 3 send commands from here; types 0 and 1 send nothing.
        if (payloadType == 2)
        {
            ignisBt.maybeSendCommandPacket();
        }
        else if (payloadType == 3)
        {
            waterSampler.maybeSendCommandPacketOverBluetooth(bluetoothConnectionManager);
        }
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection)
    {
    }
    
    @Override
    public LatLngBounds getLatLngBounds()
    {
        // No map extent; draw above renders nothing either.
        return null;
    }
}
