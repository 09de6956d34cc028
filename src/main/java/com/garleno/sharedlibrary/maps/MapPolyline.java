/*
 * Draws a stroked line through a list of points, optionally closing it back to the first point.
 * draw projects each vertex against the average longitude of all vertices and packs the results
 * into a reusable array of segment endpoints for Canvas.drawLines. A single vertex is drawn as a
 * filled dot instead. The same vertices, stroke cap, colour and width can be handed to the map
 * interface for embedding, with the first point appended when closed.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class MapPolyline extends MapAnnotation {

    public ArrayList<LatLng> vertices = null;

    private Paint paint = new Paint();

    protected boolean clickable;
    protected boolean closed;

    /**
     * Segment endpoints laid out as x0, y0, x1, y1 per segment, the layout drawLines expects. Each
     * segment after the first repeats the previous segment's end point.
     */
    private float[] lines;
    private LatLngAverager latLngAverager;

    public MapPolyline(ArrayList<LatLng> vertices) {
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        clickable = true;
        closed = false;
        // Starts with room for ten segments, which is 40 floats.
        lines = new float[10 * 4];
        latLngAverager = new LatLngAverager();
        this.vertices = vertices;
        setPoints(vertices);
    }

    @SuppressWarnings("unused")
    public ArrayList<LatLng> getPoints() {
        return vertices;
    }

    @SuppressWarnings("unused")
    public void setPoints(ArrayList<LatLng> vertices) {
        this.vertices = vertices;
        latLngAverager.reset();
        latLngAverager.addLongitudes(vertices);
    }

    @SuppressWarnings("unused")
    public void setColor(int color) {
        paint.setColor(color);
    }

    @SuppressWarnings("unused")
    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @SuppressWarnings("unused")
    public void setRoundEnd(boolean roundEnd) {
        if (roundEnd) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    @SuppressWarnings({"unused"})
    public MapPolyline color(int color) {
        setColor(color);
        return this;
    }

    @SuppressWarnings("unused")
    public int getColor() {
        return paint.getColor();
    }

    @SuppressWarnings({"unused"})
    public MapPolyline width(float width) {
        setWidth(width);
        return this;
    }

    @SuppressWarnings({"unused"})
    public MapPolyline squareEnd() {
        paint.setStrokeCap(Paint.Cap.SQUARE);
        return this;
    }

    @SuppressWarnings({"unused"})
    public MapPolyline notClickable() {
        clickable = false;
        return this;
    }

    @SuppressWarnings({"unused"})
    public MapPolyline closed() {
        closed = true;
        return this;
    }

    @Override
    public void draw(Canvas c, MapCanvasProjection mapCanvasProjection) {
        // A closed line of n vertices needs n segments, which is n*4 floats, so growth is
        // triggered below that and allocates double. Example: 12 vertices need 48 floats, which
        // exceeds 40, so a 96-float array is made.
        if (lines.length < vertices.size() * 4) {
            lines = new float[vertices.size() * 2 * 4];
        }
        if (vertices.size() >= 2) {
            //Average the the longitudes
            latLngAverager.reset();
            for (int i = 0; i < vertices.size(); i++) {
                latLngAverager.addLongitude(vertices.get(i));
            }
            double averageLongitude = latLngAverager.averageLongitude;

            //Get the line points
            LatLng pt1 = vertices.get(0);
            mapCanvasProjection.latLngToXY(pt1.latitude, pt1.longitude, averageLongitude, lines, 0);
            LatLng pt2 = vertices.get(1);
            mapCanvasProjection.latLngToXY(pt2.latitude, pt2.longitude, averageLongitude, lines, 0 + 2);
            for (int i = 2; i < vertices.size(); i++) {
                // Start of segment i-1 is copied from the end of the previous segment. With 3
                // vertices, slots 4–5 get slots 2–3 (vertex 1), then vertex 2 is projected into
                // slots 6–7.
                lines[(i - 1) * 4] = lines[(i - 1) * 4 - 2];
                lines[(i - 1) * 4 + 1] = lines[(i - 1) * 4 - 1];
                LatLng ptN = vertices.get(i);
                mapCanvasProjection.latLngToXY(ptN.latitude, ptN.longitude, averageLongitude, lines, (i - 1) * 4 + 2);
            }
            if (closed) {//Need to add a final point
                // The closing segment runs from the last projected vertex back to slots 0–1, the
                // first vertex, giving n segments in place of n-1.
                lines[(vertices.size() - 1) * 4] = lines[(vertices.size() - 1) * 4 - 2];
                lines[(vertices.size() - 1) * 4 + 1] = lines[(vertices.size() - 1) * 4 - 1];
                lines[(vertices.size() - 1) * 4 + 2] = lines[0];
                lines[(vertices.size() - 1) * 4 + 3] = lines[1];
                //Draw the lines
                c.drawLines(lines, 0, vertices.size() * 4, paint);
            } else {
                //Draw the lines
                c.drawLines(lines, 0, (vertices.size() - 1) * 4, paint);
            }
        } else if (vertices.size() == 1) {
            // A lone vertex is projected against its own longitude and drawn as a dot whose radius
            // equals the stroke width. An empty list reaches neither branch and draws nothing.
            mapCanvasProjection.latLngToXY(vertices.get(0).latitude, vertices.get(0).longitude, vertices.get(0).longitude, lines, 0);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(lines[0],lines[1],paint.getStrokeWidth(),paint);
            // The paint is shared with the line path, so the style must be switched back to STROKE
            // or later draws would fill.
            paint.setStyle(Paint.Style.STROKE);
        }

    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double heightAboveTerrainMeters) {
        if (closed) {
            // Closing is done by copying the list and appending the first vertex, leaving vertices
            // untouched; an empty closed line falls through to the plain call.
            if(vertices.size() > 0) {
                ArrayList<LatLng> closedVertices = new ArrayList<>();
                closedVertices.addAll(vertices);
                closedVertices.add(vertices.get(0));
                return mapInterface.addEmbeddedPolyline(closedVertices, heightAboveTerrainMeters, paint.getStrokeCap() == Paint.Cap.ROUND, paint.getColor(), paint.getStrokeWidth());
            }
        }
        // A round cap is reported as true; any other cap is reported as false.
        return mapInterface.addEmbeddedPolyline(vertices, heightAboveTerrainMeters, paint.getStrokeCap() == Paint.Cap.ROUND, paint.getColor(), paint.getStrokeWidth());
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Bounds ignore the closed flag, since the closing segment adds no new vertex.
        return new LatLngBounds(vertices);
    }

}
