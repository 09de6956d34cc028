/*
 * Draws a bitmap stretched onto four geographic corners onto a Canvas, and passes the same corners
 * to a map backend through embed. initialize runs each corner longitude through a LatLngAverager's
 * rollAround and keeps the averager's average as the reference longitude for projection. The first
 * eight entries of points hold the bitmap's corner pixels. The last eight receive the projected
 * screen corners on each draw, in the same upper-left, upper-right, lower-right, lower-left order,
 * so Matrix.setPolyToPoly maps one quadrilateral onto the other.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class MapImageOverlay extends MapAnnotation {

    private Bitmap image;
    private double referenceLongitude;
    protected double ul_lat;
    protected double ul_lng;
    protected double ur_lat;
    protected double ur_lng;
    protected double ll_lat;
    protected double ll_lng;
    protected double lr_lat;
    protected double lr_lng;
    private Matrix matrix = new Matrix();
    /**
     * Source quad in entries 0-7 and destination quad in entries 8-15, as setPolyToPoly reads
     * them.
     */
    private float[] points = new float[16];

    public MapImageOverlay(Bitmap pic, LatLng lowerLeft, LatLng upperLeft, LatLng upperRight, LatLng lowerRight) {
        initialize(pic, lowerLeft, upperLeft, upperRight, lowerRight);
    }

    public void initialize(Bitmap pic, LatLng lowerLeftLatLng, LatLng upperLeftLatLng, LatLng upperRightLatLng, LatLng lowerRightLatLng) {
        image = pic;
        LatLngAverager latLngAverager = new LatLngAverager();
        latLngAverager.addLongitude(lowerLeftLatLng);
        latLngAverager.addLongitude(upperLeftLatLng);
        latLngAverager.addLongitude(upperRightLatLng);
        latLngAverager.addLongitude(lowerRightLatLng);
        referenceLongitude = latLngAverager.averageLongitude;
        ll_lat = lowerLeftLatLng.latitude;
        ll_lng = latLngAverager.rollAround(lowerLeftLatLng.longitude);
        ul_lat = upperLeftLatLng.latitude;
        ul_lng = latLngAverager.rollAround(upperLeftLatLng.longitude);
        ur_lat = upperRightLatLng.latitude;
        ur_lng = latLngAverager.rollAround(upperRightLatLng.longitude);
        lr_lat = lowerRightLatLng.latitude;
        lr_lng = latLngAverager.rollAround(lowerRightLatLng.longitude);
        // A null bitmap gets a unit-square source quad so the matrix can still be built; draw then
        // skips the bitmap.
        if (pic != null) {
            points[0] = 0;
            points[1] = 0;
            points[2] = pic.getWidth();
            points[3] = 0;
            points[4] = pic.getWidth();
            points[5] = pic.getHeight();
            points[6] = 0;
            points[7] = pic.getHeight();
        } else {
            points[0] = 0;
            points[1] = 0;
            points[2] = 1;
            points[3] = 0;
            points[4] = 1;
            points[5] = 1;
            points[6] = 0;
            points[7] = 1;
        }
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double zPos) {
        // Passes the rolled longitudes, not the ones given to initialize.
        return map.addEmbeddedImage(image, new LatLng(ll_lat, ll_lng), new LatLng(ul_lat, ul_lng), new LatLng(ur_lat, ur_lng), new LatLng(lr_lat, lr_lng), zPos);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Starts from the lower-left corner and widens the bounds with the other three.
        LatLngBounds bounds = new LatLngBounds(ll_lat, ll_lng);
        bounds.updateWithLatLng(ul_lat, ul_lng);
        bounds.updateWithLatLng(ur_lat, ur_lng);
        bounds.updateWithLatLng(lr_lat, lr_lng);
        return bounds;
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // The destination order must match the source corners in entries 0-7, or the image is
        // drawn twisted or flipped.
        mapCanvasProjection.latLngToXY(ul_lat, ul_lng, referenceLongitude, points, 8);
        mapCanvasProjection.latLngToXY(ur_lat, ur_lng, referenceLongitude, points, 10);
        mapCanvasProjection.latLngToXY(lr_lat, lr_lng, referenceLongitude, points, 12);
        mapCanvasProjection.latLngToXY(ll_lat, ll_lng, referenceLongitude, points, 14);
        matrix.setPolyToPoly(points, 0, points, 8, 4);
        if (image != null) {
            canvas.drawBitmap(image, matrix, null);
        }
    }
}
