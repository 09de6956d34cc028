/*
 * A plain mutable coordinate pair with value equality. equals uses Double.compare, so NaN equals
 * NaN while 0.0 and -0.0 differ, which matches the Double.hashCode values combined in hashCode.
 * Because the fields are public and mutable, changing an instance while it sits in a hash-based
 * collection changes its hash. toMapbox builds a new Mapbox object on every call.
 */
package com.garleno.sharedlibrary.maps;

/**
 * A mutable latitude and longitude in degrees. Equal by value; callers that need identity
 * compare with ==.
 */
public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public com.mapbox.mapboxsdk.geometry.LatLng toMapbox() {
        com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng();
        latLng.setLatitude(latitude);
        latLng.setLongitude(longitude);
        return latLng;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes the same way Objects.hash would for two fields.
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }
}
