/*
 * Replaces part of the waypoint list with waypoints built from a set of transect line segments
 * inside a polygon region, and records enough to reverse that. doAction finds the run of existing
 * waypoints that touch the region, removes it, and inserts each transect's endpoints at the same
 * index. Transects alternate direction, and the first one starts at the end nearer the previous
 * waypoint or the drone. It can also add waypoints where a transect crosses the region border and
 * mark legs inside the region as activated. undoAction removes the added waypoints and puts the
 * removed ones back, shifted for any change in reference elevation.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LatLngFunctions;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngAverager;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class AddTransectsAction extends UndoableAction {

    /**
     * Holds new LatLng objects built from the caller's region in the constructor, so later changes
     * to the caller's list do not affect this action.
     */
    private ArrayList<LatLng> region = new ArrayList<>();
    private boolean activateTransects;
    /**
     * Index where the removed run started and where the new waypoints are inserted; undoAction
     * reinserts the removed waypoints from here.
     */
    private int indexOfRemovedAndAddedWaypoints;
    private ArrayList<WaypointInfo> deletedWaypoints = new ArrayList<>();
    /**
     * Reference elevation in force when the waypoints were removed, so undo can shift their
     * relative altitudes if the reference has changed since.
     */
    private double deletedWaypointsReferenceElevation = Double.NaN;
    private ArrayList<WaypointInfo> addedWaypoints = new ArrayList<>();
    private WaypointsManager wm;
    private double transectLatLngs[]; // Transect waypoints to add
    private double transectOvershootDistance;
    private boolean addWaypointsAtTransectRegionBorder;
    /**
     * These buffers are static, so every instance shares them as scratch space during doAction;
     * their contents are only meaningful within one transect iteration.
     */
    private static double[] intersections = new double[200]; // the "200" means max 100 intersection point pairs
    private static double[] intersectionDistances = new double[100]; // the "100" means max 100 intersection point pairs
    private static double[] intersectionsTestInsidenessLatLng = new double[200]; // the "200" means max 100 intersection point pairs
    private static LatLng testInsideness = new LatLng(0, 0);

    /**
     * Only the first latLngs entries of transectLatLngs are copied, so the caller's array may be
     * longer than the data it holds.
     */
    AddTransectsAction(ArrayList<LatLng> region, double[] transectLatLngs, int latLngs, boolean activateTransects, boolean addWaypointsAtTransectRegionBorder, double transectOvershootDistance, WaypointsManager wm) {
        super(StaticApp.getStr(R.string.add_transects));
        this.activateTransects = activateTransects;
        this.wm = wm;
        for (int i = 0; i < region.size(); i++) {
            this.region.add(new LatLng(region.get(i)));
        }
        this.transectLatLngs = new double[latLngs];
        for (int i = 0; i < latLngs; i++) {
            this.transectLatLngs[i] = transectLatLngs[i];
        }
        this.transectOvershootDistance = transectOvershootDistance;
        this.addWaypointsAtTransectRegionBorder = addWaypointsAtTransectRegionBorder;
    }
    @Override
    public void doAction() {
        // Determine range of existing waypoints that will be removed because of new transects
        int firstIndex = wm.waypoints.size();
        int lastIndex = -1;

        // Establish a LatLng => meters converter near the center of the region
        LatLngAverager regionAverager = new LatLngAverager();
        regionAverager.addLongitudes(region);
        LatLngToMeters regionLatLngToMeters = new LatLngToMeters(
                regionAverager.averageLatitude,
                regionAverager.averageLongitude
        );

        if (wm.waypoints.size() > 0){
            // First
            firstIndex = wm.waypoints.size();
            for (int i = 0; i < wm.waypoints.size(); i++) {
                WaypointInfo waypoint = wm.waypoints.get(i);
                if (!waypoint.starting && !waypoint.executing){
                    firstIndex = i;
                    break;
                }
            }
            // If every waypoint is starting or executing, nothing can be replaced and the
            // transects go after them.
            if(firstIndex >= wm.waypoints.size()){
                firstIndex = wm.waypoints.size();
            }else{
                // When the first candidate is unrelated to the region, skip ahead to the first
                // waypoint that was added by transects, lies within 3 m of the region, or is
                // reached by a segment crossing the region. If none qualifies, firstIndex ends at
                // the list size.
                if (!wm.waypoints.get(firstIndex).addedByTransects && !(LatLngFunctions.distanceToRegion(wm.waypoints.get(firstIndex).position, region, regionLatLngToMeters) < 3.0)){
                    int i = firstIndex + 1;
                    for (; i < wm.waypoints.size(); i++) {
                        if (wm.waypoints.get(i).addedByTransects || LatLngFunctions.doesLineSegmentIntersectRegion(wm.waypoints.get(i-1).position, wm.waypoints.get(i).position, region) || (LatLngFunctions.distanceToRegion(wm.waypoints.get(i).position, region, regionLatLngToMeters) < 3.0)) {
                            break;
                        }
                    }
                    firstIndex = i;
                }
            }
            // Last
            if (wm.waypoints.get(wm.waypoints.size() - 1).addedByTransects || (LatLngFunctions.distanceToRegion(wm.waypoints.get(wm.waypoints.size() - 1).position, region, regionLatLngToMeters) < 3.0)){
                lastIndex = wm.waypoints.size() - 1;
            }else{
                for (int i = wm.waypoints.size() - 2; i >= 0; i--) {
                    if (wm.waypoints.get(i).addedByTransects || LatLngFunctions.doesLineSegmentIntersectRegion(wm.waypoints.get(i).position, wm.waypoints.get(i+1).position, region) || (LatLngFunctions.distanceToRegion(wm.waypoints.get(i).position, region, regionLatLngToMeters) < 3.0)) {
                        lastIndex = i;
                        break;
                    }
                }
            }
        }

        // Remove existing waypoints that will be replaced with transect-geometry-based additions
        deletedWaypointsReferenceElevation = wm.referenceElevation;
        // Example: waypoints 0 (executing), 1 (far away), 2 and 3 (added by transects), 4 (far
        // away) give firstIndex 2 and lastIndex 3, so 2 and 3 are removed and the transects are
        // inserted at index 2.
        for (int i = firstIndex; i <= lastIndex; i++) {
            deletedWaypoints.add(wm.waypoints.get(i));
        }
        // Removing from the highest index down keeps the lower indices still to be removed valid.
        for (int i = lastIndex; i >= firstIndex; i--) {
            wm.waypoints.remove(i);
        }
        for (int i = firstIndex; i < wm.waypoints.size(); i++) {
            wm.waypoints.get(i).index = i;
        }
        indexOfRemovedAndAddedWaypoints = firstIndex;
        // Called after the removal so the manager sees the shifted positions before any transect
        // waypoints are inserted.
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(indexOfRemovedAndAddedWaypoints);

        // j points at the last of the four doubles of the current transect, so j - 3 through j
        // cover latA, lngA, latB, lngB.
        int j = 3;
        boolean forward = true;
        // Determine direction of first transect based on closest end to current location as inferred from previous waypoint,
        // or fall back to drone's latest known location if there's no previous waypoint to infer location from
        if (transectLatLngs.length >= 4) {
            double prevLat = Double.NaN, prevLng = Double.NaN;
            if (firstIndex >= 1) {
                // Use location of existing waypoint right before start of added transects to determine transect sequence order
                prevLat = wm.waypoints.get(firstIndex - 1).position.latitude;
                prevLng = wm.waypoints.get(firstIndex - 1).position.longitude;
            } else {
                // No prior waypoint, so fall back to drone's last known location to determine transect sequence order
                prevLat = wm.uasLatitude;
                prevLng = wm.uasLongitude;
            }
            if (!Double.isNaN(prevLat) && !Double.isNaN(prevLng)) {
                // The double array holds one transect per 4 doubles: latA, lngA, latB, lngB
                // The first transect starts at whichever of its ends is closer to (prevLat, prevLng);
                // forward means starting at point A
                double dA1 = LatLngToMeters.distanceBetween(prevLat, prevLng, transectLatLngs[0], transectLatLngs[1]);
                double dB1 = LatLngToMeters.distanceBetween(prevLat, prevLng, transectLatLngs[2], transectLatLngs[3]);
                forward = dA1 < dB1;
            }
        }
        // Read once before the loop; it may be set below from the first inserted point's ground
        // height when the list is empty and no reference exists yet.
        double referenceElevation = wm.getReferenceElevation();

        MapCanvasProjection.unitMercatorX(transectOvershootDistance / regionLatLngToMeters.longLength);
        int addedCount = 0;
        // Runs only while a complete group of four doubles remains, so any leftover doubles at the
        // end are ignored.
        while (j < transectLatLngs.length) {
            double pALat, pALng, pBLat, pBLng;
            if (forward) {
                pALat = transectLatLngs[j - 3];
                pALng = transectLatLngs[j - 2];
                pBLat = transectLatLngs[j - 1];
                pBLng = transectLatLngs[j];
            } else {
                pBLat = transectLatLngs[j - 3];
                pBLng = transectLatLngs[j - 2];
                pALat = transectLatLngs[j - 1];
                pALng = transectLatLngs[j];
            }

            LatLng pALatLng = new LatLng(pALat, pALng);
            LatLng pBLatLng = new LatLng(pBLat, pBLng);

            // Add first waypoint of transect
            WaypointInfo a = new WaypointInfo(pALatLng, false, wm.waypoints.size());
            a.addedByTransects = true;
            double aElevation = StaticApp.getInstance().elevationMapManager.getHeight(a.position.latitude, a.position.longitude);
            if ((wm.waypoints.size() == 0) && Double.isNaN(referenceElevation)){
                referenceElevation = aElevation;
            }
            if(Double.isNaN(aElevation)){
                aElevation = referenceElevation;
            }
            // Snap mode 0 follows the terrain: altitude is ground height minus reference elevation
            // plus the AGL setting, e.g. ground 120, reference 100 and AGL 30 give 50. Any other
            // mode uses the fixed snapAltAtl value, and the result is clamped to the manager's
            // flight altitude limits.
            if (StaticApp.getInstance().preferences.snapMode.get() == 0) {
                if (Double.isNaN(referenceElevation)){
                    a.altitude = StaticApp.getInstance().preferences.snapAltAgl.get();
                }else{
                    a.altitude = (aElevation - referenceElevation) + StaticApp.getInstance().preferences.snapAltAgl.get();
                }
            } else {
                a.altitude = StaticApp.getInstance().preferences.snapAltAtl.get();
            }
            if (a.altitude > wm.maxFlightAltitude) {
                a.altitude = wm.maxFlightAltitude;
            } else if (a.altitude < wm.minFlightAltitude) {
                a.altitude = wm.minFlightAltitude;
            }
            // A waypoint is inserted only while the list holds fewer than 90, so a large transect
            // set may be cut short. Insertions go one after another from the removed run's start,
            // which keeps the transect order.
            if (wm.waypoints.size() < 90) {
                addedWaypoints.add(a);
                wm.waypoints.add(indexOfRemovedAndAddedWaypoints + addedCount, a);
                addedCount++;
            }

            // Without border waypoints the end of each transect is activated exactly when
            // activateTransects is set.
            boolean insideness = activateTransects;
            if (addWaypointsAtTransectRegionBorder) {
                // The returned count is the number of doubles written, a latitude and longitude
                // per crossing, hence the repeated division by 2 below.
                int intersections_count = LatLngFunctions.intersectLineSegmentAndRegion(pALatLng, pBLatLng, region, intersections, 0);
                if (intersections_count > 0) {
                    double point1lat, point1lng, midLat, midLng;
                    int k = 0;
                    // Each crossing's distance from the transect's starting end A, used to put the
                    // crossings in travel order.
                    while (k < intersections_count / 2) {
                        intersectionDistances[k] = LatLngToMeters.distanceBetween(pALat, pALng, intersections[k * 2], intersections[k * 2 + 1]);
                        k++;
                    }
                    double ABDistance = LatLngToMeters.distanceBetween(pALat, pALng, pBLat, pBLng);

                    // Sort by distance
                    double temp, temp2, temp3;
                    // Selection sort by distance from A that swaps the matching coordinate pairs
                    // along with the distances.
                    for (int i = 0; i < intersections_count / 2; i++) {
                        int index_of_smallest = i;
                        for (int ii = i + 1; ii < intersections_count / 2; ii++) {
                            if (intersectionDistances[ii] < intersectionDistances[index_of_smallest]) {
                                index_of_smallest = ii;
                            }
                        }
                        if (index_of_smallest != i) {
                            temp = intersectionDistances[i];
                            temp2 = intersections[i * 2];
                            temp3 = intersections[i * 2 + 1];
                            intersectionDistances[i] = intersectionDistances[index_of_smallest];
                            intersections[i * 2] = intersections[index_of_smallest * 2];
                            intersections[i * 2 + 1] = intersections[index_of_smallest * 2 + 1];
                            intersectionDistances[index_of_smallest] = temp;
                            intersections[index_of_smallest * 2] = temp2;
                            intersections[index_of_smallest * 2 + 1] = temp3;
                        }
                    }

                    // Determine test insideness locations
                    point1lat = pALat;
                    point1lng = pALng;
                    // Test point i is the midpoint of the leg that arrives at crossing i, starting
                    // from A. Whether it lies inside the region decides whether that leg is
                    // activated.
                    for (int i = 0; i < intersections_count / 2; i++) {
                        intersectionsTestInsidenessLatLng[i * 2] = (((double) point1lat) + intersections[i * 2]) / 2.0;
                        intersectionsTestInsidenessLatLng[i * 2 + 1] = (((double) point1lng) + intersections[i * 2 + 1]) / 2.0;
                        point1lat = intersections[i * 2];
                        point1lng = intersections[i * 2 + 1];
                    }// now equal to the last intersection
                    // Midpoint of the final leg, from the last crossing to B, used to decide
                    // whether B is activated.
                    midLat = (((double) point1lat) + pBLat) / 2.0;
                    midLng = (((double) point1lng) + pBLng) / 2.0;

                    // Trim overshoot
                    int start_index = 0;
                    int end_index = intersections_count / 2 - 1;
                    // A crossing within 1 m of A or B duplicates that endpoint and is trimmed.
                    // When the last one goes, B's leg test point becomes the midpoint of the leg
                    // that ended at that crossing.
                    if (intersectionDistances[0] < 1.0) {
                        start_index = 1;
                    }
                    if (ABDistance - intersectionDistances[(intersections_count / 2) - 1] < 1.0) {
                        midLat = intersectionsTestInsidenessLatLng[((intersections_count / 2) - 1) * 2]; // new midpoint
                        midLng = intersectionsTestInsidenessLatLng[((intersections_count / 2) - 1) * 2 + 1]; // new midpoint
                        end_index = end_index - 1;
                    }
                    // Shifts the kept crossings, test points and distances down so they start at
                    // index 0.
                    for (int i = start_index; i <= end_index; i++) {
                        intersections[(i - start_index) * 2] = intersections[i * 2];
                        intersections[(i - start_index) * 2 + 1] = intersections[i * 2 + 1];
                        intersectionsTestInsidenessLatLng[(i - start_index) * 2] = intersectionsTestInsidenessLatLng[i * 2];
                        intersectionsTestInsidenessLatLng[(i - start_index) * 2 + 1] = intersectionsTestInsidenessLatLng[i * 2 + 1];
                        intersectionDistances[i - start_index] = intersectionDistances[i];
                    }
                    int remaining_intersections_count = end_index - start_index + 1;

                    // Drop pairs of consecutive intersections that are within 4 meters of each other
                    boolean repeat = true;
                    // Each pass removes the closest pair of consecutive crossings when their gap
                    // is under 4 m and repeats until no such gap remains. Example: distances 10,
                    // 12 and 50 lose the crossings at 10 and 12, leaving only the one at 50.
                    // Removing both keeps the remaining count changing by two at a time.
                    while (repeat) {
                        repeat = false;
                        double smallestDelta = 4; // minimum tolerance before repeated intersections are combined
                        int smallestDeltaIndex = -1;
                        for (int i = 1; i < remaining_intersections_count; i++) {
                            double delta = intersectionDistances[i] - intersectionDistances[i - 1];
                            if (delta < smallestDelta) {
                                smallestDelta = delta;
                                smallestDeltaIndex = i;
                            }
                        }
                        if (smallestDelta < 4) { // minimum tolerance before repeated intersections are combined
                            for (int i = smallestDeltaIndex + 1; i < remaining_intersections_count; i++) {
                                intersections[(i - 2) * 2] = intersections[i * 2];
                                intersections[(i - 2) * 2 + 1] = intersections[i * 2 + 1];
                                intersectionsTestInsidenessLatLng[(i - 2) * 2] = intersectionsTestInsidenessLatLng[i * 2];
                                intersectionsTestInsidenessLatLng[(i - 2) * 2 + 1] = intersectionsTestInsidenessLatLng[i * 2 + 1];
                                intersectionDistances[i - 2] = intersectionDistances[i];
                            }
                            remaining_intersections_count = remaining_intersections_count - 2;
                            repeat = true;
                        }
                    }

                    // Add intersections
                    for (int i = 0; i < remaining_intersections_count; i++) {
                        WaypointInfo b = new WaypointInfo(new LatLng(intersections[i * 2], intersections[i * 2 + 1]), false, wm.waypoints.size());
                        b.addedByTransects = true;
                        double bElevation = StaticApp.getInstance().elevationMapManager.getHeight(b.position.latitude, b.position.longitude);
                        if ((wm.waypoints.size() == 0) && Double.isNaN(referenceElevation)){
                            referenceElevation = bElevation;
                        }
                        if(Double.isNaN(bElevation)){
                            bElevation = referenceElevation;
                        }
                        if (StaticApp.getInstance().preferences.snapMode.get() == 0) {
                            if (Double.isNaN(referenceElevation)){
                                b.altitude = StaticApp.getInstance().preferences.snapAltAgl.get();
                            }else{
                                b.altitude = (bElevation - referenceElevation) + StaticApp.getInstance().preferences.snapAltAgl.get();
                            }
                        } else {
                            b.altitude = StaticApp.getInstance().preferences.snapAltAtl.get();
                        }
                        if (b.altitude > wm.maxFlightAltitude) {
                            b.altitude = wm.maxFlightAltitude;
                        } else if (b.altitude < wm.minFlightAltitude) {
                            b.altitude = wm.minFlightAltitude;
                        }
                        // When activateTransects is off, crossing waypoints keep their default
                        // activation, and B is set not activated below.
                        if (activateTransects) {
                            testInsideness.latitude = intersectionsTestInsidenessLatLng[i * 2];
                            testInsideness.longitude = intersectionsTestInsidenessLatLng[i * 2 + 1];
                            b.activated = LatLngFunctions.isPointInsideRegion(testInsideness, region);
                        }
                        if (wm.waypoints.size() < 90) {
                            addedWaypoints.add(b);
                            wm.waypoints.add(indexOfRemovedAndAddedWaypoints + addedCount, b);
                            addedCount++;
                        }
                    }

                    if (activateTransects) {
                        testInsideness.latitude = midLat;
                        testInsideness.longitude = midLng;
                        insideness = LatLngFunctions.isPointInsideRegion(testInsideness, region);
                    }else{
                        insideness = false;
                    }
                }
            }

            // Add second waypoint of transect
            WaypointInfo b = new WaypointInfo(pBLatLng, false, wm.waypoints.size());
            b.addedByTransects = true;
            double bElevation = StaticApp.getInstance().elevationMapManager.getHeight(b.position.latitude, b.position.longitude);
            if(Double.isNaN(bElevation)){
                bElevation = referenceElevation;
            }
            if (StaticApp.getInstance().preferences.snapMode.get() == 0) {
                if (Double.isNaN(referenceElevation)){
                    b.altitude = StaticApp.getInstance().preferences.snapAltAgl.get();
                }else{
                    b.altitude = (bElevation - referenceElevation) + StaticApp.getInstance().preferences.snapAltAgl.get();
                }
            } else {
                b.altitude = StaticApp.getInstance().preferences.snapAltAtl.get();
            }
            if (b.altitude > wm.maxFlightAltitude) {
                b.altitude = wm.maxFlightAltitude;
            } else if (b.altitude < wm.minFlightAltitude) {
                b.altitude = wm.minFlightAltitude;
            }
            // insideness is either the flag itself or the inside test of the final leg computed
            // above.
            b.activated = insideness;
            if (wm.waypoints.size() < 90) {
                addedWaypoints.add(b);
                wm.waypoints.add(indexOfRemovedAndAddedWaypoints + addedCount, b);
                addedCount++;
            }
            // Alternating direction makes consecutive transects run back and forth, so each one
            // starts near where the previous one ended.
            forward = !forward;
            j = j + 4; // next transect
        }
        // Update cached and displayed waypoint indices
        for (int i = indexOfRemovedAndAddedWaypoints; i < wm.waypoints.size(); i++) {
            wm.waypoints.get(i).index = i;
        }
        wm.updateReferenceLocation();
    }

    @Override
    public boolean undoable(){
        // Undo is refused once any waypoint this action inserted has started or is executing.
        for (int i = 0; i < addedWaypoints.size(); i++) {
            if (addedWaypoints.get(i).executing || addedWaypoints.get(i).starting) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void undoAction(){
        // Removal is by object, so it works even if the added waypoints' positions shifted later.
        // Both lists are cleared so a later doAction rebuilds them from scratch.
        for (int i = 0; i < addedWaypoints.size(); i++) {
            wm.waypoints.remove(addedWaypoints.get(i));
        }
        addedWaypoints.clear();

        // Example: waypoints removed under reference 100 and restored under reference 90 get 10
        // added to their altitude, so their height above the current reference matches what they
        // had before.
        double elevationDifference = 0.0;
        if (!Double.isNaN(deletedWaypointsReferenceElevation) && !Double.isNaN(wm.referenceElevation)){
            elevationDifference = deletedWaypointsReferenceElevation - wm.referenceElevation;
        }

        for (int i = 0; i < deletedWaypoints.size(); i++) {
            WaypointInfo waypoint = deletedWaypoints.get(i);
            waypoint.altitude = waypoint.altitude + elevationDifference;
            // Reinserting in stored order from the same start index restores the original
            // sequence.
            wm.waypoints.add(indexOfRemovedAndAddedWaypoints + i, waypoint);
        }
        deletedWaypoints.clear();
        for (int i = indexOfRemovedAndAddedWaypoints; i < wm.waypoints.size(); i++) {
            wm.waypoints.get(i).index = i;
        }
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(indexOfRemovedAndAddedWaypoints);
        wm.updateReferenceLocation();
    }
}
