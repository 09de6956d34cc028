/*
 * Converts between latitude/longitude degrees and a flat local x/y plane in metres around a chosen
 * centre. The length of one degree is built from cosine series in the centre latitude.
 * updateCenter fixes that scale. The x, y and xy methods, and their inverses latitude, longitude
 * and latLng, then scale degree offsets linearly, so accuracy falls with distance from the centre.
 * The static distanceBetween forms recompute the scale at the midpoint of their two positions and
 * need no instance.
 */
package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

public class LatLngToMeters
{
    double centerLatitude, centerLongitude;
    /**
     * Metres per degree of latitude and of longitude at the centre latitude. They are written by
     * updateCenter, which every constructor calls.
     */
    public double latLength, longLength; // Length measured in meters
    /**
     * Latitude terms multiply cos(2φ), cos(4φ) and cos(6φ), so metres per degree of latitude vary
     * only slightly with latitude.
     */
    private static double m1 = 111132.92;		// latitude calculation term 1
    private static double m2 = -559.82;		    // latitude calculation term 2
    private static double m3 = 1.175;		    // latitude calculation term 3
    private static double m4 = -0.0023;		    // latitude calculation term 4
    /**
     * Longitude terms use the odd multiples cos(φ), cos(3φ) and cos(5φ), which makes the result
     * fall to nearly zero at ±90°.
     */
    private static double p1 = 111412.84;		// longitude calculation term 1
    private static double p2 = -93.5;		    // longitude calculation term 2
    private static double p3 = 0.118;		    // longitude calculation term 3
    /**
     * At latitude 0 this gives 111132.92 − 559.82 + 1.175 − 0.0023 ≈ 110574.27 m per degree.
     * lngLength there gives 111412.84 − 93.5 + 0.118 ≈ 111319.46 m.
     */
    public static double latLength(double centerLatitude)
    {
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        return m1 + (m2*Math.cos(2.0*latitudeRad) +
                m3*Math.cos(4.0*latitudeRad) +
                m4*Math.cos(6.0*latitudeRad));
    }
    public static double lngLength(double centerLatitude)
    {
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        return p1 * Math.cos(latitudeRad) +
                p2 * Math.cos(3.0*latitudeRad) +
                p3 * Math.cos(5.0*latitudeRad);
    }

    public LatLngToMeters(double centerLatitude, double centerLongitude)
    {
        updateCenter(centerLatitude, centerLongitude);
    }

    public LatLngToMeters(LatLng origin)
    {
        updateCenter(origin.latitude, origin.longitude);
    }

    /**
     * Recomputes both scale lengths. Any x/y values produced earlier stay relative to the old
     * centre and are not converted.
     */
    public void updateCenter(double centerLatitude, double centerLongitude)
    {
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        latLength = m1 + (m2*Math.cos(2.0*latitudeRad) +
                m3*Math.cos(4.0*latitudeRad) +
                m4*Math.cos(6.0*latitudeRad));
        longLength = p1 * Math.cos(latitudeRad) +
                p2 * Math.cos(3.0*latitudeRad) +
                p3 * Math.cos(5.0*latitudeRad);
    }

    public double x(double longitude)
    {
        return (longitude - centerLongitude) * longLength;
    }

    public double x(LatLng latLng)
    {
        return x(latLng.longitude);
    }

    public double y(double latitude)
    {
        return (latitude - centerLatitude) * latLength;
    }

    public double y(LatLng latLng)
    {
        return y(latLng.latitude);
    }

    public Point xy(LatLng latLng)
    {
        return new Point(x(latLng), y(latLng));
    }

    public Point xy(double latitude, double longitude)
    {
        return new Point(x(longitude), y(latitude));
    }

    public double latitude(double y)
    {
        return y/latLength + centerLatitude;
    }

    /**
     * Inverse of x. Near the poles longLength is very small, so this division returns very large
     * longitude offsets.
     */
    public double longitude(double x)
    {
        return x/longLength + centerLongitude;
    }

    public LatLng latLng(double x, double y)
    {
        return new LatLng(latitude(y), longitude(x));
    }

