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
    /** These show what their caller hands them first; the jobs that open them are tested with it. */
    private static final List<String> NEED_CALLER_INPUT = List.of("MavlinkAllParametersWithSamePrefixActivity", "OverlayViewerActivity", "ViewManualActivity");

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredScreenOpens() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")));
        Matcher m = Pattern.compile("activity android:name=\"([^\"]+)\"").matcher(manifest);
        Host host = new Host();
        List<String> failed = new ArrayList<>();
        while (m.find()) {
            String name = m.group(1).startsWith(".") ? "com.garleno.ignispixhawk" + m.group(1) : m.group(1);
            if (NEED_CALLER_INPUT.contains(name.substring(name.lastIndexOf('.') + 1))) continue;
            try {
                host.open((Class<? extends Activity>) Class.forName(name), new Intent());
                host.idle(200);
            } catch (Throwable t) {
                failed.add(name + ": " + t);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
