/*
 * Shows a list of MAVLink link choices (no link, a saved custom link, fixed UDP and TCP presets,
 * the video feed's serial line, attached USB devices and paired Bluetooth serial devices). When a
 * row is tapped, it stores that link's settings in the app preferences and replaces the
 * application's drone object with one of the matching kind. render rebuilds the list in place: it
 * moves a running index through the rows, creates a row and its callback together only when the
 * index passes the end, rewrites titles, descriptions, icons and callback fields, and hides any
 * leftover rows. Each row's ConnectionLinkRowCallback holds the data its onClick reads, chosen by
 * connectionType. onCreate must run before render, because it sets the list view and the Bluetooth
 * manager that render dereferences.
 */
package com.garleno.ignispixhawk.mavlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SelectMavlinkDeviceActivity extends PeriodicRenderingActivity {
    /**
     * List whose rows render reuses by position; rows are added but never removed here, so a row's
     * index stays tied to its callback.
     */
    private ExpandableRowListView connectionsList;

    /**
     * Fetched lazily on the first render; if the USB service is unavailable it stays null and the
     * USB section is skipped on every render.
     */
    private UsbManager usbManager = null;
    private BluetoothManager bluetoothManager;
    /**
     * Obtained lazily in render from bluetoothManager; it stays null on a device without an
     * adapter, which skips the Bluetooth section.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept parallel to connectionsList.rows: entry i is the click callback of row i, because every
     * path in render appends one callback and one row together.
     */
    private ArrayList<ConnectionLinkRowCallback> connectionClickCallbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bluetooth_mavlink_device);
        connectionsList = findViewById(R.id.mavlink_connections_list);

        // render later calls getAdapter on this without a null check, so render depends on this
        // assignment having run.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    // Connection types: 0 none, 1 USB serial, 2 Bluetooth, 3 UDP, 4 TCP, 5 simulator, 6 RNDIS USB, 7 shared video serial
    private class ConnectionLinkRowCallback extends LinkRowCallbacks {
        /**
         * Selects the onClick branch using the codes listed above; the default 0, and any code not
         * handled there, falls through to the no-connection branch.
         */
        public int connectionType = 0;
        public BluetoothDevice bluetoothDevice = null;
        public String serialUsbDeviceName = null;
        public String rndisUsbDeviceName = null;
        /**
         * -1 marks a row that is not a network link; for network rows a remotePort of 0 is shown
         * in the description as an autodetected port.
         */
        public int localPort = -1;
        public int remotePort = -1;
        public String remoteIpAddress = null;

        /**
         * Copied into the preferences only for types 1 and 5; render shows the baud rate only when
         * this equals 1.
         */
        public int usbDeviceConnectionType;
        /**
         * Set to 2 with baud 115200 for vendor-specific USB devices, and to 0 for other USB
         * devices; the custom USB row reads both from preferences instead.
         */
        public int numBytesToDiscardFromBeginningOfUsbPacket;
        public int baud;

        /**
         * Takes no arguments; render fills every field that onClick reads for the row's type
         * before the row is shown.
         */
        public ConnectionLinkRowCallback() {
        }

        @Override
        public void onClick() {
            // The current drone is disconnected before any branch replaces
            // application.mavlinkDrone, so the previous object is detached on every path,
            // including the no-connection branch.
            IgnisPixhawkApplication application = IgnisPixhawkApplication.getInstance();
            application.mavlinkDrone.disconnect();
            if (connectionType == 2) {
                // For Bluetooth only the device name is persisted, while the BluetoothDevice
                // itself is handed straight to the new drone's connection manager.
                String bluetoothDeviceName = BluetoothConnectionManager.getDeviceName(bluetoothDevice);

                application.preferences.setPixhawkDeviceName(bluetoothDeviceName);
                application.preferences.setPixhawkDeviceConnectionType(this.connectionType);

                MavlinkDroneBluetooth bluetoothDrone = new MavlinkDroneBluetooth();
                bluetoothDrone.bluetoothConnectionManager.setBluetoothDevice(bluetoothDevice);
                application.mavlinkDrone = bluetoothDrone;

            } else if (connectionType == 1 || connectionType == 5) {
                // USB serial and simulator share the same preference writes, so a game controller
                // chosen for the simulator also stores its name and USB parameters (all zero for
                // such devices).
                if (connectionType == 1) {
                    application.mavlinkDrone = new MavlinkDroneUsb();
                } else if (connectionType == 5) {
                    application.mavlinkDrone = new MavlinkDroneSimulator();
                }
                application.preferences.setPixhawkDeviceName(serialUsbDeviceName);
                application.preferences.setPixhawkDeviceConnectionType(this.connectionType);

                application.preferences.pixhawkUsbDeviceConnectionType.set(usbDeviceConnectionType);
                application.preferences.pixhawkUsbDeviceBaudRate.set(baud);
                application.preferences.pixhawkUsbDeviceNumBytesToDiscardFromBeginningOfUsbPacket.set(numBytesToDiscardFromBeginningOfUsbPacket);


            } else if (connectionType == 6) {
                // RNDIS rows carry the name in rndisUsbDeviceName, which render fills only for
                // RNDIS devices, while serialUsbDeviceName is cleared for them.
                application.mavlinkDrone = new MavlinkDroneRndisUsb();
                application.preferences.setPixhawkDeviceName(rndisUsbDeviceName);
                application.preferences.setPixhawkDeviceConnectionType(this.connectionType);
            } else if (connectionType == 3 || connectionType == 4) {
                // UDP and TCP both store their ports and address in the Udp-named preferences;
                // only the drone class differs, picked below.
                application.preferences.setPixhawkLocalUdpPort(localPort);
                application.preferences.setPixhawkDestUdpPort(remotePort);
                application.preferences.setPixhawkDestUdpAddress(remoteIpAddress);
                application.preferences.setPixhawkDeviceConnectionType(this.connectionType);

                if (connectionType == 3) {
                    application.mavlinkDrone = new MavlinkDroneUdp();
                } else {
                    application.mavlinkDrone = new MavlinkDroneTcp();
                }
            } else if (connectionType == 7) {
                // Shared video serial stores only the type; no name, port or address is read from
                // the callback on this path.
                application.mavlinkDrone = new MavlinkDroneFromSharedVideoSerial();
                application.preferences.setPixhawkDeviceConnectionType(this.connectionType);
            } else {
                // Covers type 0 and any unhandled code; 0 is stored explicitly, rather than the
                // callback's own value, so an unknown code is never persisted.
                application.mavlinkDrone = new MavlinkDroneNone();
                application.preferences.setPixhawkDeviceConnectionType(0);
            }
            // Closes the picker once the choice is stored.
            finish();
        }
    }

    @Override
    protected void render() {
        // Row 0 is created only when the list is empty, on the first render; its callback keeps
        // the default connectionType 0, so tapping it always selects no connection.
        if (connectionsList.rows.size() <= 0) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("No Connection", connectionClickCallbacks.get(0)).hideArrow();
        }
        ConnectionLinkRowCallback connectionClickCallback = connectionClickCallbacks.get(0);
        LinkRow row = (LinkRow) connectionsList.rows.get(0);
        row.setTitle("No Connection");
        row.setDescription("Disable MAVLink communication");
        row.setVisibility(View.VISIBLE);

        // Running position: each section claims the next row and advances this, so rows shift when
        // optional sections appear or vanish between renders.
        int connectionIndex = 1;

        Preferences preferences = StaticApp.getInstance().preferences;
        // The custom row appears only for a saved type of 3, 4 or 1; for any other value no row is
        // added and the presets start at index 1.
        if (preferences.customMavlinkDeviceConnectionType.get() == 3 ||
                preferences.customMavlinkDeviceConnectionType.get() == 4) {
            // Append-or-reuse step repeated in every section: at the end of the list a new
            // callback and row are added together; otherwise the existing pair is overwritten.
            // Fields that onClick does not read for the row's type may keep values from an earlier
            // use of that row.
            if (connectionIndex >= connectionsList.rows.size()) {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                connectionsList.addLinkRow("Custom Connection", connectionClickCallbacks.get(connectionIndex)).hideArrow();
            }
            connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
            connectionClickCallback.connectionType = preferences.customMavlinkDeviceConnectionType.get();
            connectionClickCallback.localPort = preferences.customMavlinkUdpLocalPort.get();
            connectionClickCallback.remotePort = preferences.customMavlinkUdpDestPort.get();
            int customDestIpAddress = preferences.customMavlinkUdpDestIpAddress.get();
            connectionClickCallback.remoteIpAddress =
                    ((customDestIpAddress >> 24) & 0xFF) + "." +
                            ((customDestIpAddress >> 16) & 0xFF) + "." +
                            ((customDestIpAddress >> 8) & 0xFF) + "." +
                            (customDestIpAddress & 0xFF);
            connectionClickCallback.bluetoothDevice = null;
            connectionClickCallback.serialUsbDeviceName = null;
            connectionClickCallback.rndisUsbDeviceName = null;
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setTitle("Custom Connection");
            if (connectionClickCallback.remotePort == 0) {
                if (customDestIpAddress == 0) {
                    row.setDescription("Autodetect Drone IP, listen on " + connectionClickCallback.localPort);
                } else {
                    row.setDescription(connectionClickCallback.remoteIpAddress + ": Autodetect port, listen on " + connectionClickCallback.localPort);
                }
            } else {
                row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort);
            }
            row.setIcon(StaticApp.getInstance().ipIcon);
            row.setVisibility(View.VISIBLE);
            ++connectionIndex;
        } else if (preferences.customMavlinkDeviceConnectionType.get() == 1) {
            if (connectionIndex >= connectionsList.rows.size()) {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                connectionsList.addLinkRow("Custom Connection", connectionClickCallbacks.get(connectionIndex)).hideArrow();
            }
            connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
            // A custom type of 1 reuses the USB serial path in onClick, with the device name,
            // connection kind, discard count and baud all taken from the custom preferences rather
            // than from a scan.
            connectionClickCallback.connectionType = preferences.customMavlinkDeviceConnectionType.get();
            connectionClickCallback.localPort = 0;
            connectionClickCallback.remotePort = 0;
            connectionClickCallback.remoteIpAddress = null;
            connectionClickCallback.bluetoothDevice = null;
            connectionClickCallback.serialUsbDeviceName = preferences.customMavlinkDeviceName.get();
            connectionClickCallback.usbDeviceConnectionType = preferences.customMavlinkUsbDeviceConnectionType.get();
            connectionClickCallback.numBytesToDiscardFromBeginningOfUsbPacket = preferences.customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket.get();
            connectionClickCallback.baud = preferences.customMavlinkDeviceBaudRate.get();
            connectionClickCallback.rndisUsbDeviceName = null;
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setTitle("Custom Connection");
            // The baud rate is shown only when the saved USB connection kind is 1, which matches
            // how scanned vendor-specific devices are described below.
            if (connectionClickCallback.usbDeviceConnectionType == 1) {
                row.setDescription(connectionClickCallback.serialUsbDeviceName + "     \t(" + connectionClickCallback.baud + " baud)");
            } else {
                row.setDescription(connectionClickCallback.serialUsbDeviceName);
            }
            row.setIcon(StaticApp.getInstance().usbIcon);
            row.setVisibility(View.VISIBLE);
            ++connectionIndex;
        }

        // The fixed presets that follow are always present, in a fixed order, each with a
        // hard-coded local port, remote port and address. All of them use type 3, so onClick
        // creates a UDP drone and stores the three values, except for the single type 4 preset
        // further down.
        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("Connected to NW Blue Controller / Herelink Hotspot running Contrast app", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14557;
        connectionClickCallback.remotePort = 9876;
        connectionClickCallback.remoteIpAddress = "192.168.43.1";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("Connected to NW Blue Controller / Herelink Hotspot running Contrast app");
        row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort);
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("This app is running on a NW Blue Controller / Herelink without the Skyway app", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14557;
        connectionClickCallback.remotePort = 14552;
        connectionClickCallback.remoteIpAddress = "127.0.0.1";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("This app is running on a NW Blue Controller / Herelink without the Skyway app");
        row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort);
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("This app is running on a Herelink with the Skyway app", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14551;
        // A remote port of 0 is described as autodetected, as the description text below shows;
        // only the local listen port is fixed.
        connectionClickCallback.remotePort = 0;
        connectionClickCallback.remoteIpAddress = "127.0.0.1";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("This app is running on a Herelink with the Skyway app");
        row.setDescription(connectionClickCallback.remoteIpAddress + ": Autodetect Port, listen on " + connectionClickCallback.localPort + "        NOTE: Auterion Mission Control must not be running. If it is, close it and restart this app.");
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("Pilot Pro Controller with Herelink radio to Astro", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14550;
        connectionClickCallback.remotePort = 0;
        connectionClickCallback.remoteIpAddress = "192.168.144.20";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("Pilot Pro Controller with Herelink radio to Astro");
        row.setDescription(connectionClickCallback.remoteIpAddress + ": Autodetect port, listen on " + connectionClickCallback.localPort);
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("Pilot Pro Controller with Herelink radio to Alta X", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14550;
        connectionClickCallback.remotePort = 14552;
        connectionClickCallback.remoteIpAddress = "192.168.144.10";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("Pilot Pro Controller with Herelink radio to Alta X");
        row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort + " listen on " + connectionClickCallback.localPort);
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        // Shown only when the app flags a development tablet; when it is off, every later row
        // moves up one index, which is harmless because each reused row is fully rewritten.
        if (StaticApp.getInstance().isDevelopmentTablet) {
            if (connectionIndex >= connectionsList.rows.size()) {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                connectionsList.addLinkRow("DA Mavlink Router", connectionClickCallbacks.get(connectionIndex)).hideArrow();
            }
            connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
            connectionClickCallback.localPort = 14557;
            connectionClickCallback.remotePort = 9000;
            connectionClickCallback.remoteIpAddress = "192.168.144.101";
            connectionClickCallback.bluetoothDevice = null;
            connectionClickCallback.serialUsbDeviceName = null;
            connectionClickCallback.rndisUsbDeviceName = null;
            connectionClickCallback.connectionType = 3;
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setTitle("DA Mavlink Router");
            row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort);
            row.setIcon(StaticApp.getInstance().ipIcon);
            row.setVisibility(View.VISIBLE);
            ++connectionIndex;
        }

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("IF1200 Microhard", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14550;
        connectionClickCallback.remotePort = 14550;
        connectionClickCallback.remoteIpAddress = "192.168.168.100";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        connectionClickCallback.connectionType = 3;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("IF1200 Microhard");
        row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort + "         Set your tablet's IP address to 192.168.168.101 in Ethernet Settings");
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (connectionIndex >= connectionsList.rows.size()) {
            connectionClickCallbacks.add(new ConnectionLinkRowCallback());
            connectionsList.addLinkRow("Dragonlink WiFi", connectionClickCallbacks.get(connectionIndex)).hideArrow();
        }
        connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
        connectionClickCallback.localPort = 14549;
        connectionClickCallback.remotePort = 14550;
        connectionClickCallback.remoteIpAddress = "192.168.1.1";
        connectionClickCallback.bluetoothDevice = null;
        connectionClickCallback.serialUsbDeviceName = null;
        connectionClickCallback.rndisUsbDeviceName = null;
        // The only preset of type 4, so onClick creates a TCP drone, still storing its ports and
        // address in the Udp-named preferences.
        connectionClickCallback.connectionType = 4;
        row = (LinkRow) connectionsList.rows.get(connectionIndex);
        row.setTitle("Dragonlink WiFi");
        row.setIcon(StaticApp.getInstance().ipIcon);
        row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort);
        row.setVisibility(View.VISIBLE);
        ++connectionIndex;

        if (StaticApp.getInstance().isDevelopmentTablet) {
            if (connectionIndex >= connectionsList.rows.size()) {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                connectionsList.addLinkRow("Freefly Astro USB Ethernet", connectionClickCallbacks.get(connectionIndex)).hideArrow();
            }
            connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
            connectionClickCallback.localPort = 14550;
            connectionClickCallback.remotePort = 41819;
            connectionClickCallback.remoteIpAddress = "192.168.144.20";
            connectionClickCallback.bluetoothDevice = null;
            connectionClickCallback.serialUsbDeviceName = null;
            connectionClickCallback.rndisUsbDeviceName = null;
            connectionClickCallback.connectionType = 3;
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setTitle("Freefly Astro USB Ethernet");
            row.setDescription(connectionClickCallback.remoteIpAddress + ":" + connectionClickCallback.remotePort + "         Set your tablet's IP address to 192.168.144.11 in Ethernet Settings");
            row.setIcon(StaticApp.getInstance().ipIcon);
            row.setVisibility(View.VISIBLE);
            ++connectionIndex;
        }

        // MAVLink shared on the USB serial device the video feed uses
        if (preferences.getVideoSourceType() == 7) {
            if (connectionIndex >= connectionsList.rows.size()) {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                connectionsList.addLinkRow("Video Feed USB Serial", connectionClickCallbacks.get(connectionIndex)).hideArrow();
            }
            connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
            connectionClickCallback.bluetoothDevice = null;
            connectionClickCallback.serialUsbDeviceName = null;
            connectionClickCallback.rndisUsbDeviceName = null;
            connectionClickCallback.connectionType = 7;
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setTitle("Video Feed USB Serial");
            row.setDescription(preferences.getVideoSource());
            row.setIcon(StaticApp.getInstance().usbIcon);
            row.setVisibility(View.VISIBLE);
            ++connectionIndex;
        }

        // Looked up through the app-wide context on the first render and kept afterwards; a null
        // result is retried on the next render.
        if (usbManager == null) {
            usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
        }
        if (usbManager != null) {
            // One row is produced per attached device, whether or not the device can communicate
            // both ways; a one-way device still gets a row with a warning description.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                Iterator<Map.Entry<String, UsbDevice>> it = deviceList.entrySet().iterator();
                while (it.hasNext()) {
                    UsbDevice device = it.next().getValue();

                    StringBuilder interfaceDesc = new StringBuilder();
                    // These flags are recomputed for each device from its interface descriptors
                    // and decide the row's connection type and description below.
                    boolean supportsBidirectionalCommunication = false;
                    boolean isVendorSpecificDevice = false;
                    boolean isRndisDevice = false;
                    boolean isGameController = false;
                    // Scanning stops at the next configuration once an earlier one has produced a
                    // bidirectional interface; interfaceDesc accumulates a text trail of
                    // configurations, interfaces and endpoints.
                    for (int i = 0; i < device.getConfigurationCount(); ++i) {
                        if (supportsBidirectionalCommunication) break;
                        UsbConfiguration config = device.getConfiguration(i);
                        interfaceDesc.append("Config ").append(config.getName()).append(": ");
                        for (int j = 0; j < config.getInterfaceCount(); ++j) {
                            UsbInterface usbInterface = config.getInterface(j);

                            interfaceDesc.append("Interface ").append(usbInterface.getId()).append(" ").append(usbInterface.getInterfaceClass()).append(" ").append(usbInterface.getInterfaceSubclass()).append(" ").append(usbInterface.getInterfaceProtocol()).append(": ");
                            // Vendor-specific class with subclass and protocol both 0xFF marks the
                            // device as vendor-specific. HID interfaces with subclass 0 and
                            // protocol 1 or 2 match the empty branch and are not flagged; any
                            // other HID interface with subclass 0 marks the device as a game
                            // controller.
                            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && usbInterface.getInterfaceSubclass() == 0xFF && usbInterface.getInterfaceProtocol() == 0xFF) {
                                // Vendor specific USB class
                                isVendorSpecificDevice = true;
                            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID &&
                                    usbInterface.getInterfaceSubclass() == 0 &&
                                    (usbInterface.getInterfaceProtocol() == 1 || usbInterface.getInterfaceProtocol() == 2)) {
                            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && usbInterface.getInterfaceSubclass() == 0) {
                                // The game controller the simulator reads
                                isGameController = true;
                            }

                            // An RNDIS control interface (communications class, subclass 2,
                            // protocol 0xFF) sets isRndisDevice but never sets the bidirectional
                            // flag; its endpoints are only recorded in the text, stopping at the
                            // first interrupt endpoint.
                            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM &&
                                    usbInterface.getInterfaceSubclass() == 2 &&
                                    usbInterface.getInterfaceProtocol() == 0xFF) {
                                // The RNDIS control interface: the device is driven by the RNDIS manager
                                isRndisDevice = true;
                                // For USB class 2 subclass 2 devices, endpoints are listed up to the first interrupt endpoint.
                                for (int k = 0; k < usbInterface.getEndpointCount(); ++k) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                                    interfaceDesc.append("Endpoint ").append(endpoint.getAddress()).append(" ").append(endpoint.getType());
                                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        break;
                                    }
                                }
                            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA &&
                                       usbInterface.getInterfaceSubclass() == 0 &&
                                       usbInterface.getInterfaceProtocol() == 0) {
                                // For USB class 10 subclass 0 device, you need an in and out bulk endpoint:
                                UsbEndpoint inEndpoint = null;
                                // A CDC data interface counts as bidirectional only with both a
                                // bulk IN and a bulk OUT endpoint; unlike the general branch,
                                // finding them does not stop the interface loop, so later
                                // interfaces are still scanned and described.
                                UsbEndpoint outEndpoint = null;
                                for (int k = 0; k < usbInterface.getEndpointCount(); ++k) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                                    interfaceDesc.append("Endpoint ").append(endpoint.getAddress()).append(" ").append(endpoint.getType());
                                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                            outEndpoint = endpoint;
                                        } else {
                                            inEndpoint = endpoint;
                                        }
                                    }
                                }
                                if (inEndpoint != null && outEndpoint != null) {
                                    supportsBidirectionalCommunication = true;
                                }
                            } else {
                                // For all other types of USB class, an in and out endpoint works:
                                UsbEndpoint inEndpoint = null;
                                UsbEndpoint outEndpoint = null;
                                // Any other interface needs only one endpoint in each direction,
                                // of any transfer type. The first such interface ends the
                                // interface loop, and the check at the top of the configuration
                                // loop then ends the configuration loop as well.
                                for (int k = 0; k < usbInterface.getEndpointCount(); ++k) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                                    interfaceDesc.append("Endpoint ").append(endpoint.getAddress()).append(" ").append(endpoint.getType());
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        inEndpoint = endpoint;
                                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        outEndpoint = endpoint;
                                    }
                                }
                                if (inEndpoint != null && outEndpoint != null) {
                                    supportsBidirectionalCommunication = true;
                                    break;
                                }
                            }
                        }
                    }

                    // The product name can be null, in which case the title falls back to the
                    // numeric product ID, for example "USB Product ID 1234".
                    String deviceName = device.getProductName();
                    if (deviceName == null) {
                        deviceName = "USB Product ID " + device.getProductId();
                    }

                    if (connectionIndex >= connectionsList.rows.size()) {
                        connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                        connectionsList.addLinkRow(deviceName, connectionClickCallbacks.get(connectionIndex)).hideArrow();
                    }
                    connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
                    row = (LinkRow) connectionsList.rows.get(connectionIndex);
                    // The name goes into the serial field by default and is moved to
                    // rndisUsbDeviceName below for RNDIS devices; ports and address are reset
                    // because a USB row is never a network link.
                    connectionClickCallback.serialUsbDeviceName = deviceName;
                    connectionClickCallback.rndisUsbDeviceName = null;
                    row.setDescription(interfaceDesc.toString());
                    connectionClickCallback.localPort = -1;
                    connectionClickCallback.remotePort = -1;
                    connectionClickCallback.remoteIpAddress = null;
                    connectionClickCallback.bluetoothDevice = null;

                    // Every scanned device starts as type 1 (USB serial). Vendor-specific devices
                    // get fixed serial parameters (kind 1, 2 discarded bytes, 115200 baud); all
                    // others get zeros.
                    if (isVendorSpecificDevice) {
                        connectionClickCallback.usbDeviceConnectionType = 1;
                        connectionClickCallback.numBytesToDiscardFromBeginningOfUsbPacket = 2;
                        connectionClickCallback.baud = 115200;

                        connectionClickCallback.connectionType = 1;
                    } else {
                        connectionClickCallback.usbDeviceConnectionType = 0;
                        connectionClickCallback.numBytesToDiscardFromBeginningOfUsbPacket = 0;
                        connectionClickCallback.baud = 0;

                        connectionClickCallback.connectionType = 1;
                    }
                    // An RNDIS device or a game controller is offered as its own link instead.
                    if (isRndisDevice) {
                        // RNDIS takes precedence over the game-controller flag when both are set;
                        // the name moves to the field that onClick's type 6 branch reads, and the
                        // serial name is cleared.
                        connectionClickCallback.serialUsbDeviceName = null;
                        connectionClickCallback.rndisUsbDeviceName = deviceName;
                        connectionClickCallback.connectionType = 6;
                    } else if (isGameController) {
                        connectionClickCallback.connectionType = 5;
                    }

                    row.setTitle(deviceName);
                    // This replaces the interface trail set earlier: a one-way device shows a
                    // warning, and any other device shows its manufacturer, with the baud appended
                    // only for kind 1, so a vendor-specific device reads "115200 baud".
                    if (!supportsBidirectionalCommunication) {
                        row.setDescription("Device does not support bidirectional communication");
                    } else {
                        // deviceName is reused for the manufacturer only after the title has been
                        // set from the product name, so the title is not affected; a null
                        // manufacturer falls back to the numeric vendor ID.
                        deviceName = device.getManufacturerName();
                        if (deviceName == null) {
                            deviceName = "USB Vendor ID " + device.getVendorId();
                        }
                        if (connectionClickCallback.usbDeviceConnectionType == 1) {
                            row.setDescription(deviceName + "     \t(" + connectionClickCallback.baud + " baud)");
                        } else {
                            row.setDescription(deviceName);
                        }
                    }
                    row.setIcon(StaticApp.getInstance().usbIcon);
                    row.setVisibility(View.VISIBLE);
                    ++connectionIndex;
                }
            }
        }

        if (bluetoothAdapter == null) {
            // Requires bluetoothManager from onCreate; a null adapter is retried on the next
            // render.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            Iterator<BluetoothDevice> pit = pairedDevices.iterator();
            while (pit.hasNext()) {
                BluetoothDevice pairedDevice = pit.next();
                // Only bonded devices that BluetoothConnectionManager.isSerialDevice accepts get a
                // row; the device object itself is kept on the callback for onClick to pass on.
                if (BluetoothConnectionManager.isSerialDevice(pairedDevice)) {
                    if (connectionIndex >= connectionsList.rows.size()) {
                        connectionClickCallbacks.add(new ConnectionLinkRowCallback());
                        connectionsList.addLinkRow(BluetoothConnectionManager.getDeviceName(pairedDevice), connectionClickCallbacks.get(connectionIndex)).hideArrow();
                    }
                    connectionClickCallback = connectionClickCallbacks.get(connectionIndex);
                    connectionClickCallback.serialUsbDeviceName = null;
                    connectionClickCallback.rndisUsbDeviceName = null;
                    connectionClickCallback.localPort = -1;
                    connectionClickCallback.remotePort = -1;
                    connectionClickCallback.remoteIpAddress = null;
                    connectionClickCallback.bluetoothDevice = pairedDevice;
                    connectionClickCallback.connectionType = 2;
                    row = (LinkRow) connectionsList.rows.get(connectionIndex);
                    row.setTitle(BluetoothConnectionManager.getDeviceName(pairedDevice));
                    row.setIcon(StaticApp.getInstance().bluetoothIcon);
                    // Every Bluetooth row has the same description, taken from a string resource,
                    // since a paired device offers nothing else to show here.
                    row.setDescription(StaticApp.getStr(R.string.connect_through_bluetooth));
                    row.setVisibility(View.VISIBLE);
                    ++connectionIndex;
                }
            }
        }

        // Rows left over from a render that produced more entries, for example after a USB device
        // is unplugged, are hidden rather than removed, so they and their callbacks stay aligned
        // for reuse.
        for (; connectionIndex < connectionsList.rows.size(); ++connectionIndex) {
            row = (LinkRow) connectionsList.rows.get(connectionIndex);
            row.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it opens the custom connection editor,
     * whose saved preferences render reads into the Custom Connection row on later calls.
     */
    public void onClickCustomSettings(View v) {
        Intent intent = new Intent(this, EditCustomMavlinkSourceActivity.class);
        startActivity(intent);
    }
}
