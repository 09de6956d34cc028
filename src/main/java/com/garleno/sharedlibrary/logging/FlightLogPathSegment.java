/*
 * Holds one stretch of a flight log's path as parallel lists of vertices and timestamps, and shows
 * it on a map in two ways. draw projects every vertex onto a Canvas on each call. embed hands a
 * bordered polyline to a MapInterface. updateTrimTimes narrows that polyline to the vertices whose
 * timestamps fall in a time window, and rebuilds the map's polylines only when the trimmed list
 * changes. The type field picks the stroke color in both ways, and the remover returned by embed
 * takes both polylines back off the map.
 */
package com.garleno.sharedlibrary.logging;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garleno.sharedlibrary.LongDynamicArray;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;

import java.util.ArrayList;

public class FlightLogPathSegment extends MapAnnotation {
    /**
     * These paints are static and shared by every segment, so any change made while drawing must
     * be undone before returning. Path strokes are 3 px wide and the black border is 4 px, so the
     * border shows as a thin outline around the colored line.
     */
    private static final Paint activatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint unactivatedPathPaint;
    private static final Paint errorPathPaint;
    private static final Paint pathBorderPaint;
    static {
        activatedPathPaint.setStyle(Paint.Style.STROKE);
        activatedPathPaint.setColor(Color.YELLOW);
        activatedPathPaint.setStrokeWidth(3);

        unactivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactivatedPathPaint.setStyle(Paint.Style.STROKE);
        unactivatedPathPaint.setColor(Color.argb(255, 0, 100, 255));
        unactivatedPathPaint.setStrokeWidth(3);

        errorPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorPathPaint.setStyle(Paint.Style.STROKE);
        errorPathPaint.setColor(Color.argb(255, 255, 0, 0));
        errorPathPaint.setStrokeWidth(3);

        pathBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathBorderPaint.setStyle(Paint.Style.STROKE);
        pathBorderPaint.setColor(Color.BLACK);
        pathBorderPaint.setStrokeWidth(4);
    }

    /**
     * Selects the paint: 0 is unactivated (blue), 1 is activated (yellow), 2 is border (black) and
     * 3 is error (red); any other value falls back to the border paint.
     */
    int type;
    /**
     * Passed to every latLngToXY call as the reference longitude for the projection.
     */
    double referenceLongitude;
    ArrayList<LatLng> vertices = new ArrayList<>();
    /**
     * Holds one timestamp per vertex at the same index, so trimming reads times.array[i] for
     * vertex i.
     */
    LongDynamicArray times = new LongDynamicArray();
    /**
     * These defaults are the widest possible window, so until updateTrimTimes is called every
     * vertex counts as inside.
     */
    private long startTrimTime = Long.MIN_VALUE;
    private long endTrimTime = Long.MAX_VALUE;

    /**
     * Reusable buffer for Canvas.drawLines, holding four floats (x0, y0, x1, y1) per segment; it
     * starts with room for 10 segments.
     */
    private float[] lines = new float[10*4];
    private EmbeddedMapAnnotationRemover pathBorderRemover = null;
    private EmbeddedMapAnnotationRemover pathRemover = null;
    private double embeddedZIndex;
    private FlightLogPathSegmentRemover flightLogPathSegmentRemover = new FlightLogPathSegmentRemover();
    /**
     * Starts as the vertices list itself, which calculateTrimmedVertexList also returns when
     * nothing is trimmed; updateTrimTimes compares against this field by reference.
     */
    private ArrayList<LatLng> trimmedVertexList = vertices;
    private MapInterface embeddedMapInterface = null;

