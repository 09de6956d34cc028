package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * Draws one shared icon at every entry of locations. All copies share the same scale, bearing,
 * flat setting and anchor. The icon must be set before draw or isInsideAnnotation runs.
 */
public class MapMarkerGroup extends MapAnnotation {

    public ArrayList<LatLng> locations;
    public Object userData = null;
    protected Bitmap icon = null;
    protected float iconScale = 1;
    protected double bearing = 0;
    protected boolean flat = false;
    protected boolean clickable = true;
    protected boolean anchorCenter = false; //If true, then the marker does not have a "drop pin", i.e. the center of the marker is anchored at the location.
    /**
     * Only passed on by embed; draw does not read it.
     */
    protected boolean allowOverlap = false; //Needed when embedded

    private float[] centerXY = new float[2];
    private Matrix transformationMatrix1 = new Matrix();//The matrix to transform the marker appropriately for each marker
    private Matrix transformationMatrix2 = new Matrix();//The matrix to transform the marker appropriately for each location
    private LatLngAverager latLngAverager = new LatLngAverager();

    public MapMarkerGroup() {
        locations = new ArrayList<>();
    }

    public MapMarkerGroup(ArrayList<LatLng> locations) {
        // Keeps the caller's list rather than a copy, so later changes to that list show up on the
        // next draw.
        this.locations = locations;
    }

    public boolean onMarkerClick(int i) {
        //Override me
        return false;
    }

    @SuppressWarnings("unused")
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @SuppressWarnings("unused")
    public void setIconScale(float iconScale) {
        this.iconScale = iconScale;
    }

    @SuppressWarnings("unused")
    public float getIconScale() {
        return iconScale;
    }

    @SuppressWarnings("unused")
    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    @SuppressWarnings("unused")
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup bearing(double bearing) {
        this.bearing = bearing;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup icon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup flat() {
        flat = true;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup notClickable() {
        clickable = false;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup anchorCenter() {
        anchorCenter = true;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup iconScale(float iconScale) {
        this.iconScale = iconScale;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarkerGroup allowOverlap() {
        allowOverlap = true;
        return this;
    }

    @Override
    public void draw(Canvas c, MapCanvasProjection mapCanvasProjection) {
        //Reset the transformation matrix
        transformationMatrix1.reset();

        //Transform the marker appropriately for each marker
        if (anchorCenter) {
            // Same anchor shift as a single marker; the halves use integer division.
            transformationMatrix1.postTranslate(-icon.getWidth() / 2, -icon.getHeight() / 2);
        } else {
            transformationMatrix1.postTranslate(-icon.getWidth() / 2, -icon.getHeight());
        }

        // The order is anchor shift, then scale, then rotate, so scaling and rotation both happen
        // about the anchor point.
        transformationMatrix1.postScale(iconScale, iconScale);

        if (flat) { //Rotate the transformation matrix about the iconCenter
            // bearing is in degrees. For a flat group, the map's rotation, converted from radians,
            // is taken away from it.
            transformationMatrix1.postRotate((float) (bearing - mapCanvasProjection.angleFromUpToNorthClockwiseRadians() * 180 / Math.PI));
        } else {
            // A non-flat group turns by bearing in screen space only, whatever the map's rotation.
            transformationMatrix1.postRotate((float) bearing);
        }

        //Average the the longitudes
        latLngAverager.reset();
        // The average is rebuilt each draw from the current list. It is then used as the one
        // reference longitude when projecting every location in the group.
        for (int i = 0; i < locations.size(); i++)
            latLngAverager.addLongitude(locations.get(i));

        //Draw all of the markers
        for (int i = 0; i < locations.size(); i++) {

            LatLng latLng = locations.get(i);

            //Translate the transformation matrix, store in transformationMatrix2
            mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, centerXY, 0);
            // Starts each location from the shared transform, so the per-location translation does
            // not build up across the loop.
            transformationMatrix2.set(transformationMatrix1);
            transformationMatrix2.postTranslate(centerXY[0], centerXY[1]);

            //Draw bitmap
            c.drawBitmap(icon, transformationMatrix2, null);
        }
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double heightAboveTerrainMeters) {
        // bearing is narrowed to float for the embedded call.
        return mapInterface.addEmbeddedMarkerGroup(icon, locations, heightAboveTerrainMeters, flat, anchorCenter, (float) (this.bearing), allowOverlap, iconScale);
    }

    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection mapCanvasProjection) {
        //Consider if it is flat
        float C = 1, S = 0;
        double angle = Math.toRadians(bearing);
        if (flat) {
            //Compute C and S, the cosine and sine of the same rotation used in draw
            angle -= mapCanvasProjection.angleFromUpToNorthClockwiseRadians();
        }
        C = (float) Math.cos(angle);
        S = (float) Math.sin(angle);
        //Average the longitudes as in draw
        latLngAverager.reset();
        for (int i = 0; i < locations.size(); i++)
            latLngAverager.addLongitude(locations.get(i));
        //See if click is within any of the locations
        for (int i = 0; i < locations.size(); i++) {
            //Convert the location to a XY coordinate
            LatLng latLng = locations.get(i);
            // As in draw, the hit test projects each location against the average longitude.
            mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, centerXY, 0);

            //Find the rotated marker offset
            float dx = x - centerXY[0];
            // Negated so ry is positive above the anchor, as in a single marker.
            float dy = -(y - centerXY[1]);

            float rx = dx * C - dy * S;
            float ry = dx * S + dy * C;

            //Check the bounds
            if (rx < icon.getWidth() * iconScale / 2 && rx > -icon.getWidth() * iconScale / 2) {
                if (anchorCenter) { //Consider if it is anchored at its center
                    if (ry < icon.getHeight() * iconScale / 2 && ry > -icon.getHeight() * iconScale / 2) {
                        return true;
                    }
                } else if (ry > 0 && ry < icon.getHeight() * iconScale) {
                    // Returns on the first hit and does not report which location was hit.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return new LatLngBounds(locations);
    }
}
