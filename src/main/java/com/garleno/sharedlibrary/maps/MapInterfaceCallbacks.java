/*
 * Declares the single onMapReady hook that subclasses implement.
 */
package com.garleno.sharedlibrary.maps;

public abstract class MapInterfaceCallbacks {
    public abstract void onMapReady();
}
