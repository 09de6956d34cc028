/*
 * Provides a settings screen for one gimbal mount's parameters, read from and written to the
 * application's shared mavlinkDrone.arducopterParameters arrays at slot parameterIndex. Five radio
 * rows translate between display labels and float parameter codes through parallel static
 * list/array tables; picking a label writes the matching code as that parameter's desired value.
 * Six slider rows map positions 0 to 72 onto angles in hundredths of a degree, in 500-unit steps,
 * and position themselves from the last received value. The periodic render pass refreshes every
 * row's description from the last received values, and leaves a description empty until a value
 * has arrived.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

/**
 * onCreate must run before the first render, because render dereferences every row field that
 * onCreate assigns.
 */
public class ArducopterGimbalConfigActivity extends PeriodicRenderingActivity {
    /**
     * typeStrings and typeValues are parallel tables: the label at list index i names the
     * parameter code in typeValues[i], and a radio position indexes both directly.
     */
    static ArrayList<String> typeStrings = new ArrayList<>();
    static float[] typeValues = new float[6];

    static {
        // The array was sized 6 for exactly these six entries; a seventh entry would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        int index = 0;
        typeStrings.add("No Gimbal"); typeValues[index++] = 0;
        typeStrings.add("Servo"); typeValues[index++] = 1;
        typeStrings.add("3DR Solo"); typeValues[index++] = 2;
        typeStrings.add("Alexmos Serial"); typeValues[index++] = 3;
        typeStrings.add("SToRM32 MAVLink (Gremsy Gimbal)"); typeValues[index++] = 4;
        typeStrings.add("SToRM32 Serial"); typeValues[index++] = 5;
    }

    /**
     * Static, so every callback and every instance of this activity reads and writes the same
     * mount slot; changing it redirects all rows at once.
     */
    static int parameterIndex = 0; //0-indexed

    /**
     * Returns "Unknown" when no value has been received, otherwise the label whose code equals the
     * received value exactly. Any other value, for example 7, yields "Unrecognized Parameter Value
     * (7.0)".
     */
    static String getGimbalType(int parameterIndex) {
        // A last received time of 0 is treated as "no value has arrived yet" throughout this
        // class.
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.mountType[parameterIndex].getLastTimeReceivedValue() == 0) {
            return "Unknown";
        } else {
            float typeValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.mountType[parameterIndex].getLastValueFloat();
            // The loop matches by exact float equality, which holds here because every table code
            // is a small whole number stored exactly as a float.
            for (int i = 0; i < typeValues.length; i++) {
                if (typeValue == typeValues[i]) {
                    return typeStrings.get(i);
                }
            }
            return "Unrecognized Parameter Value (" + typeValue + ")";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before findViewById, or the list view lookup would find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_gimbal_config);

