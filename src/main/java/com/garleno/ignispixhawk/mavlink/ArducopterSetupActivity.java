/*
 * Builds the ArduCopter setup screen as a list of expandable rows and keeps their text in step
 * with the connected drone. onCreate adds the rows in order: link rows that open other activities,
 * a radio row for the video resolution, display rows for status, diagnostics, compass and firmware
 * version, a panel of preflight calibration buttons, and radio rows for the battery and EKF
 * failsafe procedures. Each procedure row maps option strings to numeric parameter values:
 * onSelect writes a desired value, and getCurrentValue reads back the last value received. render
 * rebuilds descriptions, icons, the resolution list and the diagnostics log from preferences, the
 * native video interface and mavlinkDrone. The option strings are instance fields, and selections
 * are matched by reference to those same String objects.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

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

import java.util.ArrayList;

/**
 * Each time render runs, it rewrites row descriptions from live state; onCreate only builds the
 * rows and wires their callbacks.
 */
public class ArducopterSetupActivity extends PeriodicRenderingActivity {
    /**
     * Read by the video resolution callbacks; render instead uses a local app from
     * IgnisPixhawkApplication.getInstance(), which hides this field inside that method.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    // Stuff that's just for creating and rendering
    // video feed resolutions
    ArrayList<String> videoFeedResolutions = new ArrayList<>();
    /**
     * Cache that runs parallel to videoFeedResolutions above. Entry i holds the last width, height
     * and period seen for native format i and the label built from them, so the label string is
     * rebuilt only when one of those three changes. The list only grows; when fewer formats are
     * reported, the extra entries are kept but not shown.
     */
    ArrayList<VideoFormatDescription> videoFormatDescriptions = new ArrayList<>();
    ExpandableRowListView expandableRowListView;
    LinkRow connectionRow;
    LinkRow videoFeedConnectionRow;
    RadioButtonRow videoFeedInfoRow;
    Row statusRow;
    TextArrayRow diagnosticsRow;
    Row flightControllerFirmwareVersion;
    Row compassRow;
    Row preflightCalibrationRow;
    /**
     * Expandable row whose contents are a vertical stack of buttons, each starting one preflight
     * calibration routine on the drone. It has no state beyond its views, and render never touches
     * it.
     */
    private class PreflightCalibrationRow extends Row {
        /**
         * Holds the buttons so they stack vertically inside the row's inherited contents view.
         */
        private LinearLayout buttonContainer;

