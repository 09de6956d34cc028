package com.garleno.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.Host;
import com.garleno.ignispixhawk.MainActivity;
import com.garleno.sharedlibrary.maps.MapboxInterface;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.preferences.SettingsActivity;
import com.garleno.sharedlibrary.preferences.SoundTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;

/** The settings, sound test and copyright screens, and the rules of the preference files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void unitsChosenInSettingsChangeTheFlightScreen() throws Exception {
        Host host = new Host();
        host.open(SettingsActivity.class, new Intent());
        host.click("Units");
        host.click("Imperial: mph");
        assertEquals(Preferences.IMPERIAL_MPH, StaticApp.getInstance().preferences.getUnitsPreference());
        // The flight screen needs its idle time and its Ok prompt answered before the readout can
        // be read; with no telemetry the horizontal speed is 0.0, printed in the chosen unit.
        host.open(MainActivity.class, new Intent());
        host.idle(300);
        host.click("Ok");
        // The whole screen text is the failure message, so a wrong unit shows what was on screen.
        assertTrue(host.screenText(), host.screenText().contains("Horizontal speed: 0.0 mph"));
    }

    @Test
    public void preferenceFilesKeepTypedValuesAndDefaults() throws Exception {
        // The Host instance is discarded: it is built only for its side effects before
        // StaticApp.getInstance() is used.
        new Host();
        Preferences preferences = StaticApp.getInstance().preferences;
        // Defaults when no file exists
        assertEquals(3.0, preferences.getCruiseSpeedPreference(), 0);
        assertEquals(Preferences.MAPBOX_SATELLITE, preferences.getMapStylePreference());
        // Set values are read back by another reader of the same files
        preferences.setCruiseSpeedPreference(7.5);
        preferences.setMapStylePreference(Preferences.MAPBOX_STREETS);
        preferences.setPixhawkDestUdpAddress("10.1.2.3");
        // A second reader sees only what the setters wrote to the files, not the first instance's
        // in-memory values.
        Preferences reread = new Preferences(null);
        assertEquals(7.5, reread.getCruiseSpeedPreference(), 0);
        assertEquals(Preferences.MAPBOX_STREETS, reread.getMapStylePreference());
        assertEquals("10.1.2.3", reread.getPixhawkDestUdpAddress());
        // Setting the same value again reports no change
        assertFalse(preferences.minimapCornerPreference.set(preferences.minimapCornerPreference.get()));
        // An unknown unit code falls back to metric m/s
        File units = new File(StaticApp.getInstance().getExternalFilesDir(null), "pref_units.bin");
        // Overwrites the units file with eight bytes whose code matches no known unit.
        try (FileOutputStream out = new FileOutputStream(units)) {
            out.write(new byte[]{0, 0, 0, 99, 0, 0, 0, 0});
        }
        // apply() turns the stored codes into app state; the identity check shows the metric m/s
        // formatter object itself was chosen.
        new Preferences(null).apply();
        assertTrue(StaticApp.getInstance().unitFormatter == StaticApp.getInstance().metricMpsFormatter);
    }

    @Test
    public void soundTestPlaysTheAlarmTones() throws Exception {
        Host host = new Host();
        host.open(SoundTestActivity.class, new Intent());
        host.click("Low Altitude Warning");
        // Only the most recently played tone is checked, so tones played earlier in the run don't
        // affect the result.
        assertEquals(36, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
    }

    @Test
    public void copyrightLinksOpenAndTelemetryIsSwitched() throws Exception {
        Host host = new Host();
        host.open(CopyrightActivity.class, new Intent());
        // The switch is checked against whatever state it had before, so the test holds for either
        // starting value.
        boolean before = MapboxInterface.getTelemetryState();
        host.click("Mapbox Telemetry");
        assertEquals(!before, MapboxInterface.getTelemetryState());
        host.click("Improve these maps");
        assertEquals(WebViewActivity.class, host.top().getClass());
        // Robolectric's WebView shadow records the last URL loaded, showing which page the link
        // opened.
        assertEquals("https://www.mapbox.com/map-feedback/", org.robolectric.Shadows.shadowOf(((WebViewActivity) host.top()).webView).getLastLoadedUrl());
    }
}
