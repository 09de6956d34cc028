/*
 * Keeps the user's latest position from two separate location sources in static fields shared by
 * every instance, and draws that position on a map canvas as a ringed dot. Each update stores
 * coordinates, an accuracy value and the time it arrived, and a source counts as available only
 * while its last update is at most 10000 ms old. getUserLatLng, draw and getLatLngBounds each
 * repeat the same choice: if both sources are fresh, the one with the smaller accuracy value wins;
 * otherwise the one fresh source is used; otherwise there is no position.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garleno.sharedlibrary.StaticApp;

public class UserLocationAnnotation extends MapAnnotation
{
    private static double userLatitudeSource1;
    private static double userLongitudeSource1;
    private static double userLatLngAccuracySource1 = 1e9; //Set higher than any realistic value
    /**
     * A timestamp of 0 makes the current time minus it far larger than 10000, so a source that has
     * never been updated is never selected.
     */
    private static long userLatLngTimestampSource1 = 0;

    private static double userLatitudeSource2;
    private static double userLongitudeSource2;
    private static double userLatLngAccuracySource2 = 1e9; //Set higher than any realistic value
    private static long userLatLngTimestampSource2 = 0;

    /**
     * An update with a NaN latitude or longitude is dropped whole, keeping the previous fix and
     * its timestamp. Accuracy is stored unchecked, and a smaller value is preferred when both
     * sources are fresh.
     */
    public static void updateUserLatLngSource1(double lat, double lng, double accuracy)
    {
        if(!Double.isNaN(lat) && !Double.isNaN(lng))
        {
            userLatitudeSource1 = lat;
            userLongitudeSource1 = lng;
            userLatLngAccuracySource1 = accuracy;
            userLatLngTimestampSource1 = System.currentTimeMillis();
        }
    }
    /**
     * Same as the source 1 update, but it writes only the source 2 fields, so the two sources
     * never overwrite each other.
     */
    public static void updateUserLatLngSource2(double lat, double lng, double accuracy)
    {
        if(!Double.isNaN(lat) && !Double.isNaN(lng))
        {
            userLatitudeSource2 = lat;
            userLongitudeSource2 = lng;
            userLatLngAccuracySource2 = accuracy;
            userLatLngTimestampSource2 = System.currentTimeMillis();
        }
    }

    private static LatLng getLatLng = new LatLng(0,0);
    public static LatLng getUserLatLng()
    {
        //Returns a shared instance that is overwritten by later calls

        long t = System.currentTimeMillis();

        //Check if values are too old, and if values exist at all
        if( (t-userLatLngTimestampSource1) <= 10000 )
        {
            // The age test is inclusive: a fix stored at 1000 ms is still used at 11000 ms but not
            // at 11001 ms. The accuracy comparison is strict, so equal values such as 5.0 and 5.0
            // select source 2.
            if( (t-userLatLngTimestampSource2) <= 10000 )
            {
                //Both locations available

                if(userLatLngAccuracySource1 < userLatLngAccuracySource2)
                {
                    getLatLng.latitude = userLatitudeSource1;
                    getLatLng.longitude = userLongitudeSource1;
                }
                else
                {
                    getLatLng.latitude = userLatitudeSource2;
                    getLatLng.longitude = userLongitudeSource2;
                }
            }
            else
            {
                //Only use source 1
                getLatLng.latitude = userLatitudeSource1;
                getLatLng.longitude = userLongitudeSource1;
            }

        }
        else if( (t-userLatLngTimestampSource2) <= 10000 )
        {
            //Only use source 2
            getLatLng.latitude = userLatitudeSource2;
            getLatLng.longitude = userLongitudeSource2;
        }
        else
        {
            //Neither available
            return null;
        }

        return getLatLng;
    }

    /**
     * Scratch output for latLngToXY, shared by all draw calls on this instance rather than
     * allocated on each one.
     */
    float[] canvasXY = new float[2];
    private Paint circlePaint;
    private Paint circleOutlinePaint;

    /**
     * Both paints fill; the black one is drawn as a larger disc under the blue one to form the
     * outline.
     */
    public UserLocationAnnotation()
    {
        circlePaint = new Paint();
        circlePaint.setColor(Color.argb(0xff, 100, 100, 0xff));
        circlePaint.setStyle(Paint.Style.FILL);

        circleOutlinePaint = new Paint();
        circleOutlinePaint.setColor(Color.argb(0xff, 0, 0, 0));
        circleOutlinePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection)
    {
        long t = System.currentTimeMillis();

        //Check if values are too old, and if values exist at all
        double lat, lng;
        if( (t-userLatLngTimestampSource1) <= 10000 )
        {
            if( (t-userLatLngTimestampSource2) <= 10000 )
            {
                //Both locations available

                if(userLatLngAccuracySource1 < userLatLngAccuracySource2)
                {
                    lat = userLatitudeSource1;
                    lng = userLongitudeSource1;
                }
                else
                {
                    lat = userLatitudeSource2;
                    lng = userLongitudeSource2;
                }
            }
            else
            {
                //Only use source 1
                lat = userLatitudeSource1;
                lng = userLongitudeSource1;
            }

        }
        else if( (t-userLatLngTimestampSource2) <= 10000 )
        {
            //Only use source 2
            lat = userLatitudeSource2;
            lng = userLongitudeSource2;
        }
        else
        {
            //Neither available
            return;
        }

        // The point's own longitude is also passed as the third argument, the reference longitude
        // given to latLngToXY.
        mapCanvasProjection.latLngToXY(lat, lng, lng, canvasXY, 0);
        // The 8 dp black disc is drawn first and the 6 dp blue disc over it, leaving a 2 dp dark
        // ring; with pixelsPerDp 3.0 the radii are 24 px and 18 px.
        canvas.drawCircle(canvasXY[0], canvasXY[1], StaticApp.getInstance().pixelsPerDp*8, circleOutlinePaint);
        canvas.drawCircle(canvasXY[0], canvasXY[1], StaticApp.getInstance().pixelsPerDp*6, circlePaint);
    }

    @Override
    public LatLngBounds getLatLngBounds()
    {
        // Bounds come from the same source selection as draw, so the annotation covers only the
        // single point it would draw.
        long t = System.currentTimeMillis();

        //Check if values are too old, and if values exist at all
        double lat, lng;
        if( (t-userLatLngTimestampSource1) <= 10000 )
        {
            if( (t-userLatLngTimestampSource2) <= 10000 )
            {
                //Both locations available

                if(userLatLngAccuracySource1 < userLatLngAccuracySource2)
                {
                    lat = userLatitudeSource1;
                    lng = userLongitudeSource1;
                }
                else
                {
                    lat = userLatitudeSource2;
                    lng = userLongitudeSource2;
                }
            }
            else
            {
                //Only use source 1
                lat = userLatitudeSource1;
                lng = userLongitudeSource1;
            }

        }
        else if( (t-userLatLngTimestampSource2) <= 10000 )
        {
            //Only use source 2
            lat = userLatitudeSource2;
            lng = userLongitudeSource2;
        }
        else
        {
            //Neither available
            return new LatLngBounds();
        }

        return new LatLngBounds(lat, lng);
    }
}