        /**
         * Builds the container first and attaches it to contents, then adds the buttons in the
         * order they appear on screen.
         */
        PreflightCalibrationRow(Context context, ExpandableRowListView controller) {
            super(context, controller, 2, "Preflight Calibration");
            setDescription("Commands to redo the preflight calibration");

            // expandWide is the inherited layout params, reused so the container and every button
            // span the row's width.
            buttonContainer = new LinearLayout(context);
            buttonContainer.setLayoutParams(expandWide);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            contents.addView(buttonContainer);

            {
                // Each button block below repeats this pattern: shared drawable, white text, and a
                // size read from the button_text_size dimension in pixel units. Only the label and
                // the drone method differ, so a new calibration is added by copying a block and
                // changing those two.
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Gyro Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drone is looked up at click time, not when the button is built, so
                        // the click reaches whatever mavlinkDrone the application holds at that
                        // moment. Nothing here checks whether a vehicle is connected.
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightGyroCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Gyro Temperature Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightGyroTempCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Magnetometer Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightMagnetometerCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Ground Pressure Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightGroundPressureCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Remote Control Radio Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightRemoteControlRadioCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Remote Control Trim Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightRemoteControlTrimCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Accelerometer Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightAccelerometerCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Accelerometer Board Level Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightAccelerometerBoardLevelCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Accelerometer Temperature Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightAccelerometerTemperatureCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Simple Accelerometer Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightAccelerometerSimpleCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Compass/Motor Interference Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightCompassMotorInterferenceCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Airspeed Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightAirspeedCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start ESC Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightEscCalibration();
                    }
                });
                buttonContainer.addView(b);
            }

            {
                Button b = new Button(context);
                b.setBackgroundResource(R.drawable.button);
                b.setLayoutParams(expandWide);
                b.setTextColor(Color.argb(255, 255, 255, 255));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
                b.setText("Start Barometer Temperature Calibration");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IgnisPixhawkApplication.getInstance().mavlinkDrone.startPreflightBarometerTemperatureCalibration();
                    }
                });
                buttonContainer.addView(b);
            }
        }
    }
    /**
     * The three procedure rows are kept as fields because render reads their current value and
     * rewrites their descriptions each time it runs.
     */
    RadioButtonRow lowBatteryProcedureRow;
    RadioButtonRow criticalBatteryProcedureRow;
    RadioButtonRow ekfFailsafeProcedureRow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the list view with id mavlink_settings, or the findViewById call
        // below returns null and every row creation fails.
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = findViewById(R.id.mavlink_settings);

        // Rows are added in the order they are listed here. Link rows only launch another
        // activity; this screen reads their effects back from preferences in render.
        connectionRow = expandableRowListView.addLinkRow("MAVLink Connection", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ArducopterSetupActivity.this, SelectMavlinkDeviceActivity.class);
                startActivity(intent);
            }
        });

        videoFeedConnectionRow = expandableRowListView.addLinkRow("Video Feed Connection", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ArducopterSetupActivity.this, SelectVideoSourceActivity.class);
                startActivity(intent);
            }
        });

        // The options list handed in is the videoFeedResolutions field itself, which render clears
        // and refills before calling updateOptions. The row therefore starts with no options until
        // render has run.
        videoFeedInfoRow = expandableRowListView.addRadioButtonRow("Video Feed Resolution", videoFeedResolutions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int i, String option) {

                // Index i is taken as the native format index, which holds because render builds
                // the option list in native format order, one entry per format. The chosen size is
                // saved to preferences, height first, then width.
                int width = app.videoFeed.nativeInterface.getWidthOfFormat(i);
                int height = app.videoFeed.nativeInterface.getHeightOfFormat(i);
                app.preferences.videoHeightPref.set(height);
                app.preferences.videoWidthPref.set(width);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Returns null when the native selected index has no matching label, for example
                // while the list is still empty before the first render.
                int idx = app.videoFeed.nativeInterface.getSelectedFormat();
                if ( idx >= options.size() )
                    return null;
                else
                    return options.get(idx);
            }
        });

        statusRow = expandableRowListView.addDisplayRow("Status");

        diagnosticsRow = expandableRowListView.addTextArrayRow("Diagnostics", false);

        compassRow = expandableRowListView.addTextArrayRow("Compass", false);

        compassRow.addButton("CALIBRATE COMPASS", ViewGroup.LayoutParams.MATCH_PARENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArducopterSetupActivity.this, ArducopterCompassCalibrationActivity.class);
                startActivity(intent);
            }
        });

        // The custom row is built directly and appended to the list's rows, after the compass row
        // and before the battery procedure rows.
        preflightCalibrationRow = new PreflightCalibrationRow(this, expandableRowListView);
        expandableRowListView.rows.add(preflightCalibrationRow);

        {
            // The display order of options does not follow the parameter values: smartRtlOrLand is
            // listed fourth but stored as 4, and smartRtlOrRtl is listed fifth but stored as 3.
            // For this reason onSelect maps by option string and does not use index i.
            ArrayList<String> options = new ArrayList<>();
            options.add(doNothing);
            options.add(land);
            options.add(rtl);
            options.add(smartRtlOrLand);
            options.add(smartRtlOrRtl);
            options.add(terminate);
            lowBatteryProcedureRow = expandableRowListView.addRadioButtonRow("Low Battery Procedure", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int i, String option) {
                    Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure;
                    // Comparison uses == on purpose, so a match happens only when the row passes
                    // back the same String objects added above; an equal string from anywhere else
                    // would match nothing and write nothing.
                    if (option == doNothing) {
                        param.setDesiredValueFloat(0.0f);
                    } else if (option == land) {
                        param.setDesiredValueFloat(1.0f);
                    } else if (option == rtl) {
                        param.setDesiredValueFloat(2.0f);
                    } else if (option == smartRtlOrLand) {
                        // Example: picking "Return to Launch via simplified flight path, or
                        // Land..." sends 4.0f, while the option after it sends 3.0f.
                        param.setDesiredValueFloat(4.0f);
                    } else if (option == smartRtlOrRtl) {
                        param.setDesiredValueFloat(3.0f);
                    } else if (option == terminate) {
                        param.setDesiredValueFloat(5.0f);
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // A receive time of 0 is treated as the parameter not yet being read from the
                    // vehicle, so null is returned rather than a guess.
                    if ( IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure.getLastTimeReceivedValue() == 0)
                        return null;
                    else {
                        float val = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure.getLastValueFloat();
                        // The float is compared to exact whole numbers. Any value outside 0 to 5,
                        // such as 6 or 2.5, gives null, so no option is shown for it.
                        if ( val == 0)
                            return doNothing;
                        else if ( val == 1 )
                            return land;
                        else if ( val == 2 )
                            return rtl;
                        else if ( val == 3 )
                            return smartRtlOrRtl;
                        else if ( val == 4 )
                            return smartRtlOrLand;
                        else if ( val == 5 )
                            return terminate;
                        else
                            return null;
                    }
                }
            });

            // Opens the screen where the low battery triggers are edited; render summarises those
            // triggers in this row's description.
            lowBatteryProcedureRow.addButton("Adjust trigger conditions", ViewGroup.LayoutParams.MATCH_PARENT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ArducopterSetupActivity.this, ArducopterLowBatteryProcedureTriggersSetupActivity.class);
                    startActivity(intent);
                }
            });
        }

        {
            ArrayList<String> options = new ArrayList<>();
            options.add(doNothing);
            options.add(land);
            options.add(rtl);
            options.add(smartRtlOrLand);
            options.add(smartRtlOrRtl);
            options.add(terminate);
            // Same options and value mapping as the low battery row, applied to the
            // criticalBatteryProcedure parameter.
            criticalBatteryProcedureRow = expandableRowListView.addRadioButtonRow("Critical Battery Procedure", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int i, String option) {
                    Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure;
                    if (option == doNothing) {
                        param.setDesiredValueFloat(0.0f);
                    } else if (option == land) {
                        param.setDesiredValueFloat(1.0f);
                    } else if (option == rtl) {
                        param.setDesiredValueFloat(2.0f);
                    } else if (option == smartRtlOrLand) {
                        param.setDesiredValueFloat(4.0f);
                    } else if (option == smartRtlOrRtl) {
                        param.setDesiredValueFloat(3.0f);
                    } else if (option == terminate) {
                        param.setDesiredValueFloat(5.0f);
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // As with the low battery row, null until the vehicle has reported the
                    // parameter, and null for any value outside 0 to 5.
                    if ( IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure.getLastTimeReceivedValue() == 0)
                        return null;
                    else {
                        float val = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure.getLastValueFloat();
                        if ( val == 0)
                            return doNothing;
                        else if ( val == 1 )
                            return land;
                        else if ( val == 2 )
                            return rtl;
                        else if ( val == 3 )
                            return smartRtlOrRtl;
                        else if ( val == 4 )
                            return smartRtlOrLand;
                        else if ( val == 5 )
                            return terminate;
                        else
                            return null;
                    }
                }
            });

            // Opens the separate trigger setup activity for the critical battery thresholds.
            criticalBatteryProcedureRow.addButton("Adjust trigger conditions", ViewGroup.LayoutParams.MATCH_PARENT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ArducopterSetupActivity.this, ArducopterCriticalBatteryProcedureTriggersSetupActivity.class);
                    startActivity(intent);
                }
            });
        }

        {
            // Only three choices are offered, listed as althold, land, landEvenInStabilize, which
            // map to values 2, 1 and 3. No option maps to 0.
            ArrayList<String> options = new ArrayList<>();
            options.add(althold);
            options.add(land);
            options.add(landEvenInStabilize);
            ekfFailsafeProcedureRow = expandableRowListView.addRadioButtonRow("EKF Failsafe Procedure", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int i, String option) {
                    Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.ekfFailsafeProcedure;
                    // Matches by reference like the battery rows; any other string leaves the
                    // parameter unchanged.
                    if (option == althold) {
                        param.setDesiredValueFloat(2.0f);
                    } else if (option == land) {
                        param.setDesiredValueFloat(1.0f);
                    } else if (option == landEvenInStabilize) {
                        param.setDesiredValueFloat(3.0f);
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    if ( IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.ekfFailsafeProcedure.getLastTimeReceivedValue() == 0)
                        return null;
                    else {
                        float val = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.ekfFailsafeProcedure.getLastValueFloat();
                        // A reported value of 0, or any value other than 1, 2 or 3, returns null,
                        // so no option appears selected.
                        if ( val == 1 )
                            return land;
                        else if ( val == 2 )
                            return althold;
                        else if ( val == 3 )
                            return landEvenInStabilize;
                        else
                            return null;
                    }
                }
            });

            // Added as static text, so render only has to refresh this row's description through
            // updateDescription.
            ekfFailsafeProcedureRow.addText("Procedure to take when GPS or compass error occurs.");
        }

        // The returned row is not kept, because render never updates it; its description is set
        // once here.
        expandableRowListView.addLinkRow("Advanced flight controller configuration", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ArducopterSetupActivity.this, ArducopterAdvancedConfigActivity.class);
                startActivity(intent);
            }
        }).setDescription("Don't mess with this unless you know what you're doing");

        // Added last, so it appears at the bottom; render fills it from
        // mavlinkDrone.flightSwVersion.
        flightControllerFirmwareVersion = expandableRowListView.addDisplayRow("Flight controller firmware version");
    }

    @Override
    protected void render() {
        // This local app hides the field of the same name for the rest of render.
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

        long curTime = System.currentTimeMillis();


        // Render connection stuff
        if ( app.preferences.getPixhawkDeviceConnectionType() == 1 ) {
            // Connection types 1 and 6 both show the saved device name with the USB icon, type 2
            // the name with the Bluetooth icon, and type 3 the destination as address:port with
            // the IP icon. For any other type the row keeps whatever it showed last.
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.usbIcon);
        } else if ( app.preferences.getPixhawkDeviceConnectionType() == 2 ) {
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.bluetoothIcon);
        } else if ( app.preferences.getPixhawkDeviceConnectionType() == 3 ) {
            connectionRow.setDescription(app.preferences.getPixhawkDestUdpAddress()+":"+app.preferences.getPixhawkDestUdpPort());
            connectionRow.setIcon(app.ipIcon);
        } else if ( app.preferences.getPixhawkDeviceConnectionType() == 6 ) {
            connectionRow.setDescription(app.preferences.getPixhawkDeviceName());
            connectionRow.setIcon(app.usbIcon);
        }

        // Unlike the connection row, every video source type other than 1 or 3 clears the icon and
        // shows a placeholder, so a stale source is never left on screen.
        if ( app.preferences.getVideoSourceType() == 1 ) {
            videoFeedConnectionRow.setIcon(app.usbIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        } else if ( app.preferences.getVideoSourceType() == 3 ) {
            videoFeedConnectionRow.setIcon(app.ipIcon);
            videoFeedConnectionRow.setDescription(app.preferences.getVideoSource());
        } else {
            videoFeedConnectionRow.setIcon(null);
            videoFeedConnectionRow.setDescription("No video source selected");
        }


        // Relabels the formats from the native interface each time render runs, so the options
        // follow any change in what the video source reports.
        int nDifferentResolutions = app.videoFeed.nativeInterface.getNumSupportedFormats();
        // The list is cleared in place, not replaced, because the radio row was given this exact
        // list object in onCreate.
        this.videoFeedResolutions.clear();
        for ( int i = 0; i < nDifferentResolutions; i++ ) {
            int width = app.videoFeed.nativeInterface.getWidthOfFormat( i );
            int height = app.videoFeed.nativeInterface.getHeightOfFormat( i );
            int frameTime = app.videoFeed.nativeInterface.getPeriodOfFormat( i );

            // Grows the cache by one entry when a format index appears for the first time; entries
            // are never removed.
            if ( i >= videoFormatDescriptions.size() )
                videoFormatDescriptions.add(new VideoFormatDescription());

            VideoFormatDescription videoFormatDescription = videoFormatDescriptions.get(i);

            // The label is rebuilt only when width, height or period changed since the last
            // render; otherwise the cached string is reused.
            if ( videoFormatDescription.width != width || videoFormatDescription.height != height || videoFormatDescription.period != frameTime ) {
                // The rate is 10,000,000 divided by the period, using integer division. Example:
                // width 1280, height 720, period 333333 gives "1280x720      30 fps", since
                // 10,000,000 / 333,333 = 30.
                videoFormatDescription.stringForm = ""+width+"x"+height+"      "+10*1000*1000/frameTime+" fps";
                videoFormatDescription.width = width;
                videoFormatDescription.height = height;
                videoFormatDescription.period = frameTime;
            }

            this.videoFeedResolutions.add(videoFormatDescription.stringForm);
        }
        // The refilled list is pushed to the row first, and then its description is refreshed, so
        // the description reflects the new labels.
        videoFeedInfoRow.updateOptions(videoFeedResolutions);
        videoFeedInfoRow.updateDescription();

        statusRow.setDescription(app.mavlinkDrone.overallStatus());
        diagnosticsRow.setDescription(app.mavlinkDrone.statusText);
        // Per-message lines are only built while the row is expanded; when collapsed, only the
        // latest statusText is shown as the description.
        if ( diagnosticsRow.expanded() ) {
            for ( int i = 0; i < app.mavlinkDrone.allStatusMessages.size(); i++ ) {
                // The single StringBuilder field is reused for every line, so it is reset before
                // each message.
                sb.setLength(0);
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).formattedDatePrefix);
                // Chooses a source prefix. Component 1 of the flight controller's system gets
                // none. The gimbal and camera get a name only when both system and component IDs
                // match. Any other source is shown as "system.component - ", for example "2.5 - "
                // before the text.
                if ( app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfFlightController && app.mavlinkDrone.allStatusMessages.get(i).componentId == 1 ) {
                    // Messages from the flight controller's autopilot get no source prefix
                } else if ( app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfGimbal && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfGimbal ) {
                    sb.append("Gimbal - ");
                } else if ( app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfCamera && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfCamera ) {
                    sb.append("Camera - ");
                } else {
                    sb.append(app.mavlinkDrone.allStatusMessages.get(i).systemId);
                    sb.append(".");
                    sb.append(app.mavlinkDrone.allStatusMessages.get(i).componentId);
                    sb.append(" - ");
                }
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).message);
                // Line i of the row is overwritten in place, with text size and padding copied
                // from the row's own description view so the log lines match it.
                diagnosticsRow.setText(i, sb.toString(), diagnosticsRow.description.getTextSize(), ViewGroup.LayoutParams.MATCH_PARENT, diagnosticsRow.description.getPaddingLeft(), diagnosticsRow.description.getPaddingTop(), diagnosticsRow.description.getPaddingRight(), diagnosticsRow.description.getPaddingBottom(), false, false);
            }
        }
        flightControllerFirmwareVersion.setDescription(app.mavlinkDrone.flightSwVersion);

        {
            // The description depends on the row's current value, so it is left empty until the
            // procedure parameter has been received and maps to a known option.
            String procedureStr = lowBatteryProcedureRow.getCurrentValue();
            if ( procedureStr == null ) {
                lowBatteryProcedureRow.setDescription(null);
            } else {
                // The values are read before their receive times are checked. They are only used
                // in the branches below, once all three parameters have been received.
                float batteryVoltage = app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat();
                float batteryTime = app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
                float batteryMAH = app.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastValueFloat();

                // If any of voltage, timer or capacity has never been received, the summary shows
                // the procedure with unknown trigger conditions rather than mixing real and
                // default values.
                if ( app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastTimeReceivedValue() == 0 ) {
                    lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_unknown_conditions, procedureStr));
                } else if ( batteryVoltage == 0 || batteryTime == 0) {
                    if ( batteryMAH == 0 ) {
                        lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_no_condition, procedureStr));
                    } else {
                        lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_capacity_condition, StaticApp.getStr(R.string.format_mah, batteryMAH), procedureStr));
                    }
                } else {
                    // Both voltage and timer are set. Example: 10.5 V, timer 10, 0 mAh uses the
                    // voltage-only format with the volts text, the formatted time and the
                    // procedure; a non-zero mAh adds the capacity as well.
                    if ( batteryMAH == 0 ) {
                        lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_voltage_condition, StaticApp.getStr(R.string.format_volts, batteryVoltage), app.unitFormatter.formatTime(batteryTime), procedureStr));
                    } else {
                        lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_voltage_and_capacity_condition, StaticApp.getStr(R.string.format_volts, batteryVoltage), app.unitFormatter.formatTime(batteryTime), StaticApp.getStr(R.string.format_mah, batteryMAH), procedureStr));
                    }
                }
            }
        }


        {
            // Same four-way summary as the low battery row, using the critical voltage and
            // capacity parameters and the same format strings.
            String procedureStr = criticalBatteryProcedureRow.getCurrentValue();
            if ( procedureStr == null ) {
                criticalBatteryProcedureRow.setDescription(null);
            } else {
                float batteryVoltage = app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastValueFloat();
                // The time condition here reads the lowBatteryTimer parameter, the same one used
                // by the low battery row.
                float batteryTime = app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
                float batteryMAH = app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastValueFloat();

                // Any of the three parameters still unreceived gives the unknown-conditions
                // wording, as in the low battery row.
                if ( app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastTimeReceivedValue() == 0 ) {
                    criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_unknown_conditions, procedureStr));
                } else if ( batteryVoltage == 0 || batteryTime == 0) {
                    if ( batteryMAH == 0 ) {
                        criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_no_condition, procedureStr));
                    } else {
                        criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_capacity_condition, StaticApp.getStr(R.string.format_mah, batteryMAH), procedureStr));
                    }
                } else {
                    if ( batteryMAH == 0 ) {
                        criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_voltage_condition, StaticApp.getStr(R.string.format_volts, batteryVoltage), app.unitFormatter.formatTime(batteryTime), procedureStr));
                    } else {
                        criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_voltage_and_capacity_condition, StaticApp.getStr(R.string.format_volts, batteryVoltage), app.unitFormatter.formatTime(batteryTime), StaticApp.getStr(R.string.format_mah, batteryMAH), procedureStr));
                    }
                }
            }
        }


        // The EKF row shows no extra conditions, so it only refreshes its description from its
        // current value.
        ekfFailsafeProcedureRow.updateDescription();
    }


    /**
     * These strings are the option labels and also the keys compared by reference in onSelect and
     * returned from getCurrentValue. They are instance fields, so they are set at construction,
     * before onCreate builds the option lists from them.
     */
    String doNothing = "Do Nothing";
    String land = "Land";
    String rtl = "Return to Launch, or Land if there's no GPS signal";
    String smartRtlOrLand = "Return to Launch via simplified flight path, or Land if the path is too complex or if there's no GPS signal";
    String smartRtlOrRtl = "Return to Launch via simplified flight path, or Return to Launch directly if the path is too complex, or Land if there's no GPS signal";
    String terminate = "Disarm motors (WARNING: This will cause it to crash)";

    /**
     * Options used only by the EKF failsafe row; land above is shared with the battery rows.
     */
    String althold = "Hold Altitude";
    String landEvenInStabilize = "Land even in Stabilize mode";

    /**
     * Scratch buffer reused for each diagnostics line in render; it is only used from render.
     */
    StringBuilder sb = new StringBuilder();
}
