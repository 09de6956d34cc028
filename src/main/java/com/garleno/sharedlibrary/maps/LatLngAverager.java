/*
 * Keeps running averages of points for centering a view. Longitude is a circular mean, found by
 * summing unit vectors and taking atan2, so points at 179 and -179 average to 180 rather than 0.
 * Latitude is the midpoint of the smallest and largest values seen. rollAround then shifts a
 * longitude by whole turns so it lies within 180 degrees of the average.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

public class LatLngAverager {
    private static final double radiansPerDegree = 0.01745329251994329576923690768489;

    private double x = 0;
    private double y = 0;
    private double minLatitude = 90;
    private double maxLatitude = -90;

    public double averageLongitude = 0;
    public double averageLatitude = 0;

    public void reset() {
        x = 0;
        y = 0;
        minLatitude = 90;
        maxLatitude = -90;
        averageLongitude = 0;
        averageLatitude = 0;
    }

    /**
     * Updates only the longitude average and leaves the latitude range untouched.
     */
    public void addLongitude(double longitude) {
        longitude *= radiansPerDegree;
        x += Math.cos(longitude);
        y += Math.sin(longitude);
        averageLongitude = Math.atan2(y, x) / radiansPerDegree;
    }

    public void addLongitude(LatLng latLng) {
        x += Math.cos(latLng.longitude * radiansPerDegree);
        y += Math.sin(latLng.longitude * radiansPerDegree);
        averageLongitude = Math.atan2(y, x) / radiansPerDegree;
        if (latLng.latitude < minLatitude) minLatitude = latLng.latitude;
        if (latLng.latitude > maxLatitude) maxLatitude = latLng.latitude;
        averageLatitude = (minLatitude+maxLatitude)/2;
    }

    /**
     * On an empty list with fresh state, averageLatitude becomes (90 + -90) / 2 = 0, and atan2(0,
     * 0) gives 0.
     */
    public void addLongitudes(ArrayList<LatLng> points){
        for(int index=0;index<points.size();index++){
            LatLng point = points.get(index);
            x += Math.cos(point.longitude * radiansPerDegree);
            y += Math.sin(point.longitude * radiansPerDegree);
            if (point.latitude < minLatitude) minLatitude = point.latitude;
            if (point.latitude > maxLatitude) maxLatitude = point.latitude;
        }
        averageLatitude = (minLatitude+maxLatitude)/2;
        averageLongitude = Math.atan2(y, x) / radiansPerDegree;
    }

    public double rollAround(double longitude){
        // Java's % keeps the dividend's sign, so 360 is added and % is applied again to land in
        // [0, 360); values above 180 then drop one turn. With averageLongitude 170 and longitude
        // -175, -345 becomes 15, and 185 is returned, next to 170.
        longitude = (((longitude-averageLongitude)%360.0)+360.0)%360.0;
        if(longitude>180)
            longitude -= 360.0;
        return longitude+averageLongitude;
    }

    /**
     * Same as rollAround, but centered on a given longitude instead of the stored average.
     */
    public static double rollAroundTo(double longitude, double targetLongitude){
        longitude = (((longitude-targetLongitude)%360.0)+360.0)%360.0;
        if(longitude>180)
            longitude -= 360.0;
        return longitude+targetLongitude;
    }
}
