package com.garleno.ignispixhawk.mavlink;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapMarker;
import com.garleno.sharedlibrary.speech_bubble.SpeechBubbleGenerator;
import com.garleno.sharedlibrary.units.LatLngFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointInfo;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;

import java.util.ArrayList;

public class MavlinkFlyActivity extends MapActivity {
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    MapMarker latLngMarkerDescription = null;
    SpeechBubbleGenerator sbg = new SpeechBubbleGenerator();
    Paint latLngMarkerDescriptionTextPaint;

    LinearLayout transectSubMenu;
    LinearLayout ignisGeofencingMenu;

    RadioButtonRow snapMode;

    FrameLayout statusBarBackground;
    FrameLayout navigationBarBackground;
    FrameLayout rightNavigationBarBackground;
    FrameLayout leftNavigationBarBackground;

    WaypointProfileView waypointProfileView;

    CameraView cameraView;

    private int elevationLegendPaddingRequired = 0;
    private int statusBarBackgroundPaddingRequired = 0;
    private int upperDroneStatusBarPaddingRequired = 0;
    private int submenuPaddingRequired = 0;
    private int subsubmenuPaddingRequired = 0;
    private int rangefindersPaddingRequired = 0;
    private int lowAltitudeWarningPaddingRequired = 0;
    private int waypointStatusDisplayPaddingRequired = 0;
    private int lowerDroneStatusBarPaddingRequired = 0;
    private int navigationBarBackgroundPaddingRequired = 0;
    private int leftNavigationBarBackgroundPaddingRequired = 0;
    private int rightNavigationBarBackgroundPaddingRequired = 0;
    private int rightCameraToolbarPaddingRequired = 0;

    /**
     * Recompute both paddings after any *PaddingRequired field changes, since nothing else reads
     * them. Each side is the sum of the overlays on that edge. The map gets an extra 2 px on every
     * side and the camera view does not. For example, with a status bar of 24 and an upper drone
     * bar of 40, the map's top is 66 and the camera's top is 64.
     */
    private void updateMapPadding() {
        map.setUiPadding(
                elevationLegendPaddingRequired + leftNavigationBarBackgroundPaddingRequired + 2,
                statusBarBackgroundPaddingRequired + upperDroneStatusBarPaddingRequired + submenuPaddingRequired + subsubmenuPaddingRequired + 2,
                rightNavigationBarBackgroundPaddingRequired + rightCameraToolbarPaddingRequired + 2,
                navigationBarBackgroundPaddingRequired + lowerDroneStatusBarPaddingRequired + waypointStatusDisplayPaddingRequired + lowAltitudeWarningPaddingRequired + rangefindersPaddingRequired + 2);
        cameraView.setMinimizedPadding(
                elevationLegendPaddingRequired + leftNavigationBarBackgroundPaddingRequired,
                statusBarBackgroundPaddingRequired + upperDroneStatusBarPaddingRequired + submenuPaddingRequired + subsubmenuPaddingRequired,
                rightNavigationBarBackgroundPaddingRequired + rightCameraToolbarPaddingRequired,
                navigationBarBackgroundPaddingRequired + lowerDroneStatusBarPaddingRequired + waypointStatusDisplayPaddingRequired + lowAltitudeWarningPaddingRequired + rangefindersPaddingRequired);
    }

    @Override
    protected void onStatusBarRevealed() {
        statusBarBackground.setPadding(0, statusBarHeight, 0, 0);
        statusBarBackgroundPaddingRequired = statusBarHeight;
        if (rightNavigationBar) {
            // With this exact connection preset or video source configured, the side navigation
            // bar's space is reserved on the left instead of the right. Only one of the two side
            // backgrounds is padded per reveal.
            if ((app.preferences.getPixhawkDeviceConnectionType() == 3 && "127.0.0.1".equals(app.preferences.getPixhawkDestUdpAddress()) && app.preferences.getPixhawkDestUdpPort() == 14552) ||
                    ((app.preferences.getVideoSourceType() == 3) && "rtsp://192.168.0.10:8554/H264Video".equals(app.preferences.getVideoSource()))) {
                leftNavigationBarBackgroundPaddingRequired = navigationBarHeight;
                leftNavigationBarBackground.setPadding(navigationBarHeight, 0, 0, 0);
            } else {
                rightNavigationBarBackgroundPaddingRequired = navigationBarHeight;
                rightNavigationBarBackground.setPadding(0, 0, navigationBarHeight, 0);
            }
        } else {
            navigationBarBackgroundPaddingRequired = navigationBarHeight;
            navigationBarBackground.setPadding(0, navigationBarHeight, 0, 0);
        }
        updateMapPadding();
    }

