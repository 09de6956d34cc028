/*
 * Reads the app's manifest as text, pulls out each activity name with a regular expression and
 * opens every one through a Host in a landscape configuration. First it clears static state that
 * callers normally hand some screens, so each screen must cope without it. Failures are collected
 * rather than thrown, so one broken screen does not hide the others.
 */
package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every activity the manifest declares opens and renders with the app's resources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ScreensTest {
    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredScreenOpens() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")));
        // Only entries written exactly as activity android:name="..." are matched; any other
        // spacing or attribute order skips that activity without notice.
        Matcher m = Pattern.compile("activity android:name=\"([^\"]+)\"").matcher(manifest);
        Host host = new Host();
        // As after the process was killed in the background: what callers hand some screens is gone
        java.lang.reflect.Field prefix = com.garleno.ignispixhawk.mavlink.MavlinkAllParametersWithSamePrefixActivity.class.getDeclaredField("parametersWithSamePrefix");
        prefix.setAccessible(true);
        prefix.set(null, null);
        com.garleno.sharedlibrary.overlays.OverlayViewerActivity.annotation = null;
        com.garleno.sharedlibrary.ViewManualActivity.filename = null;
        List<String> failed = new ArrayList<>();
        while (m.find()) {
            String name = m.group(1).startsWith(".") ? "com.garleno.ignispixhawk" + m.group(1) : m.group(1);
            try {
                host.open((Class<? extends Activity>) Class.forName(name), new Intent());
                host.idle(200);
            } catch (Throwable t) {
                failed.add(name + ": " + t);
            }
        }
        // Comparing against an empty list makes a failure print every collected name with its
        // error.
        assertEquals(new ArrayList<String>(), failed);
    }
}
