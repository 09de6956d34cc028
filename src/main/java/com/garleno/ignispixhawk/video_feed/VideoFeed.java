package com.garleno.ignispixhawk.video_feed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.StaticApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps at most one USB video device connection and one USB sharing connection, each tracked by
 * its device, its product name and its open connection. update() is meant to be called repeatedly:
 * each call re-scans attached devices and returns a status text for display.
 */
public class VideoFeed {

    private UsbManager usbManager = null;
    /**
     * Shared by the video and sharing paths. It holds 0 when no prompt is pending, so the next
     * request goes out at once.
     */
    private long lastTimeAskedForPermission = 0;
    /**
     * connectedDevice, connectedDeviceName and deviceConnection are set together after a
     * successful connect and cleared together in closeUsbConnection().
     */
    private UsbDevice connectedDevice = null;
    private String connectedDeviceName = null;
    private UsbDeviceConnection deviceConnection = null;
    public NativeInterface nativeInterface = new NativeInterface();
    MediaPlayer mediaPlayer = null;

    private UsbDevice connectedUsbSharingDevice = null;
    private String connectedUsbSharingDeviceName = null;
    private UsbDeviceConnection usbSharingDeviceConnection = null;

    /**
     * This is a no-op when nothing is connected. Errors from close() are ignored so the fields are
     * always cleared, and the next update() reopens the device.
     */
    public void closeUsbConnection()
    {
        if (connectedDevice != null) {
            try {
                deviceConnection.close();
            } catch (Exception e) {
            }
            deviceConnection = null;
            connectedDevice = null;
            connectedDeviceName = null;
        }
    }

