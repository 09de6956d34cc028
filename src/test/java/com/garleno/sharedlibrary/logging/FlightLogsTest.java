/*
 * Flies a StandInDrone over UDP while MainActivity runs, and follows the flight log from creation
 * through landing to the log browser, GPX export and map viewer. During flight the log file's name
 * carries "in_progress"; after landing the test lists the folder again to find the renamed, larger
 * file. The same storage root, host.storage, holds both the log folder and the GPX folder. The
 * other two tests cover the nested file picker returning a path and a screen closing on back.
 */
package com.garleno.sharedlibrary.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.Host;
import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.MainActivity;
import com.garleno.sharedlibrary.DefaultResettingDummyActivity;
import com.garleno.sharedlibrary.file_picker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.drone.StandInDrone;

/** The flight log written while flying, browsed and exported; the file picker. */
@RunWith(RobolectricTestRunner.class)
public class FlightLogsTest {
    @Test
    public void aFlightIsLoggedBrowsedAndExportedAsGpx() throws Exception {
        StandInDrone drone = new StandInDrone(StandInDrone.PX4).udp(14552, 14557).start();
        try {
            Host host = new Host();
            host.open(MainActivity.class, new Intent());
            // The pilot takes off before the folder is picked: the log waits for the folder
            drone.armed = true;
            drone.targetAltitude = 10;
            host.idle(1500);
            host.click("Ok");
            host.idle(1500);
            File logs = new File(host.storage, "Documents/GarleNo/Flight Logs");
            File[] written = logs.listFiles();
            assertEquals(1, written.length);
            // Size while flying, compared with the finished log below.
            long sizeInFlight = written[0].length();
            // and lands
            host.click("RC");
            host.click("auto_landing");
            // Waits up to 10 s for the drone to disarm after the landing command.
            for (int i = 0; i < 100 && drone.armed; i++) host.idle(100);
            host.idle(500);
            // The log is closed: no longer marked in progress, and it grew during the flight
            assertTrue(written[0].getName().contains("in_progress"));
            written = logs.listFiles();
            assertEquals(1, written.length);
            assertTrue(!written[0].getName().contains("in_progress"));
            String log = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log.length() > sizeInFlight);
            assertTrue(log.contains("45.5"));

            host.open(FlightLogBrowserActivity.class, new Intent());
            // The browser fills its rows later; polls up to 3 s for row text to appear.
            for (int i = 0; i < 30 && !host.screenText().contains("description"); i++) host.idle(100);
            // host.click finds views by text, so the first row is clicked through its own title.
            host.click(((FlightLogBrowserActivity.FlightLogRow) ((FlightLogBrowserActivity) host.top()).listView.rows.get(0)).title.getText().toString());
            host.click("Convert to GPX");
            File[] gpx = new File(host.storage, "Documents/GarleNo/Flight Logs GPX").listFiles();
            assertEquals(1, gpx.length);
            assertTrue(new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8).contains("<gpx"));
            host.click("View");
            assertEquals(FlightLogViewerActivity.class, host.top().getClass());
            // The flight's path is drawn on the map
            host.idle(500);
            com.mapbox.mapboxsdk.maps.SupportMapFragment fragment = (com.mapbox.mapboxsdk.maps.SupportMapFragment)
                    ((FlightLogViewerActivity) host.top()).getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
            assertTrue(fragment.mapboxMap.style.layers.size() > 0);
        } finally {
            // Closing both ends in finally keeps a live UDP link and the app's connected drone
            // from reaching later tests.
            drone.close();
            IgnisPixhawkApplication.getInstance().mavlinkDrone.disconnect();
        }
    }

    @Test
    public void filePickerBrowsesTheGivenDirectory() throws Exception {
        Host host = new Host();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Maps");
        dir.mkdirs();
        // A one-byte file is enough: only its name is listed and returned.
        Files.write(new File(dir, "area.kmz").toPath(), new byte[]{1});
        host.open(FilePickerActivity.class, new Intent());
        host.idle(300);
        // The folder opens in a nested picker; the file picked there returns through the first
        host.click("Maps");
        assertTrue(host.screenText(), host.screenText().contains("area.kmz"));
        host.click("area.kmz");
        // A null top means every picker closed, the nested one and the first; the picked path is
        // in the last result.
        assertEquals(null, host.top());
        assertEquals(new File(dir, "area.kmz").getPath(), host.lastResult.getStringExtra("path"));
    }

    @Test
    public void dummyScreenOpensAndCloses() throws Exception {
        Host host = new Host();
        android.app.Activity dummy = host.open(DefaultResettingDummyActivity.class, new Intent());
        host.idle(200);
        host.back();
        // Either state is accepted, depending on how far back() has taken the activity's
        // lifecycle.
        assertTrue(dummy.isFinishing() || dummy.isDestroyed());
    }
}