    public LatLng latLng(Point point)
    {
        return new LatLng(latitude(point.y), longitude(point.x));
    }

    /**
     * Converts each position in order, so the output index matches the input index.
     */
    public ArrayList<Point> xy(ArrayList<LatLng> latLngs)
    {
        ArrayList<Point> xys = new ArrayList<>(latLngs.size());
        for(int i = 0; i < latLngs.size(); i++)
        {
            xys.add(xy(latLngs.get(i)));
        }
        return xys;
    }

    /**
     * Scales both points with this instance's centre latitude, unlike distanceBetween, which uses
     * their midpoint.
     */
    public double distance(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        double x1 = x(longitude1);
        double y1 = y(latitude1);
        double x2 = x(longitude2);
        double y2 = y(latitude2);
        return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
    }

    public static double distanceBetween(LatLng pos1, LatLng pos2)
    {
        // Places the centre at the midpoint. For example, (0, 0) and (0, 1) give x offsets of ∓0.5
        // × 111319.46 and a distance of about 111319 m.
        double centerLatitude = (pos1.latitude + pos2.latitude)/2.0;
        double centerLongitude = (pos1.longitude + pos2.longitude)/2.0;
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        double latLength, longLength;
        latLength = m1 + (m2*Math.cos(2.0*latitudeRad) +
                m3*Math.cos(4.0*latitudeRad) +
                m4*Math.cos(6.0*latitudeRad));
        longLength = p1 * Math.cos(latitudeRad) +
                p2 * Math.cos(3.0*latitudeRad) +
                p3 * Math.cos(5.0*latitudeRad);

        double x1 = (pos1.longitude - centerLongitude) * longLength;
        double y1 = (pos1.latitude - centerLatitude) * latLength;
        double x2 = (pos2.longitude - centerLongitude) * longLength;
        double y2 = (pos2.latitude - centerLatitude) * latLength;
        return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
    }

    public static double distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        double centerLatitude = (latitude1 + latitude2)/2.0;
        double centerLongitude = (longitude1 + longitude2)/2.0;
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        double latLength, longLength;
        latLength = m1 + (m2*Math.cos(2.0*latitudeRad) +
                m3*Math.cos(4.0*latitudeRad) +
                m4*Math.cos(6.0*latitudeRad));
        longLength = p1 * Math.cos(latitudeRad) +
                p2 * Math.cos(3.0*latitudeRad) +
                p3 * Math.cos(5.0*latitudeRad);

        double x1 = (longitude1 - centerLongitude) * longLength;
        double y1 = (latitude1 - centerLatitude) * latLength;
        double x2 = (longitude2 - centerLongitude) * longLength;
        double y2 = (latitude2 - centerLatitude) * latLength;
        return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
    }

    /**
     * Altitudes enter unscaled as a third axis, so they combine with the metre offsets exactly as
     * passed in.
     */
    public static double distanceBetween(double latitude1, double longitude1, double altitude1, double latitude2, double longitude2, double altitude2)
    {
        double centerLatitude = (latitude1 + latitude2)/2.0;
        double centerLongitude = (longitude1 + longitude2)/2.0;
        double latitudeRad = centerLatitude * 3.14159265359 / 180.0;
        double latLength, longLength;
        latLength = m1 + (m2*Math.cos(2.0*latitudeRad) +
                m3*Math.cos(4.0*latitudeRad) +
                m4*Math.cos(6.0*latitudeRad));
        longLength = p1 * Math.cos(latitudeRad) +
                p2 * Math.cos(3.0*latitudeRad) +
                p3 * Math.cos(5.0*latitudeRad);

        double x1 = (longitude1 - centerLongitude) * longLength;
        double y1 = (latitude1 - centerLatitude) * latLength;
        double z1 = altitude1;
        double x2 = (longitude2 - centerLongitude) * longLength;
        double y2 = (latitude2 - centerLatitude) * latLength;
        double z2 = altitude2;
        return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) + (z1-z2)*(z1-z2));
    }
}
