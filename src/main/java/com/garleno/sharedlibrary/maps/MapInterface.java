/*
 * Declares what a map backend supplies: applying padding and camera position, and adding images,
 * polylines, polygons and marker groups placed inside the map at a z position. Each add method
 * returns an EmbeddedMapAnnotationRemover for the item it added. The package-private constructor
 * keeps subclasses inside this package and stores the callbacks object they are built with.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;

public abstract class MapInterface {

    MapInterfaceCallbacks callbacks;
    MapInterface(MapInterfaceCallbacks mapInterfaceCallbacks) {
        callbacks = mapInterfaceCallbacks;
    }

    protected abstract void setPaddingOnReadyMap(float left, float top, float right, float bottom);
    
    protected abstract void setCameraPositionOnReadyMap(double lat, double lng, double zoom, double angleFromUpToNorthClockwiseRadians);
    
    public abstract EmbeddedMapAnnotationRemover addEmbeddedImage(Bitmap pic, LatLng lowerLeftLatLng, LatLng upperLeftLatLng, LatLng upperRightLatLng, LatLng lowerRightLatLng, double zPos);
    
    public abstract EmbeddedMapAnnotationRemover addEmbeddedPolyline(ArrayList<LatLng> latLngs, double zPos, boolean geodesic, int color, float width);

    public abstract EmbeddedMapAnnotationRemover addEmbeddedPolygon(ArrayList<LatLng> latLngs, ArrayList<ArrayList<LatLng>> holes, double zIndex, int fillColor);
    
    public abstract EmbeddedMapAnnotationRemover addEmbeddedMarkerGroup(Bitmap pic, ArrayList<LatLng> latLngs, double zPos, boolean anchorIsCenterX, boolean anchorIsCenterY, float anchorFraction, boolean respectMapRotation, float rotationDegrees);

    /**
     * Offset between this map's zoom levels and Mapbox zoom levels.
     */
    public abstract double getMapboxZoomOffset();
}
