/*
 * Callback the manager passes to each requested ElevationMap; parsingComplete promotes the pending
 * map.
 */
package com.garleno.sharedlibrary.elevation_map;

abstract class ElevationMapParsingCompleteCallback
{
    abstract void parsingComplete();
}
