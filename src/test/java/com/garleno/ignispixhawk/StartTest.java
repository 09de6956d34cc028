/*
 * Two Robolectric tests of start-up, each with its own Host. The first opens MainActivity and
 * checks the application's objects and the screen text. The second goes through the folder
 * permission screen, then writes a file into the picked folder and reads it back from disk.
 */
package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A1: the application builds its objects and the main flight screen shows the drone state. */
    @Test
    public void appStartsOnTheMainFlightScreen() throws Exception {
        Host host = new Host();
        host.open(MainActivity.class, new Intent());
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        assertNotNull(app.mavlinkDrone);
        assertNotNull(app.preferences);
        assertEquals(MainActivity.class, app.mainActivityClass);
        assertTrue(host.screenText().contains("uas_status: DISCONNECTED"));
    }

    /** A2: the folder picked through the permission screen is where the app's files go. */
    @Test
    public void pickedFolderHoldsTheAppsFiles() throws Exception {
        Host host = new Host();
        host.open(MainActivity.class, new Intent());
        // Idling lets the app move on to the permission screen, which the next assertion expects
        // on top.
        host.idle(200);
        assertEquals(RequestDaFolderPermissionActivity.class, host.top().getClass());
        assertFalse(StaticApp.getInstance().hasGarleNoFolderPermission());
        host.click("Ok");
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(StaticApp.getInstance().hasGarleNoFolderPermission());

        // Here the last argument is true; the final assertion passes false for a name that is not
        // on disk and expects null.
        DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder("Missions", null, "a.csv", "text/csv", true);
        try (OutputStream out = StaticApp.openOutputStream(file)) {
            out.write("1,2".getBytes(StandardCharsets.UTF_8));
        }
        // The file must be under Documents/GarleNo/Missions in the host's storage, which shows
        // that the folder granted on the permission screen is where the app writes.
        File onDisk = new File(host.storage, "Documents/GarleNo/Missions/a.csv");
        assertEquals("1,2", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));
        assertEquals(null, StaticApp.getInstance().openFileWithinGarleNoFolder("Missions", null, "missing.csv", null, false));
    }
}
