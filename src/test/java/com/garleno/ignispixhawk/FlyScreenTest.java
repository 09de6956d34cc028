package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.mavlink.MavlinkFlyActivity;
import com.garleno.sharedlibrary.StaticApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.drone.StandInDrone;
import stubs.payload.StandInPayload;

/** The map flight screen of the flavour without Herelink. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class FlyScreenTest extends DroneLink {
    private MavlinkFlyActivity open() throws Exception {
        host = new Host();
        host.open(com.garleno.sharedlibrary.RequestDaFolderPermissionActivity.class, new Intent());
        host.click("Ok");
        connect(StandInDrone.PX4);
        MavlinkFlyActivity fly = (MavlinkFlyActivity) host.open(MavlinkFlyActivity.class, new Intent());
        host.idle(1500);
        // The pilot frames the drone's area
        ((com.garleno.sharedlibrary.maps.Map) host.find("map")).moveCamera(45.5, -73.6, 16, 0);
        host.idle(300);
        return fly;
    }

    @Test
    public void waypointMissionTappedOnTheMapIsFlownByTheDrone() throws Exception {
        open();
        drone.armed = true;
        // Armed and held at its target of 10, the drone is then polled until the app reports it
        // flying, for up to three seconds.
        drone.altitude = drone.targetAltitude = 10;
        for (int i = 0; i < 30 && !IgnisPixhawkApplication.getInstance().mavlinkDrone.isFlying(); i++) host.idle(100);
        host.click("Waypoints");
        host.tap("map", 100, 150);
        host.tap("map", 200, 300);
        // Two taps on the map in waypoint mode give two waypoints ready to execute.
        assertEquals(2, StaticApp.getInstance().waypointsManager.getWaypointsToStartExecution().size());
        host.click("setup waypoints");
        host.click("start waypoints");
        // Upload and start may take up to ten seconds; the assertion message carries the upload
        // status and the mission size, to show where it stopped.
        for (int i = 0; i < 100 && !drone.missionStarted; i++) host.idle(100);
        assertTrue(IgnisPixhawkApplication.getInstance().mavlinkDrone.getStartWaypointsStatus() + " " + drone.mission.size(), drone.mission.size() >= 2);
        assertTrue(drone.missionStarted);
        // Stop clears the drone's mission, and the app no longer uploads
        host.click("stop waypoints");
        // The extra 1.5 s after the mission empties gives a late upload time to refill it, which
        // the checks below would then catch.
        for (int i = 0; i < 50 && !drone.mission.isEmpty(); i++) host.idle(100);
        host.idle(1500);
        assertTrue(drone.mission.isEmpty());
        assertTrue(!IgnisPixhawkApplication.getInstance().mavlinkDrone.getStartWaypointsStatus().startsWith("Uploading"));
    }

    @Test
    public void geofenceCornersAreTappedUndoneAndCleared() throws Exception {
        open();
        host.click("Geofencing");
        host.tap("map", 100, 100);
        host.tap("map", 250, 100);
        host.tap("map", 200, 300);
        // Three taps give three corners, kept in tap order.
        assertEquals(3, StaticApp.getInstance().geofence.areaBoundary.size());
        // Inside the corners, and west of the lowest corner, whose latitude only touches the fence
        java.util.List<com.garleno.sharedlibrary.maps.LatLng> corners = StaticApp.getInstance().geofence.areaBoundary;
        // The average of the three corners is the triangle's centroid, which always lies inside
        // it.
        assertTrue(StaticApp.getInstance().geofence.encloses((corners.get(0).latitude + corners.get(1).latitude + corners.get(2).latitude) / 3, (corners.get(0).longitude + corners.get(1).longitude + corners.get(2).longitude) / 3));
        assertTrue(!StaticApp.getInstance().geofence.encloses(corners.get(2).latitude, corners.get(2).longitude - 0.01));
        host.click("undo_geofencing");
        // Undo removes only the last corner, 3 to 2; clear then removes all.
        assertEquals(2, StaticApp.getInstance().geofence.areaBoundary.size());
        host.click("clear_geofence");
        assertEquals(0, StaticApp.getInstance().geofence.areaBoundary.size());
    }

    @Test
    public void missionIsSavedToTheFolderAndListed() throws Exception {
        open();
        // Snap altitude above the reference, so none above ground is saved
        StaticApp.getInstance().preferences.snapMode.set(1);
        host.click("Waypoints");
        host.tap("map", 100, 150);
        host.click("Save Mission");
        // Exactly one file in the folder the picker answer created, and one mission in the app's
        // list.
        java.io.File[] saved = new java.io.File(host.storage, "Documents/GarleNo/Missions").listFiles();
        assertEquals(1, saved.length);
        assertEquals(1, StaticApp.getInstance().missions.missions.size());
        // The saved settings read back as they were
        com.garleno.sharedlibrary.mission.MissionInfoSavedInFile reread = new com.garleno.sharedlibrary.mission.MissionInfoSavedInFile();
        // Parsed from the file's bytes alone, so the check covers what was written, not what the
        // app holds in memory.
        reread.initializeFromBytes(java.nio.file.Files.readAllBytes(saved[0].toPath()));
        assertEquals(StaticApp.getInstance().preferences.snapAltAtl.get(), reread.snapAltitudeAtl, 0.01);
        assertTrue(Double.isNaN(reread.snapAltitudeAgl));
        // With the folder gone, a mission that cannot be written is not listed as saved
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new java.io.File(host.storage, "Documents/GarleNo").toPath())) {
            // Reverse order puts each file ahead of its folder, so every folder is already empty
            // when its delete runs.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        host.click("Save Mission");
        // Still one: the save that could not be written adds no entry.
        assertEquals(1, StaticApp.getInstance().missions.missions.size());
        // Snap mode back to 0 and the waypoints cleared, so the shared StaticApp state does not
        // carry this test's setup on.
        StaticApp.getInstance().preferences.snapMode.set(0);
        host.click("clear waypoints");
        assertEquals(0, StaticApp.getInstance().waypointsManager.waypoints.size());
    }

    @Test
    public void kmzEditorPlacesAndUndoesMarkers() throws Exception {
        open();
        host.click("Edit Kmz");
        host.click("marker_tool");
        host.tap("map", 150, 150);
        java.lang.reflect.Field markers = com.garleno.sharedlibrary.kmz_editor.KmzEditor.class.getDeclaredField("markers");
        // markers is private, so reflection reads the editor's own list object, and placed is read
        // again after the later steps.
        markers.setAccessible(true);
        java.util.List<?> placed = (java.util.List<?>) markers.get(StaticApp.getInstance().kmzEditor);
        assertEquals(1, placed.size());
        // Dragged away, then undone and redone, the marker's icon is redrawn with its coordinates each time
        java.lang.reflect.Field icon = com.garleno.sharedlibrary.kmz_editor.Marker.class.getDeclaredField("bitmap");
        icon.setAccessible(true);
        host.drag("map", 150, 150, 100, 50, 500);
        Object moved = icon.get(placed.get(0));
        host.click("undo_edit_kmz");
        Object back = icon.get(placed.get(0));
        // Compared by reference: a new bitmap object, not changed pixels, is what shows the icon
        // was redrawn.
        assertTrue(back != moved);
        host.click("redo_edit_kmz");
        assertTrue(icon.get(placed.get(0)) != back);
        host.click("undo_edit_kmz");
        host.click("undo_edit_kmz");
        // After the redo, the first undo reverts the drag and the second removes the marker,
        // leaving the list empty.
        assertEquals(0, placed.size());
    }

    @Test
    public void cameraRecordsChangesDisplayAndShootsOnCommand() throws Exception {
        open();
        com.garleno.ignispixhawk.mavlink.MavlinkDrone mavlinkDrone = IgnisPixhawkApplication.getInstance().mavlinkDrone;
        // The app must know camera 1 before the camera bar is opened; waits up to three seconds.
        for (int i = 0; i < 30 && !mavlinkDrone.hasCamera(1); i++) host.idle(100);
        host.click("Camera Button");
        host.click("start_recording_button");
        // Waits up to three seconds for the stop button to show, then checks both the drone and
        // the app report recording.
        for (int i = 0; i < 30 && !host.find("stop_recording_button").isShown(); i++) host.idle(100);
        assertTrue(drone.recording);
        assertTrue(mavlinkDrone.camera0Recording);
        host.click("stop_recording_button");
        host.idle(300);
        assertTrue(!drone.recording);
        host.click("Thermal Button");
        host.click("ir_display_button");
        host.idle(300);
        // The IR display button leaves the drone's camera in mode 0 with display 1.
        assertEquals(0, drone.cameraMode);
        assertEquals(1, drone.cameraDisplay);
        // The mode switch of the camera bar now shown turns to photos
        host.click("camera_mode_switch");
        host.click("start_recording_button");
        for (int i = 0; i < 30 && drone.imageCount == 0; i++) host.idle(100);
        // Exactly one image: in photo mode, the single press shoots once.
        assertEquals(1, drone.imageCount);
    }

    @Test
    public void ignisPanelStartsAndStopsDropping() throws Exception {
        open();
        // The payload is attached after the fly screen is open; the second of idling lets the app
        // find it before its button is pressed.
        StandInPayload ignis = drone.payload = new StandInPayload(StandInPayload.IGNIS);
        host.idle(1000);
        host.click("ignis_button");
        host.click("ignis_start");
        // Waits, up to four seconds, for at least two drops, so dropping is seen under way rather
        // than just begun.
        for (int i = 0; i < 40 && ignis.dropCount < 2; i++) host.idle(100);
        assertTrue(ignis.dropping);
        host.click("ignis_stop");
        for (int i = 0; i < 20 && ignis.dropping; i++) host.idle(100);
        assertTrue(!ignis.dropping);
    }

    @Test
    public void waterSamplerPanelShowsTheSamplersStatus() throws Exception {
        open();
        drone.payload = new StandInPayload(StandInPayload.WATER_SAMPLER);
        // The button appears only once the app has heard from the sampler; 300 ms more lets the
        // status text update.
        for (int i = 0; i < 30 && host.find("water_sampler_button").getVisibility() != android.view.View.VISIBLE; i++) host.idle(100);
        host.idle(300);
        // In the water (bit 3), neither pumping nor full
        assertEquals("8", ((android.widget.TextView) host.find("water_sampler_status")).getText().toString());
    }

    @Test
    public void adsbTrafficHeardByTheDroneIsTracked() throws Exception {
        open();
        // The second element, 45.51, is the latitude later read back from the overlay's first
        // aircraft.
        drone.traffic.add(new double[]{0xABCDEF, 45.51, -73.59, 300});
        for (int i = 0; i < 30 && StaticApp.getInstance().adsbOverlay.aircrafts.isEmpty(); i++) host.idle(100);
        assertEquals(45.51, StaticApp.getInstance().adsbOverlay.aircrafts.get(0).latitude, 1e-6);
    }

    @Test
    public void mapCentersOnTheDrone() throws Exception {
        open();
        com.garleno.sharedlibrary.maps.Map map = (com.garleno.sharedlibrary.maps.Map) host.find("map");
        // Moved far away first, so the check can only pass if the map really moves to the drone.
        map.moveCamera(10, 10, 16, 0);
        drone.lat = 45.52;
        drone.lng = -73.57;
        // 1.2 s for the drone's new position to reach the app before the map is centred on it.
        host.idle(1200);
        host.click("Gps Button");
        host.click("recenter map button");
        host.click("center map on uas button");
        host.idle(300);
        // Within 0.001 degree of the drone's position on both axes.
        assertEquals(45.52, map.projection.centerLat(), 1e-3);
        assertEquals(-73.57, map.projection.centerLng(), 1e-3);
    }

    @Test
    public void overlaysAreToggledOnTheMap() throws Exception {
        open();
        java.io.File kml = new java.io.File(host.storage, "track.csv");
        java.nio.file.Files.write(kml.toPath(), "Latitude,Longitude\n45.50,-73.60\n45.51,-73.59\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StaticApp.getInstance().csvCache.parseCsv(com.garleno.sharedlibrary.backwards_compatibility.DocFile.fromFile(kml));
        // Polls up to three seconds until the parsed file appears in the cache, before the overlay
        // list is opened.
        for (int i = 0; i < 30 && StaticApp.getInstance().csvCache.cachedCsvs.isEmpty(); i++) host.idle(100);
        host.click("Gps Button");
        host.click("toggle_overlays_button");
        host.idle(300);
        com.mapbox.mapboxsdk.maps.SupportMapFragment fragment = (com.mapbox.mapboxsdk.maps.SupportMapFragment)
                ((MavlinkFlyActivity) host.top()).getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
        // Layer count before the toggle: a click on the file's row must add layers, and a second
        // click must bring the count back.
        int layers = fragment.mapboxMap.style.layers.size();
        host.click("track.csv");
        host.idle(300);
        assertTrue(fragment.mapboxMap.style.layers.size() > layers);
        host.click("track.csv");
        host.idle(300);
        assertEquals(layers, fragment.mapboxMap.style.layers.size());
    }

    @Test
    public void transectRegionGeneratesWaypoints() throws Exception {
        open();
        host.click("Transects");
        host.tap("map", 100, 100);
        host.tap("map", 300, 100);
        host.tap("map", 300, 350);
        host.tap("map", 100, 350);
        // Four taps give a four-corner polygon.
        assertEquals(4, StaticApp.getInstance().transectRegion.polygon.size());
        host.click("transect region settings");
        assertTrue(host.find("transect_settings_list").isShown());
        // The test takes four path values per line, so the line count is the value count divided
        // by 4, and at least one line is required.
        int lines = StaticApp.getInstance().transectRegion.numTransectPathValues / 4;
        assertTrue(lines > 0);
        host.click("transect_generate_waypoints");
        host.idle(500);
        // Each transect line is flown between two waypoints
        assertEquals(2 * lines, StaticApp.getInstance().waypointsManager.waypoints.size());
    }
}
