/*
 * Mutable record for one waypoint, holding its map position, altitude, activation flag, list index
 * and execution-state flags. New instances start at altitude 0, with starting, executing, reached
 * and addedByTransects all false.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.maps.LatLng;

public class WaypointInfo
{
    public LatLng position;
    public double altitude;
    public boolean activated;
    int index;
    boolean starting = false;
    public boolean executing = false;
    boolean reached = false;
    boolean addedByTransects = false;// keep track if waypoint was added by transects
    WaypointInfo(LatLng position, boolean activated, int index)
    {
        this.position = position;
        this.altitude = 0.0;
        this.activated = activated;
        this.index = index;
    }
}
