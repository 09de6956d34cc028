/*
 * Collects the style settings parsed from KML for lines, polygon fill and icons, including the
 * icon bitmap, its scale, its locations and hotspot, and whether loading the icon was already
 * tried.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

class Style {
    public static final int UNITS_FRACTION = 0;
    public static final int UNITS_PIXELS = 1;
    public static final int UNITS_INSET_PIXELS = 2;

    String id = null;

    int lineColor = 0xFFFFFFFF;
    float lineWidth = 1.0f;
    int polyColor = 0x20FFFFFF;
    boolean polyFill = true;
    boolean polyOutline = true;

    String iconName = null;
    float iconScale = 1.0f;
    Bitmap icon = null;
    boolean loadIconAttempted = false;
    ArrayList<LatLng> iconLocations = null;
    float iconHotspotX = 0.5f;
    float iconHotspotY = 0.5f;
    /**
     * The default 0 equals UNITS_FRACTION, so the default 0.5 hotspot values are read as fractions
     * of the icon size.
     */
    byte iconHotspotXUnits = 0;
    byte iconHotspotYUnits = 0;


}
