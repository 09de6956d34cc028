/*
 * Builds a filled polygon from an outer ring and any number of inner rings, projects every vertex
 * through the map projection into one reusable Path, and paints it with the EVEN_ODD rule so inner
 * rings become holes. Every longitude is passed through the shared averager and projected against
 * its average longitude. That average is kept current by the constructor and addInnerVertices. The
 * same rings and colour can also be handed to the map interface to be embedded in the map.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class MapPolygon extends MapAnnotation {

    protected ArrayList<LatLng> outerVertices = null; //The outer vertices, does not need to have same first and last point, will be assumed connected
    protected ArrayList<ArrayList<LatLng>> innerVertices = new ArrayList<>(); //The inner vertices, does not need to have same first and last point, will be assumed connected
    /**
     * Holds the average longitude over the outer ring and all inner rings; draw uses it as the
     * projection reference for every vertex.
     */
    private LatLngAverager latLngAverager = new LatLngAverager();

    private Paint paint = new Paint();

    Map mapDrawnOn = null;

    protected boolean clickable;

    /**
     * Reused on every draw, so draw allocates nothing; it is reset at the start of each draw.
     */
    private Path path;
    private float[] point;

    public MapPolygon(ArrayList<LatLng> outerVertices/*Does not need to have same first and last point, will be assumed connected */) {

        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        clickable = true;

        path = new Path();
        // With EVEN_ODD fill, an inner ring cuts a hole whichever way round it runs.
        path.setFillType(Path.FillType.EVEN_ODD);
        // Two-float scratch buffer that receives each projected x and y in turn.
        point = new float[2];

        this.outerVertices = outerVertices;
        updateReference();
    }

    /**
     * Recomputes the average from scratch over every ring, so it must run whenever a ring is
     * added. Edits made later to a list already passed in are not picked up until it runs again.
     */
    private void updateReference() {
        latLngAverager.reset();
        latLngAverager.addLongitudes(outerVertices);
        for (int i = 0; i < innerVertices.size(); i++) {
            latLngAverager.addLongitudes(innerVertices.get(i));
        }
    }

    @SuppressWarnings("unused")
    public void onPolygonClick() {
        //Override me
    }

    @SuppressWarnings("unused")
    public MapPolygon addInnerVertices(ArrayList<LatLng> vertices) {
        // The list is stored by reference, not copied.
        innerVertices.add(vertices);
        updateReference();
        return this;
    }

    @SuppressWarnings("unused")
    public void setColor(int color) {
        paint.setColor(color);
    }

    @SuppressWarnings({"unused"})
    public MapPolygon color(int color) {
        paint.setColor(color);
        return this;
    }

    @SuppressWarnings("unused")
    public MapPolygon notClickable() {
        clickable = false;
        return this;
    }

    @Override
    public void draw(Canvas c, MapCanvasProjection mapCanvasProjection) {

        //Reset the path
        path.reset();
        // Only a capacity hint sized from the outer ring; inner-ring points are not counted.
        path.incReserve(outerVertices.size());

        // With zero or one outer vertex nothing is drawn at all, and the inner rings are skipped
        // too.
        if (outerVertices.size() > 1) {
            //Add the outer vertices
            LatLng pt1 = outerVertices.get(0);
            // Each longitude is first adjusted by rollAround and then projected against the same
            // average, so every ring shares one reference longitude.
            mapCanvasProjection.latLngToXY(pt1.latitude, latLngAverager.rollAround(pt1.longitude), latLngAverager.averageLongitude, point, 0);
            path.moveTo(point[0], point[1]);
            for (int i = 1; i < outerVertices.size(); i++) {
                LatLng ptN = outerVertices.get(i);
                mapCanvasProjection.latLngToXY(ptN.latitude, latLngAverager.rollAround(ptN.longitude), latLngAverager.averageLongitude, point, 0);
                path.lineTo(point[0], point[1]);
            }
            path.close();
            //Add the inner vertices
            for (int j = 0; j < innerVertices.size(); j++) {
                ArrayList<LatLng> innerVertices_j = innerVertices.get(j);
                // Reads index 0 unconditionally, so each inner ring needs at least one vertex.
                LatLng pt1_j = innerVertices_j.get(0);
                mapCanvasProjection.latLngToXY(pt1_j.latitude, latLngAverager.rollAround(pt1_j.longitude), latLngAverager.averageLongitude, point, 0);
                path.moveTo(point[0], point[1]);
                for (int i_j = 1; i_j < innerVertices_j.size(); i_j++) {
                    LatLng ptN_j = innerVertices_j.get(i_j);
                    mapCanvasProjection.latLngToXY(ptN_j.latitude, latLngAverager.rollAround(ptN_j.longitude), latLngAverager.averageLongitude, point, 0);
                    path.lineTo(point[0], point[1]);
                }
                path.close();
            }
            //Draw the polygon
            c.drawPath(path, paint);
        }

    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double heightAboveTerrainMeters) {
        // Only the fill colour is taken from the paint; the rings are passed as stored.
        return mapInterface.addEmbeddedPolygon(outerVertices, innerVertices, heightAboveTerrainMeters, paint.getColor());
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Bounds come from the outer ring alone; inner rings lie within it.
        return new LatLngBounds(outerVertices);
    }
}
