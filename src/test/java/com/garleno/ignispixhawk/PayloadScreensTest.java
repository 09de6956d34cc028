/*
 * Drives the payload connection screen against StandInPayload objects, either carried by a PX4
 * StandInDrone through the DroneLink base or reached directly over a shadowed Bluetooth socket.
 * carry opens the screen, attaches the payload to the drone, waits for its row and selects it. The
 * tests then press the screen's controls and poll the payload's fields, such as dropCount, pumping
 * and full, before checking the screen text.
 */
package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.garleno.sharedlibrary.payload.PayloadBluetoothSetupActivity;
import com.garleno.sharedlibrary.payload.PayloadConnectionActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drone.StandInDrone;
import stubs.payload.StandInPayload;

/** The payload screens drive an Ignis and a water sampler through the drone, and an Ignis over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PayloadScreensTest extends DroneLink {
    /** The payload row shows, named by its kind, once the payload's status comes through. */
    private StandInPayload carry(int kind, String row) throws Exception {
        open(PayloadConnectionActivity.class, StandInDrone.PX4);
        // The payload is attached only after the screen opens. The 1 s idle then gives its status
        // time to reach the screen, so the named row exists to be clicked.
        drone.payload = new StandInPayload(kind);
        host.idle(1000);
        host.click(row);
        host.idle(1000);
        return drone.payload;
    }

    @Test
    public void ignisDropsTheGroupOfTwo() throws Exception {
        StandInPayload ignis = carry(StandInPayload.IGNIS, "Attached ignis");
        host.click("ignis_drop_2");
        for (int i = 0; i < 40 && ignis.dropCount < 2; i++) host.idle(100);
        assertEquals(2, ignis.dropCount);
        host.idle(500);
        assertTrue(host.screenText(), host.screenText().contains("Ignis spheres dropped: 2"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowRfcommDevice.class)
    public void ignisOverBluetoothDropsTheGroupOfTwo() throws Exception {
        // No drone is used here: the screen is opened directly and the Ignis is reached over
        // Bluetooth.
        host = new Host();
        BluetoothAdapter adapter = ((BluetoothManager) IgnisPixhawkApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("Ignis radio");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        host.open(PayloadConnectionActivity.class, new Intent());
        host.idle(500);
        host.click("Ignis radio");
        BluetoothSocket socket = null;
        for (int i = 0; i < 30 && socket == null; i++) {
            host.idle(100);
            // The connection manager is a static field on PayloadBluetoothSetupActivity, read with
            // the same reflection helper as the drone's Bluetooth link.
            socket = LinksTest.socketOf(PayloadBluetoothSetupActivity.bluetoothConnectionManager);
        }
        StandInPayload ignis = new StandInPayload(StandInPayload.IGNIS).stream(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        try {
            host.idle(1000);
            host.click("ignis_drop_2");
            for (int i = 0; i < 40 && ignis.dropCount < 2; i++) host.idle(100);
            assertEquals(2, ignis.dropCount);
        } finally {
            ignis.close();
            // Because the manager is static, its device is cleared in finally so the next test
            // does not start with this test's device.
            PayloadBluetoothSetupActivity.bluetoothConnectionManager.setBluetoothDevice(null);
        }
    }

    @Test
    public void waterSamplerPumpsUntilFull() throws Exception {
        StandInPayload sampler = carry(StandInPayload.WATER_SAMPLER, "Attached watersampler");
        host.click("ignis_start");
        // Allows up to 3 s for pumping to start and 300 ms more for PUMPING to show, then up to 5
        // s for the sampler to fill.
        for (int i = 0; i < 30 && !sampler.pumping; i++) host.idle(100);
        host.idle(300);
        assertTrue(host.screenText(), host.screenText().contains("PUMPING"));
        for (int i = 0; i < 50 && !sampler.full; i++) host.idle(100);
        host.idle(500);
        assertTrue(host.screenText(), host.screenText().contains("FULL"));
    }
}
