package com.garleno.ignispixhawk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.drone.StandInDrone;

/**
 * Starts the app as its host would (README: the start command). System properties:
 * activity (a class name; default MainActivity), extras ("key=value;..." as strings, or
 * key=int:5), actions ("wait:MS; click:NAME_OR_TEXT; type:NAME=TEXT; tap:NAME:X,Y; back").
 * drone ("ardupilot" or "px4", optionally ",armed" or ",flying": a stand-in drone on the
 * default UDP link, as the pilot's transmitter left it).
 * Prints each shown TextView, the activity on top, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String firmware = System.getProperty("drone", "");
        if (!firmware.isEmpty()) {
            StandInDrone drone = new StandInDrone(firmware.startsWith("px4") ? StandInDrone.PX4 : StandInDrone.ARDUPILOT);
            drone.armed = firmware.contains(",armed") || firmware.contains(",flying");
            if (firmware.contains(",flying")) drone.altitude = drone.targetAltitude = 10;
            drone.udp(14552, 14557).start();
        }
        Intent intent = new Intent();
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')).trim(), value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else intent.putExtra(key, value);
        }
        host.open(activityClass(System.getProperty("activity", "MainActivity")), intent);
        host.idle(500);
        for (String action : System.getProperty("actions", "").split(";")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            String arg = action.substring(verb.length()).replaceFirst("^:", "");
            System.out.println("> " + action);
            switch (verb) {
                case "wait": host.idle(Long.parseLong(arg)); break;
                case "click": host.click(arg); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "tap": {
                    String[] parts = arg.split(":");
                    String[] xy = parts[1].split(",");
                    host.tap(parts[0], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                }
                case "back": host.back(); break;
                default: throw new IllegalArgumentException("unknown action " + action);
            }
        }
        host.idle(200);
        System.out.println("=== " + host.top().getClass().getName());
        System.out.print(host.screenText());
        File png = new File("target/screen.png");
        host.screenshot(png);
        System.out.println("=== screen written to " + png.getAbsolutePath() + "; storage " + host.storage);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) return (Class<? extends Activity>) Class.forName(name);
        String[] packages = {"com.garleno.ignispixhawk", "com.garleno.ignispixhawk.mavlink", "com.garleno.ignispixhawk.video_feed",
                "com.garleno.sharedlibrary", "com.garleno.sharedlibrary.file_picker", "com.garleno.sharedlibrary.logging",
                "com.garleno.sharedlibrary.offline_map_management", "com.garleno.sharedlibrary.overlays",
                "com.garleno.sharedlibrary.payload", "com.garleno.sharedlibrary.preferences"};
        for (String p : packages) {
            try {
                return (Class<? extends Activity>) Class.forName(p + "." + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
