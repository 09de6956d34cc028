/*
 * Holds the geometry gathered for one placemark (polygons, points and line strings) and the id of
 * the style it refers to.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

class Placemark {
    String styleId = null;
    ArrayList<Polygon> polygons = new ArrayList<>();
    ArrayList<LatLng> points = new ArrayList<>();
    ArrayList<Polyline> lineStrings = new ArrayList<>();
}