    @Override
    protected void onStatusBarHidden() {
        // All four backgrounds and fields are cleared whatever side the navigation bar was on, so
        // the next reveal starts from zero.
        statusBarBackground.setPadding(0, 0, 0, 0);
        navigationBarBackground.setPadding(0, 0, 0, 0);
        rightNavigationBarBackground.setPadding(0, 0, 0, 0);
        leftNavigationBarBackground.setPadding(0, 0, 0, 0);

        statusBarBackgroundPaddingRequired = 0;
        navigationBarBackgroundPaddingRequired = 0;
        rightNavigationBarBackgroundPaddingRequired = 0;
        leftNavigationBarBackgroundPaddingRequired = 0;
        updateMapPadding();
    }

    /**
     * Fallback order is home, then drone, then the first waypoint. A position with valid
     * coordinates but no elevation data falls through to the next source. The result is NaN when
     * none of them yields a height.
     */
    private double getReferenceElevation() {
        double referenceElevation = Double.NaN;
        double latitude, longitude;
        latitude = app.mavlinkDrone.getHomeLatitude(); longitude = app.mavlinkDrone.getHomeLongitude();
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            referenceElevation = app.elevationMapManager.getHeight(latitude, longitude);
        }
        if (!Double.isNaN(referenceElevation)) {
            return referenceElevation;
        }
        latitude = app.mavlinkDrone.getDroneLatitude(); longitude = app.mavlinkDrone.getDroneLongitude();
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            referenceElevation = app.elevationMapManager.getHeight(latitude, longitude);
        }
        if (!Double.isNaN(referenceElevation)) {
            return referenceElevation;
        }
        WaypointsManager w = app.waypointsManager;
        if (w.waypoints.size() > 0) {
            WaypointInfo firstWaypoint = w.waypoints.get(0);
            referenceElevation = app.elevationMapManager.getHeight(firstWaypoint.position.latitude, firstWaypoint.position.longitude);
        }
        return referenceElevation;
    }

    private boolean markingActualHomeLocation = false;
    /**
     * Reused buffer that each click's projection overwrites; read it only within onMapClick.
     */
    private double[] latLng = new double[2];
    @Override
    protected void onMapClick(float x, float y, MapCanvasProjection p) {
        // Project to lat,lng
        p.xyToLatLng(x, y, latLng);

        // Only the first active mode takes the click, in this order: transect, waypoints, KMZ
        // editor, geofence, then the info bubble.
        if (transectSubMenu.getVisibility() == View.VISIBLE) {
            app.transectRegion.addCorner(latLng[0], latLng[1]);
        } else if (app.waypointsManager.getInteractionEnabled()) {
            double referenceElevation = getReferenceElevation();
            double terrainElevation = app.elevationMapManager.getHeight(latLng[0], latLng[1]);
            double waypointAltitudeAgl;
            // Snap mode 0 makes the altitude follow terrain relative to the reference elevation.
            // For example, terrain 120, reference 100 and snapAltAgl 30 give 50. Without both
            // elevations it falls back to snapAltAgl alone. Any other mode uses snapAltAtl
            // unchanged.
            if (app.preferences.snapMode.get() == 0) {
                if (!Double.isNaN(referenceElevation) && !Double.isNaN(terrainElevation)) {
                    waypointAltitudeAgl = terrainElevation - referenceElevation + app.preferences.snapAltAgl.get();
                } else {
                    waypointAltitudeAgl = (double)app.preferences.snapAltAgl.get();
                }
            } else {
                waypointAltitudeAgl = (double)app.preferences.snapAltAtl.get();
            }
            app.waypointsManager.onMapClick(latLng[0], latLng[1], waypointAltitudeAgl);
            waypointProfileView.notifyWaypointsChanged();
        } else if (app.kmzEditor.isInteractionEnabled()) {
            app.kmzEditor.onMapClick(latLng[0], latLng[1]);
        } else if (ignisGeofencingMenu.getVisibility() == View.VISIBLE) {
            app.geofence.addCorner(latLng[0], latLng[1]);
        } else {
            // Show lat, lng
            if (markingActualHomeLocation) {
                // The flag is cleared before the home check, so one click always ends marking
                // mode. If home is unknown, the click falls through and shows the info bubble
                // instead.
                markingActualHomeLocation = false;
                // The clicked point is the actual home location
                if (!Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
                    // Calculate correction
                    app.mavlinkDrone.calculateLatitudeLongitudeCorrectionFromActualHomePosition(latLng[0], latLng[1]);

                    // Returning here skips both the bubble and hideAllMenus.
                    return;
                }
            }
            ArrayList<String> text = new ArrayList<String>();
            text.add(LatLngFormatter.formatLat(latLng[0]));
            text.add(LatLngFormatter.formatLng(latLng[1]));
            double groundElevation = app.elevationMapManager.getHeight(latLng[0], latLng[1]);
            if (!Double.isNaN(groundElevation)) {
                double referenceElevation = getReferenceElevation();
                if (!Double.isNaN(referenceElevation)) {
                    // Height relative to the reference appears only when both elevations exist.
                    // MSL elevation appears whenever ground elevation is known.
                    text.add(StaticApp.getStr(R.string.format_altitude, app.unitFormatter.formatDistance(groundElevation - referenceElevation)));
                }
                text.add(StaticApp.getStr(R.string.format_elevation_msl, app.unitFormatter.formatDistance(groundElevation)));
            }
            if (!Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
                double distanceFromHome = LatLngToMeters.distanceBetween(latLng[0], latLng[1], app.mavlinkDrone.getHomeLatitude(), app.mavlinkDrone.getHomeLongitude());
                text.add(StaticApp.getStr(R.string.format_distance_from_home, app.unitFormatter.formatDistance(distanceFromHome)));
            }
            // Pixels per dp, for example 2.0 on a 2x density screen, so the bubble sizes become 8
            // px and 12 px.
            float dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
            // One marker is created lazily and then reused. Later clicks remove it, swap its icon,
            // move it and re-add it rather than allocating another.
            if (latLngMarkerDescription == null) {
                Bitmap bitmap = sbg.newSpeechBubble(text, latLngMarkerDescriptionTextPaint, Color.WHITE, Color.BLACK, 4 * dpi, 1.0f, 6 * dpi);
                latLngMarkerDescription = new MapMarker(latLng[0], latLng[1]).icon(bitmap);
                // Tapping the bubble removes it from the map but keeps the object, so the next
                // click takes the reuse branch.
                latLngMarkerDescription.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
                    @Override
                    public void onClick(float x, float y, MapCanvasProjection projection) {
                        // Remove marker on press
                        map.remove(latLngMarkerDescription);
                    }
                };

                map.add(latLngMarkerDescription, 7.0);
            } else {
                map.remove(latLngMarkerDescription);
                Bitmap bitmap = sbg.newSpeechBubble(text, latLngMarkerDescriptionTextPaint, Color.WHITE, Color.BLACK, 4 * dpi, 1.0f, 6 * dpi);
                latLngMarkerDescription.setIcon(bitmap);
                latLngMarkerDescription.moveTo(latLng[0], latLng[1]);
                map.add(latLngMarkerDescription, 7.0);
            }
            hideAllMenus();
        }
    }

}