    public FlightLogPathSegment() {
        type = 0;
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Grows to twice what the vertex count needs, so a path that keeps getting longer does not
        // reallocate on every draw; 4 floats per vertex covers the 4*(n-1) floats that drawLines
        // reads.
        if(lines.length<4*vertices.size()) {
            lines = new float[2*4*vertices.size()];
        }

        Paint paint = (type==1)?activatedPathPaint:(type==0)?unactivatedPathPaint:(type==2)?pathBorderPaint:(type==3)?errorPathPaint:pathBorderPaint;

        if(vertices.size()>= 2) {
            LatLng vertex = vertices.get(0);
            mapCanvasProjection.latLngToXY(vertex.latitude, vertex.longitude, referenceLongitude, lines, 0);
            vertex = vertices.get(1);
            mapCanvasProjection.latLngToXY(vertex.latitude, vertex.longitude, referenceLongitude, lines, 2);
            // Each segment starts where the previous one ended, so its first point is copied
            // rather than projected again. With 3 vertices, segment 0 fills 0..3; for vertex 2 the
            // base is 4, lines[2..3] are copied to 4..5, vertex 2 is projected into 6..7, and
            // drawLines reads 8 floats.
            for (int vertexIndex = 2; vertexIndex < vertices.size(); vertexIndex++) {
                int linesBaseIndex = 4 * (vertexIndex - 1);
                lines[linesBaseIndex + 0] = lines[linesBaseIndex - 2];
                lines[linesBaseIndex + 1] = lines[linesBaseIndex - 1];
                vertex = vertices.get(vertexIndex);
                mapCanvasProjection.latLngToXY(vertex.latitude, vertex.longitude, referenceLongitude, lines, linesBaseIndex + 2);
            }
            canvas.drawLines(lines, 0, 4 * (vertices.size() - 1), paint);
        }else if(vertices.size()==1){
            // A lone vertex makes no line, so it is drawn as a filled dot whose radius is the
            // stroke width; the shared paint's style is then set back to STROKE.
            mapCanvasProjection.latLngToXY(vertices.get(0).latitude, vertices.get(0).longitude, referenceLongitude, lines, 0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(lines[0],lines[1],paint.getStrokeWidth(),paint);
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Returns null when there are no vertices or every timestamp lies outside the window. Returns
     * the vertices list itself when the first and last timestamps both lie inside it. Otherwise
     * returns the run from the first to the last in-window vertex: for times 10, 20, 30, 40 and a
     * window of 15..35, firstTrimmedIndex is 1, lastTrimmedIndex is 3 (exclusive), and the result
     * holds vertices 1 and 2.
     */
    private ArrayList<LatLng> calculateTrimmedVertexList(){
        ArrayList<LatLng> list;
        if(vertices.size()==0){
            list = null;
        }else if(times.array[0]<startTrimTime||times.array[vertices.size()-1]>endTrimTime){
            if(times.array[0]> endTrimTime ||times.array[vertices.size()-1]<startTrimTime){
                list = null;
            }else {
                int firstTrimmedIndex = -1;
                int lastTrimmedIndex = -1;
                for (int index = 0; index < vertices.size(); index++) {
                    if (times.array[index] >= startTrimTime && times.array[index] <= endTrimTime) {
                        if (firstTrimmedIndex == -1)
                            firstTrimmedIndex = index;
                        // Exclusive end index, moved forward by each later in-window vertex.
                        lastTrimmedIndex = index + 1;
                    }
                }
                //If no change in endpoints, return previous list.
                if(trimmedVertexList!=null&&trimmedVertexList.get(0)==vertices.get(firstTrimmedIndex)&&trimmedVertexList.get(trimmedVertexList.size()-1)==vertices.get(lastTrimmedIndex-1)){
                    list = trimmedVertexList;
                }else {//End points must have changes, so make new list.
                    list = new ArrayList<>();
                    for (int index = firstTrimmedIndex; index < lastTrimmedIndex; index++) {
                        list.add(vertices.get(index));
                    }
                }
            }
        }else{
            list = vertices;
        }
        return list;
    }

    /**
     * The change test is reference inequality with the previous trimmed list. Because
     * calculateTrimmedVertexList hands back the old list object when the endpoints match,
     * unchanged trims add no new polylines.
     */
    public void updateTrimTimes(long startTrimTime, long endTrimTime){
        this.startTrimTime = startTrimTime;
        this.endTrimTime = endTrimTime;
        ArrayList<LatLng> list = calculateTrimmedVertexList();
        if(list!=trimmedVertexList){//Path must have been changed by input of trim times, so re-create pathBorder and path.
            if(embeddedMapInterface!=null) {
                Paint paint = (type == 1) ? activatedPathPaint : (type == 0) ? unactivatedPathPaint : (type == 2) ? pathBorderPaint : (type == 3) ? errorPathPaint : pathBorderPaint;

                // The new polylines are added before the old ones are removed. The path goes
                // 0.00001 above the border in z, so it is drawn on top of it.
                EmbeddedMapAnnotationRemover newPathBorderRemover = embeddedMapInterface.addEmbeddedPolyline(list, embeddedZIndex, true, pathBorderPaint.getColor(), pathBorderPaint.getStrokeWidth());
                EmbeddedMapAnnotationRemover newPathRemover = embeddedMapInterface.addEmbeddedPolyline(list, embeddedZIndex+0.00001, true, paint.getColor(), paint.getStrokeWidth());

                if(pathBorderRemover!=null)
                    pathBorderRemover.remove();
                if(pathRemover!=null)
                    pathRemover.remove();
                pathBorderRemover = newPathBorderRemover;
                pathRemover = newPathRemover;
            }
        }
        // Stored even when not embedded, so a later embed uses the trimmed list.
        this.trimmedVertexList = list;
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex){
        // Only a call made while not embedded adds polylines; further calls just return the same
        // remover. That remover clears embeddedMapInterface, which lets the segment be embedded
        // again.
        if(embeddedMapInterface==null) {
            this.embeddedMapInterface = mapInterface;
            this.embeddedZIndex = zIndex;

            Paint paint = (type == 1) ? activatedPathPaint : (type == 0) ? unactivatedPathPaint : (type == 2) ? pathBorderPaint : (type==3) ? errorPathPaint : pathBorderPaint;

            pathBorderRemover = mapInterface.addEmbeddedPolyline(trimmedVertexList, zIndex, true, pathBorderPaint.getColor(), pathBorderPaint.getStrokeWidth());
            pathRemover = mapInterface.addEmbeddedPolyline(trimmedVertexList, zIndex + 0.00001, true, paint.getColor(), paint.getStrokeWidth());
        }
        return flightLogPathSegmentRemover;
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Covers every vertex, whatever the trim times.
        return new LatLngBounds(vertices);
    }

    private class FlightLogPathSegmentRemover extends EmbeddedMapAnnotationRemover {
        @Override
        public void remove() {
            if(pathBorderRemover!=null)
                pathBorderRemover.remove();
            if(pathRemover!=null)
                pathRemover.remove();
            embeddedMapInterface = null;
        }
    }
}
