/*
 * Keeps the ordered waypoint list of a drone mission and presents it on a map. It draws the path
 * and numbered icons, and turns touches into selection, dragging, insertion, deletion and
 * activation toggles. It also checks the path against terrain and estimates duration, ignition
 * counts and photo footprints. Drone state arrives through notifyUasState and, with the reference
 * elevation kept by updateReferenceLocation, feeds the path check, the statistics and the drawing.
 * Undoable edits go through UndoableActionStack actions built with this manager, while drags
 * change WaypointInfo fields in place. draw, isInsideAnnotation and pointerDown all refill the
 * shared waypointsXyIndices buffer, and a drag runs from pointerDown through somePointersMoved to
 * pointerUp via controlledWaypoints.
 */
package com.garleno.sharedlibrary.waypoints;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Toast;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMapManager;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.geometry2d.LineSegmentFunctions;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.speech_bubble.SpeechBubbleGenerator;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;

/**
 * Overrides the MapAnnotation callbacks draw, isInsideAnnotation, pointerDown, somePointersMoved,
 * pointerUp and getLatLngBounds, and every one of them works from the public waypoints list below.
 */
public class WaypointsManager extends MapAnnotation {
    ////////////////////
    // Waypoints

    public final int maxWaypoints = 90;
    /**
     * Kept in flight order, with element 0 the next waypoint to fly because notifyUasState removes
     * reached waypoints from the front. Each WaypointInfo.index is rewritten to its list position
     * after removals and inserts in notifyUasState, addWaypointWhereDroneIs and
     * deleteWaypointPrivate, and somePointersMoved passes that index to the warning update.
     */
    public ArrayList<WaypointInfo> waypoints = new ArrayList<>();
    /**
     * Speech bubble built in the constructor. draw places it above the selected waypoint's icon,
     * and isInsideAnnotation and pointerDown test touches against the same rectangle.
     */
    public Bitmap deleteIcon = null;

    /**
     * When false, isInsideAnnotation and pointerDown return false at once and draw omits the
     * add-waypoint buttons. somePointersMoved and pointerUp do not check it, so a drag already
     * under way keeps moving its waypoint.
     */
    private boolean interactionEnabled = false;
    public boolean getInteractionEnabled(){
        return interactionEnabled;
    }
    public void setInteractionEnabled(boolean interactionEnabled){
        this.interactionEnabled = interactionEnabled;
    }

    /** Whether the mission is currently set to run on the drone */
    private boolean uasActivated = false;
    /**
     * Set only by notifyUasState: true when the drone reports the mission ready and the first
     * remaining waypoint is activated, false otherwise or when no waypoints are left.
     */
    public boolean isUasActivated() {
        return uasActivated;
    }

    ////////////////////
    // Mission Safety

    public double uasLatitude = Double.NaN;
    /**
     * NaN until notifyUasState supplies a position. Throughout this class a NaN latitude or
     * longitude means the drone position is unknown, and it selects fallbacks such as starting
     * paths at the first waypoint.
     */
    public double uasLongitude = Double.NaN;
    /**
     * The drone's own reference point, which updateReferenceLocation tries first when both values
     * are known.
     */
    private double uasRefLatitude = Double.NaN;
    private double uasRefLongitude = Double.NaN;

    /** Stores the reference point at which the reference elevation was queried */
    public double referenceLatitude = Double.NaN;
    public double referenceLongitude = Double.NaN;
    /**
     * Ground height at the reference point. Waypoint altitudes are relative to it: height above
     * ground is computed as altitude + referenceElevation − ground in getMissionStats and
     * sweepSnapAltitudeAgl. It stays NaN while no elevation is known.
     */
    public double referenceElevation = Double.NaN;

    /** The altitude cap of the flying region (in meters). A large ceiling is used as a placeholder initially, before we have heard back from the drone. */
    double maxFlightAltitude = StaticApp.getInstance().maxMaxFlightAltitude;
    /**
     * Floor used whenever a waypoint altitude is clamped; maxFlightAltitude is the matching
     * ceiling and is replaced by each notifyUasState call.
     */
    double minFlightAltitude = -200.0;

    // UAS state information related to waypoint mission
    private double uasAltitude = 0;
    /**
     * Heading in degrees, converted to radians in getMissionStats when timing the initial yaw.
     */
    private double uasYaw = 0;
    /**
     * Velocity components read by uasSpeedToward. Down is positive downward, so that method
     * negates it to get a climb rate.
     */
    private double uasVelocityNorth = 0;
    private double uasVelocityEast = 0;
    private double uasVelocityDown = 0;
    /**
     * Progress reported by the drone, where 0 means no waypoint has been reached yet.
     * getMissionStats uses it to decide whether to add initial yaw time, whether waypoint 0 is a
     * stop without a turn, and whether waypoint 0 may be skipped when it is already close.
     */
    private int numWaypointsReached = 0;

    /** Stores whether the warnings about the waypoint mission safety should be ignored for points up to this distance (in meters) after the first waypoint. (If this
     * variable is set to large negative number, then all warnings should be displayed.) */
    public double ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint = -100000.0;

    /** Stores the time at which ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint was set. */
    public long ignoreWaypointMissionWarningsAcknowledgmentTime = 0;

    /** Time the waypoint mission was confirmed safe (in milliseconds; set to 0 if it is currently not safe) */
    public long timeThatUnsafeWaypointMissionWasConfirmedSafe = 0;

    /**
     * In isWaypointMissionSafe, a low point before the acknowledged distance is skipped only while
     * fewer than this many milliseconds have passed since
     * acknowledgeUnsafeWarningAndContinueChecking stamped the acknowledgment time. After 10 s the
     * acknowledgment no longer suppresses warnings.
     */
    public final static long TIME_THAT_UNSAFE_MISSION_CAN_BE_UPLOADED_AFTER_CHECKING_FOR_SAFETY_MS = 10000;

    /** REASONS
     *   0 => mission considered safe
     *  -1 => path comes too close to the ground
     *  -3 => the waypoint mission is too long
     */
    public int unsafeReason = 0;

    /** Stores the distance along the waypoint mission of the unsafe point */
    public double unsafePointDistanceAfterTheFirstWaypoint = 0;
    /**
     * Length of the leg from the path's start point to the first waypoint at the moment the unsafe
     * point was found. unsafePointDistanceAfterTheFirstWaypoint excludes that leg, so adding the
     * two gives the distance from the start.
     */
    public double unsafePointDistanceToFirstWaypointAtTimeOfComputation = 0;

    /** Stores the altitude of the unsafe point */
    public double unsafePointAltitude = 0;

    ////////////////////
    // Ignition Sphere / Mission Stats

    private static double uasAccelerationRate = 2.0;
    /**
     * Vertical speed limits, with descent stored negative so both compare directly against a
     * signed vertical speed in timeToTravelPath and fractionOfDistanceCoveredAtTime.
     */
    private static double uasMaxAscentRate = 3.0;
    private static double uasMaxDescentRate = -3.0;
    /**
     * Divides a turn angle to give seconds of yaw: a quarter turn of π/2 radians takes
     * (π/2)/1.2566 = 1.25 s.
     */
    private static double uasYawRate = 1.2566370614359172;  // 72 degrees per second, in radians
    /**
     * Returns 90 minus the atan2(eastOffset, northOffset) angle in degrees, from the first point
     * to the second. northOffset 10 with eastOffset 0 gives 90, and northOffset 0 with eastOffset
     * 10 gives 0.
     */
    private double calculateYawTowardsEnd(LatLng wp1, LatLng wp2) {
        LatLngToMeters wp1ToMeters = new LatLngToMeters(wp1);
        double northOffset = wp1ToMeters.x(wp2);
        double eastOffset = wp1ToMeters.y(wp2);
        return 90.0 - Math.atan2(eastOffset, northOffset) * 180.0 / Math.PI;
    }
    // Assume that the drone controller issues a vertical speed command that keeps the vertical speed in the target range.
    private double timeToTravelPath(double endArcLength, double speed1, double horizontalDisplacement, double verticalDisplacement, double horizontalSpeed, double startArcLength, double speed2) {
        // Returns the time to cover totalArc = endArcLength + horizontalDisplacement +
        // startArcLength, starting at speed1, cruising at horizontalSpeed and ending at speed2,
        // with acceleration uasAccelerationRate. First the cruise speed is lowered until the
        // implied vertical speed respects the climb or descent limit. For example, 30 horizontal
        // and 30 vertical at speed 5 imply a vertical speed of 5, which exceeds 3, so cruise
        // becomes 30/(30/3) = 3.
        double verticalSpeed = verticalDisplacement / (horizontalDisplacement / horizontalSpeed);
        if (verticalSpeed > uasMaxAscentRate) {
            horizontalSpeed = horizontalDisplacement / (verticalDisplacement / uasMaxAscentRate);
        }
        else if (verticalSpeed < uasMaxDescentRate){
            horizontalSpeed = horizontalDisplacement / (verticalDisplacement / uasMaxDescentRate);
        }
        // Entry and exit speeds are capped at the cruise speed, so the profile only accelerates at
        // the start and only decelerates at the end.
        if (speed1 > horizontalSpeed) speed1 = horizontalSpeed;
        if (speed2 > horizontalSpeed) speed2 = horizontalSpeed;

        double totalArc = endArcLength + horizontalDisplacement + startArcLength;
        // This is the speed to gain, and dividing it by the acceleration gives the ramp-up time.
        // With speed1 1, cruise 5 and acceleration 2: time1 = 2 and arcLength1 = 2·0.5·4 + 1·2 =
        // 6.
        double distance1 = horizontalSpeed - speed1;
        double time1 = distance1 / uasAccelerationRate;
        double arcLength1 = uasAccelerationRate * 0.5 * time1 * time1 + speed1 * time1;
        // Ramp-down time and distance from cruise down to speed2. With cruise 5, speed2 0 and
        // acceleration 2: time3 = 2.5 and arcLength3 = −6.25 + 12.5 = 6.25.
        double time3 = (speed2 - horizontalSpeed) / -uasAccelerationRate;
        double arcLength3 = -uasAccelerationRate * 0.5 * time3 * time3 + horizontalSpeed * time3;
        // When the two ramps alone need at least the whole arc, cruise is never reached and the
        // profile becomes accelerate-then-brake.
        if (arcLength3 + arcLength1 >= totalArc) {
            // Arc will not reach full speed
            double decelerationTime = (speed2 - speed1) / -uasAccelerationRate;
            // Accelerating for time2 and then braking to speed2 covers a·time2² + 2·speed1·time2 +
            // (speed1² − speed2²)/(2a). Setting this equal to totalArc gives the quadratic solved
            // here, where decelerationTime·speed1 − 0.5·a·decelerationTime² equals that last term.
            // With both speeds 0, totalArc 8 and a = 2, the discriminant is 64 and time2 = 8/4 =
            // 2.
            double bTwo = speed1 * 2.0;
            double discriminant = bTwo * bTwo
                    - 4.0 * uasAccelerationRate * (-0.5 * uasAccelerationRate * decelerationTime * decelerationTime + decelerationTime * speed1 - totalArc);
            // avoid NaN
            double time2 = (-bTwo + Math.sqrt(discriminant < 0 ? 0 : discriminant)) / (uasAccelerationRate * 2.0);
            // The total is time2 plus the time to brake from the peak speed a·time2 + speed1 down
            // to speed2. In the example above the peak is 4 and the total is 2 + 2 = 4.
            double totalTime = (speed2 - (uasAccelerationRate * time2 + speed1)) / -uasAccelerationRate + time2;
            // doing this check because of roundoff errors
            if (!(totalTime < 0) && !(time2 < 0) && !(time2 > totalTime)) {
                // The quadratic solution is used only when neither time is negative and the
                // acceleration phase does not exceed the total.
                return totalTime;
            }
            // The fallback assumes a constant change in speed, so time is distance over average
            // speed: totalArc 10 with speeds 2 and 3 gives 4. With both speeds 0 the result is 0.
            double speedSum = speed1 + speed2;
            if (speedSum != 0) {
                return totalArc * 2.0 / speedSum;
            }
            return 0;
        }
        // Trapezoid profile, where whatever the ramps leave is flown at cruise speed. With
        // totalArc 20 and the ramps above (6 and 6.25), the remaining 7.75 at speed 5 takes 1.55,
        // for 2 + 1.55 + 2.5 = 6.05 in total.
        double cruiseDistance = totalArc - arcLength1 - arcLength3;
        return time1 + cruiseDistance / horizontalSpeed + time3;
    }

    // Assume that the drone controller issues a vertical speed command that keeps the vertical speed in the target range.
    private double fractionOfDistanceCoveredAtTime(double endArcLength, double speed1, double horizontalDisplacement, double verticalDisplacement, double horizontalSpeed, double startArcLength, double speed2, double time) {
        // Uses the same speed profile as timeToTravelPath but returns the fraction of totalArc
        // covered after the given time; getMissionStats uses it to place each photo along a
        // segment. The caps on cruise, entry and exit speed are repeated so both methods describe
        // the same motion.
        double verticalSpeed = verticalDisplacement / (horizontalDisplacement / horizontalSpeed);
        if (verticalSpeed > uasMaxAscentRate) {
            horizontalSpeed = horizontalDisplacement / (verticalDisplacement / uasMaxAscentRate);
        }
        else if (verticalSpeed < uasMaxDescentRate){
            horizontalSpeed = horizontalDisplacement / (verticalDisplacement / uasMaxDescentRate);
        }
        if (speed1 > horizontalSpeed) speed1 = horizontalSpeed;
        if (speed2 > horizontalSpeed) speed2 = horizontalSpeed;

        double totalArc = endArcLength + horizontalDisplacement + startArcLength;
        double distance1 = horizontalSpeed - speed1;
        double time1 = distance1 / uasAccelerationRate;
        double arcLength1 = uasAccelerationRate * 0.5 * time1 * time1 + speed1 * time1;
        double time3 = (speed2 - horizontalSpeed) / -uasAccelerationRate;
        // Same ramp-down distance as in timeToTravelPath, with the product written in the other
        // order.
        double arcLength3 = -uasAccelerationRate * 0.5 * time3 * time3 + time3 * horizontalSpeed;

        double arcLength; // arc length at t = time
        if (arcLength3 + arcLength1 >= totalArc) {
            // Arc will not reach full speed: accelerate until time2, then decelerate
            double speedChange = speed2 - speed1;
            double decelerationTime = speedChange / -uasAccelerationRate;
            double bTwo = speed1 * 2.0;
            double discriminant = bTwo * bTwo
                    - 4.0 * uasAccelerationRate * (uasAccelerationRate * -0.5 * decelerationTime * decelerationTime + decelerationTime * speed1 - totalArc);
            double time2 = (-bTwo + Math.sqrt(discriminant < 0 ? 0 : discriminant)) / (uasAccelerationRate * 2.0);
            // Peak speed at the switch from accelerating to braking; the decelerating branch
            // integrates from it.
            double peakSpeed = uasAccelerationRate * time2 + speed1;
            double totalTime = (speed2 - peakSpeed) / -uasAccelerationRate + time2;
            // doing this check because of roundoff errors
            if (!(totalTime < 0) && !(time2 < 0) && !(time2 > totalTime)) {
                // Before time2 the covered length is the acceleration formula; afterwards the full
                // acceleration distance is added to the braking distance since time2. With speed1
                // 0, a = 2 and time2 = 2, time 3 gives (−1 + 4) + 4 = 7 of 8, a fraction of 0.875.
                if (time < time2) {
                    // Accelerating
                    arcLength = uasAccelerationRate * 0.5 * time * time + speed1 * time;
                }
                else {
                    // Decelerating
                    double timeDecelerating = time - time2;
                    arcLength = uasAccelerationRate * -0.5 * timeDecelerating * timeDecelerating + peakSpeed * timeDecelerating
                            + (uasAccelerationRate * 0.5 * time2 * time2 + speed1 * time2);
                }
                return arcLength / totalArc;
            }
            // The fallback mirrors timeToTravelPath: a duration of 2·totalArc/speedSum and a
            // constant acceleration of speedChange over that duration. When both speeds are 0, the
            // midpoint fraction 0.5 is returned.
            double speedSum = speed2 + speed1;
            if (speedSum != 0) {
                return (speedChange / (totalArc * 2.0 / speedSum) * 0.5 * time * time + speed1 * time) / totalArc;
            }
            return 0.5;
        }
        // In the trapezoid case timeAtFullSpeed is the cruise phase, and the three branches pick
        // the phase containing the given time. With speed1 1, a = 2 and totalArc 20, time 1 lies
        // in the ramp and gives (1 + 1)/20 = 0.1.
        double cruiseDistance = totalArc - arcLength1 - arcLength3;
        double timeAtFullSpeed = cruiseDistance / horizontalSpeed;

        if (time < time1) {
            // Accelerating
            arcLength = uasAccelerationRate * 0.5 * time * time + speed1 * time;
        }
        else if (time < time1 + timeAtFullSpeed) {
            // Moving at full speed
            return (arcLength1 + horizontalSpeed * (time - time1)) / totalArc;
        }
        else {
            // Decelerating
            double timeDecelerating = time - time1 - timeAtFullSpeed;
            // In the braking phase, cruise-speed motion minus the deceleration term is added to
            // the distance already covered by the ramp-up and the cruise.
            arcLength = uasAccelerationRate * -0.5 * timeDecelerating * timeDecelerating + horizontalSpeed * timeDecelerating + arcLength1 + cruiseDistance;
        }
        return arcLength / totalArc;
    }
    /**
     * One vertex of the simulated flight path built by getMissionStats. It holds the speed through
     * the vertex, the turn geometry on its incoming (start) and outgoing (end) sides, and any time
     * spent yawing there. It also holds flags describing the segment that ends at this vertex.
     */
    private class MissionPoint{
        double lat;
        double lng;
        double alt;
        double speed;
        /**
         * Seconds spent rotating at this vertex before leaving it. getMissionStats adds it to the
         * time of the segment that starts here.
         */
        double timeToYaw;
        double startTurnRange; // distance to inside of start turn
        double startArcLength; // distance along the start turn
        double endTurnRange; // distance to inside of end turn
        double endArcLength; // distance along the end turn
        boolean previousSegmentIsActivated; // whether this point and the point before make an activated path
        /**
         * Set when the waypoint's list index lies between firstWaypointInArea and
         * lastWaypointInArea, that is, when the segment ending here touches the area to visit.
         */
        boolean takePhotosAlongPreviousSegment;
        int viewPhotosAlongPreviousSegment; // 0 => none, 1 => compare with nearest segment point, 2 => compare with the other segment point
        /**
         * Every field is overwritten, with timeToYaw reset to 0, because addMissionPoint reuses
         * objects left from an earlier call.
         */
        void initialize(double lat, double lng, double alt, double speed, double startArcLength,
                        double endArcLength, double startTurnRange, double endTurnRange,
                        boolean previousSegmentIsActivated, boolean takePhotosAlongPreviousSegment,
                        int viewPhotosAlongPreviousSegment){
            this.lat = lat;
            this.lng = lng;
            this.alt = alt;
            this.speed = speed;
            this.timeToYaw = 0;
            this.startTurnRange=startTurnRange;
            this.startArcLength=startArcLength;
            this.endTurnRange = endTurnRange;
            this.endArcLength=endArcLength;
            this.previousSegmentIsActivated=previousSegmentIsActivated;
            this.takePhotosAlongPreviousSegment = takePhotosAlongPreviousSegment;
            this.viewPhotosAlongPreviousSegment = viewPhotosAlongPreviousSegment;
        }
    }
    /**
     * Pool of MissionPoint objects reused across getMissionStats calls. Only the first
     * numMissionPoints entries are valid, and the count is reset to 0 before each rebuild, so the
     * list itself only grows.
     */
    private ArrayList<MissionPoint> missionPoints = new ArrayList<>();
    private int numMissionPoints = 0;
    private MissionPoint addMissionPoint(double lat, double lng, double alt, double speed,
                                         double startArcLength, double endArcLength, double startTurnRange,
                                         double endTurnRange, boolean previousSegmentIsActivated,
                                         boolean takePhotosAlongPreviousSegment, int viewPhotosAlongPreviousSegment){
        MissionPoint mp;
        // A new point is allocated only when the pool is exhausted; otherwise the next slot is
        // recycled.
        if(numMissionPoints == missionPoints.size()){
            mp = new MissionPoint();
            missionPoints.add(mp);
        }
        else {
            mp = missionPoints.get(numMissionPoints);
        }
        mp.initialize(lat, lng, alt, speed, startArcLength, endArcLength,
                startTurnRange,endTurnRange,previousSegmentIsActivated,takePhotosAlongPreviousSegment, viewPhotosAlongPreviousSegment);
        numMissionPoints++;
        return mp;
    }