    /*
     * Connect to the selected USB device
     * If it is not possible to connect to the device or if the app does not have permission to access the device, request permission
     * Return status
     */
    public String update() {

        int videoSourceType;
        String videoSourceName;
        int videoSourceIp;
        int videoSourcePort;
        String usbSharingDeviceName = null;

        // In this mode the preferences are bypassed. The source is always type 3, with an address
        // chosen by contrastAppVideoSource, and a sharing device is also looked for. The IP and
        // port are unused for this type.
        if (IgnisPixhawkApplication.getInstance().isHerelinkApp) {
            if (IgnisPixhawkApplication.getInstance().preferences.contrastAppVideoSource.get() == 0) {
                videoSourceName = "rtsp://192.168.0.10:8554/H264Video";
            }
            else if (IgnisPixhawkApplication.getInstance().preferences.contrastAppVideoSource.get() == 1) {
                videoSourceName = "rtsp://192.168.144.203:8554/video";
            }
            else
            {
                videoSourceName = "rtsp://192.168.144.20:8553/stream1";
            }
            usbSharingDeviceName = "UM232H-B";
            videoSourceType = 3;
            videoSourceIp = 0;
            videoSourcePort = 0;
        }
        else
        {
            videoSourceType = StaticApp.getInstance().preferences.getVideoSourceType();
            videoSourceName = StaticApp.getInstance().preferences.getVideoSource();
            videoSourceIp = StaticApp.getInstance().preferences.videoSourceIp.get();
            videoSourcePort = StaticApp.getInstance().preferences.videoSourcePort.get();
        }

        /*
         * Connect to the USB sharing device
         */
        String usbSharingDeviceStatus;
        if (usbSharingDeviceName != null) {
            // The sharing device is connected before the video source on every call. Its status is
            // followed by a newline so it sits on its own line above the video status.
            usbSharingDeviceStatus = connectToUsbSharingDevice(usbSharingDeviceName);
            usbSharingDeviceStatus += "\n";
        }
        else {
            usbSharingDeviceStatus = "";
        }

        // Switching to a network source closes any USB video connection first, so the USB device
        // is not left claimed.
        if (videoSourceType == 3) {
            //Close USB devices if they are open
            closeUsbConnection();
            nativeInterface.nativeConnectRtsp(videoSourceName);
        }
        else if (videoSourceType == 5) {
            //Close USB devices if they are open
            closeUsbConnection();
            nativeInterface.nativeConnectDa(videoSourceIp, videoSourcePort);
        }
        else if (videoSourceType == 7) {
            /*
             * First look through every connected USB device to see if it is connected
             * At any point, break out of the inner for loops if a device is found (d will not be null)
             */

            //Get the usb manager service
            if (usbManager == null) {
                // The service is fetched once and cached. If it cannot be fetched, every USB path
                // returns an error until a later call succeeds.
                usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
            }
            if (usbManager == null) {
                return usbSharingDeviceStatus + "Unable to get USB system service";
            }

            //Iterate through all usb devices
            UsbDevice d = null;  //The USB device
            UsbInterface ui = null;  //The serial communication protocol interface
            UsbEndpoint uie = null;  //The endpoint into the app
            UsbEndpoint uoe = null;  //The endpoint out of the app
            String deviceName = null;
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, UsbDevice> entry = iterator.next();
                    UsbDevice device = entry.getValue();
                    deviceName = device.getProductName();
                    if (deviceName == null) {
                        // Devices without a product name are matched by this fallback. For
                        // example, product id 24577 gives "USB Product ID 24577", and the
                        // preference must hold exactly that text.
                        deviceName = "USB Product ID " + device.getProductId();
                    }
                    // getDeviceList is a HashMap, so if two attached devices share this name, the
                    // one picked depends on iteration order. A same-name device without a usable
                    // interface is skipped and the scan goes on.
                    if (deviceName.equals(videoSourceName)) { //Name must match the preferred name
                        /*
                         * Look for a proper serial communication protocol interface
                         * Get that interface, one endpoint into the app, and one endpoint out of the app
                         */
                        for (int nc=0; nc<device.getConfigurationCount(); nc++) {
                            UsbConfiguration uc = device.getConfiguration(nc);
                            UsbEndpoint uinEndpoint = null;
                            UsbEndpoint uoutEndpoint = null;
                            for (int ni = 0; ni < uc.getInterfaceCount(); ni++) {
                                UsbInterface interf = uc.getInterface(ni);
                                UsbEndpoint thisUinEndpoint = null;
                                UsbEndpoint thisUoutEndpoint = null;
                                for (int ne = 0; ne < interf.getEndpointCount(); ne++) {
                                    UsbEndpoint e = interf.getEndpoint(ne);
                                    if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                                            thisUoutEndpoint = e;
                                        } else {
                                            thisUinEndpoint = e;
                                        }
                                    }
                                }
                                // There is no break in the interface loop, so the last interface
                                // in a configuration with both bulk directions wins. Within an
                                // interface, the last bulk endpoint of each direction wins.
                                if (thisUinEndpoint != null && thisUoutEndpoint != null) {
                                    uoutEndpoint = thisUoutEndpoint;
                                    uinEndpoint = thisUinEndpoint;
                                    ui = interf;
                                }
                            }
                            //Stop looking if an interface is found
                            if (ui != null) {
                                d = device;
                                uoe = uoutEndpoint;
                                uie = uinEndpoint;
                                break;
                            }
                        }

                        //Stop looking if a device is found
                        if (d != null) {
                            break;
                        } else {
                            // These are cleared so a partial match from this device is not carried
                            // to the next one. After the loop, deviceName is only meaningful
                            // because the break keeps it at the matched device.
                            ui = null;
                            uie = null;
                            uoe = null;
                        }
                    }

                }
            }
            // With no matching device, any open connection is closed, so an unplugged device is
            // released on the next update().
            if (d == null) {
                closeUsbConnection();
                // Resetting to 0 lets the next sighting of the device prompt for permission at
                // once instead of waiting out the 10 second throttle.
                lastTimeAskedForPermission = 0;
                return usbSharingDeviceStatus + "Video feed device (" + videoSourceName + ") is not connected";
            }

            /*
             * Check if the app has permission
             */
            if (!usbManager.hasPermission(d)) {
                closeUsbConnection();
                long thisTime = System.currentTimeMillis();
                // The 10 second throttle compares against lastTimeAskedForPermission, which the
                // sharing path also reads, writes and resets. A prompt for the sharing device
                // therefore holds back a prompt for the video device for 10 seconds, and the
                // reverse. Called once a second, this path asks at most once in every 10 calls.
                if (thisTime - lastTimeAskedForPermission > 10000) {  //Ask for permission at most once every 10 seconds
                    usbManager.requestPermission(d, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), 0));
                    lastTimeAskedForPermission = thisTime;
                }
                return usbSharingDeviceStatus + "The app needs permission to access " + deviceName + " for the video feed";
            }

            //If a device of the same name is already connected, then do nothing
            if (connectedDeviceName != null) {
                // Only the name is compared. A device that is unplugged and replugged under the
                // same name keeps the old connection and returns without reopening.
                if (deviceName.equals(connectedDeviceName)) {
                    return nativeInterface.getStatus();
                }
                else {
                    closeUsbConnection();
                }
            }

            UsbDeviceConnection c = usbManager.openDevice(d);
            // A null connection is not recorded, so the next update() retries the open.
            if (c == null) {
                return usbSharingDeviceStatus + "Error opening connection to " + deviceName;
            }

            /*
             * Configure the serial settings
             */
            if (!c.claimInterface(ui, true)) {
                c.close();
                return "Error claiming the serial interface of " + deviceName;
            }
            // The results of these vendor setup transfers are not checked. They run in this order
            // before the native side starts reading the endpoints.
            c.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
            c.controlTransfer(0x40, 0, 0x01, 0, null, 0, 0);
            c.controlTransfer(0x40, 0, 0x02, 0, null, 0, 0);
            c.controlTransfer(0x40, 0x03, 0, 513, null, 0, 0);
            c.controlTransfer(0x40, 0x02, 0x00, 0, null, 0, 0);

            c.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 0);


            /*
             * Pass the file descriptor and the addresses of the two endpoints to the native interface
             */
            int r = nativeInterface.nativeConnectUsbSerial(c.getFileDescriptor(), uoe.getAddress(), uie.getAddress());
            // The native side returns 0 on success. Any other code is shown to the user, for
            // example "Error connecting to X (-3)".
            if (r != 0) {
                c.close();
                return usbSharingDeviceStatus + "Error connecting to " + deviceName + " (" + r + ")";
            }

            //Save the connected device
            connectedDeviceName = deviceName;  //This must match the device name associated with "device"
            connectedDevice = d;
            deviceConnection = c;

        }
        else if (videoSourceType == 6) {

            /*
             * First look through every connected USB device to see if it is connected
             * At any point, break out of the inner for loops if a device is found (d will not be null)
             */

            //Get the usb manager service
            if (usbManager == null) {
                usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
            }
            if (usbManager == null) {
                return usbSharingDeviceStatus + "Unable to get USB system service";
            }

            //Iterate through all usb devices
            UsbDevice d=null;  //The USB device
            UsbInterface controlInterface = null;  //The control interface
            UsbInterface dataInterface = null;  // The data interface (it has the bulk in and bulk out endpoints)
            UsbEndpoint uieb = null; //The bulk in endpoint
            UsbEndpoint uoeb = null; //The bulk out endpoint
            UsbEndpoint uiei = null; //The interrupt in endpoint
            String deviceName = null;
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null)
            {
                Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, UsbDevice> entry = iterator.next();
                    UsbDevice device = entry.getValue();
                    deviceName = device.getProductName();
                    if (deviceName == null)
                    {
                        deviceName = "USB Product ID "+device.getProductId();
                    }
                    if (deviceName.equals(videoSourceName)) { //Name must match the preferred name
                        /*
                         * Look for the control interface and the data interface
                         * Get those interfaces, the interrupt endpoint, and the bulk endpoints into and out of the app
                         */
                        for (int nc=0; nc<device.getConfigurationCount(); nc++) {
                            UsbConfiguration uc = device.getConfiguration(nc);
                            UsbInterface thisControlInterface = null;  //The control interface: class 2, subclass 2, protocol 0xff
                            UsbInterface thisDataInterface = null;  //The data interface: class 0xa
                            UsbEndpoint thisUieb = null; //This should belong to the "data" interface
                            UsbEndpoint thisUoeb = null; //This should belong to the "data" interface
                            UsbEndpoint thisUiei = null;
                            for (int ni = 0; ni < uc.getInterfaceCount(); ni++) {
                                UsbInterface interf = uc.getInterface(ni);
                                //Check if this interface is a "communication interface" to determine if it's the control interface
                                if (interf.getInterfaceClass() == 2 && interf.getInterfaceSubclass() == 2 && interf.getInterfaceProtocol() == 255) {

                                    /*
                                     * Look through the endpoints to find the interrupt endpoint. 3 means interrupt.
                                     * 1 means isochronous. 0 means control. 2 means bulk.
                                     */
                                    for (int ne = 0; ne < interf.getEndpointCount(); ne++) {
                                        UsbEndpoint e = interf.getEndpoint(ne);
                                        if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                            thisControlInterface = interf;
                                            thisUiei = e;
                                            break;
                                        }
                                    }
                                } else if (interf.getInterfaceClass() == 0xa && interf.getInterfaceSubclass() == 0 && interf.getInterfaceProtocol() == 0) {
                                    //Save the bulk endpoints
                                    UsbEndpoint thisUinEndpoint = null;
                                    UsbEndpoint thisUoutEndpoint = null;
                                    for (int ne = 0; ne < interf.getEndpointCount(); ne++) {
                                        UsbEndpoint e = interf.getEndpoint(ne);
                                        if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                            if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                thisUoutEndpoint = e;
                                            } else {
                                                thisUinEndpoint = e;
                                            }
                                        }
                                    }
                                    if (thisUinEndpoint != null && thisUoutEndpoint != null) {
                                        thisDataInterface = interf;
                                        thisUoeb = thisUoutEndpoint;
                                        thisUieb = thisUinEndpoint;
                                    }
                                }
                            }
                            //Stop looking if an interface is found
                            if (thisControlInterface != null && thisDataInterface != null) {
                                d = device;
                                controlInterface = thisControlInterface;
                                dataInterface = thisDataInterface;
                                uieb = thisUieb;
                                uoeb = thisUoeb;
                                uiei = thisUiei;
                                break;
                            }
                        }

                        //Stop looking if a device is found
                        if (d != null)
                        {
                            break;
                        }
                        else
                        {
                            controlInterface = null;
                            dataInterface = null;
                            uieb = null;
                            uoeb = null;
                            uiei = null;
                        }
                    }

                }
            }
            if (d == null) {
                closeUsbConnection();
                lastTimeAskedForPermission = 0;
                return usbSharingDeviceStatus + "Video feed device (" + videoSourceName + ") is not connected";
            }

            /*
             * Check if the app has permission
             */
            if (!usbManager.hasPermission(d)) {
                closeUsbConnection();
                long thisTime = System.currentTimeMillis();
                if (thisTime - lastTimeAskedForPermission > 10000) {  //Ask for permission at most once every 10 seconds
                    usbManager.requestPermission(d, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), 0));
                    lastTimeAskedForPermission = thisTime;
                }
                return usbSharingDeviceStatus + "The app needs permission to access " + deviceName + " for the video feed";
            }

            //If a device of the same name is already connected, then do nothing
            if (connectedDeviceName != null) {
                if (deviceName.equals(connectedDeviceName)) {
                    return nativeInterface.getStatus();
                }
                else {
                    closeUsbConnection();
                }
            }

            UsbDeviceConnection c = usbManager.openDevice(d);
            if (c == null) {
                return usbSharingDeviceStatus + "Error opening connection to " + deviceName;
            }

            /*
             * Claim the data and control interfaces
             */
            if (!c.claimInterface(dataInterface, true)) {
                c.close();
                return "Error claiming the data interface of " + deviceName;
            }
            if (!c.claimInterface(controlInterface, true))
            {
                c.close();
                return "Error claiming the control interface of " + deviceName;
            }


            /*
             * Pass the file descriptor and the addresses of the three endpoints to the native interface
             */
            int r = nativeInterface.nativeConnectUsbRndis(c.getFileDescriptor(), uoeb.getAddress(), uieb.getAddress(), uiei.getAddress(), 0xc0a82b01, 32423, 0xc0a82b01, 9876);
            if (r != 0) {
                c.close();
                return usbSharingDeviceStatus + "Error connecting to " + deviceName + " (" + r + ")";
            }

            //Save the connected device
            connectedDeviceName = deviceName;  //This must match the device name associated with "device"
            connectedDevice = d;
            deviceConnection = c;

        }
        else {
            //Close USB devices if they are open
            closeUsbConnection();

            //Disconnect the native interface
            nativeInterface.nativeDisconnect();
        }
        return usbSharingDeviceStatus + nativeInterface.getStatus();
    }

    /**
     * This mirrors closeUsbConnection() for the sharing device: errors from close() are ignored
     * and the fields are always cleared.
     */
    public void closeUsbSharingConnection()
    {
        if (connectedUsbSharingDevice != null) {
            try {
                usbSharingDeviceConnection.close();
            } catch (Exception e) {
            }
            usbSharingDeviceConnection = null;
            connectedUsbSharingDevice = null;
            connectedUsbSharingDeviceName = null;
        }
    }

    /*
     * Connect to the selected USB device (for usb sharing, not for the video feed)
     * If it is not possible to connect to the device or if the app does not have permission to access the device, request permission
     * Return status
     */
    String connectToUsbSharingDevice(String usbSharingDeviceName) {

        /*
         * First look through every connected USB device to see if it is connected
         * At any point, break out of the inner for loops if a device is found (d will not be null)
         */

        //Get the usb manager service
        if (usbManager == null) {
            usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
        }
        if (usbManager == null) {
            return "Unable to get USB system service";
        }

        //Iterate through all usb devices
        UsbDevice d=null;  //The USB device
        UsbInterface ui = null;  //The serial communication protocol interface
        UsbEndpoint uie = null;  //The endpoint into the app
        UsbEndpoint uoe = null;  //The endpoint out of the app
        String deviceName = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null)
        {
            Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                UsbDevice device = entry.getValue();
                deviceName = device.getProductName();
                if (deviceName == null)
                {
                    deviceName = "USB Product ID "+device.getProductId();
                }
                if (deviceName.equals(usbSharingDeviceName)) { //Name must match the preferred name
                    /*
                     * Look for the first interface with an endpoint into the app and an endpoint out of the app
                     */
                    for (int nc=0; nc<device.getConfigurationCount() && d == null; nc++) {
                        UsbConfiguration uc = device.getConfiguration(nc);
                        for (int ni = 0; ni < uc.getInterfaceCount() && d == null; ni++) {
                            UsbInterface interf = uc.getInterface(ni);
                            UsbEndpoint thisUinEndpoint = null;
                            UsbEndpoint thisUoutEndpoint = null;
                            for (int ne = 0; ne < interf.getEndpointCount(); ne++) {
                                UsbEndpoint e = interf.getEndpoint(ne);
                                // 0x80 is the value of UsbConstants.USB_DIR_IN. Any endpoint type
                                // counts here, not only bulk, and within an interface the last
                                // endpoint of each direction wins.
                                if (e.getDirection() == 0x80) {
                                    thisUinEndpoint = e;
                                } else if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    thisUoutEndpoint = e;
                                }
                            }
                            if (thisUinEndpoint != null && thisUoutEndpoint != null) {
                                d = device;
                                uoe = thisUoutEndpoint;
                                uie = thisUinEndpoint;
                                ui = interf;
                            }
                        }
                    }
                    //Stop looking if a device is found
                    if (d != null)
                    {
                        break;
                    }
                    else
                    {
                        // A device with the right name but no in/out pair ends the search here.
                        // Later devices with the same name are not tried, and an existing sharing
                        // connection is left open.
                        return deviceName+" does not support reading and writing"; //Found it, but it can't read or write
                    }
                }
            }
        }
        if (d == null) {
            closeUsbSharingConnection();
            // This resets the throttle shared with the video feed, so a missing sharing device
            // also lets the next video permission request go out at once.
            lastTimeAskedForPermission = 0;
            return "Usb sharing device ("+usbSharingDeviceName+") is not connected";
        }

        /*
         * Check if the app has permission
         */
        if (!usbManager.hasPermission(d))
        {
            closeUsbSharingConnection();
            long thisTime = System.currentTimeMillis();
            if (thisTime - lastTimeAskedForPermission > 10000)
            {  //Ask for permission at most once every 10 seconds
                usbManager.requestPermission(d, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), 0));
                lastTimeAskedForPermission = thisTime;
            }
            return "The app needs permission to access "+deviceName+" for usb sharing ";
        }

        nativeInterface.getUsbSharingStatus();
        if (connectedUsbSharingDeviceName != null)
        {
            // When the same device is already connected, it is not reopened, and only the current
            // sharing status is returned.
            if (deviceName.equals(connectedUsbSharingDeviceName))
            {
                return ""+nativeInterface.getUsbSharingStatus();  //Don't need to do anything, the device is already connected
            }
            else
            {
                closeUsbSharingConnection(); //Need to close the connection to the wrong device first
            }
        }

        UsbDeviceConnection c = usbManager.openDevice(d);
        if (c == null)
        {
            return "Error opening connection to "+deviceName;
        }


        /*
         * Configure the serial settings
         */
        Log.d("USB Sharing", "Configuring serial settings");
        // The serial setup here matches the video serial path: a forced claim, then the same
        // control transfers in the same order.
        if (!c.claimInterface(ui, true))
        {
            c.close();
            return "Error claiming the serial interface of "+deviceName;
        }
        c.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
        c.controlTransfer(0x40, 0, 0x01, 0, null, 0, 0);
        c.controlTransfer(0x40, 0, 0x02, 0, null, 0, 0);
        c.controlTransfer(0x40, 0x03, 0, 513, null, 0, 0);
        c.controlTransfer(0x40, 0x02, 0x00, 0, null, 0, 0);

        c.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 0);
        Log.d("USB Sharing", "Done configuring serial settings");

        /*
         * Pass the file descriptor and the addresses of the two endpoints to the native interface
         */
        int r = nativeInterface.nativeConnectUsbSerialForSharing(c.getFileDescriptor(), uie.getAddress(), uoe.getAddress());
        if (r != 0)
        {
            c.close();
            return "Error connecting to "+deviceName+" ("+r+")";
        }

        //Save the connected device
        connectedUsbSharingDeviceName = deviceName;  //This must match the device name associated with "device"
        connectedUsbSharingDevice = d;
        usbSharingDeviceConnection = c;

        // The endpoint addresses come before the status. For example, an in address of 0x81 and an
        // out address of 0x02 give "129 2 " followed by the sharing status.
        return uie.getAddress()+" "+uoe.getAddress()+" "+nativeInterface.getUsbSharingStatus();
    }
}
