/*
 * Holds a latitude/longitude box as its four edges; the constructor is package-private and just
 * stores the four values.
 */
package com.garleno.sharedlibrary.maps;

public class Region {
    public double northLatitude;
    public double eastLongitude;
    public double southLatitude;
    public double westLongitude;

    Region(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.northLatitude = northLatitude;
        this.eastLongitude = eastLongitude;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
    }
}
