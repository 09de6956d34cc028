package com.garleno.ignispixhawk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garleno.ignispixhawk.mavlink.MavlinkDroneUdp;

import io.dronefleet.mavlink.common.CommandLong;

import org.junit.After;

import stubs.drone.StandInDrone;

/**
 * A stand-in drone on a UDP link of the app's flavour without Herelink, the one in which the app
 * reads and writes flight controller parameters. The screen tests extend it.
 */
public abstract class DroneLink {
    Host host;
    StandInDrone drone;

    void connect(int firmware) throws Exception {
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        drone = new StandInDrone(firmware).udp(14610, 14611).start();
        app.isHerelinkApp = false;
        app.preferences.setPixhawkLocalUdpPort(14611);
        app.preferences.setPixhawkDestUdpAddress("127.0.0.1");
        app.preferences.setPixhawkDestUdpPort(14610);
        app.mavlinkDrone.disconnect();
        app.mavlinkDrone = new MavlinkDroneUdp();
        for (int i = 0; i < 40 && !app.mavlinkDrone.isConnected(); i++) host.idle(100);
        assertTrue(app.mavlinkDrone.isConnected());
    }

    void open(Class<? extends Activity> screen, int firmware) throws Exception {
        host = new Host();
        connect(firmware);
        host.open(screen, new Intent());
        host.idle(1500);
    }

    @After
    public void stop() {
        if (drone != null) drone.close();
        IgnisPixhawkApplication.getInstance().mavlinkDrone.disconnect();
    }

    /** Waits up to three seconds for the drone's parameter to take the value. */
    boolean parameterBecomes(String name, float value) {
        for (int i = 0; i < 30; i++) {
            if (drone.value(name) == value) return true;
            host.idle(100);
        }
        return false;
    }

    /** Waits up to three seconds for a COMMAND_LONG with this command and first parameter. */
    boolean commandArrives(int command, float param1) {
        for (int i = 0; i < 30; i++) {
            for (CommandLong c : drone.receivedOfType(CommandLong.class)) {
                if (c.command().value() == command && c.param1() == param1) return true;
            }
            host.idle(100);
        }
        return false;
    }
}
