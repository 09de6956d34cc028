/*
 * Provides the base state of a payload that can also be shown as a map annotation. It holds the
 * receive buffer and frame parser, the Ignis and water-sampler models, and the timestamps that a
 * subclass updates when frames decode.
 */
package com.garleno.sharedlibrary.payload;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.payload.ignis.Ignis;
import com.garleno.sharedlibrary.payload.water_sampler.WaterSampler;

public abstract class Payload extends MapAnnotation
{
    public WaterSampler waterSampler = new WaterSampler();
    
    public CircularByteBuffer dataCopy = new CircularByteBuffer();
    
    /**
     * Left null here; PayloadBt assigns it in its constructor.
     */
    public Ignis ignis;
    
    public GarleNoProtocol dap = new GarleNoProtocol();
    
    int payloadType = 0; // 0 = Unknown, 1 and 2 = Ignis, 3 = Water Sampler
    
    public long lastTimeReceivedStatus = 0;
    public long lastTimeReceivedInfo = 0;
    public long lastTimeRecivedRangefinder = 0;
    public int downwardRangefinder = -3;
    public int forwardRangefinder = -3;
    public int cameraRangefinder = -3;

 	public String getParsingProblem()
    {
        return dap.getParsingProblem();
    }
	
	/**
	 * Stays false until the first status arrives, because lastTimeReceivedStatus starts at 0.
	 * Becomes false again 3000 ms after the last status.
	 */
	public boolean isConnected()
	{
		return (System.currentTimeMillis() - this.lastTimeReceivedStatus <= 3000);
	}
}
