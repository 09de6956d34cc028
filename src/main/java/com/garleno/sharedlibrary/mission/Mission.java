/*
 * Represents one saved mission (its file contents, a name, a sort timestamp and a preview bitmap),
 * renders its preview, and loads or unloads it through the app's undo stacks. generateIcon fits
 * waypoints, the transect region and the geofence into a 256-pixel square bitmap, and lays a grid
 * of parallel transect lines clipped to the region. applyUndoable reports whether the next actions
 * to be undone on the waypoint/transect stack and the geofence stack are this mission's own load
 * actions. applyOrUndoApply uses that answer to either undo those loads or push new ones, so
 * repeated calls toggle the mission on and off.
 */
package com.garleno.sharedlibrary.mission;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.area_definition.LoadGeofence;
import com.garleno.sharedlibrary.geometry2d.LineSegmentFunctions;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngAverager;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.transects.LoadMissionTransects;
import com.garleno.sharedlibrary.undo.UndoableAction;
import com.garleno.sharedlibrary.waypoints.LoadMissionWaypoints;
import com.garleno.sharedlibrary.waypoints.LoadMissionWaypointsAndTransects;

public class Mission implements Comparable<Mission>
{
    /**
     * generateIcon, applyUndoable and applyOrUndoApply all read this object's lists, so it must be
     * set before any of them is called.
     */
    public MissionInfoSavedInFile missionInfoSavedInFile;
    /**
     * Null until generateIcon runs; after that it holds a 256x256 ARGB bitmap.
     */
    public Bitmap icon;
    public String name;
    public long timestamp; //Used to order missions by time

