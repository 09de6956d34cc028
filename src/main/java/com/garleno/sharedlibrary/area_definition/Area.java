package com.garleno.sharedlibrary.area_definition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapMarkerGroup;
import com.garleno.sharedlibrary.maps.MapPolyline;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;

/**
 * An editable closed polygon of LatLng corners with draggable markers and an undo stack for add
 * and clear.
 */
public class Area extends MapAnnotation {
    /**
     * The undoable action stack
     * */
    public UndoableActionStack undoableActionStack;

    /**
     * The area boundary
     * */
    public ArrayList<LatLng> areaBoundary;

    /**
     * Indicates if the corner markers should be drawn
     * */
    private boolean drawMarkers = false;
    public void hideMarkers(){
        drawMarkers = false;
    }
    public void showMarkers(){
        drawMarkers = true;
    }

    /**
     * The point tested for enclosure by the area boundary
     * */
    private Point enclosedPoint;

    /**
     * A scratch line segment describing one side of the perimeter
     * */
    private LineSegment perimeterLineSegment;

    /**
     * A scratch array for converting x and y to latitude and longitude
     * */
    private double [] outputLatLng;

    /**
     * An array list to keep track of the corners of the area being controlled by each currently controlled pointer
     * */
    private ArrayList<ControlledCorner> controlledCorners;

    /**
     * A class to describe one controlled corner of the area
     * */
    private class ControlledCorner{
        /**
         * Constructor
         * */
        ControlledCorner(int pointerId, LatLng corner, double pointerTouchPositionOnIconX, double pointerTouchPositionOnIconY, long timeTouchStarted){
            this.pointerId = pointerId;
            this.corner = corner;
            this.pointerTouchPositionOnIconX = pointerTouchPositionOnIconX;
            this.pointerTouchPositionOnIconY = pointerTouchPositionOnIconY;
            this.timeTouchStarted = timeTouchStarted;
        }
        /**
         * The id of the pointer controlling the corner
         * */
        int pointerId;
        /**
         * The corner being controlled
         * */
        LatLng corner;
        /**
         * The x and y position (from the center of the corner marker) of the point on the screen that was first touched to start the control of the corner
         * */
        double pointerTouchPositionOnIconX, pointerTouchPositionOnIconY;
        /**
         * The time at which the touch started
         * */
        long timeTouchStarted;
    }

    /**
     * A scratch array to get latlng to x and y
     * */
    private float [] centerXY;

    /**
     * The corner marker icon
     * */
    private Bitmap markerIcon;

    /**
     * The map marker group which holds the area corner markers
     * */
    private MapMarkerGroup areaCorners;

    /**
     * The polylines that describe the outline of the area
     * */
    private MapPolyline areaBoundaryOuterPolyline;
    private MapPolyline areaBoundaryInnerPolyline;

    /**
     * Constructor
     * @param markerIcon &emsp; The icon for the corners
     * @param boundaryColor &emsp; The color for the boundaryInnerPolyline
     * */
    public Area(Bitmap markerIcon, int boundaryColor){
        undoableActionStack = new UndoableActionStack();
        areaBoundary = new ArrayList<>();
        enclosedPoint = new Point();
        perimeterLineSegment = new LineSegment();
        controlledCorners = new ArrayList<>();
        centerXY = new float[2];
        outputLatLng = new double[2];
        this.markerIcon = markerIcon;
        // Corner markers are not clickable through the marker group. Dragging is handled by
        // pointerDown and somePointersMoved.
        areaCorners = new MapMarkerGroup(areaBoundary)
                .anchorCenter()
                .notClickable()
                .allowOverlap()
                .icon(markerIcon)
                .iconScale(StaticApp.getInstance().pixelsPerDp);
        areaBoundaryOuterPolyline = new MapPolyline(areaBoundary)
                .color(Color.BLACK)
                .width(5f * StaticApp.getInstance().pixelsPerDp)
                .closed();
        areaBoundaryInnerPolyline = new MapPolyline(areaBoundary)
                .color(boundaryColor)
                .width(3f * StaticApp.getInstance().pixelsPerDp)
                .closed();
    }

    /**
     * Returns true if the area encloses the provided point
     * */
    public boolean encloses(double lat, double lng){
        if(areaBoundary.size() <= 2) return false;
        enclosedPoint.x = lng;
        enclosedPoint.y = lat;
        boolean enclosed = false;
        // Segment i runs from corner i to corner i+1, and the last one closes back to corner 0.
        for(int i = 0; i< areaBoundary.size(); i++){
            // Check if line segment touches point exactly
            if(i == areaBoundary.size() - 1){
                perimeterLineSegment.a.x = areaBoundary.get(i).longitude;
                perimeterLineSegment.a.y = areaBoundary.get(i).latitude;
                perimeterLineSegment.b.x = areaBoundary.get(0).longitude;
                perimeterLineSegment.b.y = areaBoundary.get(0).latitude;
            }else{
                perimeterLineSegment.a.x = areaBoundary.get(i).longitude;
                perimeterLineSegment.a.y = areaBoundary.get(i).latitude;
                perimeterLineSegment.b.x = areaBoundary.get(i+1).longitude;
                perimeterLineSegment.b.y = areaBoundary.get(i+1).latitude;
            }
            if(perimeterLineSegment.touches(enclosedPoint)) return false;
            // If the segment crosses the ray cast east from the point, flip inclusion
            if((perimeterLineSegment.a.y > lat) != (perimeterLineSegment.b.y > lat)){
                double crossX = perimeterLineSegment.a.x + (lat - perimeterLineSegment.a.y) * (perimeterLineSegment.b.x - perimeterLineSegment.a.x) / (perimeterLineSegment.b.y - perimeterLineSegment.a.y);
                if(crossX > lng) enclosed = !enclosed;
            }
        }
        return enclosed;
    }

