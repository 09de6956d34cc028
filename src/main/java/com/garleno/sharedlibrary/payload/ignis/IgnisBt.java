/*
 * Drives an Ignis unit over a Bluetooth link through two channels. Each action override first runs
 * the inherited behaviour and then writes a newline-terminated UTF-8 text command such as
 * "fillA\n". When ignisType is 2, maybeSendCommandPacket also sends the binary frame built by the
 * inherited commandPacket. The constructor calls arm() and sets the verbose flag, so frames
 * request information packets from the start. The owner must call maybeSendCommandPacket
 * repeatedly, since it does its own rate limiting.
 */
package com.garleno.sharedlibrary.payload.ignis;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.nio.charset.StandardCharsets;

public class IgnisBt extends Ignis {
    public BluetoothConnectionManager bluetoothConnectionManager;
    /**
     * Read each time setDroppingPeriod runs, so a change is encoded in the next frame.
     */
    public int droppingPeriodDeciseconds = 0;
    public boolean dropperRunning = false;

    public IgnisBt(BluetoothConnectionManager bluetoothConnectionManager) {
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        arm();
        commandPacket.requestInformationPackets();
    }

    @Override
    public void disarm() {
        super.disarm();
        // Disarming also sends "stop" through stopDropping.
        stopDropping();
    }

    @Override
    public void purgeA() {
        super.purgeA();
        bluetoothConnectionManager.sendBytes(("purgeA\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void purgeB() {
        super.purgeB();
        bluetoothConnectionManager.sendBytes(("purgeB\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void emptyA() {
        super.emptyA();
        bluetoothConnectionManager.sendBytes(("emptyA\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void emptyB() {
        super.emptyB();
        bluetoothConnectionManager.sendBytes(("emptyB\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void fillA() {
        super.fillA();
        bluetoothConnectionManager.sendBytes(("fillA\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void fillB() {
        super.fillB();
        bluetoothConnectionManager.sendBytes(("fillB\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void dropGroup(int dropGroupSize, boolean ignoreActivationSwitch) {
        super.dropGroup(dropGroupSize, ignoreActivationSwitch);
        // Sizes below 1 send no text command. Sizes of 200 or more are capped, e.g. 350 sends
        // "drop 200", while the super call still receives the uncapped size.
        if (dropGroupSize >= 1) {
            if (dropGroupSize < 200) {
                bluetoothConnectionManager.sendBytes(("drop " + dropGroupSize + "\n").getBytes(StandardCharsets.UTF_8));
            }
            else {
                bluetoothConnectionManager.sendBytes(("drop 200\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    public void setDroppingPeriod(boolean ignoreActivationSwitch) {
        // Type 1 uses a minimum of 24, so 30 deciseconds encodes as 6; other types use 0, so the
        // offset equals the period. The maximum comes from preferences.
        if (ignisType == 1) {
            commandPacket.setDroppingPeriod(24, droppingPeriodDeciseconds, StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
        }
        else {
            commandPacket.setDroppingPeriod(0, droppingPeriodDeciseconds, StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
        }
    }

    @Override
    public void stopDropping() {
        super.stopDropping();
        bluetoothConnectionManager.sendBytes(("stop\n").getBytes(StandardCharsets.UTF_8));
    }
    @Override
    public void agitate() {
        super.agitate();
        bluetoothConnectionManager.sendBytes(("servo 2 100\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void increaseInjectionAmount(int numUpdates) {
        super.increaseInjectionAmount(numUpdates);
        // Zero updates send nothing.
        if (numUpdates > 0) {
            bluetoothConnectionManager.sendBytes(("injectMore\n").getBytes(StandardCharsets.UTF_8));
        }
        else if (numUpdates < 0) {
            bluetoothConnectionManager.sendBytes(("injectLess\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public void maybeSendCommandPacket() {
        // Only type 2 gets binary frames, while the text commands above are sent for every type.
        if (ignisType == 2) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTimeCommandPacketSent > commandPacketPeriod) {
                // Recomputed before each frame so the latest droppingPeriodDeciseconds and
                // preference maximum are encoded.
                setDroppingPeriod(true);
                // Records the real interval, which can exceed commandPacketPeriod because this
                // check only runs when the method is called.
                actualCommandPacketPeriod = currentTime - lastTimeCommandPacketSent;
                byte[] transmission = commandPacket.createTransmission();
                bluetoothConnectionManager.sendBytes(transmission);
                lastTimeCommandPacketSent = currentTime;
            }
        }
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {

    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // No map extent; callers receive null.
        return null;
    }
}
