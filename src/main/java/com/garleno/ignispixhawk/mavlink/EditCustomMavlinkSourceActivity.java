/*
 * Builds a settings screen for choosing how the app connects to an external device (none, UDP, TCP
 * or USB), and writes every choice straight into the shared preferences held by StaticApp.
 * onCreate adds all the rows to the expandable list and hides all of them except the connection
 * type row. render then reads the stored connection type on each pass, shows only the rows that
 * fit it, parses text typed into the edit rows back into preferences and rebuilds the USB device
 * list. The stored connection type is an integer code: 0 none, 1 USB, 3 UDP, 4 TCP. The USB device
 * row's selection matches positions against the order in which render listed the devices.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRow;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Row fields are kept so that render can switch their visibility and update their descriptions
 * after onCreate has built them.
 */
public class EditCustomMavlinkSourceActivity extends PeriodicRenderingActivity {
    private ExpandableRowListView list;
    private RadioButtonRow connectionTypeRow;
    private RadioButtonRow baudRow;
    private CheckboxRow isFtdiUsbSerialDevice;
    private EditRow ipAddressEditRow;
    private EditRow udpPortEditRow;
    private EditRow localUdpPortEditRow;
    private RadioButtonRow usbDeviceRow;
    private CheckboxRow discardFirstTwoBytesRow;
    /**
     * Assigned by render the first time it takes the USB branch. The USB device row's onSelect
     * reads it, and that row becomes visible only in the branch of render that assigns it first.
     */
    UsbManager usbManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_video_source);

        list = (ExpandableRowListView) findViewById(R.id.options_list);

        ArrayList<String> connectionTypeOptions = new ArrayList<>();
        connectionTypeOptions.add("None");
        connectionTypeOptions.add("UDP");
        connectionTypeOptions.add("TCP");
        connectionTypeOptions.add("USB");
        // Turns the chosen label into the stored integer code: None 0, UDP 3, TCP 4, USB 1. render
        // reads this code to decide which rows to show.
        connectionTypeRow = list.addRadioButtonRow("Connection Type", connectionTypeOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String entry) {
                if (entry == "None") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.set(0);
                } else if (entry == "UDP") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.set(3);
                } else if (entry == "TCP") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.set(4);
                } else if (entry == "USB") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.set(1);
                }
            }

            // Reverse of onSelect. A stored code other than 0, 1, 3 or 4 yields null, so no option
            // is reported as current.
            @Override
            public String getCurrentValue(ArrayList<String> options) {
                if (StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.get() == 0) {
                    return "None";
                }
                if (StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.get() == 3) {
                    return "UDP";
                }
                if (StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.get() == 4) {
                    return "TCP";
                }
                if (StaticApp.getInstance().preferences.customMavlinkDeviceConnectionType.get() == 1) {
                    return "USB";
                }
                return null;
            }
        });

        // Starts with no options; render fills them from the attached USB devices while the
        // connection type is USB.
        usbDeviceRow = list.addRadioButtonRow("USB Device", new ArrayList<String>(), new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String entry) {
                // The chosen name is stored first. The loop below then finds the device at the
                // same position, works out whether it has a vendor-specific interface, and stores
                // that as the USB connection type, which render uses for the checkbox and for
                // choosing between the baud and discard rows.
                StaticApp.getInstance().preferences.customMavlinkDeviceName.set(entry);

                HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
                // Counts devices in map iteration order, so that position lines up with the index
                // render gave this device's name in the options list.
                int numAdded = 0;
                if (devices != null) {
                    for (Iterator<Map.Entry<String, UsbDevice>> it = devices.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, UsbDevice> entry2 = it.next();

                        UsbDevice device = entry2.getValue();
                        {
                            // The configuration loop stops after the configuration in which a
                            // serial interface was found. Inside that configuration, the interface
                            // loop breaks at that interface, so vendor-specific interfaces after
                            // it are not seen.
                            boolean isSerialDevice = false;
                            // 1 marks a vendor-specific (FTDI) serial device
                            int thisDeviceSelectedAs = 0;

                            // check each configuration for the device
                            for (int configNum = 0; configNum < device.getConfigurationCount() && !isSerialDevice; configNum++) {
                                UsbConfiguration config = device.getConfiguration(configNum);

                                // check each interface for this configuration
                                for (int ifaceNum = 0; ifaceNum < config.getInterfaceCount(); ifaceNum++) {
                                    UsbInterface iface = config.getInterface(ifaceNum);

                                    // Class, subclass and protocol must all match. The flag is
                                    // never reset, so one such interface seen before the scan
                                    // stops is enough.
                                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.getInterfaceSubclass() == 255 && iface.getInterfaceProtocol() == 255) {
                                        thisDeviceSelectedAs = 1;
                                    }

                                    // A communications-class interface with subclass 2 and
                                    // protocol 255 only has its endpoints searched for an
                                    // interrupt endpoint; it does not set isSerialDevice.
                                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && iface.getInterfaceSubclass() == 2 && iface.getInterfaceProtocol() == 255) {
                                        boolean foundInterruptEndpoint = false;
                                        // loop over the endpoints of this interface
                                        for (int endpointNum = 0; endpointNum < iface.getEndpointCount(); endpointNum++) {
                                            UsbEndpoint endpoint = iface.getEndpoint(endpointNum);

                                            // check whether the endpoint is interrupt transfer
                                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                                foundInterruptEndpoint = true;
                                                break;
                                            }
                                        }
                                    } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && iface.getInterfaceSubclass() == 0 && iface.getInterfaceProtocol() == 0) {
                                        continue; // check next interface
                                    } else {
                                        // Any other interface counts as serial when it has at
                                        // least one IN and one OUT endpoint. If several endpoints
                                        // share a direction, the last one seen is kept.
                                        UsbEndpoint endpointOut = null;
                                        UsbEndpoint endpointIn = null;
                                        // loop over the endpoints of this interface
                                        for (int endpointNum = 0; endpointNum < iface.getEndpointCount(); endpointNum++) {
                                            UsbEndpoint endpoint = iface.getEndpoint(endpointNum);

                                            // sort the endpoint by direction
                                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                                endpointIn = endpoint;
                                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                endpointOut = endpoint;
                                            }
                                        }
                                        // a serial interface needs both an in and an out endpoint
                                        if (endpointIn != null && endpointOut != null) {
                                            isSerialDevice = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Stores the flag for the device at the chosen position and stops. If
                            // position is past the current device count, for example because a
                            // device was unplugged after render listed it, nothing is stored.
                            if (numAdded == position) {
                                StaticApp.getInstance().preferences.customMavlinkUsbDeviceConnectionType.set(thisDeviceSelectedAs);
                                return;
                            }
                            numAdded++;
                        }
                    }
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Returns the option equal to the stored device name. When that device is not
                // attached, it returns null and no option shows as selected.
                String currentQgcVideoDeviceName = StaticApp.getInstance().preferences.customMavlinkDeviceName.get();
                for (int i = 0; i < options.size(); i++) {
                    if (currentQgcVideoDeviceName.equals(options.get(i))) {
                        return options.get(i);
                    }
                }
                return null;
            }
        });
        // Hidden until render sees the USB connection type. The added text tells the user how
        // devices come to appear as options.
        usbDeviceRow.setVisibility(View.GONE);
        usbDeviceRow.addText("Connect a USB device to see it as an option");

        // Reads and writes the same preference that the USB device row's onSelect sets, so the
        // user can override the detected value; 1 means checked.
        isFtdiUsbSerialDevice = list.addCheckboxRow("Control FTDI Serial settings", new CheckboxRowCallbacks() {
            @Override
            public boolean getCurrentValue(Row row) {
                return StaticApp.getInstance().preferences.customMavlinkUsbDeviceConnectionType.get() == 1;
            }

            @Override
            public void onCheckedChanged(Row row, boolean newValue) {
                StaticApp.getInstance().preferences.customMavlinkUsbDeviceConnectionType.set((newValue) ? 1 : 0);
            }
        });
        isFtdiUsbSerialDevice.setVisibility(View.GONE);
        isFtdiUsbSerialDevice.setDescription("Check this if the device is a FTDI-brand USB to Serial Device");

        ArrayList<String> baudOptions = new ArrayList<>();
        baudOptions.add("57600");
        baudOptions.add("115200");
        baudOptions.add("12000000");
        // Only three fixed rates are offered. onSelect ignores any other label, and
        // getCurrentValue reports null for a stored rate not in this list.
        baudRow = list.addRadioButtonRow("Baud rate", baudOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String entry) {
                if (entry == "57600") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceBaudRate.set(57600);
                } else if (entry == "115200") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceBaudRate.set(115200);
                } else if (entry == "12000000") {
                    StaticApp.getInstance().preferences.customMavlinkDeviceBaudRate.set(12000000);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int baud = StaticApp.getInstance().preferences.customMavlinkDeviceBaudRate.get();
                if (baud == 57600) {
                    return "57600";
                }
                if (baud == 115200) {
                    return "115200";
                }
                if (baud == 12000000) {
                    return "12000000";
                }
                return null;
            }
        });
        // render shows this row only for USB, and only when the USB connection type is 1.
        baudRow.setVisibility(View.GONE);

        // The preference holds a byte count: checking stores 2 and clearing stores 0. Any nonzero
        // stored count reads as checked.
        discardFirstTwoBytesRow = list.addCheckboxRow("Discard first two bytes of USB packet", new CheckboxRowCallbacks() {
            @Override
            public boolean getCurrentValue(Row row) {
                return StaticApp.getInstance().preferences.customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket.get() != 0;
            }

            @Override
            public void onCheckedChanged(Row row, boolean newValue) {
                StaticApp.getInstance().preferences.customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket.set((newValue) ? 2 : 0);
            }
        });
        // render shows this row only for USB when the USB connection type is not 1, the opposite
        // case to baudRow.
        discardFirstTwoBytesRow.setVisibility(View.GONE);
        discardFirstTwoBytesRow.setDescription("Some USB serial devices insert two extra bytes at the beginning of the packet, which will corrupt most of your packets. Toggle this if you're losing a lot.");

        // render shows all three network rows for both UDP and TCP. Their typed text is parsed in
        // render rather than through callbacks.
        ipAddressEditRow = list.addEditRow("Drone's IPv4 address", "X.X.X.X");
        ipAddressEditRow.setVisibility(View.GONE);

        udpPortEditRow = list.addEditRow("Drone's Port", "0 - 65535");
        udpPortEditRow.setVisibility(View.GONE);

        localUdpPortEditRow = list.addEditRow("App's first choice of port", "0 - 65535");
        localUdpPortEditRow.setVisibility(View.GONE);
        localUdpPortEditRow.addText("If another app is already using this port, this app will automatically select another");
    }

    @Override
    protected void render() {
        connectionTypeRow.updateDescription();

        Preferences preferences = StaticApp.getInstance().preferences;

        // Codes 3 and 4 share the network rows. Each branch sets the visibility of all seven
        // optional rows, so switching type never leaves a row from another type showing.
        if (preferences.customMavlinkDeviceConnectionType.get() == 3 || preferences.customMavlinkDeviceConnectionType.get() == 4) {
            ipAddressEditRow.setVisibility(View.VISIBLE);
            udpPortEditRow.setVisibility(View.VISIBLE);
            localUdpPortEditRow.setVisibility(View.VISIBLE);
            usbDeviceRow.setVisibility(View.GONE);
            baudRow.setVisibility(View.GONE);
            isFtdiUsbSerialDevice.setVisibility(View.GONE);
            discardFirstTwoBytesRow.setVisibility(View.GONE);

            // Typed text is parsed only while expanded() reports true, so the preference follows
            // the text as it is edited. Otherwise the stored value is left alone and only
            // displayed.
            if (ipAddressEditRow.expanded()) {
                char[] enteredText = ipAddressEditRow.getText().toCharArray();
                if (enteredText.length > 0) {
                    // missing octets are treated as 0
                    long first = CharArray.parseLong(enteredText, 0, enteredText.length) & 0xff;
                    long second = 0;
                    long third = 0;
                    long fourth = 0;
                    // Each search starts one character past the previous dot, so the parses walk
                    // from left to right; no dot after the third is searched for.
                    int deliniator = CharArray.indexOf(enteredText, 0, enteredText.length, ".");
                    if (deliniator >= 0) {
                        second = CharArray.parseLong(enteredText, deliniator + 1, enteredText.length) & 0xff;
                        deliniator = CharArray.indexOf(enteredText, deliniator + 1, enteredText.length, ".");
                        if (deliniator >= 0) {
                            third = CharArray.parseLong(enteredText, deliniator + 1, enteredText.length) & 0xff;
                            deliniator = CharArray.indexOf(enteredText, deliniator + 1, enteredText.length, ".");
                            if (deliniator >= 0) {
                                fourth = CharArray.parseLong(enteredText, deliniator + 1, enteredText.length) & 0xff;
                            }
                        }
                    }

                    preferences.customMavlinkUdpDestIpAddress.set((int) (first << 24 | second << 16 | third << 8 | fourth));
                } else {
                    // Empty text stores 0, which the code below shows as autodetect.
                    preferences.customMavlinkUdpDestIpAddress.set(0);
                }
            }
            int ipAddress = preferences.customMavlinkUdpDestIpAddress.get();
            // Zero means autodetect. The wording adds a warning when the local port is also 0,
            // since then the app has no port chosen.
            if (ipAddress == 0) {
                if (preferences.customMavlinkUdpLocalPort.get() == 0) {
                    ipAddressEditRow.setDescription("Autodetect. You must select a port for the app to use.");
                } else {
                    ipAddressEditRow.setDescription("Autodetect");
                }
            } else {
                // Unpacks the octets again. The & 0xff after each shift removes the sign bits that
                // >> copies in for negative values, so 0xC0A8010A shows as 192.168.1.10.
                ipAddressEditRow.setDescription(
                        ((ipAddress >> 24) & 0xff) + "." +
                                ((ipAddress >> 16) & 0xff) + "." +
                                ((ipAddress >> 8) & 0xff) + "." +
                                ((ipAddress) & 0xff)
                );
            }


            if (udpPortEditRow.expanded()) {
                char[] enteredText = udpPortEditRow.getText().toCharArray();
                if (enteredText.length > 0) {
                    // Masked to 16 bits, so 70000 is stored as 4464 (70000 - 65536).
                    long value = CharArray.parseLong(enteredText, 0, enteredText.length) & 0xffff;
                    preferences.customMavlinkUdpDestPort.set((int) value);
                } else {
                    preferences.customMavlinkUdpDestPort.set(0);
                }
            }
            // As with the address, a destination port of 0 means autodetect, with the same warning
            // when the local port is 0.
            if (preferences.customMavlinkUdpDestPort.get() == 0) {
                if (preferences.customMavlinkUdpLocalPort.get() == 0) {
                    udpPortEditRow.setDescription("Autodetect. You must select a port for the app to use.");
                } else {
                    udpPortEditRow.setDescription("Autodetect");
                }
            } else {
                udpPortEditRow.setDescription(Integer.toString(preferences.customMavlinkUdpDestPort.get()));
            }


            {
                // Unlike the two rows above, this one is parsed whether or not it is expanded.
                // Empty text leaves the stored local port unchanged instead of setting it to 0.
                char[] enteredText = localUdpPortEditRow.getText().toCharArray();
                if (enteredText.length > 0) {
                    long value = CharArray.parseLong(enteredText, 0, enteredText.length) & 0xffff;
                    preferences.customMavlinkUdpLocalPort.set((int) value);
                }
            }
            localUdpPortEditRow.setDescription(Integer.toString(preferences.customMavlinkUdpLocalPort.get()));

        } else if (preferences.customMavlinkDeviceConnectionType.get() == 1) {
            // USB code 1 hides the network rows and shows the device and checkbox rows. The
            // checkbox is refreshed from the preference, which the device row's onSelect may have
            // just changed.
            ipAddressEditRow.setVisibility(View.GONE);
            udpPortEditRow.setVisibility(View.GONE);
            localUdpPortEditRow.setVisibility(View.GONE);
            usbDeviceRow.setVisibility(View.VISIBLE);
            isFtdiUsbSerialDevice.setVisibility(View.VISIBLE);
            isFtdiUsbSerialDevice.updateChecked();

            // The USB connection type chooses between the two rows: 1 shows the baud rate, and
            // anything else shows the discard-bytes option.
            if (StaticApp.getInstance().preferences.customMavlinkUsbDeviceConnectionType.get() == 1) {
                baudRow.setVisibility(View.VISIBLE);
                discardFirstTwoBytesRow.setVisibility(View.GONE);
            } else {
                baudRow.setVisibility(View.GONE);
                discardFirstTwoBytesRow.setVisibility(View.VISIBLE);
                discardFirstTwoBytesRow.updateChecked();
            }

            // The option list is rebuilt from scratch on every pass, so devices that are plugged
            // in or unplugged appear or vanish without reopening the screen.
            ArrayList<String> deviceNames = new ArrayList<>();
            if (usbManager == null) {
                // Obtained once and kept in the field, where the device row's onSelect also reads
                // it.
                usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
            }
            if (usbManager != null) {
                HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
                if (devices != null) {
                    // Iterates the map in the same way onSelect does; the index each name gets
                    // here is the position onSelect later matches.
                    for (Iterator<Map.Entry<String, UsbDevice>> it = devices.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, UsbDevice> entry = it.next();

                        UsbDevice device = entry.getValue();
                        String deviceName;
                        {
                            boolean isSerialDevice = false;

                            // check each configuration for the device
                            for (int configNum = 0; configNum < device.getConfigurationCount() && !isSerialDevice; configNum++) {
                                UsbConfiguration config = device.getConfiguration(configNum);

                                // check each interface for this configuration
                                for (int ifaceNum = 0; ifaceNum < config.getInterfaceCount(); ifaceNum++) {
                                    UsbInterface iface = config.getInterface(ifaceNum);

                                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.getInterfaceSubclass() == 255 && iface.getInterfaceProtocol() == 255) {
                                    }
                                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && iface.getInterfaceSubclass() == 2 && iface.getInterfaceProtocol() == 255) {
                                        boolean foundInterruptEndpoint = false;
                                        // loop over the endpoints of this interface
                                        for (int endpointNum = 0; endpointNum < iface.getEndpointCount(); endpointNum++) {
                                            UsbEndpoint endpoint = iface.getEndpoint(endpointNum);

                                            // check whether the endpoint is interrupt transfer
                                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                                foundInterruptEndpoint = true;
                                                break;
                                            }
                                        }
                                    } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && iface.getInterfaceSubclass() == 0 && iface.getInterfaceProtocol() == 0) {
                                        continue; // check next interface
                                    } else {
                                        UsbEndpoint endpointOut = null;
                                        UsbEndpoint endpointIn = null;
                                        // loop over the endpoints of this interface
                                        for (int endpointNum = 0; endpointNum < iface.getEndpointCount(); endpointNum++) {
                                            UsbEndpoint endpoint = iface.getEndpoint(endpointNum);

                                            // sort the endpoint by direction
                                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                                endpointIn = endpoint;
                                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                endpointOut = endpoint;
                                            }
                                        }
                                        // a serial interface needs both an in and an out endpoint
                                        if (endpointIn != null && endpointOut != null) {
                                            isSerialDevice = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            {
                                // Falls back to the numeric product ID when the device reports no
                                // product name. Two devices with the same name give identical
                                // options, and getCurrentValue matches the first one.
                                deviceName = device.getProductName();
                                if (deviceName == null)
                                    deviceName = "USB Product ID " + device.getProductId();
                            }
                        }
                        // Exactly one name is added per device in the map, which keeps each list
                        // index equal to the iteration index.
                        deviceNames.add(deviceName);
                    }
                }
            }

            usbDeviceRow.updateOptions(deviceNames);


            // Descriptions show the stored values directly, even when the stored device is not
            // attached.
            usbDeviceRow.setDescription(StaticApp.getInstance().preferences.customMavlinkDeviceName.get());
            baudRow.setDescription(Integer.toString(StaticApp.getInstance().preferences.customMavlinkDeviceBaudRate.get()));
        } else {
            // Any other code, including 0, hides every optional row and leaves only the connection
            // type row.
            ipAddressEditRow.setVisibility(View.GONE);
            udpPortEditRow.setVisibility(View.GONE);
            localUdpPortEditRow.setVisibility(View.GONE);
            usbDeviceRow.setVisibility(View.GONE);
            isFtdiUsbSerialDevice.setVisibility(View.GONE);
            baudRow.setVisibility(View.GONE);
            discardFirstTwoBytesRow.setVisibility(View.GONE);
        }
    }
}
