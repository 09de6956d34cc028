/*
 * Abstract callback that receives a waypoint's WaypointInfo and returns a boolean.
 */
package com.garleno.sharedlibrary.waypoints;

abstract class OnWaypointClickCallback
{
    abstract boolean onWaypointClickCallback(WaypointInfo wi);
}
