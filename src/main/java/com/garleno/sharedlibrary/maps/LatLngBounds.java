/*
 * An axis-aligned latitude/longitude box that grows to cover the points or boxes fed to it. Each
 * update keeps the larger north and east values and the smaller south and west ones. These are
 * compared as plain numbers, with no wraparound at ±180.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

public class LatLngBounds {
    public double latNorth;
    public double latSouth;
    public double lngEast;
    public double lngWest;

    /**
     * North starts below any real latitude and south above it, and east/west start far outside any
     * longitude, so the first point replaces all four. Until then north < south marks the box as
     * empty, and merging such a box into another changes nothing.
     */
    public void reset() {
        //reset to invalid values
        latNorth = -1000;
        latSouth = 1000;
        lngEast = -1000000;
        lngWest = 1000000;
    }

    public LatLngBounds() {
        reset();
    }

    /**
     * A zero-size box at one point.
     */
    public LatLngBounds(double latitude, double longitude) {
        latNorth = latitude;
        latSouth = latitude;
        lngEast = longitude;
        lngWest = longitude;
    }

    /**
     * Arguments are ordered north, east, south, west.
     */
    public LatLngBounds(double latNorth, double lngEast, double latSouth, double lngWest) {
        this.latNorth = latNorth;
        this.latSouth = latSouth;
        this.lngEast = lngEast;
        this.lngWest = lngWest;
    }

    public LatLngBounds(LatLng latLng) {
        latNorth = latLng.latitude;
        latSouth = latLng.latitude;
        lngEast = latLng.longitude;
        lngWest = latLng.longitude;
    }

    /**
     * Starts from the reset values, so a null or empty list leaves the box empty. For (10, 20) and
     * (12, 18) the result is north 12, south 10, east 20 and west 18.
     */
    public LatLngBounds(ArrayList<LatLng> latLngList) {
        //reset to invalid values
        latNorth = -1000;
        latSouth = 1000;
        lngEast = -1000000;
        lngWest = 1000000;

        if (latLngList != null) {
            for (int index = 0; index < latLngList.size(); index++) {
                LatLng latLng = latLngList.get(index);
                if (latLng.latitude>latNorth)
                    latNorth = latLng.latitude;
                if (latLng.latitude<latSouth)
                    latSouth = latLng.latitude;
                if (latLng.longitude>lngEast)
                    lngEast = latLng.longitude;
                if (latLng.longitude<lngWest)
                    lngWest = latLng.longitude;
            }
        }
    }

    public void updateWithLatLng(double latitude, double longitude) {
        if (latitude>latNorth)
            latNorth = latitude;
        if (latitude<latSouth)
            latSouth = latitude;
        if (longitude>lngEast)
            lngEast = longitude;
        if (longitude<lngWest)
            lngWest = longitude;
    }

    public void updateWithLatLng(LatLng latLng) {
        if (latLng.latitude>latNorth)
            latNorth = latLng.latitude;
        if (latLng.latitude<latSouth)
            latSouth = latLng.latitude;
        if (latLng.longitude>lngEast)
            lngEast = latLng.longitude;
        if (latLng.longitude<lngWest)
            lngWest = latLng.longitude;
    }

    /**
     * Merges another box; an empty box at reset values never wins a comparison, so merging it has
     * no effect.
     */
    public void updateWithLatLngBounds(LatLngBounds latLngBounds) {
        if (latLngBounds.latNorth>latNorth)
            latNorth = latLngBounds.latNorth;
        if (latLngBounds.latSouth<latSouth)
            latSouth = latLngBounds.latSouth;
        if (latLngBounds.lngEast>lngEast)
            lngEast = latLngBounds.lngEast;
        if (latLngBounds.lngWest<lngWest)
            lngWest = latLngBounds.lngWest;
    }

    public void updateWithLatLngBounds(double latNorth, double lngEast, double latSouth, double lngWest) {
        if (latNorth>this.latNorth)
            this.latNorth = latNorth;
        if (latSouth<this.latSouth)
            this.latSouth = latSouth;
        if (lngEast>this.lngEast)
            this.lngEast = lngEast;
        if (lngWest<this.lngWest)
            this.lngWest = lngWest;
    }

    /**
     * A null list is ignored.
     */
    public void updateWithLatLngs(ArrayList<LatLng> latLngList) {
        if (latLngList != null) {
            for (int index = 0; index < latLngList.size(); index++) {
                LatLng latLng = latLngList.get(index);
                if (latLng.latitude>latNorth)
                    latNorth = latLng.latitude;
                if (latLng.latitude<latSouth)
                    latSouth = latLng.latitude;
                if (latLng.longitude>lngEast)
                    lngEast = latLng.longitude;
                if (latLng.longitude<lngWest)
                    lngWest = latLng.longitude;
            }
        }
    }
}
