/*
 * Shows a list of video sources to pick from and saves the chosen one to the shared preferences.
 * onCreate inflates the layout and finds the expandable list. render then rebuilds the rows on
 * each call, reusing rows made earlier and rewriting their text along with the click callbacks
 * that hold each source's type, source string, packed IPv4 address and port. Clicking a row writes
 * those four values into the preferences and closes the screen. The custom settings handler opens
 * a separate editor, and render re-reads the preferences on every call.
 */
package com.garleno.ignispixhawk.video_feed;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;

public class SelectVideoSourceActivity extends PeriodicRenderingActivity
{
    /**
     * Rows are matched to connectionClickCallbacks by position: render appends a row and its
     * callback together, so row i uses the callback at index i.
     */
    private ExpandableRowListView connectionsList;
    /**
     * Looked up on the first render and kept after that.
     */
    private UsbManager usbManager = null;

    // One click callback per row, reused and updated on every render
    private ArrayList<ConnectionLinkRowCallback> connectionClickCallbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_usb_camera);

        // render reads this field, so it relies on onCreate having run first.
        connectionsList = (ExpandableRowListView) findViewById(R.id.usb_connections_list);
    }

    @Override
    protected void render()
    {
        if (usbManager == null)
        {
            usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
        }

        // Create and/or update list entries
        ConnectionLinkRowCallback callback;
        LinkRow linkRow;
        // Position of the next row to fill. Each block below that shows a row uses one slot and
        // advances it; any rows past the final value are hidden at the end.
        int index = 0;

        // Row for no device
        {
            String devName = "No Video Feed";
            String currentVideoSource = Preferences.noDeviceSelectedForConnection;
            // A row is created only the first time this position is reached. Later renders reuse
            // it and only rewrite its contents. The callback is appended at the same moment, so
            // its list index matches the row's.
            if (connectionsList.rows.size() <= index)
            {
                // Type 0 with a zero address and port stands for the no-feed choice; the source
                // string is the preferences' no-device constant.
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(0, currentVideoSource, 0, 0));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            // Rows are read back by position; the cast relies on each row at these positions being
            // a link row added by this method.
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            // The row keeps a reference to this callback object, so changing its fields here
            // changes what a click stores without registering a new listener.
            callback.type = 0;
            callback.source = currentVideoSource;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            // This clears the icon set when the row was created, so after every render this row
            // shows no icon.
            linkRow.setIcon(null);
            linkRow.setDescription("Disable video feed");
            index++;
        }

        // Row for the custom connection
        {
            Preferences preferences = StaticApp.getInstance().preferences;
            String devName = "Custom Connection";
            // The custom row appears only when the saved custom type is 5 or 3. For any other
            // value, no slot is used and every later row moves up one position, taking over the
            // previous row objects and callbacks.
            if (preferences.customVideoSourceType.get() == 5)
            {
                int ipAddress = preferences.customVideoSourceIp.get();
                int port = preferences.customVideoSourcePort.get();
                // The packed address keeps the first octet in the top byte, so each shift and 0xff
                // mask pulls out one octet in order. For example, 0xC0A82B01 gives 192.168.43.1.
                // The mask also drops the sign bits that >> copies in when the first octet is 128
                // or more.
                String sourceDescription = "Skyline Relay video server at " + ((ipAddress >> 24) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." +
                        ((ipAddress >> 0) & 0xff) + ":" + port;
                if (connectionsList.rows.size() <= index)
                {
                    connectionClickCallbacks.add(new ConnectionLinkRowCallback(5, sourceDescription, ipAddress, port));
                    linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                    linkRow.hideArrow();
                    linkRow.setIcon(StaticApp.getInstance().ipIcon);
                }
                linkRow = (LinkRow) connectionsList.rows.get(index);
                callback = connectionClickCallbacks.get(index);
                callback.type = 5;
                callback.source = sourceDescription;
                callback.ipAddress = ipAddress;
                callback.port = port;
                linkRow.setVisibility(View.VISIBLE);
                linkRow.setTitle(devName);
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
                linkRow.setDescription(sourceDescription);
                index++;
            } else
            {
                // For type 3, the saved source string is used as the description as is, rather
                // than being built from the address and port.
                if (preferences.customVideoSourceType.get() == 3)
                {
                    String sourceDescription = preferences.customVideoSource.get();
                    int ipAddress = preferences.customVideoSourceIp.get();
                    int port = preferences.customVideoSourcePort.get();
                    if (connectionsList.rows.size() <= index)
                    {
                        connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                        linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                        linkRow.hideArrow();
                        linkRow.setIcon(StaticApp.getInstance().ipIcon);
                    }
                    linkRow = (LinkRow) connectionsList.rows.get(index);
                    callback = connectionClickCallbacks.get(index);
                    callback.type = 3;
                    callback.source = sourceDescription;
                    callback.ipAddress = ipAddress;
                    callback.port = port;
                    linkRow.setVisibility(View.VISIBLE);
                    linkRow.setTitle(devName);
                    linkRow.setIcon(StaticApp.getInstance().ipIcon);
                    linkRow.setDescription(sourceDescription);
                    index++;
                }
            }
        }

        // Row for the Herelink hotspot connection
        {
            String devName = "Connected to a NW Blue Controller / Herelink Hotspot running Contrast App";
            // The same port appears in the description string and in the callback, so the two
            // agree.
            int SERVER_PORT = 32423;
            String sourceDescription = "Skyline Relay video server at " + 192 + "." + 168 + "." + 43 + "." + 1 + ":" + SERVER_PORT;
            int ipAddress = 192;
            ipAddress = (ipAddress << 8) | 168;
            ipAddress = (ipAddress << 8) | 43;
            ipAddress = (ipAddress << 8) | 1;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(5, sourceDescription, ipAddress, SERVER_PORT));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 5;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = SERVER_PORT;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Row for the Herelink video source
        {
            String devName = "This app is running on a NW Blue Controller / Herelink, HDMI video";
            // Type 3 rows carry the full RTSP URL as their source, and also store the address and
            // port separately.
            String sourceDescription = "rtsp://" + 192 + "." + 168 + "." + 0 + "." + 10 + ":" + 8554 + "/H264Video";
            int ipAddress = 192;
            ipAddress = (ipAddress << 8) | 168;
            ipAddress = (ipAddress << 8) | 0;
            ipAddress = (ipAddress << 8) | 10;
            int port = 8554;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 3;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = port;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Row for the Trip Ethernet video
        {
            String devName = "Nextvision TRIP Ethernet video";
            String sourceDescription = "rtsp://" + 192 + "." + 168 + "." + 144 + "." + 203 + ":" + 8554 + "/video";
            int ipAddress = 192;
            ipAddress = (ipAddress << 8) | 168;
            ipAddress = (ipAddress << 8) | 144;
            ipAddress = (ipAddress << 8) | 203;
            int port = 8554;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 3;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = port;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Row for the Astro Mapping Kit video
        {
            String devName = "Astro Mapping Kit";
            // Uses port 8553 and path /stream1, unlike the 8554 of the other RTSP rows.
            String sourceDescription = "rtsp://" + 192 + "." + 168 + "." + 144 + "." + 20 + ":" + 8553 + "/stream1";
            int ipAddress = 192;
            ipAddress = (ipAddress << 8) | 168;
            ipAddress = (ipAddress << 8) | 144;
            ipAddress = (ipAddress << 8) | 20;
            int port = 8553;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 3;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = port;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Row for the visible video
        {
            String devName = "Workswell Visible Camera";
            // Shares its address and port with the next row; only the URL path differs.
            String sourceDescription = "rtsp://" + 10 + "." + 0 + "." + 0 + "." + 230 + ":" + 8554 + "/visible";
            int ipAddress = 10;
            ipAddress = (ipAddress << 8) | 0;
            ipAddress = (ipAddress << 8) | 0;
            ipAddress = (ipAddress << 8) | 230;
            int port = 8554;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 3;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = port;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Row for the thermal video
        {
            String devName = "Workswell Thermal Camera";
            // Differs from the row above only in the /thermal path; both rows store the same
            // address and port.
            String sourceDescription = "rtsp://" + 10 + "." + 0 + "." + 0 + "." + 230 + ":" + 8554 + "/thermal";
            int ipAddress = 10;
            ipAddress = (ipAddress << 8) | 0;
            ipAddress = (ipAddress << 8) | 0;
            ipAddress = (ipAddress << 8) | 230;
            int port = 8554;
            if (connectionsList.rows.size() <= index)
            {
                connectionClickCallbacks.add(new ConnectionLinkRowCallback(3, sourceDescription, ipAddress, port));
                linkRow = connectionsList.addLinkRow(devName, connectionClickCallbacks.get(index));
                linkRow.hideArrow();
                linkRow.setIcon(StaticApp.getInstance().ipIcon);
            }
            linkRow = (LinkRow) connectionsList.rows.get(index);
            callback = connectionClickCallbacks.get(index);
            callback.type = 3;
            callback.source = sourceDescription;
            callback.ipAddress = ipAddress;
            callback.port = port;
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setTitle(devName);
            linkRow.setIcon(StaticApp.getInstance().ipIcon);
            linkRow.setDescription(sourceDescription);
            index++;
        }

        // Hide visibility for unused rows
        while (index < connectionsList.rows.size())
        {
            // Rows left over from an earlier render that used more slots, such as one where the
            // custom row existed, are hidden with GONE so they take no space. They stay in the
            // list, so a later render can reuse them.
            connectionsList.rows.get(index).setVisibility(View.GONE);
            index++;
        }
    }

    /**
     * Opens the custom source editor. Because render reads the custom type, address, port and
     * source on each call, saved changes reach the custom row on a later render.
     */
    public void onClickCustomSettings(View view)
    {
        Intent intent = new Intent(this, EditCustomVideoSourceActivity.class);
        startActivity(intent);
    }

    /**
     * Click handler for one row. render overwrites its public fields on each pass, so a click
     * stores the values set by the latest render.
     */
    private class ConnectionLinkRowCallback extends LinkRowCallbacks
    {
        public int type;
        public String source;
        public int ipAddress;
        public int port;

        public ConnectionLinkRowCallback(int type, String source, int ipAddress, int port)
        {
            this.type = type;
            this.source = source;
            this.ipAddress = ipAddress;
            this.port = port;
        }

        public ConnectionLinkRowCallback() // Default device
        {
            this.type = 0;
            // Placeholder values for a callback made without arguments: type 0, zero address and
            // port.
            this.source = "No device selected";
            this.ipAddress = 0;
            this.port = 0;
        }

        @Override
        public void onClick()
        {
            StaticApp staticApp = StaticApp.getInstance();
            // All four values are written before closing, so the stored source, type, address and
            // port come from the same row.
            staticApp.preferences.setVideoSource(source);
            staticApp.preferences.setVideoSourceType(type);
            staticApp.preferences.videoSourceIp.set(ipAddress);
            staticApp.preferences.videoSourcePort.set(port);
            // Returns from the selection screen once the choice is stored.
            SelectVideoSourceActivity.this.finish();
        }
    }
}