        // Each row created below is kept in a field so that render can refresh its description
        // later.
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);
        type = expandableRowListView.addRadioButtonRow("Gimbal Type", typeStrings, new RadioButtonRowCallbacks() {
            @Override public void onSelect(int position, String value) {
                // position is the radio index, so it picks the code from the same slot as the
                // label shown; the value is only marked as desired here, not read back.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.mountType[parameterIndex].setDesiredValueFloat(typeValues[position]);
            }

            @Override public String getCurrentValue(ArrayList<String> values) {
                // Same lookup as getGimbalType, but returns null instead of "Unknown" while
                // nothing has been received.
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.mountType[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    float typeValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.mountType[parameterIndex].getLastValueFloat();
                    for (int i = 0; i < typeValues.length; i++) {
                        if (typeValue == typeValues[i]) {
                            return typeStrings.get(i);
                        }
                    }
                    return "Unrecognized Parameter Value (" + typeValue + ")";
                }
            }
        });

        // The static initializers that fill defaultModeStrings and rcInputStrings sit later in the
        // file, but they run when the class is initialized, so the tables are already full by the
        // time onCreate runs.
        defaultMode = expandableRowListView.addRadioButtonRow("Default Control Mode", defaultModeStrings, new RadioButtonRowCallbacks() {
            @Override public void onSelect(int position, String value) {
                // Position 0 writes -1 and positions 1 to 5 write 0 to 4, following the
                // defaultModeValues table.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.defaultGimbalMode[parameterIndex].setDesiredValueFloat(defaultModeValues[position]);
            }

            @Override public String getCurrentValue(ArrayList<String> values) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.defaultGimbalMode[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    // A received mode outside -1 to 4, for example 5, falls through to the
                    // "Unrecognized Parameter Value (5.0)" label.
                    float modeValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.defaultGimbalMode[parameterIndex].getLastValueFloat();
                    for (int i = 0; i < defaultModeValues.length; i++) {
                        if (modeValue == defaultModeValues[i]) {
                            return defaultModeStrings.get(i);
                        }
                    }
                    return "Unrecognized Parameter Value (" + modeValue + ")";
                }
            }
        });

        // The three channel rows share one rcInputStrings/rcInputValues table, so editing that
        // table changes the choices for tilt, roll and pan together.
        rcChannelControlTilt = expandableRowListView.addRadioButtonRow("Tilt (Pitch) remote control channel", rcInputStrings, new RadioButtonRowCallbacks() {
            @Override public void onSelect(int position, String value) {
                // Position 0 writes 0 (no channel) and positions 1 to 8 write channels 5 to 12.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlTilt[parameterIndex].setDesiredValueFloat(rcInputValues[position]);
            }

            @Override public String getCurrentValue(ArrayList<String> values) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlTilt[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    // Channels 1 to 4 are absent from the table, so a received value such as 3 is
                    // shown as "Unrecognized Parameter Value (3.0)".
                    float rcChannel = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlTilt[parameterIndex].getLastValueFloat();
                    for (int i = 0; i < rcInputValues.length; i++) {
                        if (rcChannel == rcInputValues[i]) {
                            return rcInputStrings.get(i);
                        }
                    }
                    return "Unrecognized Parameter Value (" + rcChannel + ")";
                }
            }
        });

        // Same table and lookup as the tilt channel row, applied to the roll channel parameter.
        rcChannelControlRoll = expandableRowListView.addRadioButtonRow("Roll remote control channel", rcInputStrings, new RadioButtonRowCallbacks() {
            @Override public void onSelect(int position, String value) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlRoll[parameterIndex].setDesiredValueFloat(rcInputValues[position]);
            }

            @Override public String getCurrentValue(ArrayList<String> values) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlRoll[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    float rcChannel = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlRoll[parameterIndex].getLastValueFloat();
                    for (int i = 0; i < rcInputValues.length; i++) {
                        if (rcChannel == rcInputValues[i]) {
                            return rcInputStrings.get(i);
                        }
                    }
                    return "Unrecognized Parameter Value (" + rcChannel + ")";
                }
            }
        });

        // Same table and lookup as the tilt channel row, applied to the pan channel parameter.
        rcChannelControlPan = expandableRowListView.addRadioButtonRow("Pan (Yaw) remote control channel", rcInputStrings, new RadioButtonRowCallbacks() {
            @Override public void onSelect(int position, String value) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlPan[parameterIndex].setDesiredValueFloat(rcInputValues[position]);
            }

            @Override public String getCurrentValue(ArrayList<String> values) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlPan[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    float rcChannel = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rcChannelControlPan[parameterIndex].getLastValueFloat();
                    for (int i = 0; i < rcInputValues.length; i++) {
                        if (rcChannel == rcInputValues[i]) {
                            return rcInputStrings.get(i);
                        }
                    }
                    return "Unrecognized Parameter Value (" + rcChannel + ")";
                }
            }
        });

        // Slider position p maps to (p - 36) * 500 hundredths of a degree, so 73 positions cover
        // -180 to +180 degrees in 5 degree steps, with 36 as zero.
        minTilt = expandableRowListView.addSliderRow("Min Tilt (Pitch) Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                // Example: progress 45 gives (45 - 36) * 500 = 4500, which render shows as 45.00
                // degrees; progress 0 gives -18000.
                float valueToSet = (progress - 36) * 500f;
                // Only progress 72 reaches 18000, and it is written as 17999 (179.99 degrees), so
                // the top position never writes exactly +180 while the bottom still writes -180.
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinTilt[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                // Inverse of the mapping above, rounded to the nearest position: 4500 gives 9 + 36
                // = 45, and 17999 gives 35.998 + 36 = 71.998, which rounds to 72, so the top
                // position survives a round trip.
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinTilt[parameterIndex].getLastValueFloat()/500f + 36);
                // Received angles beyond ±18000 would map outside 0 to 72, so the position is
                // clamped to the slider's range.
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            // Must stay in step with the 36 offset and the 0 to 72 clamp; changing one without the
            // others shifts the zero point or the covered range.
            @Override public int getCurrentMax() {
                return 72;
            }
        });

        // Same mapping, 17999 cap and clamping as the min tilt slider, applied to the max tilt
        // parameter.
        maxTilt = expandableRowListView.addSliderRow("Max Tilt (Pitch) Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                float valueToSet = (progress - 36) * 500f;
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxTilt[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxTilt[parameterIndex].getLastValueFloat()/500f + 36);
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            @Override public int getCurrentMax() {
                return 72;
            }
        });

        // Same mapping, 17999 cap and clamping as the min tilt slider, applied to the min roll
        // parameter.
        minRoll = expandableRowListView.addSliderRow("Min Roll Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                float valueToSet = (progress - 36) * 500f;
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinRoll[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinRoll[parameterIndex].getLastValueFloat()/500f + 36);
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            @Override public int getCurrentMax() {
                return 72;
            }
        });

        // Same mapping, 17999 cap and clamping as the min tilt slider, applied to the max roll
        // parameter.
        maxRoll = expandableRowListView.addSliderRow("Max Roll Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                float valueToSet = (progress - 36) * 500f;
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxRoll[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxRoll[parameterIndex].getLastValueFloat()/500f + 36);
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            @Override public int getCurrentMax() {
                return 72;
            }
        });

        // Same mapping, 17999 cap and clamping as the min tilt slider, applied to the min pan
        // parameter.
        minPan = expandableRowListView.addSliderRow("Min Pan (Yaw) Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                float valueToSet = (progress - 36) * 500f;
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinPan[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinPan[parameterIndex].getLastValueFloat()/500f + 36);
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            @Override public int getCurrentMax() {
                return 72;
            }
        });

        // Same mapping, 17999 cap and clamping as the min tilt slider, applied to the max pan
        // parameter.
        maxPan = expandableRowListView.addSliderRow("Max Pan (Yaw) Angle for remote controller channel control", new SliderRowCallbacks() {
            @Override public void onProgressChanged(int progress, int max) {
                float valueToSet = (progress - 36) * 500f;
                if (valueToSet == 18000) {
                    valueToSet--;
                }
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxPan[parameterIndex].setDesiredValueFloat(valueToSet);
            }

            @Override public int getCurrentProgress() {
                int progressValue = Math.round(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxPan[parameterIndex].getLastValueFloat()/500f + 36);
                if (progressValue < 0) {
                    progressValue = 0;
                } else if (progressValue > 72) {
                    progressValue = 72;
                }
                return progressValue;
            }

            @Override public int getCurrentMax() {
                return 72;
            }
        });
    }

    RadioButtonRow type;
    /**
     * Parallel tables like typeStrings/typeValues: list index i labels the channel number stored
     * in rcInputValues[i].
     */
    static ArrayList<String> rcInputStrings = new ArrayList<>();
    /**
     * Sized 9 for the nine entries below; the count of adds and the array length must stay equal.
     */
    static float[] rcInputValues = new float[9];

    static {
        int index = 0;
        // 0 stands for no channel; the remaining entries store the channel number itself as the
        // parameter value.
        rcInputStrings.add("No Channel"); rcInputValues[index++] = 0;
        rcInputStrings.add("Channel 5"); rcInputValues[index++] = 5;
        rcInputStrings.add("Channel 6"); rcInputValues[index++] = 6;
        rcInputStrings.add("Channel 7"); rcInputValues[index++] = 7;
        rcInputStrings.add("Channel 8"); rcInputValues[index++] = 8;
        rcInputStrings.add("Channel 9"); rcInputValues[index++] = 9;
        rcInputStrings.add("Channel 10"); rcInputValues[index++] = 10;
        rcInputStrings.add("Channel 11"); rcInputValues[index++] = 11;
        rcInputStrings.add("Channel 12"); rcInputValues[index++] = 12;
    }
    RadioButtonRow rcChannelControlTilt;
    RadioButtonRow rcChannelControlRoll;
    RadioButtonRow rcChannelControlPan;

    /**
     * Unlike the other tables these are assigned inside the static block, which runs in source
     * order after the earlier initializers but still before any instance exists.
     */
    static ArrayList<String> defaultModeStrings;
    static float[] defaultModeValues;
    static {
        defaultModeStrings = new ArrayList<>();
        defaultModeValues = new float[6];

        // The only negative code in any table; positions 1 to 5 store their position minus one.
        defaultModeStrings.add("Controlled by App directly (use with DA Mavlink Router)"); defaultModeValues[0] = -1;
        defaultModeStrings.add("Retracted"); defaultModeValues[1] = 0;
        defaultModeStrings.add("Neutral"); defaultModeValues[2] = 1;
        defaultModeStrings.add("Controlled by App through flight controller"); defaultModeValues[3] = 2;
        defaultModeStrings.add("Controlled by remote controller channel"); defaultModeValues[4] = 3;
        defaultModeStrings.add("GPS Point"); defaultModeValues[5] = 4;
    }
    RadioButtonRow defaultMode;

    SliderRow minTilt;
    SliderRow maxTilt;
    SliderRow minRoll;
    SliderRow maxRoll;
    SliderRow minPan;
    SliderRow maxPan;

    /**
     * Initialized when the activity object is constructed; the cast throws ClassCastException if
     * StaticApp's shared instance is not an IgnisPixhawkApplication.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
    private StringBuilder stringBuilder = new StringBuilder();

    ExpandableRowListView expandableRowListView;

    @Override
    protected void render() {
        // Radio rows refresh their descriptions themselves; each slider's description is set
        // explicitly below from the last received value.
        type.updateDescription();
        rcChannelControlTilt.updateDescription();
        rcChannelControlRoll.updateDescription();
        rcChannelControlPan.updateDescription();
        defaultMode.updateDescription();

        // While no value has been received the description is cleared to null, rather than showing
        // a number that was never reported.
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinTilt[parameterIndex].getLastTimeReceivedValue() == 0) {
            minTilt.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinTilt[parameterIndex].getLastValueFloat();
            // The stored value is in hundredths of a degree, so -18000 shows as "-180.00 degrees"
            // and 17999 as "179.99 degrees"; String.format uses the default locale, so the decimal
            // separator can be a comma.
            minTilt.setDescription(String.format("%.2f degrees", angle / 100));
        }

        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxTilt[parameterIndex].getLastTimeReceivedValue() == 0) {
            maxTilt.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxTilt[parameterIndex].getLastValueFloat();
            // Same formatting as min tilt, for the max tilt parameter.
            maxTilt.setDescription(String.format("%.2f degrees", angle / 100));
        }

        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinRoll[parameterIndex].getLastTimeReceivedValue() == 0) {
            minRoll.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinRoll[parameterIndex].getLastValueFloat();
            // Same formatting as min tilt, for the min roll parameter.
            minRoll.setDescription(String.format("%.2f degrees", angle / 100));
        }

        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxRoll[parameterIndex].getLastTimeReceivedValue() == 0) {
            maxRoll.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxRoll[parameterIndex].getLastValueFloat();
            // Same formatting as min tilt, for the max roll parameter.
            maxRoll.setDescription(String.format("%.2f degrees", angle / 100));
        }

        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinPan[parameterIndex].getLastTimeReceivedValue() == 0) {
            minPan.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMinPan[parameterIndex].getLastValueFloat();
            // Same formatting as min tilt, for the min pan parameter.
            minPan.setDescription(String.format("%.2f degrees", angle / 100));
        }

        // The last of the six slider checks; each slider row added in onCreate needs a matching
        // block here, or its description never updates.
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxPan[parameterIndex].getLastTimeReceivedValue() == 0) {
            maxPan.setDescription(null);
        } else {
            float angle = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.gimbalMaxPan[parameterIndex].getLastValueFloat();
            maxPan.setDescription(String.format("%.2f degrees", angle / 100));
        }
    }
}
