/*
 * Builds the drone setup screen as an expandable list of rows, then keeps those rows' descriptions
 * current from preferences, the native video feed interface and the MAVLink drone state. onCreate
 * creates every row and wires callbacks that mostly open other setup activities, so all row fields
 * must be set before render runs. render, inherited from the periodic rendering base class,
 * rereads connection settings, rebuilds the list of video formats, and refills the diagnostics,
 * camera and compass rows. The resolution list object is shared with the radio button row and
 * refilled in place, and a per-format cache avoids rebuilding label strings when nothing has
 * changed.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.ignispixhawk.video_feed.SelectVideoSourceActivity;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.TextArrayRow;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;

public class MavlinkDroneSetupActivity extends PeriodicRenderingActivity {

    /**
     * Fetched once when the activity object is constructed and cast to the app's own application
     * type; render uses a local obtained through IgnisPixhawkApplication.getInstance() instead of
     * this field.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    LinkRow androidSettingsRow;
    LinkRow connectionRow;
    LinkRow videoFeedConnectionRow;
    TextArrayRow diagnosticsRow;
    Row statusRow;
    Row compassRow;
    LinkRow proceduresSetupRow;

    LinkRow workswellConfigRow;
    LinkRow nextvisionConfigRow;
    LinkRow advancedConfigurationRow;

    RadioButtonRow videoFeedInfoRow;
    /**
     * The same list object is handed to the radio button row in onCreate, and render clears and
     * refills it in place, so the row and this field always refer to one list.
     */
    ArrayList<String> videoFeedResolutions = new ArrayList<>();

    /**
     * Cache with one entry per native format index; entries are added as more formats appear but
     * are never removed, so it can be longer than the current format count.
     */
    ArrayList<VideoFormatDescription> videoFormatDescriptions = new ArrayList<>();

    /**
     * Reused for every status message line in render, reset with setLength(0) before each one, so
     * no new builder is created on each pass.
     */
    StringBuilder sb = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        // Every row field below is assigned here in onCreate because render dereferences all of
        // them without null checks.
        expandableRowListView = findViewById(R.id.mavlink_settings);

        androidSettingsRow = expandableRowListView.addLinkRow("Useful Android Settings", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkDroneSetupActivity.this, AndroidSettingsShortcutsActivity.class);
                startActivity(intent);
            }
        });
        androidSettingsRow.setDescription("Shortcuts to Bluetooth, Ethernet, and Hotspot settings");

        connectionRow = expandableRowListView.addLinkRow("MAVLink Connection", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkDroneSetupActivity.this, SelectMavlinkDeviceActivity.class);
                startActivity(intent);
            }
        });

        videoFeedConnectionRow = expandableRowListView.addLinkRow("Video Feed Connection", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkDroneSetupActivity.this, SelectVideoSourceActivity.class);
                startActivity(intent);
            }
        });

        // The index passed back to onSelect is used directly as a native format index; this only
        // lines up because render builds the options list in native index order, 0 to
        // getNumSupportedFormats() - 1.
        videoFeedInfoRow = expandableRowListView.addRadioButtonRow("Video Feed Resolution", videoFeedResolutions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                // The label text is ignored; width and height are read back from the native
                // interface for that index rather than parsed from the label string.
                int actualWidth = app.videoFeed.nativeInterface.getWidthOfFormat(index);
                int actualHeight = app.videoFeed.nativeInterface.getHeightOfFormat(index);

                // Store the selected format as the preferred video resolution
                app.preferences.videoHeightPref.set(actualHeight);
                app.preferences.videoWidthPref.set(actualWidth);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Returns null when the native selected index is past the end of the options, for
                // example when this is asked before render has filled the list.
                int currentlySelectedIndex = app.videoFeed.nativeInterface.getSelectedFormat();
                if (currentlySelectedIndex >= options.size()) {
                    return null;
                }
                return options.get(currentlySelectedIndex);
            }
        });

        statusRow = expandableRowListView.addDisplayRow("Status");

        diagnosticsRow = expandableRowListView.addTextArrayRow("Diagnostics", false);

        workswellConfigRow = expandableRowListView.addLinkRow("Workswell Mavlink Camera Config", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkDroneSetupActivity.this, WorkswellConfigActivity.class);
                startActivity(intent);
            }
        });

        nextvisionConfigRow = expandableRowListView.addLinkRow("NextVision IP Camera Config", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // A source type of 5 opens a fixed configuration page in the browser; a type of 3
                // derives the address from the saved RTSP URL; anything else only shows a toast.
                if (app.preferences.getVideoSourceType() == 5) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://192.168.144.203"));
                    startActivity(intent);
                }
                else if (app.preferences.getVideoSourceType() == 3) {
                    // Assume that if they have selected an IP address video source then that IP address is for
                    // the NextVision camera.

                    String rtspUrl = app.preferences.getVideoSource();

                    int firstColon = rtspUrl.indexOf(':', "rtsp://".length());
                    int startOfPort = firstColon;

                    String address;
                    // A result greater than 7 rules out both -1 (no port colon) and a colon right
                    // after the scheme; in the example above the address becomes substring(7, 14),
                    // "camhost".
                    if (startOfPort > "rtsp://".length()) {
                        address = rtspUrl.substring("rtsp://".length(), startOfPort);
                    }
                    else {
                        int startOfPath = rtspUrl.indexOf('/', "rtsp://".length());
                        address = rtspUrl.startsWith("rtsp://") ? rtspUrl.substring("rtsp://".length(), startOfPath > 0 ? startOfPath : rtspUrl.length()) : rtspUrl;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + address));
                    startActivity(intent);
                }
                else {
                    // Reached for every video source type other than 5 and 3, so no browser is
                    // opened in that case.
                    StaticApp.toast("You must select an RTSP video source from the NextVision camera");
                }
            }
        });

        compassRow = expandableRowListView.addTextArrayRow("Compass (Magnetometer)", false);

        compassRow.addButton("CALIBRATE COMPASS", -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only firmware types 0 and 1 open a calibration screen; any other value makes the
                // button do nothing.
                if (app.mavlinkDrone.firmwareType == 0) {
                    Intent intent = new Intent(MavlinkDroneSetupActivity.this, Px4CompassCalibrationActivity.class);
                    startActivity(intent);
                }
                else if (app.mavlinkDrone.firmwareType == 1) {
                    Intent intent = new Intent(MavlinkDroneSetupActivity.this, ArducopterCompassCalibrationActivity.class);
                    startActivity(intent);
                }
            }
        });

        proceduresSetupRow = expandableRowListView.addLinkRow("Automated Procedures", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // Unlike the compass button, every firmware type other than 1 is sent to the PX4
                // screen, including unknown values.
                if (app.mavlinkDrone.firmwareType == 1) {
                    Intent intent = new Intent(MavlinkDroneSetupActivity.this, ArducopterProceduresSetupActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MavlinkDroneSetupActivity.this, Px4ProceduresSetupActivity.class);
                    startActivity(intent);
                }
            }
        });
        proceduresSetupRow.setDescription("Low battery procedures, lost link procedures, and flight limits");

        advancedConfigurationRow = expandableRowListView.addLinkRow("Advanced configuration", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkDroneSetupActivity.this, MavlinkAdvancedConfigActivity.class);
                startActivity(intent);
            }
        });
        advancedConfigurationRow.setDescription("For system managers");
    }

    @Override
    protected void render() {
        // Shadows the app field for the rest of this method.
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

        // Taken once per render pass and used later to judge how recently a camera message
        // arrived.
        long now = System.currentTimeMillis();

        // The connection row's text and icon depend on the saved connection type: types 1 and 6
        // show the device name with the USB icon, 2 the device name with the Bluetooth icon, and
        // 3, 4 and 5 the IP icon.
        if (app.preferences.getPixhawkDeviceConnectionType() == 1) {
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.usbIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 2) {
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.bluetoothIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 3) {
            // A destination port of 0 makes the text say the port is autodetected, and an empty
            // destination address as well makes it say both IP and port are autodetected; the
            // local listen port is shown in all three variants.
            if (app.preferences.getPixhawkDestUdpPort() == 0) {
                if (app.preferences.getPixhawkDestUdpAddress().length() == 0) {
                    connectionRow.setDescription("Autodetect Drone IP and Port, listen on " + app.preferences.getPixhawkLocalUdpPort());
                }
                else {
                    connectionRow.setDescription(app.preferences.getPixhawkDestUdpAddress() + ": Autodetect port, listen on " + app.preferences.getPixhawkLocalUdpPort());
                }
            }
            else {
                connectionRow.setDescription(app.preferences.getPixhawkDestUdpAddress() + ":" + app.preferences.getPixhawkDestUdpPort() + " listen on " + app.preferences.getPixhawkLocalUdpPort());
            }
            connectionRow.setIcon(app.ipIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 4) {
            connectionRow.setDescription(app.preferences.getPixhawkDestUdpAddress() + ":" + app.preferences.getPixhawkDestUdpPort());
            connectionRow.setIcon(app.ipIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 5) {
            connectionRow.setDescription("Simulator");
            connectionRow.setIcon(app.ipIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 6) {
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.usbIcon);
        }
        else if (app.preferences.getPixhawkDeviceConnectionType() == 7) {
            // The MAVLink connection shares the USB serial device of the video feed
            if (app.preferences.getVideoSourceType() == 7) {
                connectionRow.setDescription(app.preferences.getVideoSource());
            }
            else {
                connectionRow.setDescription("No USB Serial connection selected for the video feed");
            }
            connectionRow.setIcon(app.usbIcon);
        }
        else {
            // Any connection type not matched above, including unset values, falls back to the
            // shared "no device selected" text and clears the icon.
            connectionRow.setDescription(Preferences.noDeviceSelectedForConnection);
            connectionRow.setIcon(null);
        }

        if (app.preferences.getVideoSourceType() == 1) {
            videoFeedConnectionRow.setIcon(app.usbIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else if (app.preferences.getVideoSourceType() == 3) {
            videoFeedConnectionRow.setIcon(app.ipIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else if (app.preferences.getVideoSourceType() == 4) {
            // Type 4 sets the row's image view directly to the file drawable and makes it visible,
            // instead of going through setIcon as the other branches do.
            videoFeedConnectionRow.icon.setImageResource(R.drawable.file_icon);
            videoFeedConnectionRow.icon.setVisibility(View.VISIBLE);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else if (app.preferences.getVideoSourceType() == 5) {
            videoFeedConnectionRow.setIcon(app.ipIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else if (app.preferences.getVideoSourceType() == 6) {
            videoFeedConnectionRow.setIcon(app.usbIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else if (app.preferences.getVideoSourceType() == 7) {
            videoFeedConnectionRow.setIcon(app.usbIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        }
        else {
            videoFeedConnectionRow.setIcon(null);
            videoFeedConnectionRow.setDescription("No video source selected");
        }

        // -------------------------------------------------------------------
        //  Video Feed Information
        // -------------------------------------------------------------------

        int numResolutions = app.videoFeed.nativeInterface.getNumSupportedFormats();

        // Cleared and refilled on every pass, so the options always match the formats the native
        // side reports right now; zero formats leaves the list empty.
        videoFeedResolutions.clear();

        for (int i = 0; i < numResolutions; i++) {
            int width = app.videoFeed.nativeInterface.getWidthOfFormat(i);
            int height = app.videoFeed.nativeInterface.getHeightOfFormat(i);
            int frameRatePeriodIn100NanoSecondIntervals = app.videoFeed.nativeInterface.getPeriodOfFormat(i);

            // Grows the cache lazily so index i always has an entry before it is read on the next
            // line.
            if (i >= videoFormatDescriptions.size()) {
                videoFormatDescriptions.add(new VideoFormatDescription());
            }
            VideoFormatDescription videoFormatDescription = videoFormatDescriptions.get(i);

            // The label is rebuilt only when width, height or period differ from the cached
            // values, so an unchanged format reuses its string across passes.
            if (videoFormatDescription.width != width ||
                videoFormatDescription.height != height ||
                videoFormatDescription.period != frameRatePeriodIn100NanoSecondIntervals) {

                if (frameRatePeriodIn100NanoSecondIntervals >= 1) {
                    // The period is in 100 ns units, so fps is 10,000,000 divided by it with
                    // integer division; a period of 333,333 gives 30 fps. A period below 1 would
                    // divide by zero or give nonsense, so only the size is shown then.
                    videoFormatDescription.stringForm = width + " x " + height + "      " + (10000000 / frameRatePeriodIn100NanoSecondIntervals) + " fps";
                } else {
                    videoFormatDescription.stringForm = width + " x " + height;
                }
                videoFormatDescription.width = width;
                videoFormatDescription.height = height;
                videoFormatDescription.period = frameRatePeriodIn100NanoSecondIntervals;
            }

            // Adds the cached string, which may have been built on an earlier pass.
            videoFeedResolutions.add(videoFormatDescription.stringForm);
        }

        // Hands the refilled list to the row and refreshes its description so the selected value
        // reflects the current native selection.
        videoFeedInfoRow.updateOptions(videoFeedResolutions);
        videoFeedInfoRow.updateDescription();

        // Only offer a choice when there is more than one format
        if (numResolutions <= 1) {
            videoFeedInfoRow.changeType(0);
        }
        else {
            videoFeedInfoRow.changeType(2);
        }

        // -------------------------------------------------------------------
        //  Drone Status and Diagnostics
        // -------------------------------------------------------------------

        statusRow.setDescription(app.mavlinkDrone.overallStatus());

        // A sensor counts only when its bit is set in present and enabled but clear in healthy;
        // with present 0b101, enabled 0b100 and healthy 0, only bit 2 qualifies, giving 1. The
        // loop runs over as many bits as sensorErrors has names.
        int numEnabledAndPresentAndUnhealthySensors = 0;
        for (int i = 0; i < app.mavlinkDrone.sensorErrors.length; i++) {
            if ((app.mavlinkDrone.sensorsPresent & (1 << i)) != 0) {
                if ((app.mavlinkDrone.sensorsEnabled & (1 << i)) != 0) {
                    if ((app.mavlinkDrone.sensorsHealthy & (1 << i)) == 0) {
                        numEnabledAndPresentAndUnhealthySensors++;
                    }
                }
            }
        }

        // The text lines are only written while the row is expanded, but the error count below is
        // computed on every pass because the collapsed description needs it.
        if (diagnosticsRow.expanded()) {
            // One counter runs across both loops, so status messages are placed in the lines right
            // after the sensor error lines.
            int row = 0;
            for (int i = 0; i < app.mavlinkDrone.sensorErrors.length; i++) {
                if ((app.mavlinkDrone.sensorsPresent & (1 << i)) != 0) {
                    if ((app.mavlinkDrone.sensorsEnabled & (1 << i)) != 0) {
                        if ((app.mavlinkDrone.sensorsHealthy & (1 << i)) == 0) {
                            diagnosticsRow.setText(row, app.mavlinkDrone.sensorErrors[i] + " error", diagnosticsRow.description.getTextSize(), -1,
                                    diagnosticsRow.description.getPaddingLeft(), diagnosticsRow.description.getPaddingTop(),
                                    diagnosticsRow.description.getPaddingRight(), diagnosticsRow.description.getPaddingBottom(), false, false);
                            row++;
                        }
                    }
                }
            }
            // Every stored status message is written on each pass, each starting with its
            // formatted date prefix.
            for (int i = 0; i < app.mavlinkDrone.allStatusMessages.size(); i++) {
                sb.setLength(0);
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).formattedDatePrefix);
                // The source prefix is chosen by matching system and component id: the flight
                // controller's system id with component 1 gets no prefix, the known gimbal and
                // camera get a name, and anything else gets its raw ids.
                if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfFlightController && app.mavlinkDrone.allStatusMessages.get(i).componentId == 1) {
                    // Messages from the flight controller get no source prefix
                }
                else if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfGimbal && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfGimbal) {
                    sb.append("Gimbal - ");
                }
                else if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfCamera && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfCamera) {
                    sb.append("Camera - ");
                }
                else {
                    // For example a message from system 1, component 154 that matches none of the
                    // known devices is shown as "1.154 - " followed by the text.
                    sb.append(app.mavlinkDrone.allStatusMessages.get(i).systemId);
                    sb.append(".");
                    sb.append(app.mavlinkDrone.allStatusMessages.get(i).componentId);
                    sb.append(" - ");
                }
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).message);
                diagnosticsRow.setText(row, sb.toString(), diagnosticsRow.description.getTextSize(), -1, diagnosticsRow.description.getPaddingLeft(), diagnosticsRow.description.getPaddingTop(), diagnosticsRow.description.getPaddingRight(), diagnosticsRow.description.getPaddingBottom(), false, false);
                row++;
            }
        }

        // When any present, enabled sensor is unhealthy the collapsed row shows the count;
        // otherwise it shows the drone's latest status text.
        if (numEnabledAndPresentAndUnhealthySensors > 0) {
            diagnosticsRow.setDescription(numEnabledAndPresentAndUnhealthySensors + " errors");
        }
        else {
            diagnosticsRow.setDescription(app.mavlinkDrone.statusText);
        }

        // -------------------------------------------------------------------
        //  Workswell Config
        // -------------------------------------------------------------------

        // Always provide a shortcut to the setup screen, and always indicate the status of the video feed
        if ((now - app.mavlinkDrone.lastTimeReceivedMavlinkStandardCameraMessage) < 2000) {   // We received some sort of mavlink message from the camera, in the last 2 seconds
            // Video is reported as received whenever the native packet reception percentage is
            // above zero; this check is only made if a camera message arrived within the last 2000
            // ms.
            if (app.videoFeed.nativeInterface.getPacketReceptionPercent() > 0) {
                workswellConfigRow.setDescription("Receiving Video");
            }
            else {
                workswellConfigRow.setDescription("No video feed");
            }
        }
        else {
            workswellConfigRow.setDescription("No Mavlink connection to camera");
        }

        // -------------------------------------------------------------------
        //  NextVision Config
        // -------------------------------------------------------------------

        String rtspUrl = app.preferences.getVideoSource();

        // For source type 5 the description is a fixed text; for type 3 it is built from the RTSP
        // URL, but only when the path ends in "/live0", "/live1" or "/video", a check the click
        // handler does not make.
        if (app.preferences.getVideoSourceType() == 5) { // the NextVision camera
            nextvisionConfigRow.setDescription("http://192.168.144.203      Username: admin      Password: microcam");
        }
        else if (app.preferences.getVideoSourceType() == 3 &&
                (rtspUrl.endsWith("/live0") || rtspUrl.endsWith("/live1") || rtspUrl.endsWith("/video"))) {  // the user may be trying to connect to the NextVision camera
            int firstColon = rtspUrl.indexOf(':', "rtsp://".length());
            int startOfPort = firstColon;

            String address;
            if (startOfPort > "rtsp://".length()) {
                address = rtspUrl.substring("rtsp://".length(), startOfPort);
            }
            else {
                int startOfPath = rtspUrl.indexOf('/', "rtsp://".length());
                address = rtspUrl.startsWith("rtsp://") ? rtspUrl.substring("rtsp://".length(), startOfPath > 0 ? startOfPath : rtspUrl.length()) : rtspUrl;
            }

            nextvisionConfigRow.setDescription("http://" + address + "      Username: admin      Password: microcam");
        }
        else {
            // Covers every other source type, and also type 3 URLs whose path does not end in one
            // of the three suffixes.
            nextvisionConfigRow.setDescription("You must select an RTSP video stream from the NextVision camera");
        }

        // -------------------------------------------------------------------
        //  Compass Status
        // -------------------------------------------------------------------

        if (app.mavlinkDrone.isConnected()) {
            // Bit 4 of the health flags is the magnetometer
            if ((app.mavlinkDrone.sensorsHealthy & 4L) == 0) {
                // Health is only judged while the drone is connected, so flags left from an
                // earlier connection are not shown as an error.
                compassRow.setDescription("Magnetometer error");
            }
            else {
                compassRow.setDescription("Normal");
            }
        }
        else {
            // Clears the description when disconnected rather than leaving the last compass status
            // on screen.
            compassRow.setDescription(null);
        }
    }
}
