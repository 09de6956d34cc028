package com.garleno.ignispixhawk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Robolectric's USB connection, with bulk reads on IN endpoints answered from what the device sends. */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulkConnection extends ShadowUsbDeviceConnection {
    private final LinkedBlockingQueue<byte[]> fromDevice = new LinkedBlockingQueue<>();
    /** The descriptor the native layer reads and writes for this device. */
    public static int fileDescriptor = -1;

    @Implementation
    protected int getFileDescriptor() {
        return fileDescriptor;
    }

    /** One USB packet from the device to the app. */
    public void deviceSends(byte[] packet) {
        fromDevice.add(packet);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        try {
            byte[] packet = fromDevice.poll(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS);
            if (packet == null) return 0;
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
