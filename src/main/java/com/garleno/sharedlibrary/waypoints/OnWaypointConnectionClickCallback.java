/*
 * Abstract callback that receives a WaypointInfo and returns nothing.
 */
package com.garleno.sharedlibrary.waypoints;

abstract class OnWaypointConnectionClickCallback
{
    abstract void onWaypointConnectionClickCallback(WaypointInfo wi);
}
