/*
 * Java side of a JNI bridge: every method but two is native, covering connections over several
 * transports, video format and reception queries, a preview surface, and byte-buffer exchanges.
 * open is the only one with real Java logic, turning an Android UsbDevice and its open connection
 * into the arguments nativeConnect takes. setPreviewSurface forwards to a private native setter.
 */
package com.garleno.ignispixhawk.video_feed;

import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.text.TextUtils;
import android.view.Surface;

public class NativeInterface {

    public final native int getDebugStep();
    public final native long usbBulkTransfer(byte[] buffer, int endpointNumber, int isIn, int isChunk, int timeout);
    public final native int getAMavlinkPacketToForward(byte[] buffer, int capacity, int debugStatus, long startTimeMillis);
    public final native void sendMavlinkPacketOverUsbSerial(byte[] buffer, int filledCapacity);
    public final native int shareBytes(byte[] buffer, int capacity, int debugStatus, int flags);

    public final native int playFile(AssetManager assetManager, String rawResourceNameAndExtension);

    /**
     * The device name is split on '/': the last two pieces become the bus and device numbers, and
     * the rest, rejoined, becomes the usbfs path. For "/dev/bus/usb/001/002" the pieces are "",
     * dev, bus, usb, 001 and 002, giving the path /dev/bus/usb, bus 1 and device 2.
     */
    public int open(UsbDevice device, UsbDeviceConnection connection, int usbFlags, int arrayCapacity) {
        String name = device.getDeviceName();
        String[] v = TextUtils.isEmpty(name) ? null : name.split("/");
        String usbfs = null;
        int bus_num = 0;
        int dev_num = 0;
        // Names with two or fewer pieces keep bus and device at 0; last pieces that are not
        // numeric make parseInt throw NumberFormatException.
        if ((v != null) && (v.length > 2)) {
            StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++)
                sb.append("/").append(v[i]);
            usbfs = sb.toString();
            bus_num = Integer.parseInt(v[v.length-2]);
            dev_num = Integer.parseInt(v[v.length-1]);
        }
        // Uses the default path when the name was empty or too short, or when its rejoined prefix
        // is empty.
        if (TextUtils.isEmpty(usbfs))
            usbfs = "/dev/bus/usb";
        // Passes the native side the file descriptor of the connection Android opened, together
        // with the vendor and product IDs.
        return nativeConnect(device.getVendorId(), device.getProductId(),
                connection.getFileDescriptor(),
                bus_num, dev_num, usbfs, usbFlags, arrayCapacity);
    }

    public final native int nativeConnect(int vid, int pid,
                                     int fileDescriptor, int busnum, int devaddr, String usbfs,
                                     int usbFlags, int arrayCapacity);

    public final native void nativeDisconnect();
    public final native int nativeConnectRtsp(String url);
    public final native int nativeConnectDa(int port, int arrayCapacity);
    public final native int nativeConnectUsbSerial(int arrayCapacity, int vendorId, int productId);
    public final native int nativeConnectUsbSerialForSharing(int arrayCapacity, int vendorId, int productId);

    public final native int getWidthOfFormat(int index);

    public final native int getHeightOfFormat(int index);

    public final native int getPeriodOfFormat(int index);

    public final native int getSelectedFormat();

    public final native int getNumSupportedFormats();

    public final native int getPacketReceptionPercent();

    public final native long lastTimeReceivedFrame();

    /**
     * Public wrapper over the private native setter; render code calls it every frame, and calls
     * it with null when the texture is destroyed.
     */
    public void setPreviewSurface(Surface surface) {
        setPreviewDisplay(surface);
    }

    private final native void setPreviewDisplay(Surface surface);


    public final native long getUsbSharingStatus();

    public final native int nativeConnectUsbRndis(int fd, int vendorId, int productId, int busNum, int devAddr, int arrayCapacity, int vendorInterface, int usbFlags);

    public final native int getMavlinkBytesFromUsbSerial(byte[] buffer, int totalCapacity);

    public final native String getStatus();

    public final native int getIp4addr0();

    public final native int getIp4addr1();

    public final native int getIp4addr2();

    public final native int getIp4addr3();

    public final native int getIp4port();
}