    /**
     * Add a corner to the area boundary
     * */
    public void addCorner(double lat, double lng){
        undoableActionStack.doNewAction(new AddCornerAction(this, lat, lng));
    }

    /**
     * Clear the corners from the area boundary
     * */
    public void clear(){
        undoableActionStack.doNewAction(new ClearAction(this));
    }

    /**
     * Undo and redo
     * */
    public void undo(){
        undoableActionStack.undo();
    }
    /**
     * Undo and redo
     * */
    public void redo(){
        undoableActionStack.redo();
    }

    /**
     * Boolean to check if the most recent action can be undone or redone
     * */
    public boolean undoAvailable(){
        return undoableActionStack.undoAvailable();
    }

    /**
     * Format the undo message
     * */
    public String formatUndoText(){
        return undoableActionStack.formatUndoText();
    }

    /**
     * Boolean to check if the most recent action can be undone or redone
     * */
    public boolean redoAvailable(){
        return undoableActionStack.redoAvailable();
    }

    /**
     * Format the redo message
     * */
    public String formatRedoText(){
        return undoableActionStack.formatRedoText();
    }

    /**
     * Draws the corners and perimeter
     * @param canvas The canvas to draw on
     * @param projection The map canvas projection that explains where various points should appear
     * */
    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection){
        areaBoundaryOuterPolyline.draw(canvas, projection);
        areaBoundaryInnerPolyline.draw(canvas, projection);
        if(drawMarkers){
            areaCorners.draw(canvas, projection);
        }
    }

    /**
     * Returns true if the x and y are inside of a corner marker
     * */
    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection){
        if(drawMarkers){
            return areaCorners.isInsideAnnotation(x, y, projection);
        }else{
            return false;
        }
    }

    /**
     * Check if any corners are touched by the given pointer
     * */
    @Override
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection){
        for(int i = 0; i< areaBoundary.size(); i++){
            LatLng latLng = areaBoundary.get(i);
            projection.latLngToXY(latLng.latitude, latLng.longitude, latLng.longitude, centerXY, 0);
            float centerX = centerXY[0];
            float centerY = centerXY[1];
            float deltaX = (float)(pointerInfo.firstX - centerX);
            // Y is flipped to point up. The slant terms are a rotation by zero, so the box stays
            // axis-aligned.
            float deltaY = (float)-(pointerInfo.firstY - centerY);
            float slantX = deltaX * 1f - deltaY * 0f;
            float scale = areaCorners.getIconScale();
            float w = (float)markerIcon.getWidth() * scale;
            if(slantX < w/2f && slantX > -w/2f){
                float slantY = deltaX * 0f + deltaY * 1f;
                float h = (float)markerIcon.getHeight() * scale;
                if(slantY < h/2f && slantY > -h/2f){
                    // A corner already controlled by a pointer is not taken again
                    for(int j=0; j< controlledCorners.size(); j++){
                        // Compared by reference. Only one pointer may drag a given corner.
                        if(controlledCorners.get(j).corner == latLng) return false;
                    }
                    // Offsets are stored in screen orientation, without the flip, because
                    // somePointersMoved subtracts them from screen coordinates.
                    double deltaTouchX = (double)(pointerInfo.firstX - centerX);
                    double deltaTouchY = (double)(pointerInfo.firstY - centerY);
                    controlledCorners.add(new ControlledCorner(pointerInfo.id, latLng, deltaTouchX, deltaTouchY, pointerInfo.timeDown));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the pointer is controlling a corner, drag it
     * */
    @Override
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection projection){
        boolean consumedPointer = false;
        for(int i = pointerInfos.size(); i >= 0; i--){
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(i);
            if(pointerInfo != null){
                for(int j = controlledCorners.size() - 1; j >= 0; j--){
                    ControlledCorner controlledCorner = controlledCorners.get(j);
                    if(controlledCorner.pointerId == pointerInfo.id){
                        // Find corner
                        boolean found = false;
                        for(int k = 0; k< areaBoundary.size(); k++){
                            if(areaBoundary.get(k) == controlledCorner.corner){
                                found = true;
                                consumedPointer = true;
                                // Subtracting the initial touch offset keeps the corner at the
                                // same place under the finger, so it does not jump to the touch
                                // point.
                                projection.xyToLatLng(pointerInfo.x - controlledCorner.pointerTouchPositionOnIconX, pointerInfo.y - controlledCorner.pointerTouchPositionOnIconY,
                                        outputLatLng);
                                controlledCorner.corner.latitude = outputLatLng[0];
                                controlledCorner.corner.longitude = outputLatLng[1];
                            }
                        }
                        // Corner not found, stop controlling
                        if(!found){
                            controlledCorners.remove(j);
                        }
                    }
                }
            }
        }
        return consumedPointer;
    }

    /**
     * If a pointer is lifted, stop controlling its corner until a new one appears
     * */
    @Override
    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection){
        for(int i=0; i< controlledCorners.size(); i++){
            if(controlledCorners.get(i).pointerId == pointerInfo.id){
                controlledCorners.remove(i);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the latlng's bounds for zoom and centering
     * */
    @Override
    public LatLngBounds getLatLngBounds(){
        // A new bounds object is built on each call from the current corners.
        return new LatLngBounds(areaBoundary);
    }
}