    /**
     * Receives two coordinates from each LineSegmentFunctions.distanceSquaredToPoint call.
     * getMissionStats copies them into the nearest, second or third coordinates straight away
     * because the next call overwrites them.
     */
    private double[] closestPoint = new double[2];
    /**
     * Result holder overwritten by every getMissionStats call. The same instance is kept
     * throughout, and draw reads its photo footprints.
     */
    public class MissionStats {
        /**
         * Sum of segment times including yaw delays, in the unit timeToTravelPath returns.
         */
        public double estimatedDuration;
        /**
         * Ignition count, held at Integer.MAX_VALUE once the sum saturates.
         */
        public int numIgnitionSpheres;
        /**
         * Time and horizontal length summed over segments whose ending waypoint is activated.
         */
        public double timeAlongActiveSegments;
        public double horizontalLengthOfActiveSegments;
        /**
         * Activated length divided by the unrounded ignition count when both are nonzero;
         * otherwise a spacing derived from the cruise speed and the spacing settings.
         */
        public double averageIgnitionSpacing;

        /** Stores the four corners of each photo footprint as 8 consecutive values (latitude, longitude pairs). */
        public double[] photoCornersLatLng = new double[200*8];
        /**
         * Number of footprints stored in photoCornersLatLng, capped at its capacity of 1600 / 8 =
         * 200.
         */
        public int numPhotoLocations = 0;
        /**
         * Counts all photos along photo segments, including those with no stored footprint. It is
         * set to Integer.MAX_VALUE when a segment time is infinite.
         */
        public int numPhotosTotal = 0;
    }
    public MissionStats missionStats = new MissionStats();
    /**
     * Refreshes the reference elevation, then finds the waypoints that touch the area to visit and
     * the three path segments nearest the reference ignition point. Next it rebuilds the
     * MissionPoint list: from the drone position when known, through a turn point at each
     * waypoint, to the last waypoint. It then walks consecutive mission points, timing each
     * segment with timeToTravelPath, counting and placing photos, and turning each run of
     * activated segments into an ignition count, and writes the results into missionStats.
     */
    public void getMissionStats(
            boolean usingPilotSpecifiedSpacing, double pilotSpecifiedIgnitionSpacing,
            double actualIgnitionSpacing,
            double minSpacingTime, double maxSpacingTime,
            double[] areaToVisitLatLng,
            int numVerticesInPolygon,
            LatLngToMeters latLngToMeters,
            double photoInterval,
            long photoIntervalRemainderClockTime,
            double horizontalFOV,
            double verticalFOV,
            double referenceIgnitionLatitude,
            double referenceIgnitionLongitude
    ) {
        // One clock reading is taken up front so the photo phase computed later refers to this
        // call.
        long currentTime = System.currentTimeMillis();

        // Refreshes referenceElevation, which the photo footprint heights below depend on.
        updateReferenceLocation();
        double horizontalSpeed = StaticApp.getInstance().preferences.getCruiseSpeedPreference();
        // With no waypoints only the spacing means anything; the other figures are zeroed, and the
        // same spacing fallback as at the end of the method applies.
        if (waypoints.isEmpty()) {
            missionStats.estimatedDuration = 0;
            missionStats.numIgnitionSpheres = 0;
            // A pilot-specified spacing is a distance, clamped to what the spacing-time limits
            // allow at cruise speed. Speed 5 with limits 2 and 6 allows 10 to 30, so an actual
            // spacing of 40 becomes 30.
            if (usingPilotSpecifiedSpacing) {
                double maximumIgnitionSpacing = maxSpacingTime * horizontalSpeed;
                double minimumIgnitionSpacing = minSpacingTime * horizontalSpeed;
                if (actualIgnitionSpacing > maximumIgnitionSpacing) {
                    missionStats.averageIgnitionSpacing = maximumIgnitionSpacing;
                } else if (actualIgnitionSpacing < minimumIgnitionSpacing) {
                    missionStats.averageIgnitionSpacing = minimumIgnitionSpacing;
                }
                else {
                    missionStats.averageIgnitionSpacing = actualIgnitionSpacing;
                }
            }
            else {
                // Otherwise pilotSpecifiedIgnitionSpacing is a time, and the spacing is the
                // distance flown in it: 3 at speed 5 gives 15.
                missionStats.averageIgnitionSpacing = horizontalSpeed * pilotSpecifiedIgnitionSpacing;
            }
            missionStats.timeAlongActiveSegments = 0;
            missionStats.horizontalLengthOfActiveSegments = 0;
            missionStats.numPhotoLocations = 0;
            missionStats.numPhotosTotal = 0;
            return;
        }

        // Starts one past the last index as the "none found" value. Together with
        // lastWaypointInArea = −1, it makes every in-area range test below false until some
        // waypoint is found in the area.
        int firstWaypointInArea = waypoints.size();
        // The reference ignition point is expressed in the same latLngToMeters coordinates as the
        // path points, so squared distances compare directly.
        double xb = latLngToMeters.x(referenceIgnitionLongitude);
        double yb = latLngToMeters.y(referenceIgnitionLatitude);

        // The first segment starts at the uas if its position is known, otherwise at the first waypoint
        double xa;
        double ya;
        int wpAstart;
        // With the drone position known, segment 0 runs from the drone to waypoint 0; otherwise
        // the first segment runs from waypoint 0 to waypoint 1. Either way, loop index i names the
        // segment ending at waypoint i.
        if (!Double.isNaN(uasLongitude) && !Double.isNaN(uasLatitude)) {
            xa = latLngToMeters.x(uasLongitude);
            ya = latLngToMeters.y(uasLatitude);
            wpAstart = 0;
        }
        else if (waypoints.size() > 0) {
            LatLng first = waypoints.get(0).position;
            xa = latLngToMeters.x(first);
            ya = latLngToMeters.y(first);
            wpAstart = 1;
        }
        else {
            ya = 0;
            wpAstart = 1;
            xa = 0;
        }

        // The three segments closest to the reference point
        double nearestDistanceSq = 1E17;
        // 1E17 exceeds any squared distance expected here, and index −100 marks a slot still
        // empty. The three slots end up holding the segments closest to the reference ignition
        // point, in increasing order.
        double secondDistanceSq = 1E17;
        double thirdDistanceSq = 1E17;
        int nearestIndex = -100;
        int secondIndex = -100;
        int thirdIndex = -100;
        double nearestX = 0;
        double nearestY = 0;
        double secondX = 0;
        double secondY = 0;
        double thirdX = 0;
        double thirdY = 0;
        int lastWaypointInArea;
        // A start point inside the area, or within squared distance 1 of its boundary, makes the
        // start of the path count as in the area.
        if (LineSegmentFunctions.regionEnclosesPoint(xa, ya, areaToVisitLatLng, numVerticesInPolygon)
                || LineSegmentFunctions.distanceSquaredBetweenPointAndRegionBoundary(xa, ya, areaToVisitLatLng, numVerticesInPolygon) < 1.0) {
            firstWaypointInArea = wpAstart < firstWaypointInArea ? wpAstart : firstWaypointInArea;
            lastWaypointInArea = wpAstart;
        }
        else {
            lastWaypointInArea = -1;
        }
        // One pass over the segments both ranks them by distance to the reference point and
        // records the first and last waypoints touching the area.
        for (int i = wpAstart; i < waypoints.size(); i++) {
            LatLng waypointPosition = waypoints.get(i).position;
            double xc = latLngToMeters.x(waypointPosition);
            double yc = latLngToMeters.y(waypointPosition);
            double segmentDistanceSq = LineSegmentFunctions.distanceSquaredToPoint(xa, ya, xc, yc, xb, yb, closestPoint);
            // A closer segment shifts the current nearest and second down one rank, so the three
            // slots stay sorted by distance along with their coordinates.
            if (segmentDistanceSq < nearestDistanceSq || (segmentDistanceSq == nearestDistanceSq && i < nearestIndex)) {
                thirdDistanceSq = secondDistanceSq;
                thirdIndex = secondIndex;
                thirdX = secondX;
                thirdY = secondY;
                secondDistanceSq = nearestDistanceSq;
                secondIndex = nearestIndex;
                secondX = nearestX;
                secondY = nearestY;
                nearestDistanceSq = segmentDistanceSq;
                nearestIndex = i;
                nearestX = closestPoint[0];
                nearestY = closestPoint[1];
            }
            else if (segmentDistanceSq < secondDistanceSq || (segmentDistanceSq == secondDistanceSq && i < secondIndex)) {
                thirdDistanceSq = secondDistanceSq;
                thirdIndex = secondIndex;
                thirdX = secondX;
                thirdY = secondY;
                secondDistanceSq = segmentDistanceSq;
                secondIndex = i;
                secondX = closestPoint[0];
                secondY = closestPoint[1];
            }
            else if (segmentDistanceSq < thirdDistanceSq || (segmentDistanceSq == thirdDistanceSq && i < thirdIndex)) {
                thirdDistanceSq = segmentDistanceSq;
                thirdIndex = i;
                thirdX = closestPoint[0];
                thirdY = closestPoint[1];
            }
            // Waypoint i counts as in the area if it lies within squared distance 1 of the
            // boundary or if the segment into it intersects the region (a nonzero result).
            if (LineSegmentFunctions.distanceSquaredBetweenPointAndRegionBoundary(xc, yc, areaToVisitLatLng, numVerticesInPolygon) < 1.0
                    || LineSegmentFunctions.intersectLineSegmentAndRegion(xa, ya, xc, yc, areaToVisitLatLng, numVerticesInPolygon, null, 0) != 0) {
                if (i < firstWaypointInArea) {
                    firstWaypointInArea = i;
                }
                lastWaypointInArea = i;
            }
            // The end of this segment becomes the start of the next one.
            xa = xc;
            ya = yc;
        }
        // Of two equally close segments, prefer the one nearer in the path to the nearest segment
        if (secondDistanceSq == thirdDistanceSq && Math.abs(thirdIndex - nearestIndex) < Math.abs(secondIndex - nearestIndex)) {
            // For example, with nearest index 5, second index 7 and third index 4 at equal
            // distances, |4 − 5| = 1 < |7 − 5| = 2, so index 4 becomes the second choice.
            secondIndex = thirdIndex;
            secondX = thirdX;
            secondY = thirdY;
        }

        // Distance from a waypoint at which turning begins. Below it is limited per waypoint by
        // the neighbouring leg lengths.
        double turnRangePreference = StaticApp.getInstance().preferences.getTurnRangePreference();

        // The pool is rebuilt from its start.
        numMissionPoints = 0;

        // Previous point for the turn geometry at the first waypoint; the direct-mode branch below
        // replaces it with the drone position.
        double previousLatitude = waypoints.get(0).position.latitude;
        double previousLongitude = waypoints.get(0).position.longitude;
        double previousAltitude = waypoints.get(0).altitude;
        // The leg from the drone is modelled only when its position and altitude are all known.
        if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) && !Double.isNaN(uasAltitude)) {
            // Before waypoint 0 is reached, SAFELY mode separates altitude change from horizontal
            // travel when the altitudes differ by more than 2. A drone above waypoint 0 flies
            // level at its current altitude to a point over waypoint 0; a drone below it climbs in
            // place to waypoint 0's altitude first. Within 2, the drone flies straight toward
            // waypoint 0.
            if (StaticApp.getInstance().preferences.getGotoFirstWaypointModePreference() == Preferences.SAFELY && numWaypointsReached == 0) {
                // Consider the safe path when going to the first waypoint
                if (uasAltitude > (waypoints.get(0).altitude + 2)){
                    // The entry speed is the drone's current velocity component toward the
                    // intermediate point, so a drone already moving that way starts the leg with
                    // speed.
                    double horizontalSpeedToWp1 = uasSpeedToward(waypoints.get(0).position.latitude, waypoints.get(0).position.longitude, uasAltitude);
                    addMissionPoint(uasLatitude, uasLongitude, uasAltitude, horizontalSpeedToWp1,0, 0, 0,0,  false, false, 0);
                    // 1 when segment 0 is nearest to the reference ignition point, 2 when it is
                    // second nearest, 0 otherwise; only sides 1 and 2 get photo footprints.
                    int viewSide = (nearestIndex == 0 ? 1 : (secondIndex == 0 ? 2 : 0));
                    // The intermediate point carries waypoint 0's activation and photo flags,
                    // since the segment ending there is part of the approach to waypoint 0.
                    addMissionPoint(waypoints.get(0).position.latitude, waypoints.get(0).position.longitude, uasAltitude, 0, 0, 0, 0, 0, waypoints.get(0).activated, firstWaypointInArea <= 0 && lastWaypointInArea >= 0, viewSide);
                }
                else if(uasAltitude < (waypoints.get(0).altitude - 2)){
                    double horizontalSpeedToWp1 = uasSpeedToward(uasLatitude, uasLongitude, waypoints.get(0).altitude);
                    addMissionPoint(uasLatitude, uasLongitude, uasAltitude, horizontalSpeedToWp1,0, 0, 0,0,  false, false, 0);
                    int viewSide = (nearestIndex == 0 ? 1 : (secondIndex == 0 ? 2 : 0));
                    addMissionPoint(uasLatitude, uasLongitude, waypoints.get(0).altitude, 0, 0, 0, 0, 0, waypoints.get(0).activated, firstWaypointInArea <= 0 && lastWaypointInArea >= 0, viewSide);
                }
                else {
                    double horizontalSpeedToWp1 = uasSpeedToward(waypoints.get(0).position.latitude, waypoints.get(0).position.longitude, waypoints.get(0).altitude);
                    addMissionPoint(uasLatitude, uasLongitude, uasAltitude, horizontalSpeedToWp1,0, 0, 0,0,  false, false, 0);
                }
            } else {
                // Consider the direct (potentially unsafe) path when going to the first waypoint
                double horizontalSpeedToWp1 = uasSpeedToward(waypoints.get(0).position.latitude, waypoints.get(0).position.longitude, waypoints.get(0).altitude);
                addMissionPoint(uasLatitude, uasLongitude, uasAltitude, horizontalSpeedToWp1,0, 0, 0,0,  false, false, 0);

                // In direct mode, the turn at the first waypoint is computed with the incoming
                // direction from the drone's position.
                previousLatitude = uasLatitude;
                previousLongitude = uasLongitude;
                previousAltitude = uasAltitude;
            }

            // Yaw time is added only before the first waypoint is reached.
            if (numWaypointsReached == 0) {
                // Time needed to yaw toward the first waypoint
                double yawBeforeTurn = Math.PI / 2 - uasYaw * Math.PI / 180.0;
                double fromNorth = (waypoints.get(0).position.latitude  - uasLatitude) * LatLngToMeters.latLength(uasLatitude);
                double fromEast = (waypoints.get(0).position.longitude  - uasLongitude) * LatLngToMeters.lngLength(uasLatitude);
                // The compass heading in degrees is turned into a mathematical angle from east to
                // match atan2(north, east): heading 0 gives π/2 and heading 90 gives 0. With
                // heading 0 and a target due east, the turn is 0 − π/2 = −π/2, which is 1.25 s at
                // uasYawRate.
                double yawTurnAngle = Math.atan2(fromNorth, fromEast) - yawBeforeTurn;
                // Wraps the difference into [−π, π] so the shorter direction of rotation is timed.
                if (yawTurnAngle > Math.PI) {
                    yawTurnAngle -= 2*Math.PI;
                }
                else if (yawTurnAngle < -Math.PI){
                    yawTurnAngle += 2*Math.PI;
                }
                if (yawTurnAngle > Math.PI) {
                    yawTurnAngle -= 2*Math.PI;
                }
                else if (yawTurnAngle < -Math.PI){
                    yawTurnAngle += 2*Math.PI;
                }

                // Only the magnitude matters for the time, not the direction.
                if (yawTurnAngle < 0) {
                    yawTurnAngle = -yawTurnAngle;
                }

                // Stored on mission point 0, the drone point, which every branch above adds first,
                // so the yaw is added to the time of the first segment.
                missionPoints.get(0).timeToYaw = yawTurnAngle / uasYawRate;
            }
        }

        // add waypoints only up to maxNumWaypointsToUpload
        int maxNumWps =  StaticApp.getInstance().preferences.maxNumWaypointsToUpload.get();
        // One waypoint has no turn and becomes a single stop point, so a segment exists only if a
        // drone point was added before it.
        if(waypoints.size()==1){
            // only one waypoint
            int viewSide = (nearestIndex == 0 ? 1 : (secondIndex == 0 ? 2 : 0));
            WaypointInfo ai = waypoints.get(0);
            addMissionPoint(ai.position.latitude, ai.position.longitude, ai.altitude, 0, 0, 0, 0, 0, ai.activated, firstWaypointInArea <= 0 && lastWaypointInArea >= 0, viewSide);
        }
        else {
            // Each iteration emits the point for waypoint i − 1 (ai), whose turn depends on the
            // incoming direction from the previous point and the outgoing direction to waypoint i
            // (bi). Turn points cover at most waypoints 0 to maxNumWps − 1, while the closing
            // point added after the loop is the list's last waypoint.
            for(int i=1;i<waypoints.size() && i < maxNumWps+1;i++){
                WaypointInfo ai = waypoints.get(i-1);
                WaypointInfo bi = waypoints.get(i);

                // The incoming leg's horizontal distance from the previous point to ai, followed
                // by its 3D length including the altitude change.
                double aToBHorizontalDisplacement = LatLngToMeters.distanceBetween(previousLatitude, previousLongitude, ai.position.latitude, ai.position.longitude);
                double verticalDisplacement = ai.altitude - previousAltitude;
                double aToBTradionalDisplacement = Math.sqrt(aToBHorizontalDisplacement*aToBHorizontalDisplacement+verticalDisplacement*verticalDisplacement);
                double bToCHorizontalDisplacement = LatLngToMeters.distanceBetween(ai.position.latitude, ai.position.longitude, bi.position.latitude, bi.position.longitude);

                // Waypoint 0 is skipped once the mission is under way (numWaypointsReached > 0)
                // and the previous point is already closer to it than the turn range; the previous
                // point still advances below. A NaN distance does not cause a skip because the
                // test is a negated comparison.
                if (i != 1 || numWaypointsReached <= 0 || !(aToBTradionalDisplacement < turnRangePreference)) {
                    // The outgoing turn distance is at most just under half the outgoing leg, so
                    // consecutive turns cannot overlap. A 20 leg with preference 15 gives 9.5;
                    // with preference 5 it stays 5.
                    double endTurnRange = bToCHorizontalDisplacement / 2.0 - 0.5;
                    if (!(turnRangePreference > endTurnRange)) {
                        endTurnRange = turnRangePreference;
                    }
                    double startTurnRange;
                    // Waypoint 0, before any waypoint is reached, is a stop with no turn. Once the
                    // mission is under way, only the start range is limited, to just under the
                    // full incoming leg and to the end range, since no turn precedes it.
                    if (i == 1) {
                        if (numWaypointsReached <= 0) {
                            endTurnRange = 0;
                            startTurnRange = 0;
                        }
                        else {
                            startTurnRange = aToBHorizontalDisplacement - 0.5;
                            if (!(endTurnRange > startTurnRange)) {
                                startTurnRange = endTurnRange;
                            }
                        }
                    }
                    else {
                        // Other waypoints use one symmetric range: the smallest of the preference
                        // and just under half of each neighbouring leg. With incoming 30, outgoing
                        // 12 and preference 10, the end range is 5.5 and half the incoming leg is
                        // 14.5, so both ranges become 5.5.
                        startTurnRange = aToBHorizontalDisplacement / 2.0 - 0.5;
                        if (endTurnRange > startTurnRange) {
                            endTurnRange = startTurnRange;
                        }
                        else {
                            startTurnRange = endTurnRange;
                        }
                    }
                    // Ranges under 0.2 are treated as sharp corners with no turn.
                    if (endTurnRange < 0.2) endTurnRange = 0;
                    if (startTurnRange < 0.2) startTurnRange = 0;

                    double latLength = LatLngToMeters.latLength(ai.position.latitude);
                    double lngLength = LatLngToMeters.lngLength(ai.position.latitude);
                    // Half the interior angle between the local offsets to the previous and next
                    // points, with altitude included. A straight line gives π/2 and a right angle
                    // gives π/4.
                    double turnAngle = halfInteriorAngleOfTurn(lngLength * (previousLongitude - ai.position.longitude),
                            latLength * (previousLatitude - ai.position.latitude), previousAltitude - ai.altitude,
                            lngLength * (bi.position.longitude - ai.position.longitude),
                            latLength * (bi.position.latitude - ai.position.latitude),
                            bi.altitude - ai.altitude);
                    // For a right angle with range 10: radius 10·tan(π/4) = 10, arc length 10·(π/2
                    // − π/4) ≈ 7.85, and corner speed atan(10/27)·30/π ≈ 3.39. On a straight line
                    // the radius is infinite and the corner speed reaches 15.
                    double endRadius = turnRadius(endTurnRange, turnAngle);
                    double startArcLength = halfTurnArcLength(startTurnRange, turnAngle, turnRadius(startTurnRange, turnAngle));
                    double endArcLength = halfTurnArcLength(endTurnRange, turnAngle, endRadius);
                    double aSpeed = uasCornerSpeed(endRadius);

                    // Same 1/2/0 side choice as above, for the segment ending at waypoint i − 1.
                    int viewSide = (i - 1 == nearestIndex ? 1 : (i - 1 == secondIndex ? 2 : 0));
                    MissionPoint missionPoint_i = addMissionPoint(ai.position.latitude, ai.position.longitude, ai.altitude, aSpeed, startArcLength, endArcLength, startTurnRange, endTurnRange, ai.activated, firstWaypointInArea <= i - 1 && i - 1 <= lastWaypointInArea, viewSide);

                    // With heading preference 0 and no turn range, the drone stops and rotates in
                    // place by the exterior angle π − 2·turnAngle. A right angle (turnAngle π/4)
                    // gives π/2, which is 1.25 s of yaw.
                    if(StaticApp.getInstance().preferences.getWaypointHeadingPreference() == 0 && turnRangePreference == 0 && aToBHorizontalDisplacement != 0 && bToCHorizontalDisplacement != 0) {
                        missionPoint_i.timeToYaw = (Math.PI - 2*turnAngle)/uasYawRate;
                    }
                }

                // The previous point advances even when ai was skipped, so the next turn uses the
                // real geometry.
                previousLatitude = ai.position.latitude;
                previousLongitude = ai.position.longitude;
                previousAltitude = ai.altitude;
            }

            // The final point is a stop with speed 0 and no turns, and its photo flag follows the
            // same in-area range test.
            int lastIndex = waypoints.size()-1;
            WaypointInfo last = waypoints.get(lastIndex);
            int viewIndex = (lastIndex == nearestIndex ? 1 : (lastIndex == secondIndex ? 2 : 0));
            addMissionPoint(last.position.latitude, last.position.longitude, last.altitude, 0, 0, 0, 0, 0, last.activated, firstWaypointInArea <= lastIndex && lastIndex <= lastWaypointInArea, viewIndex);
        }

        // Time until the next photo, counted from the clock time photoIntervalRemainderClockTime
        // refers to. With interval 2 and 4500 ms elapsed, 4.5 % 2 = 0.5, so the next photo is 1.5
        // away; zero elapsed means a photo right now.
        long clockTimeTimeDifferenceMs = currentTime - photoIntervalRemainderClockTime;
        double timeIntoPhotoInterval = clockTimeTimeDifferenceMs == 0 ? 0 : photoInterval - clockTimeTimeDifferenceMs / 1000.0 % photoInterval;
        // A photo's half-extent on the ground is its height above ground times these tangents.
        // Math.tan takes radians, and a field of view of π/2 gives tan(π/4) = 1, so the half-width
        // equals the height.
        double halfWidthOverDistance = Math.tan(horizontalFOV / 2.);
        double halfHeightOverDistance = Math.tan(verticalFOV / 2.);

        int numIgnitionSpheres = 0;
        double estimatedDuration = 0;
        double timeAlongActiveSegments = 0.0;
        // Per-run accumulators for the current stretch of consecutive activated segments. They are
        // folded into the totals and reset when the run ends.
        double timeAlongACurrentlyActiveSegment = 0.0;
        double horizontalLengthOfActiveSegments = 0.0;
        double horizontalLengthOfACurrentlyActiveSegment = 0.0;
        // Horizontal length of all activated segments. Together with previousIgnitionSphereDouble,
        // the unrounded ignition count, it gives the average spacing at the end.
        double estimatedLengthOfActivatedSegments = 0;
        double previousIgnitionSphereDouble = 0.0;
        int numPhotosTotal = 0;
        int numPhotoLocations = 0;

        // Each iteration models the segment from mission point A to the next point C.
        for(int i=1;i<numMissionPoints;i++){
            MissionPoint A = missionPoints.get(i-1);
            MissionPoint C = missionPoints.get(i);

            double axx = latLngToMeters.x(A.lng);
            double ayy = latLngToMeters.y(A.lat);
            double cxx = latLngToMeters.x(C.lng);
            double cyy = latLngToMeters.y(C.lat);

            // Unit direction of the segment in local coordinates; its perpendicular (dy, −dx)
            // orients the photo footprints.
            double dxx = cxx - axx;
            double dyy = cyy - ayy;
            double d = Math.sqrt(dxx*dxx + dyy*dyy);
            double dx = dxx/d;
            double dy = dyy/d;
            double adx = -dx;
            double da = C.alt - A.alt;

            // The straight part between turns is the 3D length minus the turn ranges at both ends,
            // and the vertical change is scaled to match. Length 100 with ranges 5 and 5 gives 90,
            // a fraction of 0.9.
            double dDouble = Math.sqrt(da*da + d*d);
            double distanceBetweenTurns = dDouble - A.endTurnRange - C.startTurnRange;
            double fractionBetweenTurns = distanceBetweenTurns / dDouble;
            double dVertical = da * fractionBetweenTurns;
            // The segment time includes the yaw time spent at A before leaving.
            double tTotalAToC = timeToTravelPath(A.endArcLength, A.speed, distanceBetweenTurns, dVertical, horizontalSpeed, C.startArcLength, C.speed) + A.timeToYaw;
            estimatedDuration += tTotalAToC;

            // An activated segment contributes its time, and a length made of the horizontal
            // straight part plus both half-arcs.
            if(C.previousSegmentIsActivated) {
                timeAlongACurrentlyActiveSegment += tTotalAToC;
                double segmentLength = d * fractionBetweenTurns + A.endArcLength + C.startArcLength;
                horizontalLengthOfACurrentlyActiveSegment += segmentLength;
                estimatedLengthOfActivatedSegments += segmentLength;
            }
            // Photos are counted only on segments flagged for photos and only with a positive
            // interval.
            if (C.takePhotosAlongPreviousSegment && photoInterval > 0) {
                // An infinite segment time would make the photo loops endless, so the count
                // saturates instead.
                if (Double.isInfinite(tTotalAToC)) {
                    // short circuit the photo computation if tTotalAToC is infinity
                    numPhotosTotal = Integer.MAX_VALUE;
                } else if (C.viewPhotosAlongPreviousSegment != 0 && numPhotoLocations < missionStats.photoCornersLatLng.length / 8 && !Double.isNaN(referenceElevation)) {
                    // Footprints are built only for segments marked nearest or second nearest,
                    // while capacity remains and the reference elevation is known. This first loop
                    // counts photos taken during the yaw at A, while the drone is not yet moving.
                    for (; timeIntoPhotoInterval < A.timeToYaw; timeIntoPhotoInterval += photoInterval) {
                        numPhotosTotal++;
                    }

                    double tFromAToIgnite;
                    // Photo times are measured from the start of movement, so the yaw time is
                    // subtracted; each pass steps one photo interval.
                    for (tFromAToIgnite = timeIntoPhotoInterval - A.timeToYaw; tFromAToIgnite < tTotalAToC; tFromAToIgnite += photoInterval) {
                        // Photos beyond the footprint capacity are still counted by the increment
                        // at the end of the loop body.
                        if (numPhotoLocations < missionStats.photoCornersLatLng.length / 8) {
                            // The position is interpolated along the straight line from A to C in
                            // latitude and longitude; the turn arcs change the timing but are not
                            // traced.
                            double fractionCovered = fractionOfDistanceCoveredAtTime(A.endArcLength, A.speed, distanceBetweenTurns, dVertical, horizontalSpeed, C.startArcLength, C.speed, tFromAToIgnite);

                            double latitude = (C.lat - A.lat) * fractionCovered + A.lat;
                            double longitude = (C.lng - A.lng) * fractionCovered + A.lng;
                            double projectionX = latLngToMeters.x(longitude);
                            double projectionY = latLngToMeters.y(latitude);

                            double offsetX;
                            double offsetY;
                            // Offsets are taken from the closest point of the nearest or
                            // second-nearest segment, matching the side recorded for C.
                            if (C.viewPhotosAlongPreviousSegment == 1) {
                                offsetX = projectionX - nearestX;
                                offsetY = projectionY - nearestY;
                            }
                            else {
                                offsetX = projectionX - secondX;
                                offsetY = projectionY - secondY;
                            }

                            // Only photos within about one photo spacing of that closest point get
                            // a footprint. Interval 2 at speed 5 allows 1.01·10 = 10.1.
                            if (Math.sqrt(offsetX * offsetX + offsetY * offsetY) <= 1.01 * photoInterval * horizontalSpeed) {
                                // When the ground height is unknown no footprint is stored, but
                                // the photo still counts.
                                double ground = StaticApp.getInstance().elevationMapManager.getHeight(latitude, longitude);
                                if (!Double.isNaN(ground)) {
                                    // Height above ground = interpolated altitude +
                                    // referenceElevation − ground.
                                    double distance = (C.alt - A.alt) * fractionCovered + A.alt + referenceElevation - ground;

                                    // The rectangle is centred on the photo position, with its
                                    // half-height along the flight direction and its half-width
                                    // across it. Flying along (1, 0) at height 50 with both
                                    // tangents 1 puts the front 50 ahead and the sides 50 to
                                    // either side.
                                    double halfWidthMeters = distance * halfWidthOverDistance;
                                    double halfHeightMeters = distance * halfHeightOverDistance;
                                    double alongX = halfHeightMeters * dx;
                                    double alongY = halfHeightMeters * dy;
                                    double acrossY = halfWidthMeters * adx;
                                    double p_x = dxx * fractionCovered + axx;
                                    double p_y = fractionCovered * dyy + ayy;
                                    double frontY = p_y + alongY;
                                    double acrossX = halfWidthMeters * dy;
                                    double corner1Lat = latLngToMeters.latitude(frontY + acrossY);
                                    double frontX = p_x + alongX;
                                    double corner1Lng = latLngToMeters.longitude(frontX + acrossX);
                                    double corner2Lat = latLngToMeters.latitude(frontY - acrossY);
                                    double corner2Lng = latLngToMeters.longitude(frontX - acrossX);
                                    double backY = p_y - alongY;
                                    double corner3Lat = latLngToMeters.latitude(backY + acrossY);
                                    double backX = p_x - alongX;
                                    double corner3Lng = latLngToMeters.longitude(backX + acrossX);
                                    double corner4Lat = latLngToMeters.latitude(backY - acrossY);
                                    double corner4Lng = latLngToMeters.longitude(backX - acrossX);
                                    // Corners are stored in the order front+across, back+across,
                                    // back−across, front−across, so the four points trace the
                                    // rectangle's perimeter instead of crossing it.
                                    int offset = numPhotoLocations * 8;
                                    missionStats.photoCornersLatLng[offset] = corner1Lat;
                                    missionStats.photoCornersLatLng[offset + 1] = corner1Lng;
                                    missionStats.photoCornersLatLng[offset + 2] = corner3Lat;
                                    missionStats.photoCornersLatLng[offset + 3] = corner3Lng;
                                    missionStats.photoCornersLatLng[offset + 4] = corner4Lat;
                                    missionStats.photoCornersLatLng[offset + 5] = corner4Lng;
                                    missionStats.photoCornersLatLng[offset + 6] = corner2Lat;
                                    missionStats.photoCornersLatLng[offset + 7] = corner2Lng;
                                    numPhotoLocations++;
                                }
                            }
                        }
                        // Every photo on the segment is counted, whether or not a footprint was
                        // stored.
                        numPhotosTotal++;
                    }
                    // Carries the phase into the next segment: the first photo time at or past the
                    // end, minus the segment time.
                    timeIntoPhotoInterval = tFromAToIgnite - tTotalAToC;
                } else {
                    // Counting only: photos fall at timeIntoPhotoInterval and every interval after
                    // it, up to the segment time plus yaw. With time 10, yaw 0, phase 1.5 and
                    // interval 2: 8.5 / 2 gives 4, plus 1 makes 5 photos at 1.5 through 9.5, and
                    // the next phase is 5·2 + 1.5 − 10 = 1.5.
                    int photosInSegment = (int) ((tTotalAToC + A.timeToYaw - timeIntoPhotoInterval) / photoInterval) + 1;
                    timeIntoPhotoInterval = photosInSegment * photoInterval + timeIntoPhotoInterval - tTotalAToC - A.timeToYaw;
                    numPhotosTotal = photosInSegment + numPhotosTotal;
                }
            }

            // An activated run ends at a segment that is not activated, or at the last segment,
            // and its ignition count is computed then.
            if(!C.previousSegmentIsActivated || i == numMissionPoints-1){
                // The spacing distance is clamped by the time limits at the run's average speed. A
                // run of length 100 taking 20 gives speed 5, and limits 2 and 6 give 10 to 30. An
                // actual spacing of 40 therefore uses 30, so 100 / 30 ≈ 3.33, which rounds up to
                // 4.
                if (usingPilotSpecifiedSpacing) {
                    if (timeAlongACurrentlyActiveSegment > 0) {
                        double averageSpeed = horizontalLengthOfACurrentlyActiveSegment / timeAlongACurrentlyActiveSegment;
                        double ignitionSpacingBasedOnMinSpaceTime = minSpacingTime * averageSpeed;
                        double ignitionSpacingBasedOnMaxSpaceTime = averageSpeed * maxSpacingTime;

                        double roundedIgnitionSpheres;
                        if (actualIgnitionSpacing < ignitionSpacingBasedOnMinSpaceTime) {
                            roundedIgnitionSpheres = horizontalLengthOfACurrentlyActiveSegment / ignitionSpacingBasedOnMinSpaceTime;
                        } else if (actualIgnitionSpacing > ignitionSpacingBasedOnMaxSpaceTime) {
                            roundedIgnitionSpheres = horizontalLengthOfACurrentlyActiveSegment / ignitionSpacingBasedOnMaxSpaceTime;
                        } else {
                            roundedIgnitionSpheres = horizontalLengthOfACurrentlyActiveSegment / actualIgnitionSpacing;
                        }
                        previousIgnitionSphereDouble += roundedIgnitionSpheres;
                        // Counts beyond int range saturate at Integer.MAX_VALUE, which then stays
                        // fixed; a sum that wraps negative is also saturated.
                        int intRoundedIgnitionSpheres = (roundedIgnitionSpheres > Integer.MAX_VALUE - 1) ? Integer.MAX_VALUE : (int) Math.ceil(roundedIgnitionSpheres);
                        if (numIgnitionSpheres != Integer.MAX_VALUE) {
                            numIgnitionSpheres += (intRoundedIgnitionSpheres);
                            if (numIgnitionSpheres < 0) {
                                numIgnitionSpheres = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
                else {
                    // With the spacing given as a time, count = run time / spacing, rounded up: 20
                    // / 3 ≈ 6.67 gives 7. A run with no activated time adds 0.
                    double roundedIgnitionSpheres = timeAlongACurrentlyActiveSegment / pilotSpecifiedIgnitionSpacing;
                    previousIgnitionSphereDouble += roundedIgnitionSpheres;
                    int intRoundedIgnitionSpheres = (roundedIgnitionSpheres > Integer.MAX_VALUE - 1) ? Integer.MAX_VALUE : (int) Math.ceil(roundedIgnitionSpheres);
                    if (numIgnitionSpheres != Integer.MAX_VALUE) {
                        numIgnitionSpheres += (intRoundedIgnitionSpheres);
                        if (numIgnitionSpheres < 0) {
                            numIgnitionSpheres = Integer.MAX_VALUE;
                        }
                    }
                }

                // The run is folded into the totals, and a new run starts.
                timeAlongActiveSegments += timeAlongACurrentlyActiveSegment;
                horizontalLengthOfActiveSegments += horizontalLengthOfACurrentlyActiveSegment;
                timeAlongACurrentlyActiveSegment = 0;
                horizontalLengthOfACurrentlyActiveSegment = 0;
            }
        }
        missionStats.estimatedDuration = estimatedDuration;
        missionStats.numIgnitionSpheres = numIgnitionSpheres;
        // The totals include whatever the current run still holds.
        missionStats.timeAlongActiveSegments = timeAlongActiveSegments + timeAlongACurrentlyActiveSegment;
        missionStats.horizontalLengthOfActiveSegments = horizontalLengthOfActiveSegments + horizontalLengthOfACurrentlyActiveSegment;
        // Average spacing is activated length / unrounded count, for example 100 / 3.33 = 30.
        // Otherwise the same fallbacks as the empty case apply.
        if (estimatedLengthOfActivatedSegments != 0 && previousIgnitionSphereDouble != 0) {
            missionStats.averageIgnitionSpacing = estimatedLengthOfActivatedSegments / previousIgnitionSphereDouble;
        }
        else if (usingPilotSpecifiedSpacing) {
            double maximumIgnitionSpacing = maxSpacingTime * horizontalSpeed;
            double minimumIgnitionSpacing = minSpacingTime * horizontalSpeed;
            if (actualIgnitionSpacing > maximumIgnitionSpacing) {
                missionStats.averageIgnitionSpacing = maximumIgnitionSpacing;
            } else if (actualIgnitionSpacing < minimumIgnitionSpacing) {
                missionStats.averageIgnitionSpacing = minimumIgnitionSpacing;
            } else {
                missionStats.averageIgnitionSpacing = actualIgnitionSpacing;
            }
        }
        else {
            missionStats.averageIgnitionSpacing = horizontalSpeed * pilotSpecifiedIgnitionSpacing;
        }
        missionStats.numPhotoLocations = numPhotoLocations;
        missionStats.numPhotosTotal = numPhotosTotal;
    }

    ////////////////////
    // Graphics

    ArrayList<Bitmap> activatedWaypointIcons = new ArrayList<>();
    /**
     * Numbered icons indexed by list position, filled in the constructor for positions 0 to 98.
     */
    ArrayList<Bitmap> unactivatedWaypointIcons = new ArrayList<>();

    // Paints for debugging
    private Paint debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint;

    // Paints for Drawing
    private double[] waypointsXyIndices = new double[3*100];
    /**
     * A single rectangle reused for every bitmap draw, so nothing is allocated per icon.
     */
    private RectF rectf = new RectF();
    /**
     * Segment endpoints stored as x1, y1, x2, y2 groups, with room for 1000 segments. The array is
     * shared by the photo outline strokes and the path dashes, and calculateDashes stops adding
     * when it is full.
     */
    private float[] linesToDraw = new float[1000*4];
    private Path path = new Path();
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Ping-pong buffers for trimming a photo footprint to the canvas, 16 points each.
     */
    private double[] clippedRegion1 = new double[16*2];
    private double[] clippedRegion2 = new double[16*2];


    private int[] colors = new int[4];

    // Paints for drawing with context-specific colors
    private Paint pathBackgroundPaint;
    private Paint dashedPathBackgroundPaint;
    private Paint activatedPathPaint;
    private Paint dashedActivatedPathPaint;
    private Paint unactivatedPathPaint;
    private Paint dashedUnactivatedPathPaint;

    /**
     * Device pixels per dp, computed in the constructor and used to size lines, dashes and icons.
     */
    float pixelsPerDp;

    UndoableActionStack undoableActionStack;
    /**
     * Waypoints being dragged, each linked to the pointer that grabbed it. Entries are added in
     * pointerDown and removed in pointerUp, somePointersMoved or deleteWaypointPrivate.
     */
    private ArrayList<ControlledWaypoint> controlledWaypoints = new ArrayList<>();
    /**
     * Waypoint whose icon is enlarged and shows the delete bubble. It is cleared whenever it
     * starts executing or starting.
     */
    private WaypointInfo selectedWaypoint = null;
    /**
     * Inverse of the sort in isInsideAnnotation and pointerDown: for list index k, it holds
     * waypoint k's slot in the sorted waypointsXyIndices.
     */
    private int[] unsortedWaypointIndexes = new int[100];
    /**
     * Reusable LineSegment for the activation-toggle touch test.
     */
    private LineSegment pathLineSegmentHitboxTester = new LineSegment();

    /**
     * Builds all paints, a numbered copy of each icon for labels 1 to 99, and the delete bubble.
     * The icons' sizes later also define the touch areas.
     */
    public WaypointsManager(Bitmap activatedWaypointIcon, Bitmap unactivatedWaypointIcon, UndoableActionStack undoableActionStack) {
        // Dotpaint and text paint for debugging
        debugTextPaint.setColor(Color.WHITE);
        debugTextPaint.setTextAlign(Paint.Align.CENTER);
        debugTextPaint.setTextSize(20);
        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStrokeWidth(40);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Initialize paints for photo coverage zone
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // The footprint fill and outline are both white, with the outline five times as opaque
        // (alpha 100 against 20).
        int alpha = 20;
        fillPaint.setColor(Color.argb(alpha, 255, 255, 255));
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(alpha*5, 255, 255, 255));
        colors[0] = Color.argb(alpha, 255, 255, 255);
        colors[1] = colors[0];
        colors[2] = colors[0];
        colors[3] = colors[0];

        this.undoableActionStack = undoableActionStack;

        // Initialize numbered waypoint icons
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect rect = new Rect();
        // The icon at list position k shows the number k + 1, so waypoint numbers start at 1.
        for (int i = 1; i < 100; i++) {
            String waypointName = Integer.toString(i);

            paint.getTextBounds(waypointName, 0, waypointName.length(), rect);
            // Centres the text horizontally on x = 32 and vertically around y = 19 in the bitmap;
            // rect.width() / 2 is integer division.
            float xTextAlign = 32 - rect.width() / 2 - rect.left;
            float yTextAlign = rect.height() / 2 + 19 - rect.bottom;

            // Text is drawn on a mutable copy, so the source icons stay unmarked.
            Bitmap activatedWaypointIconCustom = activatedWaypointIcon.copy(activatedWaypointIcon.getConfig(), true);
            Canvas c = new Canvas(activatedWaypointIconCustom);
            c.drawText(waypointName, xTextAlign, yTextAlign, paint);
            activatedWaypointIcons.add(activatedWaypointIconCustom);

            Bitmap unactivatedWaypointIconCustom = unactivatedWaypointIcon.copy(unactivatedWaypointIcon.getConfig(), true);
            c = new Canvas(unactivatedWaypointIconCustom);
            c.drawText(waypointName, xTextAlign, yTextAlign, paint);
            unactivatedWaypointIcons.add(unactivatedWaypointIconCustom);
        }

        // Initialize paints
        pixelsPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, StaticApp.getContext().getResources().getDisplayMetrics());
        float solidDashDp = 15 * pixelsPerDp;
        float thickBlackLineWidth = 5 * pixelsPerDp;
        float thinColoredLineWidth = 3 * pixelsPerDp;

        pathBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathBackgroundPaint.setColor(Color.BLACK);
        pathBackgroundPaint.setStyle(Paint.Style.STROKE);
        pathBackgroundPaint.setStrokeWidth(thickBlackLineWidth);
        pathBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        dashedPathBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPathBackgroundPaint.setColor(Color.BLACK);
        dashedPathBackgroundPaint.setStyle(Paint.Style.STROKE);
        dashedPathBackgroundPaint.setStrokeWidth(thickBlackLineWidth);
        dashedPathBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        // The dashed paints alternate 15 dp on and 15 dp off.
        dashedPathBackgroundPaint.setPathEffect(new DashPathEffect(new float[]{solidDashDp, solidDashDp}, 0));

        activatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activatedPathPaint.setColor(Color.YELLOW);
        activatedPathPaint.setStyle(Paint.Style.STROKE);
        activatedPathPaint.setStrokeWidth(thinColoredLineWidth);
        activatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        activatedPathPaint.setTextSize(20);

        dashedActivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedActivatedPathPaint.setColor(Color.YELLOW);
        dashedActivatedPathPaint.setStyle(Paint.Style.STROKE);
        dashedActivatedPathPaint.setStrokeWidth(thinColoredLineWidth);
        dashedActivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedActivatedPathPaint.setPathEffect(new DashPathEffect(new float[]{solidDashDp, solidDashDp}, 0));

        unactivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactivatedPathPaint.setColor(Color.rgb(0, 100, 255));
        unactivatedPathPaint.setStyle(Paint.Style.STROKE);
        unactivatedPathPaint.setStrokeWidth(thinColoredLineWidth);
        unactivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);

        dashedUnactivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedUnactivatedPathPaint.setColor(Color.rgb(0, 100, 255));
        dashedUnactivatedPathPaint.setStyle(Paint.Style.STROKE);
        dashedUnactivatedPathPaint.setStrokeWidth(thinColoredLineWidth);
        dashedUnactivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedUnactivatedPathPaint.setPathEffect(new DashPathEffect(new float[]{solidDashDp, solidDashDp}, 0));

        // Create icon for waypoint deletion
        Paint deleteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deleteTextPaint.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
        deleteTextPaint.setTextAlign(Paint.Align.CENTER);
        ArrayList<String> deleteLabels = new ArrayList<>();
        deleteLabels.add(StaticApp.getStr(R.string.delete));
        // The delete bubble is built with SpeechBubbleGenerator from the localized delete string,
        // with its sizes given in dp.
        deleteIcon = (new SpeechBubbleGenerator()).newSpeechBubble(deleteLabels, deleteTextPaint, Color.WHITE, Color.BLACK,
                4*pixelsPerDp, 1.0f, 6*pixelsPerDp);
    }

    ////////////////////
    // Interaction Methods

    public void notifyUasState(double uasLatitude, double uasLongitude, double uasAltitude, double uasRefLatitude, double uasRefLongitude,
                               double maxFlightAltitude,
                               double uasVelocityNorth, double uasVelocityEast, double uasVelocityDown,
                               double uasYaw, boolean missionReady, int waypointStatus) {

        // Extract/update values
        this.uasLatitude = uasLatitude;
        // Stores the latest drone state for later path checks, statistics and drawing, then trims
        // reached waypoints and recomputes uasActivated.
        this.uasLongitude = uasLongitude;
        this.uasAltitude = uasAltitude;
        this.uasRefLatitude = uasRefLatitude;
        this.uasRefLongitude = uasRefLongitude;
        this.maxFlightAltitude = maxFlightAltitude;
        this.uasYaw = uasYaw;
        this.numWaypointsReached = waypointStatus;
        this.uasVelocityNorth = uasVelocityNorth;
        this.uasVelocityEast = uasVelocityEast;
        this.uasVelocityDown = uasVelocityDown;

        // Remove waypoints that are successfully reached by drone (the undo stack is cleared, as its actions no longer match the waypoints)
        while (waypoints.size() > 0 && waypoints.get(0).reached) {
            waypoints.remove(0);
            undoableActionStack.removeAllActions();
        }
        for (int i = 0; i < waypoints.size(); i++) {
            waypoints.get(i).index = i;
        }

        if (missionReady && !waypoints.isEmpty()) uasActivated = waypoints.get(0).activated;
        else uasActivated = false;
    }

    /**
     * Inserts a waypoint at the drone's position at the front of the list, directly rather than
     * through the undo stack. Nothing happens while any of the drone's coordinates is NaN.
     */
    public void addWaypointWhereDroneIs() {
        double latitude = uasLatitude;
        double longitude = uasLongitude;
        double altitude = uasAltitude;
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && !Double.isNaN(altitude)) {
            WaypointInfo wp = new WaypointInfo(new LatLng(latitude, longitude), false, 0);
            // The altitude is clamped to [minFlightAltitude, maxFlightAltitude].
            altitude = altitude > maxFlightAltitude ? maxFlightAltitude : altitude;  // Clamp altitude to flight ceiling
            altitude = altitude < minFlightAltitude ? minFlightAltitude : altitude;  // Clamp altitude to flight floor
            wp.altitude = altitude;
            waypoints.add(0, wp);
            // Existing waypoints shift back by one and are renumbered from position 1.
            for(int i=1;i<waypoints.size();i++){
                waypoints.get(i).index=i;
            }
        }
    }

    /**
     * Chooses the reference point: the drone's reference point, else the drone position, else the
     * first waypoint, else NaN. It then reads the ground height there. When that height changes,
     * waypoints not in progress have their altitude reduced by the change, so their absolute
     * height stays the same.
     */
    public void updateReferenceLocation() {
        double refLatitude;
        double refLongitude;
        if (!Double.isNaN(uasRefLatitude) && !Double.isNaN(uasRefLongitude)) {
            // Use the drone's reference point
            refLatitude = uasRefLatitude;
            refLongitude = uasRefLongitude;
        } else if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
            refLatitude = uasLatitude;
            refLongitude = uasLongitude;
        } else if (waypoints.size() > 0) {
            // Use the first waypoint as the default
            refLatitude = waypoints.get(0).position.latitude;
            refLongitude = waypoints.get(0).position.longitude;
        } else {
            refLatitude = Double.NaN;
            refLongitude = Double.NaN;
        }

        if (!Double.isNaN(refLatitude) && !Double.isNaN(refLongitude)) {
            ElevationMapManager elevationMapManager = StaticApp.getInstance().elevationMapManager;
            double newGroundElevation = elevationMapManager.getHeight(refLatitude, refLongitude);

            if (!Double.isNaN(referenceElevation)) {
                // We have a reference location; only replace it when the new elevation is known
                if (!Double.isNaN(newGroundElevation)) {
                    // For example, reference elevation 100 becomes 110, a change of 10. A waypoint
                    // at altitude 50 (absolute 150) becomes 40 (still 150) and is then clamped to
                    // the flight limits.
                    double elevationChange = newGroundElevation - referenceElevation;
                    referenceElevation = newGroundElevation;

                    // Update reference location
                    referenceLatitude = refLatitude;
                    referenceLongitude = refLongitude;

                    // Update waypoint altitudes to account for any changes in the reference elevation
                    if (elevationChange != 0) {
                        for (int i = 0; i < waypoints.size(); i++) {
                            WaypointInfo wp = waypoints.get(i);
                            // Waypoints in progress are left untouched
                            if (!wp.starting && !wp.executing) {
                                wp.altitude -= elevationChange;  // Shift waypoint altitude by change in reference elevation
                                if (wp.altitude > maxFlightAltitude) {
                                    wp.altitude = maxFlightAltitude;
                                } else if (wp.altitude < minFlightAltitude) {
                                    wp.altitude = minFlightAltitude;
                                }
                            }
                        }
                    }
                }
            } else {
                // We did not have a previous reference elevation
                referenceElevation = newGroundElevation;

                // Update reference location
                referenceLatitude = refLatitude;
                // With no previous elevation, the new value is accepted as is, even NaN, along
                // with the location.
                referenceLongitude = refLongitude;
            }
        } else {
            // With no candidate point at all, the elevation and location all become NaN.
            referenceElevation = Double.NaN;

            // Use the nan values
            referenceLatitude = refLatitude;
            referenceLongitude = refLongitude;
        }
    }

    /**
     * Both getters refresh the reference first, so callers see the current choice.
     */
    public double getReferenceElevation() {
        updateReferenceLocation();
        return referenceElevation;
    }

    public LatLng getReferenceLocation() {
        updateReferenceLocation();
        return new LatLng(referenceLatitude, referenceLongitude);
    }

    /**
     * Returns the drone's velocity component along the straight 3D line to the target: the dot
     * product of velocity and offset, divided by the offset length. A target 100 east at the same
     * altitude, with velocity 4 east and 3 north, gives 400 / 100 = 4. Returns 0 when the drone
     * position is unknown.
     */
    public double uasSpeedToward(double newWpLatitude, double newWpLongitude, double newWpAltitude) {
        if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
            double toBetweenDronePointAndNewWaypointE = LatLngToMeters.lngLength(uasLatitude) * (newWpLongitude - uasLongitude);
            double toBetweenDronePointAndNewWaypointN = LatLngToMeters.latLength(uasLatitude) * (newWpLatitude - uasLatitude);
            double toBetweenDronePointAndNewWaypointD = newWpAltitude - uasAltitude; // + means the target is higher, - means it's lower

            double lengthBetweenDronePointAndNewWaypoint = Math.sqrt(toBetweenDronePointAndNewWaypointE*toBetweenDronePointAndNewWaypointE + toBetweenDronePointAndNewWaypointN*toBetweenDronePointAndNewWaypointN + toBetweenDronePointAndNewWaypointD*toBetweenDronePointAndNewWaypointD);
            double horizontalSpeed = (toBetweenDronePointAndNewWaypointE*uasVelocityEast + toBetweenDronePointAndNewWaypointN*uasVelocityNorth + toBetweenDronePointAndNewWaypointD*-uasVelocityDown) / lengthBetweenDronePointAndNewWaypoint;
            return horizontalSpeed;
        }
        else{
            return 0;
        }
    }

    /**
     * A map tap appends a waypoint at the end of the list.
     */
    public void onMapClick(double latitude, double longitude, double altitude) {
        addWaypoint(latitude, longitude, altitude, waypoints.size());
    }

    /**
     * Below 90 waypoints, inserts through an undoable action and returns the waypoint the action
     * created. At 90 it shows a toast and returns null.
     */
    public WaypointInfo addWaypoint(double latitude, double longitude, double altitude, int indexToInsertBefore) {
        if (waypoints.size() < 90) {
            AddWaypointAction action = new AddWaypointAction(new LatLng(latitude, longitude), altitude, indexToInsertBefore, this);
            undoableActionStack.doNewAction(action);
            return action.addedWaypoint;
        }
        else {
            Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.max_num_waypoints, 90), Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Out-of-range indices are ignored; valid ones are deleted through an undoable action.
     */
    public void deleteWaypoint(int index) {
        if (index >= 0 && index < waypoints.size()) {
            undoableActionStack.doNewAction(new DeleteWaypointAction(index, this));
        }
    }

    /**
     * Package-private removal that bypasses the undo stack. It renumbers the following waypoints,
     * drops any drag linked to the removed waypoint, and returns that waypoint, or null when the
     * index is past the end.
     */
    WaypointInfo deleteWaypointPrivate(int index) {
        if (index < waypoints.size()) {
            WaypointInfo waypoint = waypoints.get(index);
            waypoints.remove(index);
            for (int i = index; i < waypoints.size(); i++) {
                waypoints.get(i).index = i;
            }

            // Delete possible controller on the waypoint
            for (int i = controlledWaypoints.size()-1; i >= 0; i--) {
                if (controlledWaypoints.get(i).wpInfo == waypoint) {
                    controlledWaypoints.remove(i);
                }
            }
            return waypoint;
        }
        return null;
    }

    /**
     * Direction 0 adds nothing. Otherwise the transects are added by one undoable action that uses
     * the overshoot distance preference.
     */
    public void addTransects(ArrayList<LatLng> regionToCover, double[] regionToCoverLatLngFlattened, int transectDirection, boolean transectsWestToEast, boolean startTransectsAtTop) {
        if (transectDirection != 0) {
            AddTransectsAction action = new AddTransectsAction(regionToCover, regionToCoverLatLngFlattened, transectDirection, transectsWestToEast, startTransectsAtTop, StaticApp.getInstance().preferences.getTransectOvershootDistance(), this);
            undoableActionStack.doNewAction(action);
        }
    }

    /*** Moves every waypoint whose height above ground lies between the two values to targetDist above ground, leaving all other waypoints untouched. ***/
    public void sweepSnapAltitudeAgl(double otherDist, double targetDist) {
        // Orders the two values into a range widened by 0.01 on each side and compares each
        // waypoint's height above ground with it. A matching waypoint gets the altitude that puts
        // it targetDist above ground, clamped to the flight limits.
        double lowerDist;
        double higherDist;
        if (targetDist < otherDist){
            lowerDist = targetDist;
            higherDist = otherDist;
        }
        else {
            lowerDist = otherDist;
            higherDist = targetDist;
        }
        double range_lower = lowerDist - 0.01;
        double range_higher = higherDist + 0.01;

        // Refreshes the reference elevation. If it is unknown, heights above ground cannot be
        // formed, and the else branch compares altitudes directly.
        double referenceElevation = getReferenceElevation();
        boolean warningAddedYet = false;
        if (!Double.isNaN(referenceElevation)) {
            for (int i=0;i<waypoints.size();i++) {
                WaypointInfo wp = waypoints.get(i);
                double ground = StaticApp.getInstance().elevationMapManager.getHeight(wp.position.latitude, wp.position.longitude);
                if (!Double.isNaN(ground)) {
                    double curDist = wp.altitude + referenceElevation - ground;
                    if (range_lower <= curDist && curDist <= range_higher) {
                        double origWpAltitude = wp.altitude;
                        // For example, ground 120, reference 100 and target 30 give altitude 50,
                        // since 50 + 100 − 120 = 30.
                        wp.altitude = ground + targetDist - referenceElevation;
                        if (wp.altitude > maxFlightAltitude) {
                            wp.altitude = maxFlightAltitude;
                        } else if (wp.altitude < minFlightAltitude) {
                            wp.altitude = minFlightAltitude;
                        }
                        // only add the warning once for all waypoints
                        if (!warningAddedYet && origWpAltitude != wp.altitude) {
                            // Only the first changed waypoint resets the warnings. That is the
                            // smallest index, so its path distance is the smallest, and it is the
                            // one that lowers the acknowledged distance.
                            updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(i);
                            warningAddedYet = true;
                        }
                    }
                }
                else {
                    // With no ground height for this waypoint, its altitude itself is tested
                    // against the range and set to targetDist.
                    double origWpAltitude = wp.altitude;
                    // if we cannot get the ground elevation, then the waypoint altitude is used directly
                    if (range_lower <= origWpAltitude && origWpAltitude <= range_higher) {
                        wp.altitude = targetDist;
                        if (wp.altitude > maxFlightAltitude) {
                            wp.altitude = maxFlightAltitude;
                        } else if (wp.altitude < minFlightAltitude) {
                            wp.altitude = minFlightAltitude;
                        }
                        // only add the warning once for all waypoints
                        if (!warningAddedYet && origWpAltitude != wp.altitude) {
                            updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(i);
                            warningAddedYet = true;
                        }
                    }
                }
            }
        }
        else{
            boolean warningAddedToScreen=false;
            for(int i=0;i<waypoints.size();i++){
                WaypointInfo wp = waypoints.get(i);
                double origWpAltitude = wp.altitude;
                if (range_lower <= origWpAltitude && origWpAltitude <= range_higher) {
                    wp.altitude = targetDist;
                    if (wp.altitude > maxFlightAltitude) {
                        wp.altitude = maxFlightAltitude;
                    } else if (wp.altitude < minFlightAltitude) {
                        wp.altitude = minFlightAltitude;
                    }
                    if (!warningAddedToScreen && origWpAltitude != wp.altitude) {
                        updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(i);
                        warningAddedToScreen=true;
                    }
                }
            }
        }
    }

    /*** Moves every waypoint whose altitude lies between the two values to targetDist, leaving all other waypoints untouched. ***/
    public void sweepSnapAltitudeAtl(double otherDist, double targetDist) {
        // Uses the same range and clamping as sweepSnapAltitudeAgl, applied directly to altitudes.
        double lowerDist;
        double higherDist;
        if(targetDist < otherDist) {
            lowerDist = targetDist;
            higherDist = otherDist;
        }
        else {
            lowerDist = otherDist;
            higherDist = targetDist;
        }
        double range_lower = lowerDist - 0.01;
        double range_higher = higherDist + 0.01;

        boolean warningAddedYet = false;
        for(int i=0;i<waypoints.size();i++){
            WaypointInfo wp = waypoints.get(i);
            double origWpAltitude = wp.altitude;
            if(range_lower <= wp.altitude && wp.altitude <= range_higher) {
                wp.altitude = targetDist;
                if (wp.altitude > maxFlightAltitude) {
                    wp.altitude = maxFlightAltitude;
                } else if (wp.altitude < minFlightAltitude) {
                    wp.altitude = minFlightAltitude;
                }
            }
            // only add the warning once for all waypoints
            if (!warningAddedYet && origWpAltitude != wp.altitude) {
                // This check sits outside the range test, but only waypoints whose altitude
                // actually changed pass it.
                updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(i);
                warningAddedYet = true;
            }
        }
    }

    ////////////////////
    // Undo / Redo / Clear

    public void undo() {
        // The undo and redo methods delegate to the shared UndoableActionStack.
        undoableActionStack.undo();
    }
    public void redo() {
        undoableActionStack.redo();
    }
    public boolean undoAvailable() {
        return undoableActionStack.undoAvailable();
    }
    public String formatUndoText() {
        return undoableActionStack.formatUndoText();
    }
    public boolean redoAvailable() {
        return undoableActionStack.redoAvailable();
    }
    public String formatRedoText() {
        return undoableActionStack.formatRedoText();
    }

    public void clear() {
        // Clearing is itself an undoable action.
        undoableActionStack.doNewAction(new ClearAction(this));
    }


    ////////////////////
    // Safety check for waypoint mission

    /*** Called whenever a waypoint is moved, so that warnings for the changed part of the path are shown again. ***/
    public void updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(int index) {
        // Index 0 or an empty list resets all warning state. Otherwise distance is the path length
        // from waypoint 0 to waypoint index − 1, plus 0.1: legs of 40 and 60 with index 3 give
        // 100.1, and index 1 gives 0.1.
        if (waypoints.size() > 0 && index > 0) {
            // Distance along the path up to the moved waypoint
            double distance = 0.1;
            try{
                for (int i = 1; i < index; i++) {
                    WaypointInfo wpi1 = waypoints.get(i - 1);
                    WaypointInfo wpi = waypoints.get(i);
                    distance += LatLngToMeters.distanceBetween(wpi1.position, wpi.position);
                }
            }
            catch(Exception ee){
                // The index may be out of range; use the distance summed so far
            }
            // An unsafe point found beyond that distance may have changed, so its reason is
            // cleared until the next check.
            if (distance < unsafePointDistanceAfterTheFirstWaypoint) unsafeReason = 0;

            // Lowers the acknowledged distance to the moved part, so warnings from there on are
            // shown again.
            if (ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint > distance) {
                // Only allow this to decrease
                ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint = distance;
            }
        }
        else {
            unsafeReason = 0;
            ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint = -100000.0;
        }
        // Any earlier confirmation is withdrawn.
        timeThatUnsafeWaypointMissionWasConfirmedSafe = 0;
    }
    /**
     * Acknowledges the current warning by ignoring everything up to just past the unsafe point,
     * stamps the time, and runs the check again. A pass records the confirmation time.
     */
    public boolean acknowledgeUnsafeWarningAndContinueChecking() {
        ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint = unsafePointDistanceAfterTheFirstWaypoint + 0.1;
        ignoreWaypointMissionWarningsAcknowledgmentTime = System.currentTimeMillis();
        boolean ans = isWaypointMissionSafe();
        if (ans) {
            timeThatUnsafeWaypointMissionWasConfirmedSafe = System.currentTimeMillis();
        }
        return ans;
    }
    /**
     * Walks the path from a start point through every waypoint, sampling about every 5 along each
     * leg. It fails at the first sample whose clearance above ground is below the low-altitude
     * preference, or once the total length passes 50000, and stores the failure details in the
     * unsafe fields.
     */
    public boolean isWaypointMissionSafe() {
        if (waypoints.size() > 0) {
            double homeElevation = getReferenceElevation();
            // An unknown reference elevation is taken as 0.
            if (Double.isNaN(homeElevation)) {
                homeElevation = 0;
            }
            double previousLatitude;
            double previousLongitude;
            double previousAltitude;
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                if (StaticApp.getInstance().preferences.getGotoFirstWaypointModePreference() == 0) {
                    // The path to the first waypoint is flown at the higher of the two altitudes
                    WaypointInfo wp = waypoints.get(0);
                    // A drone above waypoint 0 starts the leg over waypoint 0 at its own altitude,
                    // so the checked leg is vertical. Otherwise the leg starts at the drone's
                    // position at waypoint 0's altitude and is level.
                    if (uasAltitude > wp.altitude) {
                        previousLatitude = wp.position.latitude;
                        previousLongitude = wp.position.longitude;
                        previousAltitude = uasAltitude;
                    } else {
                        previousLatitude = uasLatitude;
                        previousLongitude = uasLongitude;
                        previousAltitude = wp.altitude;
                    }
                } else {
                    // Check the direct path from the drone's position to the first waypoint
                    previousLatitude = uasLatitude;
                    previousLongitude = uasLongitude;
                    previousAltitude = uasAltitude;
                }
            } else {
                // Verify from first waypoint onwards
                WaypointInfo wp = waypoints.get(0);
                previousLatitude = wp.position.latitude;
                previousLongitude = wp.position.longitude;
                previousAltitude = wp.altitude;
            }

            ElevationMapManager elevationMapManager = StaticApp.getInstance().elevationMapManager;

            double distanceCovered = 0;
            double distanceInSegment0 = 0;
            // Stays false through a stretch of low samples skipped because of an acknowledgment,
            // so that stretch is not reported. The first clear sample sets it true again, so a
            // later low stretch is judged anew.
            boolean justMakingSureWaypointsAreReached = true;
            for(int i=0;i<waypoints.size();i++){
                WaypointInfo curWpi = waypoints.get(i);
                double latitude = curWpi.position.latitude;
                double longitude = curWpi.position.longitude;
                double altitude = curWpi.altitude;

                double segmentDistance = LatLngToMeters.distanceBetween(previousLatitude, previousLongitude, latitude, longitude);
                // The leg to the first waypoint is measured separately, and reported distances are
                // counted from the first waypoint.
                if (i==0) {
                    distanceInSegment0 = segmentDistance;
                }
                double newDistanceCovered = distanceCovered + segmentDistance;
                // Missions longer than 50 km are rejected
                if (newDistanceCovered > 50000.0) {
                    unsafeReason = -3;
                    unsafePointDistanceAfterTheFirstWaypoint = 50000.0 - distanceInSegment0;
                    double remainingDistance = 50000.0 - distanceCovered;
                    // The altitude is interpolated at the length limit. A leg of 1000 with 400
                    // remaining, running from altitude 10 to 60, gives (600·10 + 400·60)/1000 =
                    // 30.
                    unsafePointAltitude = ((segmentDistance - remainingDistance) * previousAltitude + remainingDistance * altitude) / segmentDistance;
                    return false;
                }

                // Check the segment every 5 meters
                int numSteps = (int) Math.floor(segmentDistance / 5.0) + 1;
                // floor(d / 5) + 1 samples ending at the waypoint: a leg of 12 is sampled at 2, 7
                // and 12 from its start.
                for (int si = 0; si < numSteps; si++) {
                    double distanceToEnd = (numSteps - si -1) * 5.0;
                    double distanceFromStart = segmentDistance - distanceToEnd;

                    double stepLatitude;
                    double stepLongitude;
                    double stepAltitude;
                    // A zero-length leg has a single sample at the waypoint, which avoids dividing
                    // by zero.
                    if (segmentDistance == 0) {
                        stepLongitude = longitude;
                        stepLatitude = latitude;
                        stepAltitude = altitude;
                    }
                    else {
                        // Latitude, longitude and altitude are interpolated linearly by distance
                        // along the leg.
                        stepLongitude = (distanceToEnd * previousLongitude + distanceFromStart * longitude) / segmentDistance;
                        stepAltitude = (distanceToEnd * previousAltitude + distanceFromStart * altitude) / segmentDistance;
                        stepLatitude = (distanceToEnd * previousLatitude + distanceFromStart * latitude) / segmentDistance;
                    }

                    double newGround = elevationMapManager.getHeight(stepLatitude, stepLongitude);
                    // Missing terrain counts as ground at the reference elevation.
                    if (Double.isNaN(newGround)) {
                        newGround = homeElevation;
                    }
                    // Clearance = altitude + reference elevation − ground − low-altitude
                    // preference.
                    if (stepAltitude + homeElevation - newGround - StaticApp.getInstance().preferences.getLowAltitudePreference() < 0) {
                        // A low sample is reported if it starts a new low stretch and either the
                        // acknowledgment is older than 10 s or the point lies past the
                        // acknowledged distance on a leg after the first.
                        if ( justMakingSureWaypointsAreReached &&  ((System.currentTimeMillis() - ignoreWaypointMissionWarningsAcknowledgmentTime > TIME_THAT_UNSAFE_MISSION_CAN_BE_UPLOADED_AFTER_CHECKING_FOR_SAFETY_MS) || (i>0&&distanceCovered + distanceFromStart - distanceInSegment0 > ignoreWaypointMissionWarningsBeforeThisDistanceAfterTheFirstWaypoint))){
                            unsafeReason = -1;
                            unsafePointDistanceAfterTheFirstWaypoint = distanceFromStart + distanceCovered - distanceInSegment0;
                            unsafePointDistanceToFirstWaypointAtTimeOfComputation = distanceInSegment0;
                            unsafePointAltitude = stepAltitude;
                            return false;
                        }
                        else {
                            // this warning was acknowledged; skip the rest of this low stretch
                            justMakingSureWaypointsAreReached = false;
                        }
                    }
                    else {
                        justMakingSureWaypointsAreReached = true;
                    }
                }

                distanceCovered = newDistanceCovered;
                previousLatitude = latitude;
                previousLongitude = longitude;
                previousAltitude = altitude;
            }
        }
        // A pass clears all the unsafe fields.
        unsafeReason = 0;
        unsafePointDistanceAfterTheFirstWaypoint = 0;
        unsafePointDistanceToFirstWaypointAtTimeOfComputation = 0;
        unsafePointAltitude = 0;

        return true;
    }

    ////////////////////
    // Allow outputs to be sent to drone

    /*** Returns copies of the waypoints that should be sent to the flight controller. ***/
    public ArrayList<Waypoint> getWaypointsToStartExecution() {
        // Only the first maxNumWaypointsToUpload entries are wrapped in Waypoint objects; with no
        // waypoints an empty list is returned.
        ArrayList<Waypoint> copies = new ArrayList<>();
        if (!waypoints.isEmpty()) {
            int maxNumWaypoints = StaticApp.getInstance().preferences.maxNumWaypointsToUpload.get();

            for (int i = 0; i < waypoints.size() && i < maxNumWaypoints; i++) {
                WaypointInfo wp = waypoints.get(i);
                copies.add(new Waypoint(wp));
            }
        }
        return copies;
    }

    ////////////////////
    // Trajectory Helper Functions

    private static double halfInteriorAngleOfTurn(double aToDx, double aToDy, double aToDz, double aToCx, double aToCy, double aToCz) {
        // These are the squared lengths of the two vectors, and the angle comes from their dot
        // product divided by the product of the lengths. For (1, 0, 0) and (0, 1, 0) the angle is
        // π/2, so π/4 is returned; a zero-length vector gives 0.
        double aToDDotProduct = aToDx*aToDx+aToDy*aToDy+aToDz*aToDz;
        double aToCDotProduct = aToCx*aToCx+aToCy*aToCy+aToCz*aToCz;
        if (aToDDotProduct != 0 && aToCDotProduct != 0) {
            return Math.acos((aToDx*aToCx + aToDy*aToCy + aToDz*aToCz) * Math.sqrt(1.0 / (aToDDotProduct * aToCDotProduct))) / 2.0;
        }
        return 0;
    }


    private static double altitudeChangeDuringTurn(double aToDx, double aToDy, double aToDz, double aToCx, double aToCy, double aToCz, double uasMaxAscentRate) {
        double aToDMag = Math.sqrt(aToDx + aToDy + aToDz);
        return uasMaxAscentRate * aToCz / Math.sqrt(aToCx + aToCy + aToCz) - aToDz * uasMaxAscentRate / aToDMag;
    }

    /**
     * Radius of the arc tangent to both legs at distance adjacentLength from the corner:
     * adjacentLength·tan(half angle). A range of 0 gives 0, and a half angle of π/2 or more (a
     * straight line) gives infinity.
     */
    private static double turnRadius(double adjacentLength, double turnAngle) {
        if (adjacentLength == 0) return 0;
        if (turnAngle >= Math.PI/2) return Double.POSITIVE_INFINITY;

        return adjacentLength*Math.tan(turnAngle);
    }

    /**
     * Arc length from a tangent point to the middle of the turn: turnRadius·(π/2 − half angle). On
     * a straight line it returns the first argument, the range. Range 10 at a right angle gives
     * about 7.85.
     */
    private static double halfTurnArcLength(double radius, double turnAngle, double turnRadius) {
        if (radius == 0) return 0;
        if (turnAngle >= Math.PI/2) return radius;

        return turnRadius*(Math.PI/2- turnAngle);
    }

    /**
     * Horizontal leg of a right triangle: an arc of 5 with a height change of 3 gives 4.
     */
    private static double halfTurnArcHorizontalLength(double arcLength, double heightChange) {
        return Math.sqrt(arcLength*arcLength - heightChange*heightChange );
    }

    /**
     * Corner speed rises with the turn radius and levels off at 15. Radius 0 gives 0, radius 27
     * gives (π/4)·30/π = 7.5, and an infinite radius gives 15.
     */
    private static double uasCornerSpeed(double turnRadius) {
        return Math.atan(turnRadius/27.0) * 30.0 / Math.PI;
    }

    ////////////////////
    // Draw annotation to the screen

    /*** Adds the dashes of the line from a to b (clipped to the canvas) to linesToDraw and returns the new number of entries. ***/
    public static int calculateDashes(Canvas canvas, double ax, double ay, double bx, double by, double dashLengthPx, double dashThicknessPx, float[] linesToDraw, int startingNumPoints) {
        // Appends the line from a to b to linesToDraw as x1, y1, x2, y2 groups and returns the new
        // count. The line is first clipped to the canvas. Pieces dashThicknessPx long then start
        // every dashLengthPx, and pieces whose start falls outside the canvas padded by two
        // thicknesses are dropped.
        int numPoints = startingNumPoints;
        double padding = -2 * dashThicknessPx;
        double xLim = canvas.getWidth() + 2 * dashThicknessPx;
        double yLim = canvas.getHeight() + 2 * dashThicknessPx;
        double dashLengthSpacingPx = dashLengthPx - dashThicknessPx;

        // When the period is not longer than a piece, one solid line is added instead.
        if (dashLengthSpacingPx <= 0) {
            // Draw a solid line
            if (numPoints + 3 < linesToDraw.length) {
                linesToDraw[numPoints] = (float) ax;
                linesToDraw[numPoints + 1] = (float) ay;
                linesToDraw[numPoints + 2] = (float) bx;
                linesToDraw[numPoints + 3] = (float) by;
                // The line is kept only if its start lies within the padded canvas.
                if (linesToDraw[numPoints] > padding && linesToDraw[numPoints] < xLim && linesToDraw[numPoints + 1] > padding && linesToDraw[numPoints + 1] < yLim) {
                    numPoints += 4;
                }
            }
            return numPoints;
        }

        double deltaX = bx - ax;
        double deltaY = by - ay;
        double aToBLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        double halfDash = dashThicknessPx / 2;
        // Lines shorter than half a piece are added whole.
        if (aToBLength < halfDash) {
            // Too short to dash
            if (numPoints + 3 < linesToDraw.length) {
                linesToDraw[numPoints] = (float) ax;
                linesToDraw[numPoints + 1] = (float) ay;
                linesToDraw[numPoints + 2] = (float) bx;
                linesToDraw[numPoints + 3] = (float) by;
                if (linesToDraw[numPoints] > padding && linesToDraw[numPoints] < xLim && linesToDraw[numPoints + 1] > padding && linesToDraw[numPoints + 1] < yLim) {
                    numPoints += 4;
                }
            }
            return numPoints;
        }

        // Clip the line to the canvas
        if (ax < 0 && bx < 0) {
            return numPoints;
        }
        double newax;
        double neway;
        // Clips against x = 0, x = width, y = 0 and y = height in turn, returning the count
        // unchanged when both ends lie beyond the same edge.
        if (ax < 0 && 0 < bx) {
            neway = ay + deltaY * ((0 - ax) / deltaX);
            newax = 0;
        } else {
            if (bx < 0 && 0 < ax) {
                by = ay + deltaY * ((0 - ax) / deltaX);
                bx = 0;
            }
            neway = ay;
            newax = ax;
        }
        if (canvas.getWidth() < newax && canvas.getWidth() < bx) {
            return numPoints;
        }
        if (newax < canvas.getWidth() && canvas.getWidth() < bx) {
            by = neway + (by - neway) * ((canvas.getWidth() - newax) / (bx - newax));
            bx = canvas.getWidth();
        } else if (bx < canvas.getWidth() && canvas.getWidth() < newax) {
            neway += (by - neway) * ((canvas.getWidth() - newax) / (bx - newax));
            newax = canvas.getWidth();
        }
        if (neway < 0 && by < 0) {
            return numPoints;
        }
        if (neway < 0 && 0 < by) {
            newax += (bx - newax) * ((0 - neway) / (by - neway));
            neway = 0;
        } else if (by < 0 && 0 < neway) {
            bx = (bx - newax) * ((0 - neway) / (by - neway)) + newax;
            by = 0;
        }
        if (canvas.getHeight() < neway && canvas.getHeight() < by) {
            return numPoints;
        }
        if (neway < canvas.getHeight() && canvas.getHeight() < by) {
            bx = (bx - newax) * ((canvas.getHeight() - neway) / (by - neway)) + newax;
            by = canvas.getHeight();
        } else if (by < canvas.getHeight() && canvas.getHeight() < neway) {
            newax += (bx - newax) * ((canvas.getHeight() - neway) / (by - neway));
            neway = canvas.getHeight();
        }

        // Move the clipped start back so the dashes stay aligned with the unclipped start
        double clippedX = newax - ax;
        double clippedY = neway - ay;
        double clippedLength = Math.sqrt(clippedX * clippedX + clippedY * clippedY);
        if (clippedLength > 0) {
            // For example, a clipped length of 37 with period 15 leaves 7, so the start moves 7
            // back toward a and the pieces stay on the same grid as if the line had not been
            // clipped.
            double gapStart = clippedLength % dashLengthPx;
            newax -= clippedX / clippedLength * gapStart;
            neway -= clippedY / clippedLength * gapStart;
        }

        double shiftX = bx - newax;
        double shiftY = by - neway;
        double lengthYX = Math.sqrt(shiftX * shiftX + shiftY * shiftY);
        // A half piece is drawn at the start, then full pieces follow. Period 40 with thickness 15
        // gives pieces at 0–7.5, 32.5–47.5 and 72.5–87.5 along the line.
        if (numPoints + 3 < linesToDraw.length) {
            linesToDraw[numPoints] = (float) newax;
            linesToDraw[numPoints + 1] = (float) neway;
            linesToDraw[numPoints + 2] = (float) (shiftX * halfDash / lengthYX + newax);
            linesToDraw[numPoints + 3] = (float) (shiftY * halfDash / lengthYX + neway);
            int dashPoints = numPoints + 4;
            for (double gapStart = halfDash + dashLengthSpacingPx; gapStart < lengthYX; gapStart += dashLengthPx) {
                double gapEnd = gapStart + dashThicknessPx;
                // A piece that crosses the end of the line is cut off at the end.
                if (gapEnd > lengthYX) {
                    // Last, partial dash
                    if (!(lengthYX > gapStart)) {
                        return dashPoints;
                    }
                    // Returns without writing when the array is full.
                    if (dashPoints + 3 >= linesToDraw.length) {
                        return dashPoints;
                    }
                    linesToDraw[dashPoints] = (float) (shiftX * gapStart / lengthYX + newax);
                    linesToDraw[dashPoints + 1] = (float) (shiftY * gapStart / lengthYX + neway);
                    linesToDraw[dashPoints + 2] = (float) (shiftX * lengthYX / lengthYX + newax);
                    linesToDraw[dashPoints + 3] = (float) (shiftY * lengthYX / lengthYX + neway);
                } else {
                    if (dashPoints + 3 >= linesToDraw.length) {
                        return dashPoints;
                    }
                    linesToDraw[dashPoints] = (float) (shiftX * gapStart / lengthYX + newax);
                    linesToDraw[dashPoints + 1] = (float) (shiftY * gapStart / lengthYX + neway);
                    linesToDraw[dashPoints + 2] = (float) (shiftX * gapEnd / lengthYX + newax);
                    linesToDraw[dashPoints + 3] = (float) (gapEnd * shiftY / lengthYX + neway);
                }
                // As with the other cases, a piece is kept only if its start is inside the padded
                // canvas.
                if (linesToDraw[dashPoints] > padding && linesToDraw[dashPoints] < xLim && linesToDraw[dashPoints + 1] > padding && linesToDraw[dashPoints + 1] < yLim) {
                    dashPoints += 4;
                }
            }
            return dashPoints;
        }
        return numPoints;
    }


    /**
     * Draws, in order: photo footprints (when the transect purpose is 2), the path lines, the
     * add-waypoint buttons, and the numbered icons, with the delete bubble over the selected one.
     * Lines are built in linesToDraw with activated segments first, so one array serves both
     * colours.
     */
    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection) {

        // De-reference selectedWaypoint if it is in the process of being executed or started
        if (selectedWaypoint != null && (selectedWaypoint.executing || selectedWaypoint.starting) ){
            selectedWaypoint = null;
        }

        int maxNumWps = StaticApp.getInstance().preferences.maxNumWaypointsToUpload.get();

        if (waypoints.size() > 0) {
            double referenceLongitude = waypoints.get(0).position.longitude;
            // Footprints come from missionStats as last filled by getMissionStats.
            if (StaticApp.getInstance().preferences.getTransectPurpose() == 2) {
                // Draw photo coverage zones
                int linesToDrawN = 0;
                for (int i = 0; i < missionStats.numPhotoLocations; i++) {
                    projection.latLngToXY(missionStats.photoCornersLatLng[i * 8], missionStats.photoCornersLatLng[i * 8 + 1], missionStats.photoCornersLatLng[1], clippedRegion1, 0);
                    projection.latLngToXY(missionStats.photoCornersLatLng[i * 8 + 2], missionStats.photoCornersLatLng[i * 8 + 3], missionStats.photoCornersLatLng[1], clippedRegion1, 2);
                    projection.latLngToXY(missionStats.photoCornersLatLng[i * 8 + 4], missionStats.photoCornersLatLng[i * 8 + 5], missionStats.photoCornersLatLng[1], clippedRegion1, 4);
                    projection.latLngToXY(missionStats.photoCornersLatLng[i * 8 + 6], missionStats.photoCornersLatLng[i * 8 + 7], missionStats.photoCornersLatLng[1], clippedRegion1, 6);
                    // trimming the polygon to the canvas
                    int clippedRegionSegments = LineSegmentFunctions.trimRegionToRightOfLine(clippedRegion1, 4, 0, 0, 0, 1, clippedRegion2);
                    // The four trims against the canvas edges alternate between the two buffers,
                    // so the final result lands in clippedRegion1. The returned count is in
                    // coordinates, two per vertex.
                    clippedRegionSegments = LineSegmentFunctions.trimRegionToRightOfLine(clippedRegion2, clippedRegionSegments / 2, 0, 0, -1, 0, clippedRegion1);
                    clippedRegionSegments = LineSegmentFunctions.trimRegionToRightOfLine(clippedRegion1, clippedRegionSegments / 2, canvas.getWidth(), 0, 0, -1, clippedRegion2);
                    clippedRegionSegments = LineSegmentFunctions.trimRegionToRightOfLine(clippedRegion2, clippedRegionSegments / 2, 0, canvas.getHeight(), 1, 0, clippedRegion1);

                    if (clippedRegionSegments > 0) {
                        path.reset();
                        path.moveTo((float) clippedRegion1[0], (float) clippedRegion1[1]);
                        for (int j = 0; j < clippedRegionSegments / 2; j++) {
                            path.lineTo((float) clippedRegion1[2 * j], (float) clippedRegion1[2 * j + 1]);
                        }
                        path.close();
                        canvas.drawPath(path, fillPaint);
                        // Starts from the last vertex so the closing edge is included; latAdjacent
                        // and longAdjacent hold pixel x and y from clippedRegion1.
                        double latAdjacent = clippedRegion1[clippedRegionSegments - 2];
                        double longAdjacent = clippedRegion1[clippedRegionSegments - 1];
                        // draw stroke, except along the canvas edges
                        for (int j = 0; j < clippedRegionSegments / 2; j++) {
                            double newLatAdjacent = clippedRegion1[2 * j];
                            double newLongAdjacent = clippedRegion1[2 * j + 1];
                            // Edges lying along a canvas border (both ends at x 0 or width, or
                            // both at y 0 or height) are not stroked, so clipping adds no outline
                            // along the screen edge.
                            if ((latAdjacent != newLatAdjacent || !(latAdjacent == 0 || latAdjacent == canvas.getWidth())) && (longAdjacent != newLongAdjacent || !(longAdjacent == 0 || longAdjacent == canvas.getHeight()))) {
                                linesToDraw[linesToDrawN] = (float) latAdjacent;
                                linesToDraw[linesToDrawN + 1] = (float) longAdjacent;
                                linesToDraw[linesToDrawN + 2] = (float) newLatAdjacent;
                                linesToDraw[linesToDrawN + 3] = (float) newLongAdjacent;
                                linesToDrawN += 4;
                            }
                            latAdjacent = newLatAdjacent;
                            longAdjacent = newLongAdjacent;
                        }
                    }
                }
                // The count is the number of floats, four per line.
                canvas.drawLines(linesToDraw, 0, linesToDrawN, strokePaint);
            }

            // Get Pixel Locations
            double uasX;
            double uasY;
            // The drone's pixels are copied out before the waypoint loop overwrites slots 0 and 1
            // of waypointsXyIndices.
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                projection.latLngToXY(uasLatitude, uasLongitude, referenceLongitude, waypointsXyIndices, 0);
                uasX = waypointsXyIndices[0];
                uasY = waypointsXyIndices[1];
            } else {
                uasX = 0;
                uasY = 0;
            }

            // The slots hold x, y and the list index for each waypoint, and the index survives the
            // sort below.
            for (int i = 0; i < waypoints.size(); i++) {
                double latitude = waypoints.get(i).position.latitude;
                double longitude = waypoints.get(i).position.longitude;
                projection.latLngToXY(latitude, longitude, referenceLongitude, waypointsXyIndices, i*3);
                waypointsXyIndices[i*3+2] = i;
            }

            // >>> Draw paths
            int zoomRounded = (int) Math.round(projection.zoom());
            // The dash period is 30 dp·2^zoom halved round(zoom) times, which for nonnegative zoom
            // is 30 dp·2^(zoom − round(zoom)), between about 21 and 42 dp. Zoom 14.3 gives about
            // 36.9 dp.
            float zoomedCorrectingLayerLevelsDash = (float) Math.pow(2, projection.zoom());
            float solidDashLengthToAddInDpScaled = 30 * pixelsPerDp * zoomedCorrectingLayerLevelsDash;
            for (int zoomLevel = 0; zoomLevel < zoomRounded; zoomLevel++) {
                solidDashLengthToAddInDpScaled = solidDashLengthToAddInDpScaled / 2;
            }
            // Passed to calculateDashes as the piece length; the stroke width itself comes from
            // the paints.
            float thickBlackLineWidth = 15 * pixelsPerDp;

            // Activated segments first
            int numActivatedPoints = 0;
            // A leg's colour follows its ending waypoint, so the drone leg uses waypoint 0's flag.
            // Activated lines fill linesToDraw from 0 up to numActivatedPoints, and unactivated
            // lines follow them.
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) && waypoints.get(0).activated) {
                // A leg being flown is drawn solid and without clipping.
                if (waypoints.get(0).executing || waypoints.get(0).starting) {
                    // Path already being flown is drawn solid
                    if (3 < linesToDraw.length) {
                        linesToDraw[0] = (float) uasX;
                        linesToDraw[1] = (float) uasY;
                        linesToDraw[2] = (float) waypointsXyIndices[0];
                        linesToDraw[3] = (float) waypointsXyIndices[1];
                        numActivatedPoints = 4;
                    }
                }
                else {
                    // Dashes run from the waypoint toward the drone, so the pattern is anchored at
                    // the waypoint.
                    numActivatedPoints = calculateDashes(canvas, waypointsXyIndices[0], waypointsXyIndices[1], uasX, uasY, solidDashLengthToAddInDpScaled, thickBlackLineWidth, linesToDraw, 0);
                }
            }

            // Each segment runs from waypoint indexInArray back to the previous one. Beyond the
            // upload limit the pieces are a quarter as long.
            for (int indexInArray = 1; indexInArray < waypoints.size(); indexInArray++) {
                if (waypoints.get(indexInArray).activated) {
                    if (waypoints.get(indexInArray).executing || waypoints.get(indexInArray).starting) {
                        if (numActivatedPoints + 3 < linesToDraw.length) {
                            linesToDraw[numActivatedPoints] = (float) waypointsXyIndices[indexInArray * 3 - 3];
                            linesToDraw[numActivatedPoints + 1] = (float) waypointsXyIndices[indexInArray * 3 - 2];
                            linesToDraw[numActivatedPoints + 2] = (float) waypointsXyIndices[indexInArray * 3];
                            linesToDraw[numActivatedPoints + 3] = (float) waypointsXyIndices[indexInArray * 3 + 1];
                            numActivatedPoints += 4;
                        }
                    }
                    else {
                        // Segments beyond the upload limit get smaller dashes
                        numActivatedPoints = calculateDashes(canvas, waypointsXyIndices[indexInArray*3], waypointsXyIndices[indexInArray*3+1], waypointsXyIndices[indexInArray*3-3], waypointsXyIndices[indexInArray*3-2], solidDashLengthToAddInDpScaled, indexInArray < maxNumWps ? thickBlackLineWidth : thickBlackLineWidth/4, linesToDraw, numActivatedPoints);
                    }
                }
            }

            // Then unactivated segments
            int numPoints = numActivatedPoints;
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) && !waypoints.get(0).activated) {
                if (waypoints.get(0).executing || waypoints.get(0).starting) {
                    if (numPoints + 3 < linesToDraw.length) {
                        linesToDraw[numPoints] = (float) uasX;
                        linesToDraw[numPoints + 1] = (float) uasY;
                        linesToDraw[numPoints + 2] = (float) waypointsXyIndices[0];
                        linesToDraw[numPoints + 3] = (float) waypointsXyIndices[1];
                        numPoints += 4;
                    }
                }
                else {
                    numPoints = calculateDashes(canvas, waypointsXyIndices[0], waypointsXyIndices[1], uasX, uasY, solidDashLengthToAddInDpScaled, thickBlackLineWidth, linesToDraw, numPoints);
                }
            }

            for (int indexInArray = 1; indexInArray < waypoints.size(); indexInArray++) {
                if (!waypoints.get(indexInArray).activated) {
                    if (waypoints.get(indexInArray).executing || waypoints.get(indexInArray).starting) {
                        if (numPoints + 3 < linesToDraw.length) {
                            linesToDraw[numPoints] = (float) waypointsXyIndices[indexInArray * 3 - 3];
                            linesToDraw[numPoints + 1] = (float) waypointsXyIndices[indexInArray * 3 - 2];
                            linesToDraw[numPoints + 2] = (float) waypointsXyIndices[indexInArray * 3];
                            linesToDraw[numPoints + 3] = (float) waypointsXyIndices[indexInArray * 3 + 1];
                            numPoints += 4;
                        }
                    }
                    else {
                        numPoints = calculateDashes(canvas, waypointsXyIndices[indexInArray*3], waypointsXyIndices[indexInArray*3+1], waypointsXyIndices[indexInArray*3-3], waypointsXyIndices[indexInArray*3-2], solidDashLengthToAddInDpScaled, indexInArray < maxNumWps ? thickBlackLineWidth : thickBlackLineWidth/4, linesToDraw, numPoints);
                    }
                }
            }

            // Draw all of the lines (with a thicker black path behind them, to make the path easier to see)
            canvas.drawLines(linesToDraw, 0, numPoints, pathBackgroundPaint);
            // The black background goes under all the lines, then yellow covers the activated
            // range and blue the rest.
            canvas.drawLines(linesToDraw, 0, numActivatedPoints, activatedPathPaint);
            canvas.drawLines(linesToDraw, numActivatedPoints, numPoints - numActivatedPoints, unactivatedPathPaint);

            // Add waypoint buttons in the middle of each segment
            if (interactionEnabled) {
                // A button sits at each segment's midpoint when its ends are more than two icon
                // widths apart (squared distance > 4·w²). A 24 px icon therefore needs the ends
                // more than 48 px apart.
                Bitmap addWaypointIcon = StaticApp.getInstance().addWaypoint;
                float addWaypointIconWidthPx = addWaypointIcon.getWidth() * 0.5f * StaticApp.getInstance().pixelsPerDp;

                if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) && !waypoints.get(0).executing && !waypoints.get(0).starting) {
                    double distToCenterSq = (uasX - waypointsXyIndices[0]) * (uasX - waypointsXyIndices[0]) + (uasY - waypointsXyIndices[1]) * (uasY - waypointsXyIndices[1]);
                    if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                        float midPointX = (float) ((uasX + waypointsXyIndices[0]) / 2.0);
                        float midPointY = (float) ((uasY + waypointsXyIndices[1]) / 2.0);
                        rectf.bottom = midPointY + addWaypointIconWidthPx / 2;
                        rectf.top = midPointY - addWaypointIconWidthPx / 2;
                        rectf.left = midPointX - addWaypointIconWidthPx / 2;
                        rectf.right = midPointX + addWaypointIconWidthPx / 2;
                        canvas.drawBitmap(addWaypointIcon, null, rectf, null);
                    }
                }

                // Segments that are executing or starting get no button.
                for (int indexInArray = 1; indexInArray < waypoints.size(); indexInArray++) {
                    // Skip paths that are currently executing
                    if (waypoints.get(indexInArray).executing || waypoints.get(indexInArray).starting) continue;

                    int otherIndex = indexInArray - 1;

                    double distToCenterSq = (waypointsXyIndices[otherIndex * 3] - waypointsXyIndices[indexInArray * 3]) * (waypointsXyIndices[otherIndex * 3] - waypointsXyIndices[indexInArray * 3]) + (waypointsXyIndices[otherIndex * 3 + 1] - waypointsXyIndices[indexInArray * 3 + 1]) * (waypointsXyIndices[otherIndex * 3 + 1] - waypointsXyIndices[indexInArray * 3 + 1]);
                    if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                        float midPointX = (float) ((waypointsXyIndices[otherIndex * 3] + waypointsXyIndices[indexInArray * 3]) / 2.0);
                        float midPointY = (float) ((waypointsXyIndices[otherIndex * 3 + 1] + waypointsXyIndices[indexInArray * 3 + 1]) / 2.0);
                        rectf.bottom = midPointY + addWaypointIconWidthPx / 2;
                        rectf.top = midPointY - addWaypointIconWidthPx / 2;
                        rectf.left = midPointX - addWaypointIconWidthPx / 2;
                        rectf.right = midPointX + addWaypointIconWidthPx / 2;
                        canvas.drawBitmap(addWaypointIcon, null, rectf, null);
                    }
                }
            }

            // sorting waypointsXyIndices by ascending y value, keeping the original waypoint number in waypointsXyIndices
            for(int i=0;i<waypoints.size();i++){
                // Selection sort by ascending y that moves whole triplets. Icons lower on the
                // screen are drawn later and so end up on top.
                int mp = i;
                double mpy=waypointsXyIndices[mp*3+1];
                for(int j=i+1;j<waypoints.size();j++){
                    double yj=waypointsXyIndices[j*3+1];
                    if(yj < mpy){
                        mpy = yj;
                        mp=j;
                    }
                }
                double mpx = waypointsXyIndices[mp*3];
                double mph = waypointsXyIndices[mp*3+2];
                waypointsXyIndices[mp*3]=waypointsXyIndices[i*3];
                waypointsXyIndices[i*3]=mpx;
                waypointsXyIndices[mp*3+1]=waypointsXyIndices[i*3+1];
                waypointsXyIndices[i*3+1]=mpy;
                waypointsXyIndices[mp*3+2]=waypointsXyIndices[i*3+2];
                waypointsXyIndices[i*3+2]=mph;
            }

            // Icons are drawn at half their bitmap size per dp, and the width is halved again to
            // give the half-width used around the centre.
            float iconScale = pixelsPerDp * 0.5f;
            float waypointIconHeightPx = activatedWaypointIcons.get(0).getHeight() * iconScale;
            float waypointIconWidthPx = activatedWaypointIcons.get(0).getWidth() * iconScale / 2.0f;

            // Draw waypoints
            for (int indexBySortedPosition = 0; indexBySortedPosition < waypoints.size(); indexBySortedPosition++) {
                int indexByTimeAdded = (int) waypointsXyIndices[indexBySortedPosition*3+2];
                WaypointInfo wpi = waypoints.get(indexByTimeAdded);

                boolean selected = (wpi == selectedWaypoint) && !wpi.executing && !wpi.starting;
                float waypointIconHeightPxScaled;
                float waypointIconWidthPxScaled;
                // Selected icons are drawn 1.5 times larger, and those beyond the upload limit 0.8
                // times.
                if (selected) {
                    waypointIconWidthPxScaled = (float) (waypointIconWidthPx * 1.5);
                    waypointIconHeightPxScaled = (float) (waypointIconHeightPx * 1.5);
                } else if (indexByTimeAdded >= maxNumWps) {
                    waypointIconHeightPxScaled = (float) (waypointIconHeightPx * 0.8);
                    waypointIconWidthPxScaled = (float) (waypointIconWidthPx * 0.8);
                } else {
                    waypointIconHeightPxScaled = waypointIconHeightPx;
                    waypointIconWidthPxScaled = waypointIconWidthPx;
                }

                // The icon's bottom centre sits on the waypoint's pixel.
                rectf.bottom = (float) waypointsXyIndices[indexBySortedPosition*3+1];
                rectf.top = (float) waypointsXyIndices[indexBySortedPosition*3+1] - waypointIconHeightPxScaled;
                rectf.left = (float) waypointsXyIndices[indexBySortedPosition*3] - waypointIconWidthPxScaled;
                rectf.right = (float) waypointsXyIndices[indexBySortedPosition*3] + waypointIconWidthPxScaled;
                // The icon colour follows the segment leaving the waypoint, so the last waypoint
                // uses the unactivated icon.
                if (indexByTimeAdded+1 < waypoints.size() && waypoints.get(indexByTimeAdded+1).activated) {
                    // Segment following this waypoint is activated
                    canvas.drawBitmap(activatedWaypointIcons.get(indexByTimeAdded), null, rectf, null);
                } else {
                    canvas.drawBitmap(unactivatedWaypointIcons.get(indexByTimeAdded), null, rectf, null);
                }

                // Draw delete if selected
                if (selected) {
                    // The delete bubble sits directly above the icon.
                    rectf.bottom = rectf.top;
                    rectf.top = rectf.bottom - deleteIcon.getHeight();
                    rectf.left = (float) waypointsXyIndices[indexBySortedPosition*3] - deleteIcon.getWidth()/2;
                    rectf.right = (float) waypointsXyIndices[indexBySortedPosition*3] + deleteIcon.getWidth()/2;
                    canvas.drawBitmap(deleteIcon, null, rectf, null);
                }
            }
        }
    }

    /**
     * Answers whether a touch would hit an icon, the selected waypoint's delete bubble, an add
     * button or, with activation enabled, a segment, using the same geometry as draw and
     * pointerDown. It changes only the shared buffers and clears a selection that has started
     * executing.
     */
    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
        // De-reference selectedWaypoint if it is in the process of being executed or started
        if (selectedWaypoint != null && (selectedWaypoint.executing || selectedWaypoint.starting) ){
            selectedWaypoint = null;
        }

        // Refuse to accept actions if disabled
        if (!interactionEnabled) return false;

        if (waypoints.size() > 0) {
            double referenceLongitude = waypoints.get(0).position.longitude;

            // Get Pixel Locations
            double uasX;
            double uasY;
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                projection.latLngToXY(uasLatitude, uasLongitude, referenceLongitude, waypointsXyIndices, 0);
                uasX = waypointsXyIndices[0];
                uasY = waypointsXyIndices[1];
            } else {
                uasX = 0;
                uasY = 0;
            }

            for (int i = 0; i < waypoints.size(); i++) {
                double latitude = waypoints.get(i).position.latitude;
                double longitude = waypoints.get(i).position.longitude;
                projection.latLngToXY(latitude, longitude, referenceLongitude, waypointsXyIndices, i*3);
                waypointsXyIndices[i*3+2] = i;
            }

            // Sort by Y (descending)
            for(int i=0;i<waypoints.size();i++){
                // Sorts by descending y, the reverse of draw, so the icon drawn last (on top) is
                // tested first.
                int mp = i;
                double mpy=waypointsXyIndices[mp*3+1];
                for(int j=i+1;j<waypoints.size();j++){
                    double yj=waypointsXyIndices[j*3+1];
                    if(yj > mpy){
                        mpy = yj;
                        mp=j;
                    }
                }
                double mpx = waypointsXyIndices[mp*3];
                double mph = waypointsXyIndices[mp*3+2];
                waypointsXyIndices[mp*3]=waypointsXyIndices[i*3];
                waypointsXyIndices[i*3]=mpx;
                waypointsXyIndices[mp*3+1]=waypointsXyIndices[i*3+1];
                waypointsXyIndices[i*3+1]=mpy;
                waypointsXyIndices[mp*3+2]=waypointsXyIndices[i*3+2];
                waypointsXyIndices[i*3+2]=mph;
            }

            // Store the sorted position of each waypoint
            for(int sortedIndex=0;sortedIndex<waypoints.size();sortedIndex++){
                // Records each list index's slot in the sorted array, so segment ends can still be
                // found after sorting.
                int unsortedIndex = (int) waypointsXyIndices[sortedIndex*3+2];
                unsortedWaypointIndexes[unsortedIndex]=sortedIndex;
            }

            float iconScale = pixelsPerDp * 0.5f;
            float waypointIconHeightPx = activatedWaypointIcons.get(0).getHeight() * iconScale;
            float waypointIconWidthPx = activatedWaypointIcons.get(0).getWidth() * iconScale / 2.0f;

            // Waypoint icons
            for (int indexBySortedPosition = 0; indexBySortedPosition < waypoints.size(); indexBySortedPosition++) {
                double xOnTopCenter = waypointsXyIndices[indexBySortedPosition*3];
                double yOnTopCenter = waypointsXyIndices[indexBySortedPosition*3+1];
                int indexByTimeAdded = (int) waypointsXyIndices[indexBySortedPosition*3+2];
                WaypointInfo wp = waypoints.get(indexByTimeAdded);

                // Skip paths that are currently executing
                if (wp.executing || wp.starting) continue;

                boolean selected = wp == selectedWaypoint;
                float heightScaling = selected ? 1.5f : 1;
                float widthScaling = selected ? 1.5f : 1;
                heightScaling = heightScaling * waypointIconHeightPx;
                widthScaling = widthScaling * waypointIconWidthPx;
                // Same rectangle as the drawn icon: the half-width on either side and the icon
                // height above the point.
                if ((x < xOnTopCenter+widthScaling && x > xOnTopCenter-widthScaling) && (y < yOnTopCenter && y > yOnTopCenter-heightScaling)) {
                    for (int j = 0; j < controlledWaypoints.size(); j++) {
                        if (controlledWaypoints.get(j).wpInfo == waypoints.get(indexByTimeAdded)) {
                            return true;
                        }
                    }
                    return true;
                }

                // Now check delete icon
                if (selected) {
                    if ((x < xOnTopCenter+deleteIcon.getWidth()/2 && x > xOnTopCenter-deleteIcon.getWidth()/2) && (y < yOnTopCenter-heightScaling && y > yOnTopCenter-heightScaling-deleteIcon.getHeight())) return true;
                }
            }

            // Add waypoint buttons
            {
                Bitmap addWaypointIcon = StaticApp.getInstance().addWaypoint;
                float addWaypointIconWidthPx = addWaypointIcon.getWidth() * 0.5f * StaticApp.getInstance().pixelsPerDp;

                if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                    // Slot of waypoint 0, the far end of the drone leg.
                    int otherIndex = unsortedWaypointIndexes[0];
                    if (!waypoints.get(0).executing && !waypoints.get(0).starting) {
                        double distToCenterSq = (uasX - waypointsXyIndices[otherIndex * 3]) * (uasX - waypointsXyIndices[otherIndex * 3]) + (uasY - waypointsXyIndices[otherIndex * 3 + 1]) * (uasY - waypointsXyIndices[otherIndex * 3 + 1]);
                        if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                            float midPointX = (float) ((waypointsXyIndices[otherIndex * 3] + uasX) / 2.0);
                            float midPointY = (float) ((uasY + waypointsXyIndices[otherIndex * 3 + 1]) / 2.0);
                            if (((x - midPointX) * (x - midPointX)) + ((y - midPointY) * (y - midPointY)) < (addWaypointIconWidthPx / 2) * (addWaypointIconWidthPx / 2)) {
                                return true;
                            }
                        }
                    }
                }

                for (int indexByTimeAdded = 1; indexByTimeAdded < waypoints.size(); indexByTimeAdded++) {
                    // Skip paths that are currently executing
                    if (waypoints.get(indexByTimeAdded).executing || waypoints.get(indexByTimeAdded).starting) continue;

                    int neighborBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded - 1];
                    int indexBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded];

                    double distToCenterSq = (waypointsXyIndices[neighborBySortedPosition * 3] - waypointsXyIndices[indexBySortedPosition * 3]) * (waypointsXyIndices[neighborBySortedPosition * 3] - waypointsXyIndices[indexBySortedPosition * 3]) + (waypointsXyIndices[neighborBySortedPosition * 3 + 1] - waypointsXyIndices[indexBySortedPosition * 3 + 1]) * (waypointsXyIndices[neighborBySortedPosition * 3 + 1] - waypointsXyIndices[indexBySortedPosition * 3 + 1]);
                    if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                        float midPointX = (float) ((waypointsXyIndices[neighborBySortedPosition * 3] + waypointsXyIndices[indexBySortedPosition * 3]) / 2.0);
                        float midPointY = (float) ((waypointsXyIndices[neighborBySortedPosition * 3 + 1] + waypointsXyIndices[indexBySortedPosition * 3 + 1]) / 2.0);
                        if (((x - midPointX) * (x - midPointX)) + ((y - midPointY) * (y - midPointY)) < (addWaypointIconWidthPx / 2) * (addWaypointIconWidthPx / 2)) {
                            return true;
                        }
                    }
                }
            }

            // Toggle activations
            if (StaticApp.getInstance().waypointActivationEnabled) {
                // Segments accept touches within 20 dp on either side.
                double baseTouchTolerance = StaticApp.getInstance().pixelsPerDp * 20.0f;

                if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) ) {
                    int otherIndex = unsortedWaypointIndexes[0];
                    if (!waypoints.get(0).executing && !waypoints.get(0).starting) {
                        // The leg is loaded into the reusable LineSegment. A touch counts when
                        // l(x, y) lies strictly between 0 and length() and t(x, y) lies within the
                        // tolerance.
                        pathLineSegmentHitboxTester.a.x = uasX;
                        pathLineSegmentHitboxTester.a.y = uasY;
                        pathLineSegmentHitboxTester.b.x = waypointsXyIndices[otherIndex*3];
                        pathLineSegmentHitboxTester.b.y = waypointsXyIndices[otherIndex*3+1];

                        double startDisplacement = pathLineSegmentHitboxTester.l(x, y);
                        if (0 < startDisplacement && startDisplacement < pathLineSegmentHitboxTester.length()) {
                            double orthogonalDisplacement = pathLineSegmentHitboxTester.t(x, y);
                            if (-baseTouchTolerance < orthogonalDisplacement && orthogonalDisplacement < baseTouchTolerance) {
                                return true;
                            }
                        }
                    }
                }

                for (int indexByTimeAdded = 1; indexByTimeAdded < waypoints.size(); indexByTimeAdded++) {
                    // Skip paths that are currently executing
                    if (waypoints.get(indexByTimeAdded).executing || waypoints.get(indexByTimeAdded).starting) continue;

                    int neighborBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded - 1];
                    int indexBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded];

                    pathLineSegmentHitboxTester.a.x = waypointsXyIndices[neighborBySortedPosition*3];
                    pathLineSegmentHitboxTester.a.y = waypointsXyIndices[neighborBySortedPosition*3+1];
                    pathLineSegmentHitboxTester.b.x = waypointsXyIndices[indexBySortedPosition*3];
                    pathLineSegmentHitboxTester.b.y = waypointsXyIndices[indexBySortedPosition*3+1];
                    double startDisplacement = pathLineSegmentHitboxTester.l(x, y);
                    if (0 < startDisplacement && startDisplacement < pathLineSegmentHitboxTester.length()) {
                        double orthogonalDisplacement = pathLineSegmentHitboxTester.t(x, y);
                        if (-baseTouchTolerance < orthogonalDisplacement && orthogonalDisplacement < baseTouchTolerance) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Links a pointer to the waypoint it drags. The two offsets are the touch position relative to
     * the icon anchor or the add-button centre, so the grabbed point stays under the finger.
     * timeTouchStarted feeds the click test in pointerUp and is 0 for waypoints created from an
     * add button.
     */
    private class ControlledWaypoint {
        int pointerId;
        WaypointInfo wpInfo;
        double pointerTouchPositionOnIconX;
        double pointerTouchPositionOnIconY;
        long timeTouchStarted;

        ControlledWaypoint(int pointerId, WaypointInfo wpInfo, double pointerTouchPositionOnIconX, double pointerTouchPositionOnIconY, long timeTouchStarted) {
            this.pointerId = pointerId;
            this.wpInfo = wpInfo;
            this.pointerTouchPositionOnIconX = pointerTouchPositionOnIconX;
            this.pointerTouchPositionOnIconY = pointerTouchPositionOnIconY;
            this.timeTouchStarted = timeTouchStarted;
        }
    }

    /**
     * Handles a new touch in priority order: icons from front to back (starting a drag), the
     * selected waypoint's delete bubble, add buttons (inserting a waypoint and dragging it), and,
     * on a click with activation enabled, segment activation toggles. Returns true when the touch
     * was used.
     */
    @Override
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        // De-reference selectedWaypoint if it is in the process of being executed or started
        if (selectedWaypoint != null && (selectedWaypoint.executing || selectedWaypoint.starting) ){
            selectedWaypoint = null;
        }

        // Refuse to accept actions if disabled
        if (!interactionEnabled) return false;

        if (waypoints.size() > 0) {
            double referenceLongitude = waypoints.get(0).position.longitude;

            // Get Pixel Locations
            double uasX;
            double uasY;
            if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                projection.latLngToXY(uasLatitude, uasLongitude, referenceLongitude, waypointsXyIndices, 0);
                uasX = waypointsXyIndices[0];
                uasY = waypointsXyIndices[1];
            } else {
                uasX = 0;
                uasY = 0;
            }

            for (int i = 0; i < waypoints.size(); i++) {
                double latitude = waypoints.get(i).position.latitude;
                double longitude = waypoints.get(i).position.longitude;
                projection.latLngToXY(latitude, longitude, referenceLongitude, waypointsXyIndices, i*3);
                waypointsXyIndices[i*3+2] = i;
            }

            // Sort by Y (descending)
            for(int i=0;i<waypoints.size();i++){
                int mp = i;
                double mpy=waypointsXyIndices[mp*3+1];
                for(int j=i+1;j<waypoints.size();j++){
                    double yj=waypointsXyIndices[j*3+1];
                    if(yj > mpy){
                        mpy = yj;
                        mp=j;
                    }
                }
                double mpx = waypointsXyIndices[mp*3];
                double mph = waypointsXyIndices[mp*3+2];
                waypointsXyIndices[mp*3]=waypointsXyIndices[i*3];
                waypointsXyIndices[i*3]=mpx;
                waypointsXyIndices[mp*3+1]=waypointsXyIndices[i*3+1];
                waypointsXyIndices[i*3+1]=mpy;
                waypointsXyIndices[mp*3+2]=waypointsXyIndices[i*3+2];
                waypointsXyIndices[i*3+2]=mph;
            }

            // Store the sorted position of each waypoint
            for(int sortedIndex=0;sortedIndex<waypoints.size();sortedIndex++){
                int unsortedIndex = (int) waypointsXyIndices[sortedIndex*3+2];
                unsortedWaypointIndexes[unsortedIndex]=sortedIndex;
            }

            float firstTouchX = pointerInfo.firstX;
            float firstTouchY = pointerInfo.firstY;
            int pointerId = pointerInfo.id;
            float iconScale = pixelsPerDp * 0.5f;
            float waypointIconHeightPx = activatedWaypointIcons.get(0).getHeight() * iconScale;
            float waypointIconWidthPx = activatedWaypointIcons.get(0).getWidth() * iconScale / 2.0f;

            // Manipulate waypoints
            for (int indexBySortedPosition = 0; indexBySortedPosition < waypoints.size(); indexBySortedPosition++) {
                double xOnTopCenter = waypointsXyIndices[indexBySortedPosition*3];
                double yOnTopCenter = waypointsXyIndices[indexBySortedPosition*3+1];
                int indexByTimeAdded = (int) waypointsXyIndices[indexBySortedPosition*3+2];
                WaypointInfo wp = waypoints.get(indexByTimeAdded);

                // Skip paths that are currently executing
                if (wp.executing || wp.starting) continue;

                boolean selected = wp == selectedWaypoint;
                float heightScaling = selected ? 1.5f : 1;
                float widthScaling = selected ? 1.5f : 1;
                heightScaling = heightScaling * waypointIconHeightPx;
                widthScaling = widthScaling * waypointIconWidthPx;
                if ((firstTouchX < xOnTopCenter+widthScaling && firstTouchX > xOnTopCenter-widthScaling) && (firstTouchY < yOnTopCenter && firstTouchY > yOnTopCenter-heightScaling)) {
                    // A waypoint already dragged by another pointer is not taken over; the touch
                    // is consumed and the selection cleared.
                    for (int j = 0; j < controlledWaypoints.size(); j++) {
                        if (controlledWaypoints.get(j).wpInfo == waypoints.get(indexByTimeAdded)) {
                            // Another pointer is already controlling this waypoint
                            selectedWaypoint  = null;
                            return true;
                        }
                    }
                    // Offsets are taken relative to the icon anchor, so the icon does not jump to
                    // the finger.
                    controlledWaypoints.add(new ControlledWaypoint(pointerId, waypoints.get(indexByTimeAdded), firstTouchX - xOnTopCenter, firstTouchY - yOnTopCenter, pointerInfo.timeDown));
                    // Touching another icon ends the previous selection; pointerUp decides whether
                    // this one becomes selected.
                    if (selectedWaypoint != null && selectedWaypoint != wp) selectedWaypoint = null;  // De-select the previous waypoint
                    return true;
                }

                // Now check delete icon
                if (selected) {
                    // Deletion goes through the undo stack.
                    if ((firstTouchX < xOnTopCenter+deleteIcon.getWidth()/2 && firstTouchX > xOnTopCenter-deleteIcon.getWidth()/2) && (firstTouchY < yOnTopCenter-heightScaling && firstTouchY > yOnTopCenter-heightScaling-deleteIcon.getHeight())) {
                        deleteWaypoint(indexByTimeAdded);
                        selectedWaypoint  = null;
                        return true;
                    }
                }
            }

            // Add waypoint buttons
            {
                Bitmap addWaypointIcon = StaticApp.getInstance().addWaypoint;
                float addWaypointIconWidthPx = addWaypointIcon.getWidth() * 0.5f * StaticApp.getInstance().pixelsPerDp;

                if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude)) {
                    int otherIndex = unsortedWaypointIndexes[0];
                    if (!waypoints.get(0).executing && !waypoints.get(0).starting) {
                        double distToCenterSq = (uasX - waypointsXyIndices[otherIndex * 3]) * (uasX - waypointsXyIndices[otherIndex * 3]) + (uasY - waypointsXyIndices[otherIndex * 3 + 1]) * (uasY - waypointsXyIndices[otherIndex * 3 + 1]);
                        if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                            float midPointX = (float) ((uasX + waypointsXyIndices[otherIndex * 3]) / 2.0);
                            float midPointY = (float) ((uasY + waypointsXyIndices[otherIndex * 3 + 1]) / 2.0);
                            if (((firstTouchX - midPointX) * (firstTouchX - midPointX)) + ((firstTouchY - midPointY) * (firstTouchY - midPointY)) < (addWaypointIconWidthPx / 2) * (addWaypointIconWidthPx / 2)) {
                                // add the waypoint between the drone and the first waypoint
                                double altitudeOfNewWaypoint = (uasAltitude + waypoints.get(0).altitude)/2;
                                // The new point's altitude is the average of the drone and
                                // waypoint 0; in SAFELY mode it is the higher of the two instead.
                                // A drone at 80 with waypoint 0 at 50 gives 65, or 80 in SAFELY
                                // mode.
                                if (StaticApp.getInstance().preferences.getGotoFirstWaypointModePreference() == Preferences.SAFELY) {
                                    altitudeOfNewWaypoint = uasAltitude;
                                    if (altitudeOfNewWaypoint < waypoints.get(0).altitude) {
                                        altitudeOfNewWaypoint = waypoints.get(0).altitude;
                                    }
                                }
                                // Inserted at position 0, before the old first waypoint.
                                WaypointInfo newWp = addWaypoint((uasLatitude + waypoints.get(0).position.latitude) / 2, (uasLongitude + waypoints.get(0).position.longitude) / 2, altitudeOfNewWaypoint, 0);
                                if (newWp != null) {
                                    // The old first waypoint is now at position 1, and the new
                                    // waypoint copies its flag so both halves of the split leg
                                    // keep the same colour.
                                    waypoints.get(0).activated = waypoints.get(1).activated;

                                    // The new waypoint is dragged immediately, with the offset
                                    // measured from the button centre.
                                    ControlledWaypoint newCw = new ControlledWaypoint(pointerId, newWp, firstTouchX - midPointX, firstTouchY - midPointY, 0);
                                    controlledWaypoints.add(newCw);
                                }
                                selectedWaypoint  = null;
                                return true;
                            }
                        }
                    }
                }

                for (int indexByTimeAdded = 1; indexByTimeAdded < waypoints.size(); indexByTimeAdded++) {
                    // Skip paths that are currently executing
                    if (waypoints.get(indexByTimeAdded).executing || waypoints.get(indexByTimeAdded).starting) continue;

                    int previousIndex = indexByTimeAdded - 1;
                    int neighborBySortedPosition = unsortedWaypointIndexes[previousIndex];
                    int indexBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded];

                    double distToCenterSq = (waypointsXyIndices[neighborBySortedPosition * 3] - waypointsXyIndices[indexBySortedPosition * 3]) * (waypointsXyIndices[neighborBySortedPosition * 3] - waypointsXyIndices[indexBySortedPosition * 3]) + (waypointsXyIndices[neighborBySortedPosition * 3 + 1] - waypointsXyIndices[indexBySortedPosition * 3 + 1]) * (waypointsXyIndices[neighborBySortedPosition * 3 + 1] - waypointsXyIndices[indexBySortedPosition * 3 + 1]);
                    if (distToCenterSq > addWaypointIconWidthPx * 4 * addWaypointIconWidthPx) {
                        float midPointX = (float) ((waypointsXyIndices[neighborBySortedPosition * 3] + waypointsXyIndices[indexBySortedPosition * 3]) / 2.0);
                        float midPointY = (float) ((waypointsXyIndices[neighborBySortedPosition * 3 + 1] + waypointsXyIndices[indexBySortedPosition * 3 + 1]) / 2.0);
                        if (((firstTouchX - midPointX) * (firstTouchX - midPointX)) + ((firstTouchY - midPointY) * (firstTouchY - midPointY)) < (addWaypointIconWidthPx / 2) * (addWaypointIconWidthPx / 2)) {
                            double averageAltitude = (waypoints.get(indexByTimeAdded).altitude + waypoints.get(previousIndex).altitude)/2;
                            // Inserted before indexByTimeAdded at the segment's midpoint, with the
                            // average altitude of its two ends.
                            WaypointInfo newWp = addWaypoint((waypoints.get(indexByTimeAdded).position.latitude + waypoints.get(previousIndex).position.latitude) / 2, (waypoints.get(indexByTimeAdded).position.longitude + waypoints.get(previousIndex).position.longitude) / 2, averageAltitude, indexByTimeAdded);
                            if (newWp != null) {
                                // After insertion the segment's old end sits at indexByTimeAdded +
                                // 1, and the new waypoint copies its flag.
                                waypoints.get(indexByTimeAdded).activated = waypoints.get(indexByTimeAdded+1).activated;

                                ControlledWaypoint newCw = new ControlledWaypoint(pointerId, newWp, firstTouchX - midPointX, firstTouchY - midPointY, 0);
                                controlledWaypoints.add(newCw);
                            }
                            selectedWaypoint  = null;
                            return true;
                        }
                    }
                }
            }

            // Toggle activations
            if (StaticApp.getInstance().waypointActivationEnabled && PointerHandler.isClick(pointerInfo)) {
                // Activations toggle only on a click.
                double baseTouchTolerance = StaticApp.getInstance().pixelsPerDp * 20.0f;

                if (!Double.isNaN(uasLatitude) && !Double.isNaN(uasLongitude) ) {
                    int otherIndex = unsortedWaypointIndexes[0];
                    if (!waypoints.get(0).executing && !waypoints.get(0).starting) {
                        pathLineSegmentHitboxTester.a.x = uasX;
                        pathLineSegmentHitboxTester.a.y = uasY;
                        pathLineSegmentHitboxTester.b.x = waypointsXyIndices[otherIndex*3];
                        pathLineSegmentHitboxTester.b.y = waypointsXyIndices[otherIndex*3+1];

                        double startDisplacement = pathLineSegmentHitboxTester.l(firstTouchX, firstTouchY);
                        if (0 < startDisplacement && startDisplacement < pathLineSegmentHitboxTester.length()) {
                            double orthogonalDisplacement = pathLineSegmentHitboxTester.t(firstTouchX, firstTouchY);
                            if (-baseTouchTolerance < orthogonalDisplacement && orthogonalDisplacement < baseTouchTolerance) {
                                // Waypoint 0's flag is the drone leg's activation.
                                waypoints.get(0).activated = !waypoints.get(0).activated;
                                selectedWaypoint = null;
                                return true;
                            }
                        }
                    }
                }

                for (int indexByTimeAdded = 1; indexByTimeAdded < waypoints.size(); indexByTimeAdded++) {
                    // Skip paths that are currently executing
                    if (waypoints.get(indexByTimeAdded).executing || waypoints.get(indexByTimeAdded).starting) continue;

                    int neighborBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded - 1];
                    int indexBySortedPosition = unsortedWaypointIndexes[indexByTimeAdded];

                    pathLineSegmentHitboxTester.a.x = waypointsXyIndices[neighborBySortedPosition*3];
                    pathLineSegmentHitboxTester.a.y = waypointsXyIndices[neighborBySortedPosition*3+1];
                    pathLineSegmentHitboxTester.b.x = waypointsXyIndices[indexBySortedPosition*3];
                    pathLineSegmentHitboxTester.b.y = waypointsXyIndices[indexBySortedPosition*3+1];
                    double startDisplacement = pathLineSegmentHitboxTester.l(firstTouchX, firstTouchY);
                    if (0 < startDisplacement && startDisplacement < pathLineSegmentHitboxTester.length()) {
                        double orthogonalDisplacement = pathLineSegmentHitboxTester.t(firstTouchX, firstTouchY);
                        if (-baseTouchTolerance < orthogonalDisplacement && orthogonalDisplacement < baseTouchTolerance) {
                            // A segment's activation is stored on its ending waypoint.
                            waypoints.get(indexByTimeAdded).activated = !waypoints.get(indexByTimeAdded).activated;
                            selectedWaypoint  = null;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private double[] outputLatLng = new double[2];  // Re-used array for the waypoint queries below

    /**
     * Moves each waypoint whose drag pointer is in the given set while keeping its height above
     * ground, and drops drags whose waypoint was removed or started executing. Returns true when
     * any waypoint moved.
     */
    @Override
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection projection) {
        // De-reference selectedWaypoint if it is in the process of being executed or started
        if (selectedWaypoint != null && (selectedWaypoint.executing || selectedWaypoint.starting) ){
            selectedWaypoint = null;
        }

        boolean moved = false;
        for (int pi = pointerInfos.size(); pi >= 0; pi--) {
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(pi);
            // Slots without a pointer are skipped.
            if (pointerInfo == null) continue;
            for (int i = controlledWaypoints.size() - 1; i >= 0; i--) {
                ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
                if (!controlledWaypoint.wpInfo.executing && !controlledWaypoint.wpInfo.starting) {
                    if (controlledWaypoint.pointerId == pointerInfo.id) {
                        // Waypoint is being moved by this pointer
                        boolean found = false;
                        // An identity search confirms the waypoint is still in the list.
                        for (int j = 0; j < waypoints.size(); j++) {
                            if (waypoints.get(j) == controlledWaypoint.wpInfo) {
                                // The grab offset is removed before converting pixels to latitude
                                // and longitude.
                                projection.xyToLatLng(pointerInfo.x - controlledWaypoint.pointerTouchPositionOnIconX, pointerInfo.y - controlledWaypoint.pointerTouchPositionOnIconY, outputLatLng);

                                // Keep the height above ground when the waypoint is moved
                                double oldElevation = StaticApp.getInstance().elevationMapManager.getHeight(controlledWaypoint.wpInfo.position.latitude, controlledWaypoint.wpInfo.position.longitude);
                                double homeElevation = getReferenceElevation();
                                double oldElevationDelta;
                                if (!Double.isNaN(homeElevation) && !Double.isNaN(oldElevation)) {
                                    oldElevationDelta = oldElevation - homeElevation;
                                }
                                else {
                                    oldElevationDelta = 0;
                                }
                                // For example, old ground 120 and reference 100 give a delta of
                                // 20, so altitude 50 is 30 above ground. At new ground 90 the
                                // delta is −10, and the altitude becomes 20.
                                double oldHeightAboveGround = controlledWaypoint.wpInfo.altitude - oldElevationDelta;

                                controlledWaypoint.wpInfo.position.latitude = outputLatLng[0];
                                controlledWaypoint.wpInfo.position.longitude = outputLatLng[1];

                                // Warnings from the moved waypoint onward are shown again.
                                updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(controlledWaypoint.wpInfo.index);

                                // The reference point can depend on the first waypoint's position,
                                // so it is refreshed before the new delta is computed.
                                updateReferenceLocation();
                                double newHomeElevation = getReferenceElevation();
                                ElevationMapManager elevationMapManager = StaticApp.getInstance().elevationMapManager;
                                double newElevation = elevationMapManager.getHeight(outputLatLng[0], outputLatLng[1]);
                                double newElevationDelta;
                                if (!Double.isNaN(newHomeElevation) && !Double.isNaN(newElevation)) {
                                    newElevationDelta = newElevation - newHomeElevation;
                                }
                                else {
                                    newElevationDelta = 0;
                                }
                                controlledWaypoint.wpInfo.altitude = oldHeightAboveGround + newElevationDelta;
                                found = true;
                                moved = true;
                                break;
                            }
                        }
                        if (!found) {
                            // Waypoint was deleted
                            controlledWaypoints.remove(i);
                        }
                    }
                }
                else {
                    // Waypoint is being executed
                    controlledWaypoints.remove(i);
                }
            }
        }
        return moved;
    }

    /**
     * Ends this pointer's drag; a click toggles selection of the dragged waypoint, and true is
     * returned only then. Drags on waypoints that are executing or starting are dropped.
     */
    @Override
    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        // De-reference selectedWaypoint if it is in the process of being executed or started
        if (selectedWaypoint != null && (selectedWaypoint.executing || selectedWaypoint.starting) ){
            selectedWaypoint = null;
        }

        for (int i = controlledWaypoints.size() - 1; i >= 0; i--) {
            ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
            if (!controlledWaypoint.wpInfo.executing && !controlledWaypoint.wpInfo.starting) {
                if (controlledWaypoint.pointerId == pointerInfo.id) {
                    // If this is a click, toggle selection of the waypoint
                    controlledWaypoints.remove(i);
                    if (PointerHandler.isClick(pointerInfo.x, pointerInfo.y, pointerInfo.firstX, pointerInfo.firstY, controlledWaypoint.timeTouchStarted)) {
                        if (selectedWaypoint == controlledWaypoint.wpInfo) selectedWaypoint = null;
                        else selectedWaypoint = controlledWaypoint.wpInfo;
                        return true;
                    }
                    return false;
                }
            }
            else {
                // Waypoint is being executed
                controlledWaypoints.remove(i);
            }
        }
        return false;
    }

    ////////////////////
    // Bounds

    @Override
    public LatLngBounds getLatLngBounds() {
        // The bounds cover every waypoint position; the drone position is not included.
        LatLngBounds llb = new LatLngBounds();
        for (int i = 0; i < waypoints.size(); i++) {
            llb.updateWithLatLng(waypoints.get(i).position);
        }
        return llb;
    }
}
