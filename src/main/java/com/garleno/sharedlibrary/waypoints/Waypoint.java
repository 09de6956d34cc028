package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.maps.LatLng;

/**
 * Position and altitude are taken once from source at construction; the notify calls write status
 * back to source.
 */
public class Waypoint
{
    //position is the location of the waypoint on the map.
    //altitude is in meters above the vertically projected reference location on the surface of the terrain-following shape of the world.
    public LatLng position;
    public double altitude;
    public WaypointInfo source;
    /**
     * Shared by all instances and raised on every notify call.
     */
    static long signalCount = 0;

    public Waypoint(WaypointInfo source)
    {
        this.position = new LatLng(source.position);
        this.altitude = source.altitude;
        this.source = source;
    }

    /**
     * Returns this so notifications can be chained.
     */
    public Waypoint notifyExecuting()
    {
        source.executing = true;
        signalCount++;
        return this;
    }

    public Waypoint notifyNotExecuting()
    {
        source.executing = false;
        signalCount++;
        return this;
    }
    public Waypoint notifyStarting()
    {
        source.starting = true;
        signalCount++;
        return this;
    }

    public Waypoint notifyNotStarting()
    {
        source.starting = false;
        signalCount++;
        return this;
    }

    public Waypoint notifyReached()
    {
        source.reached = true;
        signalCount++;
        return this;
    }

    public boolean reached()
    {
        return source.reached;
    }

    /**
     * Identity test: true only if both wrap the same WaypointInfo object.
     */
    public boolean sameSource(Waypoint wp)
    {
        return source == wp.source;
    }
}
