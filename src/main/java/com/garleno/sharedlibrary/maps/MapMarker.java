package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Draws one bitmap icon at a single location. By default the icon's bottom-centre sits on the
 * location, like a drop pin. A flat marker also turns with the map's rotation. The icon must be
 * set before draw or isInsideAnnotation runs, because both read its size.
 */
public class MapMarker extends MapAnnotation {

    protected LatLng latLng;

    protected Bitmap icon = null;
    protected float iconScale = 1;
    protected boolean flat = false;
    protected boolean clickable = true;
    protected boolean anchorCenter = false; //If true, then the marker does not have a "drop pin", i.e. the center of the marker is anchored at the location.

    private float[] centerXY = new float[2];
    private Matrix transformationMatrix = new Matrix();//The matrix to transform the marker appropriately before drawing

    @SuppressWarnings("unused")
    public LatLng getLatLng() {
        return latLng;
    }

    public void moveTo(double latitude, double longitude) {
        //Wrap the longitude into [-180, 180]
        if (longitude > 180 || longitude < -180) {
            // For example, 190 becomes (370 % 360) - 180 = -170.
            longitude = ((((longitude + 180) % 360) + 360) % 360) - 180;
        }
        //Set location
        latLng.latitude = latitude;
        // Updates the existing LatLng in place, so a caller holding the object from getLatLng sees
        // the new position.
        latLng.longitude = longitude;
    }

    @SuppressWarnings("unused")
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @SuppressWarnings("unused")
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    @SuppressWarnings("unused")
    public void setIconScale(float iconScale) {
        this.iconScale = iconScale;
    }

    public MapMarker(double centerLatitude, double centerLongitude) {
        // The longitude is stored as given; only moveTo wraps it.
        latLng = new LatLng(centerLatitude, centerLongitude);
    }

    @SuppressWarnings("unused")
    public MapMarker icon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarker iconScale(float iconScale) {
        this.iconScale = iconScale;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarker flat() {
        flat = true;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarker notClickable() {
        clickable = false;
        return this;
    }

    @SuppressWarnings("unused")
    public MapMarker anchorCenter() {
        anchorCenter = true;
        return this;
    }

    @Override
    public void draw(Canvas c, MapCanvasProjection mapCanvasProjection) {

        //Reset the transformation matrix
        transformationMatrix.reset();

        //Transform the marker appropriately
        if (anchorCenter) {
            // Bitmap sizes are ints, so the halves are rounded toward zero; a 25-pixel-wide icon
            // shifts by -12.
            transformationMatrix.postTranslate(-icon.getWidth() / 2, -icon.getHeight() / 2);
        } else {
            // Puts the bottom-centre of the icon at the origin, so the pin's tip lands on the
            // location.
            transformationMatrix.postTranslate(-icon.getWidth() / 2, -icon.getHeight());
        }

        // Scaling after the anchor shift makes it happen about the anchor point, not the bitmap's
        // corner.
        transformationMatrix.postScale(iconScale, iconScale);

        if (flat) { //Rotate the transformation matrix about the iconCenter
            // postRotate takes degrees and the map angle is in radians, so it is converted and
            // negated to follow the map's rotation.
            transformationMatrix.postRotate((float) (-mapCanvasProjection.angleFromUpToNorthClockwiseRadians() * 180 / Math.PI));
        }


        //Translate the transformation matrix
        mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLng.longitude, centerXY, 0);
        // This is applied last, so the anchor point ends up on the projected screen position.
        transformationMatrix.postTranslate(centerXY[0], centerXY[1]);

        //Draw the marker
        c.drawBitmap(icon, transformationMatrix, null);
    }

    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection mapCanvasProjection) {
        // A cosine of 1 and sine of 0 is no rotation, which is what non-flat markers use.
        float C = 1, S = 0;
        if (flat) { //Consider if it is flat
            //Compute C and S, the cosine and sine from the projection
            C = (float) mapCanvasProjection.cosR();
            S = (float) mapCanvasProjection.sinR();
        }
        //Convert the location to a XY coordinate
        mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLng.longitude, centerXY, 0);

        //Find the rotated marker offset
        float dx = x - centerXY[0];
        // Screen y grows downward; negating it makes ry positive above the anchor, where a pin
        // icon extends.
        float dy = -(y - centerXY[1]);

        // Rotates the click offset into the marker's own frame before the box test.
        float rx = dx * C - dy * S;
        float ry = dx * S + dy * C;

        //Check the bounds
        if (rx < icon.getWidth() * iconScale / 2 && rx > -icon.getWidth() * iconScale / 2) {
            if (anchorCenter) { //Consider if it is anchored at its center
                if (ry < icon.getHeight() * iconScale / 2 && ry > -icon.getHeight() * iconScale / 2) {
                    return true;
                }
            } else if (ry > 0 && ry < icon.getHeight() * iconScale) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return new LatLngBounds(latLng);
    }
}
