/*
 * Edits the custom video source preferences. A radio row picks the connection type, and text rows
 * for the device name, RTSP URL, IPv4 address and port appear or hide to suit it. Selecting maps
 * the four names to the stored type numbers 0, 5, 3 and 7. The periodic render does the real work:
 * each call re-reads the type, sets which rows are visible, parses any non-empty typed text into
 * the IP and port preferences, and shows the stored values back as row descriptions. Typed text is
 * therefore saved on the next render, with no separate save step.
 */
package com.garleno.ignispixhawk.video_feed;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;

public class EditCustomVideoSourceActivity extends PeriodicRenderingActivity {

    private ExpandableRowListView list;
    private RadioButtonRow connectionTypeRow;
    private EditRow deviceNameRow;
    private EditRow rtspAddressRow;
    private EditRow ipAddressEditRow;
    private EditRow udpPortEditRow;
    /**
     * Read-only rows that show the IP and port derived from an RTSP URL; for type 5 the edit rows
     * take these values directly instead.
     */
    private Row ipAddressDisplayRow;
    private Row udpPortDisplayRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_video_source);

        list = (ExpandableRowListView) findViewById(R.id.options_list);

        ArrayList<String> connectionTypes = new ArrayList<>();
        connectionTypes.add("None");
        connectionTypes.add("Drone Amplified UDP video protocol");
        connectionTypes.add("RTSP");
        connectionTypes.add("USB Serial");

        // The row only writes customVideoSourceType; render reads it back every frame to choose
        // which rows to show.
        connectionTypeRow = list.addRadioButtonRow("Connection Type", connectionTypes, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {
                if (value == "None") {
                    StaticApp.getInstance().preferences.customVideoSourceType.set(0);
                }
                else if (value == "Drone Amplified UDP video protocol") {
                    StaticApp.getInstance().preferences.customVideoSourceType.set(5);
                }
                else if (value == "RTSP") {
                    StaticApp.getInstance().preferences.customVideoSourceType.set(3);
                }
                else if (value == "USB Serial") {
                    StaticApp.getInstance().preferences.customVideoSourceType.set(7);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> values) {
                // Stored types other than 0, 5, 3 and 7 give null.
                if (StaticApp.getInstance().preferences.customVideoSourceType.get() == 0) {
                    return "None";
                }
                else if (StaticApp.getInstance().preferences.customVideoSourceType.get() == 5) {
                    return "Drone Amplified UDP video protocol";
                }
                else if (StaticApp.getInstance().preferences.customVideoSourceType.get() == 3) {
                    return "RTSP";
                }
                else if (StaticApp.getInstance().preferences.customVideoSourceType.get() == 7) {
                    return "USB Serial";
                }
                return null;
            }
        });

        deviceNameRow = list.addEditRow("Device Name", "");
        // Every detail row starts hidden; the first render shows the ones the stored type needs.
        deviceNameRow.setVisibility(View.GONE);

        rtspAddressRow = list.addEditRow("RTSP URL", "Example: rtsp://192.168.43.1:8554/fpv_stream");
        rtspAddressRow.setVisibility(View.GONE);

        ipAddressEditRow = list.addEditRow("IPv4 address", "X.X.X.X");
        ipAddressEditRow.setVisibility(View.GONE);

        udpPortEditRow = list.addEditRow("Port", "0 - 65535");
        udpPortEditRow.setVisibility(View.GONE);

        ipAddressDisplayRow = list.addDisplayRow("IPv4 address");
        ipAddressDisplayRow.setVisibility(View.GONE);

        udpPortDisplayRow = list.addDisplayRow("Port");
        udpPortDisplayRow.setVisibility(View.GONE);
    }

    @Override
    protected void render() {
        // Refreshed first, so the selected type's name tracks the stored preference.
        connectionTypeRow.updateDescription();
        Preferences preferences = StaticApp.getInstance().preferences;
        // Type 5: the address and port are typed directly into the edit rows.
        if (preferences.customVideoSourceType.get() == 5) {

            deviceNameRow.setVisibility(View.GONE);
            rtspAddressRow.setVisibility(View.GONE);
            ipAddressEditRow.setVisibility(View.VISIBLE);
            udpPortEditRow.setVisibility(View.VISIBLE);
            ipAddressDisplayRow.setVisibility(View.GONE);
            udpPortDisplayRow.setVisibility(View.GONE);

            // Parsed again on every render while the row holds text; an empty row keeps the stored
            // address as it is.
            char[] ipAddressAsNetworkString = ipAddressEditRow.getText().toCharArray();
            if (ipAddressAsNetworkString.length > 0) {
                // Missing octets count as 0
                long part0 = CharArray.parseLong(ipAddressAsNetworkString, 0, ipAddressAsNetworkString.length) & 0xff;
                long part1 = 0;
                long part2 = 0;
                long part3 = 0;
                // Each later octet is parsed from just after the next dot, and whatever parseLong
                // returns is cut to its low 8 bits, so 300 would be stored as 44.
                int start = CharArray.indexOf(ipAddressAsNetworkString, 0, ipAddressAsNetworkString.length, ".");
                if (start >= 0) {
                    part1 = CharArray.parseLong(ipAddressAsNetworkString, start + 1, ipAddressAsNetworkString.length) & 0xff;
                    start = CharArray.indexOf(ipAddressAsNetworkString, start + 1, ipAddressAsNetworkString.length, ".");
                    if (start >= 0) {
                        part2 = CharArray.parseLong(ipAddressAsNetworkString, start + 1, ipAddressAsNetworkString.length) & 0xff;
                        start = CharArray.indexOf(ipAddressAsNetworkString, start + 1, ipAddressAsNetworkString.length, ".");
                        if (start >= 0) {
                            part3 = CharArray.parseLong(ipAddressAsNetworkString, start + 1, ipAddressAsNetworkString.length) & 0xff;
                        }
                    }
                }

                // Packs the octets big-endian into one int, with the first octet in the top byte.
                // A first octet of 128 or more makes the int negative, but the unpacking below
                // still recovers each octet because every byte is masked after shifting.
                preferences.customVideoSourceIp.set((int) (part0 << 24 | part1 << 16 | part2 << 8 | part3));
            }

            // Displayed from the stored value rather than the typed text, so the description shows
            // what was actually saved after masking.
            long ipAddress = preferences.customVideoSourceIp.get();
            int ipPart0 = (int)((ipAddress >> 24) & 0xFF);
            int ipPart1 = (int)((ipAddress >> 16) & 0xFF);
            int ipPart2 = (int)((ipAddress >> 8) & 0xFF);
            int ipInt3 = (int)(ipAddress & 0xFF);
            String ipDisplayString = ipPart0 + "." + ipPart1 + "." + ipPart2 + "." + ipInt3;
            ipAddressEditRow.setDescription(ipDisplayString);

            char[] portAsNetworkString = udpPortEditRow.getText().toCharArray();
            if (portAsNetworkString.length > 0) {
                long port = CharArray.parseLong(portAsNetworkString, 0, portAsNetworkString.length);
                // Keeps the low 16 bits, so 70000 becomes 4464.
                port &= 0xffff;
                preferences.customVideoSourcePort.set((int) port);
            }
            // Empty port text leaves the stored port unchanged.
            udpPortEditRow.setDescription(Integer.toString((int) preferences.customVideoSourcePort.get()));
        }
        else if (preferences.customVideoSourceType.get() == 3) {
            deviceNameRow.setVisibility(View.GONE);
            rtspAddressRow.setVisibility(View.VISIBLE);
            ipAddressEditRow.setVisibility(View.GONE);
            udpPortEditRow.setVisibility(View.GONE);
            ipAddressDisplayRow.setVisibility(View.VISIBLE);
            udpPortDisplayRow.setVisibility(View.VISIBLE);

            String rtspAddress = rtspAddressRow.getText();
            char[] rtspAddressAsNetworkString = rtspAddress.toCharArray();
            if (rtspAddressAsNetworkString.length > 0) {
                String rtspPrefix = "rtsp://";
                long part0 = 0;
                long part1 = 0;
                long part2 = 0;
                long part3 = 0;
                long port = 0;
                int ipAddressStart = CharArray.indexOf(rtspAddressAsNetworkString, 0, rtspAddressAsNetworkString.length, rtspPrefix);
                if (ipAddressStart >= 0) {
                    ipAddressStart += rtspPrefix.length();
                    part0 = CharArray.parseLong(rtspAddressAsNetworkString, ipAddressStart, rtspAddressAsNetworkString.length) & 0xff;
                    int start = CharArray.indexOf(rtspAddressAsNetworkString, ipAddressStart, rtspAddressAsNetworkString.length, ".");
                    if (start >= 0) {
                        part1 = CharArray.parseLong(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length) & 0xff;
                        start = CharArray.indexOf(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length, ".");
                        if (start >= 0) {
                            part2 = CharArray.parseLong(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length) & 0xff;
                            start = CharArray.indexOf(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length, ".");
                            if (start >= 0) {
                                part3 = CharArray.parseLong(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length) & 0xff;

                                // The port is read after the first colon that follows the fourth
                                // octet's dot, and only once all four octets were found; otherwise
                                // it stays 0.
                                start = CharArray.indexOf(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length, ":");
                                if (start >= 0) {
                                    port = CharArray.parseLong(rtspAddressAsNetworkString, start + 1, rtspAddressAsNetworkString.length) & 0xffff;
                                }
                            }
                        }
                    }
                }

                // The URL text and the derived IP and port are stored together, so a URL that does
                // not parse still overwrites them with zeros.
                preferences.customVideoSource.set(rtspAddress);
                preferences.customVideoSourceIp.set((int) (part0 << 24 | part1 << 16 | part2 << 8 | part3));
                preferences.customVideoSourcePort.set((int) port);
            }

            // Described from the stored URL, so a cleared row still shows the last saved one.
            rtspAddressRow.setDescription(preferences.customVideoSource.get());

            long ipAddress = preferences.customVideoSourceIp.get();
            int ipPart0 = (int)((ipAddress >> 24) & 0xFF);
            int ipPart1 = (int)((ipAddress >> 16) & 0xFF);
            int ipPart2 = (int)((ipAddress >> 8) & 0xFF);
            int ipInt3 = (int)(ipAddress & 0xFF);
            String ipDisplayString = ipPart0 + "." + ipPart1 + "." + ipPart2 + "." + ipInt3;
            ipAddressDisplayRow.setDescription(ipDisplayString);

            // Shown as stored; the mask on parsing already keeps it within 0 to 65535.
            long port = preferences.customVideoSourcePort.get();
            String portDisplayString = Integer.toString((int) port);
            udpPortDisplayRow.setDescription(portDisplayString);
        }
        else if (preferences.customVideoSourceType.get() == 7) {
            // Type 7 shows only the device name row, and this method reads nothing typed there.
            deviceNameRow.setVisibility(View.VISIBLE);
            rtspAddressRow.setVisibility(View.GONE);
            ipAddressEditRow.setVisibility(View.GONE);
            udpPortEditRow.setVisibility(View.GONE);
            ipAddressDisplayRow.setVisibility(View.GONE);
            udpPortDisplayRow.setVisibility(View.GONE);
        }
        else {
            // Type 0, and any other stored number, hides every detail row.
            deviceNameRow.setVisibility(View.GONE);
            rtspAddressRow.setVisibility(View.GONE);
            ipAddressEditRow.setVisibility(View.GONE);
            udpPortEditRow.setVisibility(View.GONE);
            ipAddressDisplayRow.setVisibility(View.GONE);
            udpPortDisplayRow.setVisibility(View.GONE);
        }
    }
}
