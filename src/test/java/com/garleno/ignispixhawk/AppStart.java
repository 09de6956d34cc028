package com.garleno.ignispixhawk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import stubs.drone.StandInDrone;
import stubs.payload.StandInPayload;
import stubs.web.StandInWebServer;

/**
 * Starts the app as its host would (README: the start command). System properties:
 * activity (a class name; default MainActivity), extras ("key=value;..." as strings, or
 * key=int:5 or key=bool:true), actions ("wait:MS; click:NAME_OR_TEXT; type:NAME=TEXT; tap:NAME:X,Y; pinch:NAME:X,Y,FROM,TO; open:ACTIVITY; back").
 * drone ("ardupilot" or "px4", optionally ",armed" or ",flying": a stand-in drone on the
 * default UDP link, as the pilot's transmitter left it; ",ignis" or ",water": its payload),
 * herelink ("false": the other flavour), pick (a file the document picker returns), web (a
 * directory the web-server stand-in serves).
 * Prints each shown TextView, the activity on top, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // An empty value means no drone is simulated.
        String firmware = System.getProperty("drone", "");
        StandInDrone drone = null;
        if (!firmware.isEmpty()) {
            // Any value not starting with "px4" gives an ArduPilot drone.
            drone = new StandInDrone(firmware.startsWith("px4") ? StandInDrone.PX4 : StandInDrone.ARDUPILOT);
            // ",flying" implies armed and also sets both altitude and target altitude to 10.
            drone.armed = firmware.contains(",armed") || firmware.contains(",flying");
            if (firmware.contains(",flying")) drone.altitude = drone.targetAltitude = 10;
            if (firmware.contains(",ignis")) drone.payload = new StandInPayload(StandInPayload.IGNIS);
            // If both payload flags are given, the water sampler wins because it is assigned last.
            if (firmware.contains(",water")) drone.payload = new StandInPayload(StandInPayload.WATER_SAMPLER);
            // 14552 is also the destination port the non-Herelink settings below point at.
            drone.udp(14552, 14557).start();
        }
        if ("false".equals(System.getProperty("herelink"))) {
            // The flavour without Herelink, its UDP link pointed at the stand-in drone
            IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
            app.isHerelinkApp = false;
            app.preferences.setPixhawkDestUdpAddress("127.0.0.1");
            app.preferences.setPixhawkDestUdpPort(14552);
        }
        String pick = System.getProperty("pick", "");
        if (!pick.isEmpty()) {
            File picked = new File(pick);
            // The file is copied into Download under the host's storage; Files.copy throws if a
            // file of that name is already there.
            File copy = new File(host.storage, "Download/" + picked.getName());
            copy.getParentFile().mkdirs();
            Files.copy(picked.toPath(), copy.toPath());
            // The picker returns the path relative to storage, not the original file path.
            host.documentToPick = "Download/" + picked.getName();
        }
        String web = System.getProperty("web", "");
        // The server is created only when a directory is given, with its keystore under target and
        // port 443.
        StandInWebServer server = web.isEmpty() ? null : new StandInWebServer(new File(web), new File("target/stand-in-tls.p12"), 443);
        Intent intent = new Intent();
        // Example: "count=int:5;debug=bool:true;name=a" gives an Integer 5, a Boolean true and a
        // String "a"; entries without '=' are skipped.
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (!extra.contains("=")) continue;
            // Split at the first '=', so values may contain '='; the key is trimmed but the value
            // is not.
            String key = extra.substring(0, extra.indexOf('=')).trim(), value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else intent.putExtra(key, value);
        }
        // Names without a dot are resolved by activityClass.
        host.open(activityClass(System.getProperty("activity", "MainActivity")), intent);
        // Lets the first activity settle before any action runs.
        host.idle(500);
        // Actions are split on every ';', so no action argument can contain one.
        for (String action : System.getProperty("actions", "").split(";")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            // "tap:map:10,20" gives verb "tap" and arg "map:10,20"; an action without ':' such as
            // "back" has an empty arg.
            String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            String arg = action.substring(verb.length()).replaceFirst("^:", "");
            System.out.println("> " + action);
            switch (verb) {
                case "wait": host.idle(Long.parseLong(arg)); break;
                case "click": host.click(arg); break;
                // Split at the first '=', so the typed text may contain '='.
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "tap": {
                    String[] parts = arg.split(":");
                    // parts[1] holds the coordinates, e.g. "10,20" gives x 10 and y 20.
                    String[] xy = parts[1].split(",");
                    host.tap(parts[0], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                }
                case "pinch": {
                    String[] parts = arg.split(":");
                    String[] xy = parts[1].split(",");
                    // Four numbers after the name, then a fixed 800 passed as the last argument.
                    host.pinch(parts[0], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[2]), Float.parseFloat(xy[3]), 800);
                    break;
                }
                case "open": host.open(activityClass(arg), new Intent()); break;
                case "back": host.back(); break;
                // An unknown verb ends the run with an exception before anything is printed.
                default: throw new IllegalArgumentException("unknown action " + action);
            }
        }
        // A short idle so the effects of the last action settle before the output.
        host.idle(200);
        // Host.services is static, so it lists every service that the session started.
        for (org.robolectric.android.controller.ServiceController<?> service : Host.services) {
            android.app.Notification notification = org.robolectric.Shadows.shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("=== service " + service.get().getClass().getName() + " runs"
                    + (notification == null ? "" : ", notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        if (host.lastResult != null) System.out.println("=== the last finished activity returned " + host.lastResult.getExtras());
        // No top activity means every activity finished.
        if (host.top() == null) {
            System.out.println("=== no activity left: the app closed; storage " + host.storage);
        } else {
            System.out.println("=== " + host.top().getClass().getName());
            System.out.print(host.screenText());
            File png = new File("target/screen.png");
            host.screenshot(png);
            System.out.println("=== screen written to " + png.getAbsolutePath() + "; storage " + host.storage);
        }
        if (drone != null) {
            // A LinkedHashSet prints each distinct command once, in the order it first arrived.
            java.util.Set<String> commands = new java.util.LinkedHashSet<>();
            for (io.dronefleet.mavlink.common.CommandLong c : drone.receivedOfType(io.dronefleet.mavlink.common.CommandLong.class)) {
                commands.add(c.command().value() + "(" + c.param1() + ", " + c.param2() + ", " + c.param3() + ", " + c.param4() + ", " + c.param5() + ")");
            }
            System.out.println("=== the drone received the commands " + commands);
            System.out.println("=== the drone holds a mission of " + drone.mission.size() + " items" + (drone.missionStarted ? ", started" : ""));
        }
        if (server != null) {
            // Requests are printed before the server is closed.
            System.out.println("=== web requests " + server.requested);
            server.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // A dotted name is taken as fully qualified.
        if (name.contains(".")) return (Class<? extends Activity>) Class.forName(name);
        String[] packages = {"com.garleno.ignispixhawk", "com.garleno.ignispixhawk.mavlink", "com.garleno.ignispixhawk.video_feed",
                "com.garleno.sharedlibrary", "com.garleno.sharedlibrary.file_picker", "com.garleno.sharedlibrary.logging",
                "com.garleno.sharedlibrary.offline_map_management", "com.garleno.sharedlibrary.overlays",
                "com.garleno.sharedlibrary.payload", "com.garleno.sharedlibrary.preferences"};
        // Packages are tried in list order and the first match wins, so a simple name present in
        // two packages resolves to the earlier one.
        for (String p : packages) {
            try {
                return (Class<? extends Activity>) Class.forName(p + "." + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Reached only when no package holds the name.
        throw new ClassNotFoundException(name);
    }
}
