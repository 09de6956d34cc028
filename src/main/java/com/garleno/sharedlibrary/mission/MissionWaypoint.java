/*
 * Holds one mission waypoint's position, its altitude relative to a reference, and whether the
 * segment leading to it is activated, which picks that segment's colour in Mission's icon.
 */
package com.garleno.sharedlibrary.mission;

public class MissionWaypoint
{
    public double latitude;
    public double longitude;
    public double altitudeAboveReference;
    public boolean previousSegmentActivated;

    MissionWaypoint(double latitude, double longitude, double altitudeAboveReference, boolean previousSegmentActivated)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitudeAboveReference = altitudeAboveReference;
        this.previousSegmentActivated = previousSegmentActivated;
    }
}