    public void generateIcon()
    {
        // Longitudes from all three lists go into the averager before any bounds are taken, so
        // rollAround and averageLongitude below work from the complete set of points.
        LatLngAverager latLngAverager = new LatLngAverager();
        for(int i=0;i<missionInfoSavedInFile.missionWaypoints.size();i++)
        {
            latLngAverager.addLongitude(missionInfoSavedInFile.missionWaypoints.get(i).longitude);
        }
        for(int i=0;i<missionInfoSavedInFile.transectRegion.size();i++)
        {
            latLngAverager.addLongitude(missionInfoSavedInFile.transectRegion.get(i).longitude);
        }
        for(int i=0;i<missionInfoSavedInFile.geofence.size();i++)
        {
            latLngAverager.addLongitude(missionInfoSavedInFile.geofence.get(i).longitude);
        }
        // These start values lie outside any real coordinate, so the first point replaces them. If
        // all three lists are empty they stay as set, leaving min above max.
        double minLat = 1e7;
        double maxLat = -1e7;
        double minLng = 1e7;
        double maxLng = -1e7;
        for(int i=0;i<missionInfoSavedInFile.missionWaypoints.size();i++)
        {
            // Longitudes pass through rollAround before the comparison; latitudes are compared as
            // stored.
            double lng = latLngAverager.rollAround(missionInfoSavedInFile.missionWaypoints.get(i).longitude);
            double lat = missionInfoSavedInFile.missionWaypoints.get(i).latitude;
            if(lng < minLng)
            {
                minLng = lng;
            }
            if(lng > maxLng)
            {
                maxLng = lng;
            }
            if(lat < minLat)
            {
                minLat = lat;
            }
            if(lat > maxLat)
            {
                maxLat = lat;
            }
        }
        for(int i=0;i<missionInfoSavedInFile.transectRegion.size();i++)
        {
            double lng = latLngAverager.rollAround(missionInfoSavedInFile.transectRegion.get(i).longitude);
            double lat = missionInfoSavedInFile.transectRegion.get(i).latitude;
            if(lng < minLng)
            {
                minLng = lng;
            }
            if(lng > maxLng)
            {
                maxLng = lng;
            }
            if(lat < minLat)
            {
                minLat = lat;
            }
            if(lat > maxLat)
            {
                maxLat = lat;
            }
        }
        for(int i=0;i<missionInfoSavedInFile.geofence.size();i++)
        {
            double lng = latLngAverager.rollAround(missionInfoSavedInFile.geofence.get(i).longitude);
            double lat = missionInfoSavedInFile.geofence.get(i).latitude;
            if(lng < minLng)
            {
                minLng = lng;
            }
            if(lng > maxLng)
            {
                maxLng = lng;
            }
            if(lat < minLat)
            {
                minLat = lat;
            }
            if(lat > maxLat)
            {
                maxLat = lat;
            }
        }
        int w = 256;

        icon = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        // The projection spans the whole bitmap; updateLatLngBounds then fits it to the box found
        // above, with the max values given before the min values.
        MapCanvasProjection mapCanvasProjection = new MapCanvasProjection(0, 0, 0, 0, icon.getWidth(), icon.getHeight());
        mapCanvasProjection.updateLatLngBounds(maxLat, maxLng, minLat, minLng);
        Canvas canvas = new Canvas(icon);
        // One scratch array serves every later drawing step. Waypoint lines need 4 floats per
        // segment, so (n-1)*4, and the closed geofence needs 4 per vertex. For example, 5
        // waypoints and 3 geofence vertices give max(16, 12) = 16. With no waypoints and no
        // geofence the size is -4, which the floor raises to 4 so the transect outline still has
        // room for one x,y pair.
        int pointsSizeFloatArray = (missionInfoSavedInFile.missionWaypoints.size()-1)*4;
        if( missionInfoSavedInFile.geofence.size()*4 > pointsSizeFloatArray )
        {
            pointsSizeFloatArray = missionInfoSavedInFile.geofence.size()*4;
        }
        if(4 > pointsSizeFloatArray)
        {
            pointsSizeFloatArray = 4;
        }
        float[] points = new float[pointsSizeFloatArray];
        // The region outline uses only points[0] and points[1] as scratch for each projected
        // vertex.
        if(missionInfoSavedInFile.transectRegion.size()>0)
        {
            Path path = new Path();
            for(int i=0;i<missionInfoSavedInFile.transectRegion.size();i++)
            {
                final LatLng latLng = missionInfoSavedInFile.transectRegion.get(i);
                mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, points, 0);
                if(i==0)
                {
                    path.moveTo(points[0], points[1]);
                }
                else
                {
                    path.lineTo(points[0], points[1]);
                }
            }
            path.close();
            canvas.drawPath(path, transectRegionPaint);

            // The path is rewound and rebuilt in reverse vertex order, filled a second time, and
            // then stroked as the region outline.
            path.rewind();
            for(int i=missionInfoSavedInFile.transectRegion.size()-1;i>=0;i--)
            {
                final LatLng latLng = missionInfoSavedInFile.transectRegion.get(i);
                mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, points, 0);
                if(i==missionInfoSavedInFile.transectRegion.size()-1)
                {
                    path.moveTo(points[0], points[1]);
                }
                else
                {
                    path.lineTo(points[0], points[1]);
                }
            }
            path.close();
            canvas.drawPath(path, transectRegionPaint);
            canvas.drawPath(path, transectLinePaint);
        }
        // Transect lines need at least two region vertices. They are computed in unit Mercator
        // space and converted back to latitude and longitude only when drawn.
        if(missionInfoSavedInFile.transectRegion.size()>=2)
        {
            //Calc unit coordinates of region corners - used to calc line/region intersection points
            double[] unitMercatorRegion = new double[missionInfoSavedInFile.transectRegion.size()*2];
            int l = missionInfoSavedInFile.transectRegion.size();
            for(int i=0;i<l;i++)
            {
                final LatLng latLng = missionInfoSavedInFile.transectRegion.get(i);
                unitMercatorRegion[i*2] = MapCanvasProjection.unitMercatorX(latLng.longitude);
                unitMercatorRegion[i*2+1] = MapCanvasProjection.unitMercatorY(latLng.latitude);
            }

            // transectLineSpacing divided by lngLength at the first vertex's latitude gives a
            // longitude span, and unitMercatorX turns that span into the step between lines.
            double scaleAtLat = LatLngToMeters.lngLength(missionInfoSavedInFile.transectRegion.get(0).latitude);
            double transectLineSpacingInUnitMercator = MapCanvasProjection.unitMercatorX(missionInfoSavedInFile.transectLineSpacing / scaleAtLat);

            // The heading is turned into a math angle as 90 minus the heading, cast to int before
            // conversion, which drops any fraction. A heading of 30.7 gives 59.3, truncated to 59
            // degrees, so dx is about 0.515 and dy about 0.857.
            double rotationAngleRadians = (int)(90-missionInfoSavedInFile.transectZigZagHeading)*Math.PI/180.0;
            double dx = Math.cos(rotationAngleRadians);
            double dy = Math.sin(rotationAngleRadians);
            // Vertex 0 is the reference point for both the start vertex search and the projections
            // inside the loop.
            double originX = unitMercatorRegion[0];
            double originY = unitMercatorRegion[1];

            //Calculate a starting position on the intersecting line to start the zig-zag pattern
            double startX;
            double startY;
            double min_x;
            double min_y;
            double dot_product;
            {
                min_x = originX + dx;
                min_y = originY + dy;
                // Vertex 0 starts as the choice with score 0, so another vertex is chosen only if
                // its dotProduct against the point one unit along (dx, dy) from vertex 0 is below
                // zero; the lowest score wins.
                int id_with_min_dot_product = 0;
                double min_dot_product = 0;
                for(int i=1;i<missionInfoSavedInFile.transectRegion.size();i++)
                {
                    dot_product = LineSegmentFunctions.dotProduct(originX, originY, min_x, min_y, unitMercatorRegion[i*2], unitMercatorRegion[i*2+1]);
                    if(dot_product < min_dot_product)
                    {
                        min_dot_product = dot_product;
                        id_with_min_dot_product = i;
                    }
                }

                // The first transect line sits half a spacing from the chosen vertex along the
                // step direction (dx, dy), not on the vertex itself.
                startX = unitMercatorRegion[id_with_min_dot_product*2] + dx*transectLineSpacingInUnitMercator*0.5;
                startY = unitMercatorRegion[id_with_min_dot_product*2+1] + dy*transectLineSpacingInUnitMercator*0.5;
            }

            // The buffers hold 50 intersection pairs and 50 line segments of 4 floats each.
            double[] intersectionPoints = new double[100]; //Holds x,y pairs of intersection points
            float[] lines = new float[200];
            int linesCoordsIndex = 0;
            // Each transect line passes through (startX, startY) with direction (dy, -dx),
            // perpendicular to the step direction (dx, dy).
            int numberOfPoints = LineSegmentFunctions.intersectLineAndRegion(startX, startY, dy, -dx, unitMercatorRegion, l, intersectionPoints, 0);
            // The loop ends when a line misses the region or after 50 lines, when the next 4
            // floats would pass the end of lines.
            while(numberOfPoints>0 && linesCoordsIndex+4<=lines.length)
            {
                double x1, x2, y1, y2;

                //In general there may be more than two intersection points if one of the lines drawn for the transects runs along a seg of the transect region
                {
                    //Just determine most extreme points projected along line, and use those as the points to draw
                    double line_vector_y = min_y - originY;
                    double line_vector_x = min_x - originX;
                    //In loop below, we will investigate all points and find most extreme projected along line
                    x1 = intersectionPoints[0];
                    y1 = intersectionPoints[1];
                    x2 = x1;
                    // Since line_vector is (dx, dy), this expression projects a point onto the
                    // transect direction (dy, -dx) relative to vertex 0. The smallest and largest
                    // values mark the segment's two ends, even when the line runs along a region
                    // edge.
                    double min_projected_displacement = (x1 - originX)*line_vector_y - (y1 - originY)*line_vector_x;
                    double max_projected_displacement = min_projected_displacement;
                    y2 = y1;
                    // The loop reads pairs at indices (i-1, i), starting with the second pair,
                    // while i is below numberOfPoints.
                    for(int i=3;i<numberOfPoints;i+=2)
                    {
                        double xx = intersectionPoints[i-1];
                        double yy = intersectionPoints[i];
                        double projected_displacement = (xx - originX)*line_vector_y - (yy - originY)*line_vector_x;
                        if(projected_displacement<min_projected_displacement)
                        {
                            x1 = xx;
                            y1 = yy;
                            min_projected_displacement = projected_displacement;
                        }
                        if(projected_displacement>max_projected_displacement)
                        {
                            x2 = xx;
                            y2 = yy;
                            max_projected_displacement = projected_displacement;
                        }
                    }
                }


                //Convert x1,y1,x2,y2 from unit mercator to points
                int outputIndex = linesCoordsIndex;
                // The end points are converted back from unit Mercator to latitude and longitude,
                // then projected to pixels, with averageLongitude as the reference longitude as
                // for every other shape.
                mapCanvasProjection.latLngToXY(MapCanvasProjection.latitudeFromUnitMercatorY(y1), MapCanvasProjection.longitudeFromUnitMercatorX(x1), latLngAverager.averageLongitude, lines, outputIndex);
                mapCanvasProjection.latLngToXY(MapCanvasProjection.latitudeFromUnitMercatorY(y2), MapCanvasProjection.longitudeFromUnitMercatorX(x2), latLngAverager.averageLongitude, lines, outputIndex + 2);

                //Increment the line positions to the next line in the grid
                startX += dx * transectLineSpacingInUnitMercator;
                startY += transectLineSpacingInUnitMercator * dy;

                //numberOfPoints will be zero if there are no more intersection points, which halts the while loop
                numberOfPoints = LineSegmentFunctions.intersectLineAndRegion(startX, startY, dy, -dx, unitMercatorRegion, l, intersectionPoints, 0);

                linesCoordsIndex += 4;
            }
            // linesCoordsIndex counts floats, 4 per line, which is the unit drawLines expects.
            canvas.drawLines(lines, 0, linesCoordsIndex, transectLinePaint);
        }
        if(missionInfoSavedInFile.geofence.size()>=2)
        {
            // Each vertex after the first is written once and copied once, so it ends one segment
            // and starts the next. For 3 vertices, index goes 0, 2, 6, 10, and the closing pair at
            // 10 and 11 gives a count of 12, which is 3 segments.
            int index = 0;
            LatLng latLng = missionInfoSavedInFile.geofence.get(0);
            mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, points, index);
            index += 2;
            for(int i=1;i<missionInfoSavedInFile.geofence.size();i++)
            {
                latLng = missionInfoSavedInFile.geofence.get(i);
                mapCanvasProjection.latLngToXY(latLng.latitude, latLng.longitude, latLngAverager.averageLongitude, points, index);
                points[index+2] = points[index];
                points[index+3] = points[index+1];
                index += 4;
            }
            // The closing segment returns to vertex 0, so the geofence is drawn as a closed loop.
            points[index] = points[0];
            points[index+1] = points[1];
            canvas.drawLines(points, 0, index+2, geofencePaint);
        }
        //Draw unactivated waypoint lines
        if(missionInfoSavedInFile.missionWaypoints.size()>=2)
        {
            // A segment takes its state from the waypoint it ends at, through
            // previousSegmentActivated. Each pass restarts index at 0 and overwrites points, and a
            // pass with no matching segment draws a count of 0.
            int index = 0;
            for(int i=1;i<missionInfoSavedInFile.missionWaypoints.size();i++)
            {
                MissionWaypoint mw = missionInfoSavedInFile.missionWaypoints.get(i);
                if(!mw.previousSegmentActivated)
                {
                    MissionWaypoint mwFirst = missionInfoSavedInFile.missionWaypoints.get(i-1);
                    mapCanvasProjection.latLngToXY(mwFirst.latitude, mwFirst.longitude, latLngAverager.averageLongitude, points, index);
                    index += 2;
                    mapCanvasProjection.latLngToXY(mw.latitude, mw.longitude, latLngAverager.averageLongitude, points, index);
                    index += 2;
                }
            }
            canvas.drawLines(points, 0, index, unactivatedWaypointPath);
        }
        //Draw activated waypoint lines
        if(missionInfoSavedInFile.missionWaypoints.size()>=2)
        {
            // The activated segments are drawn in their own pass after the unactivated ones, so
            // they are drawn last.
            int index = 0;
            for(int i=1;i<missionInfoSavedInFile.missionWaypoints.size();i++)
            {
                MissionWaypoint mw = missionInfoSavedInFile.missionWaypoints.get(i);
                if(mw.previousSegmentActivated)
                {
                    MissionWaypoint mwFirst = missionInfoSavedInFile.missionWaypoints.get(i-1);
                    mapCanvasProjection.latLngToXY(mwFirst.latitude, mwFirst.longitude, latLngAverager.averageLongitude, points, index);
                    index += 2;
                    mapCanvasProjection.latLngToXY(mw.latitude, mw.longitude, latLngAverager.averageLongitude, points, index);
                    index += 2;
                }
            }
            canvas.drawLines(points, 0, index, activatedWaypointPath);
        }
    }

    /**
     * The paints are static, so every Mission shares the same instances when drawing icons.
     */
    private static final Paint geofencePaint;
    static
    {
        geofencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        geofencePaint.setStyle(Paint.Style.STROKE);
        geofencePaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        geofencePaint.setStrokeWidth(4);
    }
    private static final Paint transectRegionPaint;
    static
    {
        transectRegionPaint = new Paint();
        transectRegionPaint.setStyle(Paint.Style.FILL);
        transectRegionPaint.setColor(Color.argb(0xff, 70, 70, 70));
    }
    private static final Paint transectLinePaint;
    static
    {
        transectLinePaint = new Paint();
        transectLinePaint.setStyle(Paint.Style.STROKE);
        transectLinePaint.setColor(Color.argb(0xff, 150, 150, 150));
        transectLinePaint.setStrokeWidth(2);
    }
    private static final Paint activatedWaypointPath;
    static
    {
        activatedWaypointPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        activatedWaypointPath.setStyle(Paint.Style.STROKE);
        activatedWaypointPath.setColor(Color.argb(0xff, 0xff, 0xff, 0x00)); //Solid yellow
        activatedWaypointPath.setStrokeWidth(4);
    }
    private static final Paint unactivatedWaypointPath;
    static
    {
        unactivatedWaypointPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactivatedWaypointPath.setStyle(Paint.Style.STROKE);
        unactivatedWaypointPath.setColor(Color.argb(0xff, 0x00, 0x64, 0xff)); //Solid blue
        unactivatedWaypointPath.setStrokeWidth(4);
    }

    @Override
    public int compareTo(Mission A)
    {
        // Missions sort in ascending timestamp order; Long.compare avoids the overflow that
        // subtracting two longs could produce.
        return Long.compare(this.timestamp, A.timestamp);
    }

    /**
     * Returns true only when every non-empty part of this mission is the next action each stack
     * would undo. The expected action type depends on which lists are non-empty. A mission with no
     * waypoints, no region and no geofence passes every check and returns true.
     */
    public boolean applyUndoable()
    {
        //The mission counts as applied if the next actions that will be undone are the loads of this mission

        if(missionInfoSavedInFile.missionWaypoints.size()>0) //If any WP exist, then a LoadMissionWaypoints or LoadMissionWaypointsAndTransects is expected
        {
            if(missionInfoSavedInFile.transectRegion.size()>0) //If transect region exists, then the LoadMissionWaypointsAndTransects load is expected (not LoadMissionWaypoints)
            {
                UndoableAction undoableAction = StaticApp.getInstance().waypointsAndTransectsActionStack.getNextActionThatWillBeUndone();
                // The match uses object identity on the inner loadMissionWaypointsAction's
                // loadedmission, so a different Mission object with the same contents does not
                // count.
                if(undoableAction!=null && undoableAction instanceof LoadMissionWaypointsAndTransects && ((LoadMissionWaypointsAndTransects)undoableAction).loadMissionWaypointsAction.loadedmission==this)
                {
                    //Good
                }
                else
                {
                    return false;
                }
            }
            else //If transect region does not exist, then the LoadMissionWaypoints load is expected
            {
                UndoableAction undoableAction = StaticApp.getInstance().waypointsAndTransectsActionStack.getNextActionThatWillBeUndone();
                if(undoableAction!=null && undoableAction instanceof LoadMissionWaypoints && ((LoadMissionWaypoints)undoableAction).loadedmission==this)
                {
                    //Good
                }
                else
                {
                    return false;
                }
            }
        }
        else //If WPs don't exist, then either current situation is ok, or if a transect region exists then the LoadMissionTransects load is expected
        {
            // When there are no waypoints and no region, the waypoint/transect stack is not
            // checked at all.
            if(missionInfoSavedInFile.transectRegion.size()>0)
            {
                UndoableAction undoableAction = StaticApp.getInstance().waypointsAndTransectsActionStack.getNextActionThatWillBeUndone();
                if(undoableAction!=null && undoableAction instanceof LoadMissionTransects && ((LoadMissionTransects)undoableAction).loadedmission==this)
                {
                    //Good
                }
                else
                {
                    return false;
                }
            }
        }

        //Now look to see that if geofence exists, then LoadGeofence load is the cause
        if(missionInfoSavedInFile.geofence.size()>0)
        {
            //Instead of just checking waypointsAndTransectsActionStack, need to also check geofence actionStack
            UndoableAction undoableAction = StaticApp.getInstance().geofence.undoableActionStack.getNextActionThatWillBeUndone();
            // The geofence load sits on a separate stack, so it must also be the next action there
            // to be undone, independent of the waypoint/transect result.
            if(undoableAction!=null && undoableAction instanceof LoadGeofence && ((LoadGeofence)undoableAction).loadedMission==this)
            {
                //Good
            }
            else
            {
                return false;
            }
        }

        return true; //All items in mission have been loaded
    }

    public void applyOrUndoApply()
    {
        // The same call either loads or unloads the mission. If another action is pushed on top of
        // a load, applyUndoable turns false and the next call loads the mission again instead of
        // undoing.
        if(applyUndoable())
        {
            //Unapply it
            if(missionInfoSavedInFile.missionWaypoints.size()>0 || missionInfoSavedInFile.transectRegion.size()>0) //If waypoints or transect region exist
            {
                // One undo is enough because applying pushes exactly one action on this stack,
                // whichever of the three load types it is.
                StaticApp.getInstance().waypointsAndTransectsActionStack.undo();
            }
            if(missionInfoSavedInFile.geofence.size()>0) //If geofence exists
            {
                // Unloading goes through geofence.undo, while loading pushes directly onto
                // geofence.undoableActionStack.
                StaticApp.getInstance().geofence.undo();
            }
        }
        else
        {
            //Apply it
            if(missionInfoSavedInFile.missionWaypoints.size()>0) //If any WP exist
            {
                // A single combined action is pushed when both waypoints and a region exist, which
                // matches the type applyUndoable expects in that case.
                if(missionInfoSavedInFile.transectRegion.size()>0) //If transect region exists and any WP exist
                {
                    LoadMissionWaypointsAndTransects loadMissionWaypointsAndTransects = new LoadMissionWaypointsAndTransects(this);
                    StaticApp.getInstance().waypointsAndTransectsActionStack.doNewAction(loadMissionWaypointsAndTransects);
                }
                else //If transect region does not exist but any WP exist
                {
                    LoadMissionWaypoints loadMissionWaypoints = new LoadMissionWaypoints(this);
                    StaticApp.getInstance().waypointsAndTransectsActionStack.doNewAction(loadMissionWaypoints);
                }
            }
            else //If WPs don't exist
            {
                if(missionInfoSavedInFile.transectRegion.size()>0) //If transect region exists but WPs don't exist
                {
                    LoadMissionTransects loadMissionTransects = new LoadMissionTransects(this);
                    StaticApp.getInstance().waypointsAndTransectsActionStack.doNewAction(loadMissionTransects);
                }
            }

            // The geofence load is pushed whether or not anything went onto the waypoint/transect
            // stack, so a mission holding only a geofence still gets one load action.
            if(missionInfoSavedInFile.geofence.size()>0) //If geofence exists
            {
                LoadGeofence loadGeofence = new LoadGeofence(this);
                StaticApp.getInstance().geofence.undoableActionStack.doNewAction(loadGeofence);
            }
        }
    }
}
