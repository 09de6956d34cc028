/*
 * Presents and edits the ArduCopter flight-mode switch setup. One row picks the RC channel that
 * carries the mode switch, and six rows each assign a flight mode to one PWM band of that channel.
 * Selecting an option writes a desired value to the matching parameter. Each row's getCurrentValue
 * callback turns the last received value back into display text. On each render pass the
 * descriptions are refreshed and the band holding the live RC value is highlighted. The static
 * getSummary builds a one-line text from the same parameters and shares the two static lookup
 * lists.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.BottomUpGradientView;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.TopDownGradientView;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;

import java.util.ArrayList;

public class ArducopterFlightModeSwitchAssignmentActivity extends PeriodicRenderingActivity {
    /**
     * Taken from the StaticApp singleton when the activity is constructed; the cast needs that
     * instance to be an IgnisPixhawkApplication, or construction throws ClassCastException.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
    ExpandableRowListView expandableRowListView;
    /**
     * Row that chooses the channel number; its stored value is 1-based, which render relies on
     * when it indexes rcChannelsRaw.
     */
    ChannelRadioButtonRow channel;
    /**
     * Each PWM band has a radio row and two gradient views inserted behind that row's content;
     * render makes exactly one band's pair visible when the switch channel is known.
     */
    RadioButtonRow flightmode1000_1230;
    TopDownGradientView flightmode1000_1230_tdGradient;
    BottomUpGradientView flightmode1000_1230_buGradient;
    RadioButtonRow flightmode1231_1360;
    TopDownGradientView flightmode1231_1360_tdGradient;
    BottomUpGradientView flightmode1231_1360_buGradient;
    RadioButtonRow flightmode1361_1490;
    TopDownGradientView flightmode1361_1490_tdGradient;
    BottomUpGradientView flightmode1361_1490_buGradient;
    RadioButtonRow flightmode1491_1620;
    TopDownGradientView flightmode1491_1620_tdGradient;
    BottomUpGradientView flightmode1491_1620_buGradient;
    RadioButtonRow flightmode1621_1749;
    TopDownGradientView flightmode1621_1749_tdGradient;
    BottomUpGradientView flightmode1621_1749_buGradient;
    RadioButtonRow flightmode1750_2000;
    TopDownGradientView flightmode1750_2000_tdGradient;
    BottomUpGradientView flightmode1750_2000_buGradient;


    /**
     * Parallel lists: the name at index i belongs to the code at index i. The codes skip values
     * such as 8, 10 and 12, so a list index is not a mode code. Every conversion between a
     * radio-row index and a parameter value must go through these lists.
     */
    private static ArrayList<String> flightModes = new ArrayList<>();
    private static ArrayList<Integer> flightModeCodes = new ArrayList<>();

    static {
        // Each entry adds a name and its code together so both lists keep the same length and
        // order; adding a mode to only one list would misalign every later pair.
        flightModes.add("Stabilize");         flightModeCodes.add(0);
        flightModes.add("Acro");              flightModeCodes.add(1);
        flightModes.add("Alt Hold");          flightModeCodes.add(2);
        flightModes.add("Auto");              flightModeCodes.add(3);
        flightModes.add("Guided");            flightModeCodes.add(4);
        flightModes.add("Loiter");            flightModeCodes.add(5);
        flightModes.add("RTL");               flightModeCodes.add(6);
        flightModes.add("Circle");            flightModeCodes.add(7);
        flightModes.add("Land");              flightModeCodes.add(9);
        flightModes.add("Drift");             flightModeCodes.add(11);
        flightModes.add("Sport");             flightModeCodes.add(13);
        flightModes.add("Flip");              flightModeCodes.add(14);
        flightModes.add("Auto Tune");         flightModeCodes.add(15);
        flightModes.add("Position Hold");     flightModeCodes.add(16);
        flightModes.add("Brake");             flightModeCodes.add(17);
        flightModes.add("Throw");             flightModeCodes.add(18);
        flightModes.add("Avoid ADSB");        flightModeCodes.add(19);
        flightModes.add("Guided No GPS");     flightModeCodes.add(20);
        flightModes.add("Smart RTL");         flightModeCodes.add(21);
        flightModes.add("Flow Hold");         flightModeCodes.add(22);
        flightModes.add("Follow");            flightModeCodes.add(23);
        flightModes.add("Zig Zag");           flightModeCodes.add(24);
        flightModes.add("System ID");         flightModeCodes.add(25);
        flightModes.add("Heli Auto Rotate");  flightModeCodes.add(26);
        flightModes.add("Auto RTL");          flightModeCodes.add(27);
    }

    /**
     * Reused by every getSummary call and cleared with setLength(0) at its start; toString hands
     * the caller its own String, so later calls don't change earlier results.
     */
    private static StringBuilder summaryStringBuilder = new StringBuilder();

    /**
     * Returns "Unknown" when the channel value is negative, which covers the -1000 fallback.
     * Otherwise it returns "Channel N" plus padding, followed by either "Unknown mode assignment"
     * or the band modes in ascending PWM order with adjacent repeats shown once. Example: channel
     * 5 with band codes 0,0,2,2,5,5 gives "Channel 5        Stabilize    Alt Hold    Loiter    ".
     */
    public static String getSummary() {
        IgnisPixhawkApplication app = ((IgnisPixhawkApplication)StaticApp.getInstance());
        summaryStringBuilder.setLength(0);
        // Passes -1000 as the fallback value; the float is truncated to an int before the sign
        // test.
        int flightModeSwitchChannel = (int) app.mavlinkDrone.arducopterParameters.flightmodeChannel.getLastValueFloat(-1000);
        if (flightModeSwitchChannel < 0) {
            return "Unknown";
        } else {
            summaryStringBuilder.append("Channel ");
            summaryStringBuilder.append(flightModeSwitchChannel);
            summaryStringBuilder.append("        ");
            boolean unknownAssignment = false;
            // First pass only checks that all six bands report something other than the fallback,
            // so no mode names are appended unless every band is known.
            for (int i = 0; i < 6; i++) {
                // The ternary chain maps i = 0..5 to the bands in ascending PWM order; the second
                // loop repeats the same chain, and both must stay in the same order.
                int flightMode = (int) ((i == 0 ? app.mavlinkDrone.arducopterParameters.flightmode1000_1230 :
                                         i == 1 ? app.mavlinkDrone.arducopterParameters.flightmode1231_1360 :
                                         i == 2 ? app.mavlinkDrone.arducopterParameters.flightmode1361_1490 :
                                         i == 3 ? app.mavlinkDrone.arducopterParameters.flightmode1491_1620 :
                                         i == 4 ? app.mavlinkDrone.arducopterParameters.flightmode1621_1749 :
                                                       app.mavlinkDrone.arducopterParameters.flightmode1750_2000).getLastValueFloat(-1000));
                if (flightMode == -1000) {
                    unknownAssignment = true;
                }
            }
            if (unknownAssignment) {
                summaryStringBuilder.append("Unknown mode assignment");
            } else {
                // Holds the code printed for the previous band so that adjacent equal modes are
                // collapsed; -1 is not a mode code, so the first band is always printed.
                int lastDisplayedPositionMode = -1;
                for (int i = 0; i < 6; i++) {
                    int flightModePositionCode = (int) ((i == 0 ? app.mavlinkDrone.arducopterParameters.flightmode1000_1230 :
                                                         i == 1 ? app.mavlinkDrone.arducopterParameters.flightmode1231_1360 :
                                                         i == 2 ? app.mavlinkDrone.arducopterParameters.flightmode1361_1490 :
                                                         i == 3 ? app.mavlinkDrone.arducopterParameters.flightmode1491_1620 :
                                                         i == 4 ? app.mavlinkDrone.arducopterParameters.flightmode1621_1749 :
                                                                  app.mavlinkDrone.arducopterParameters.flightmode1750_2000).getLastValueFloat(-1000));
                    String flightMode = null;
                    // Linear scan with no early exit; because the codes are distinct, at most one
                    // entry matches.
                    for (int j = 0; j < flightModeCodes.size(); j++) {
                        if (flightModeCodes.get(j) == flightModePositionCode) {
                            flightMode = flightModes.get(j);
                        }
                    }
                    if (flightMode == null) {
                        // After an unmatched code, the -1001 marker makes sure the next valid band
                        // is printed even if it equals a code shown before the gap. Example: codes
                        // 0, 99, 0 give "Stabilize    Invalid    Stabilize    ". Consecutive
                        // unmatched bands each print "Invalid" because this branch does no repeat
                        // check.
                        lastDisplayedPositionMode = -1001;
                        flightMode = "Invalid";
                        summaryStringBuilder.append(flightMode);
                        summaryStringBuilder.append("    ");
                    } else {
                        // Only adjacent repeats are collapsed: codes 0, 2, 0 still print three
                        // names.
                        if (flightModePositionCode != lastDisplayedPositionMode) {
                            lastDisplayedPositionMode = flightModePositionCode;
                            summaryStringBuilder.append(flightMode);
                            summaryStringBuilder.append("    ");
                        }
                    }
                }
            }
            return summaryStringBuilder.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the mavlink_settings view, which is looked up next; rows then
        // appear in the order they are added: channel first, then the bands from low to high PWM.
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // For this row the option index is stored directly as the parameter value, so option i
        // stands for value i.
        channel = new ChannelRadioButtonRow(this, expandableRowListView, "Flight Mode Switch", "Unassigned",
                new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int i, String paramValue) {
                        // Only sets the desired value; the row's current text changes once a value
                        // is received back, because getCurrentValue reads the last received value.
                        app.mavlinkDrone.arducopterParameters.flightmodeChannel.setDesiredValueFloat(i);
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        // A received time of 0 means no value has arrived yet, and null is
                        // returned to the row in that case.
                        if (app.mavlinkDrone.arducopterParameters.flightmodeChannel.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) app.mavlinkDrone.arducopterParameters.flightmodeChannel.getLastValueFloat();
                            // Bounds check before indexing the option list; an out-of-range value
                            // is shown with its raw number so a user can see what the vehicle
                            // reports.
                            if (currentValue < 0 || currentValue >= paramValues.size()) {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            } else {
                                return paramValues.get(currentValue);
                            }
                        }
                    }
                });
        // This row is built by its own constructor rather than addRadioButtonRow, so it is
        // appended to the rows list explicitly.
        expandableRowListView.rows.add(channel);

        // Options come from flightModes, so onSelect receives a list index that must be mapped to
        // a mode code. Example: picking "Land" (index 8) sends code 9, not 8.
        flightmode1000_1230 = expandableRowListView.addRadioButtonRow("1000 µs - 1230 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    // Holds the parameter reference taken when the callback object is created;
                    // both callbacks of this row use it.
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1000_1230;
                    @Override
                    public void onSelect(int i, String modeName) {
                        // Maps the option index to its ArduCopter mode code through the parallel
                        // list.
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        // Same rule as the channel row: a received time of 0 yields null.
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            // The float value is truncated to an int before the code lookup.
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            // Reverse lookup from code to name; a code absent from flightModeCodes
                            // leaves mode null and falls through to the unrecognized text.
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Both gradients are inserted at child index 0, so they sit behind the row's existing
        // children. The second insert pushes the first one to index 1. Both views start with
        // default visibility, and render sets them on its first pass.
        flightmode1000_1230_tdGradient = new TopDownGradientView(this);
        flightmode1000_1230_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1000_1230.mainView.addView(flightmode1000_1230_tdGradient,0);
        flightmode1000_1230_buGradient = new BottomUpGradientView(this);
        flightmode1000_1230_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1000_1230.mainView.addView(flightmode1000_1230_buGradient,0);

        // Same pattern as the first band, bound to the 1231 to 1360 parameter.
        flightmode1231_1360 = expandableRowListView.addRadioButtonRow("1231 µs - 1360 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1231_1360;
                    @Override
                    public void onSelect(int i, String modeName) {
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Highlight pair for the second band, inserted behind the row's content in the same way.
        flightmode1231_1360_tdGradient = new TopDownGradientView(this);
        flightmode1231_1360_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1231_1360.mainView.addView(flightmode1231_1360_tdGradient,0);
        flightmode1231_1360_buGradient = new BottomUpGradientView(this);
        flightmode1231_1360_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1231_1360.mainView.addView(flightmode1231_1360_buGradient,0);

        // Same pattern, bound to the 1361 to 1490 parameter.
        flightmode1361_1490 = expandableRowListView.addRadioButtonRow("1361 µs - 1490 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1361_1490;
                    @Override
                    public void onSelect(int i, String modeName) {
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Highlight pair for the third band.
        flightmode1361_1490_tdGradient = new TopDownGradientView(this);
        flightmode1361_1490_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1361_1490.mainView.addView(flightmode1361_1490_tdGradient,0);
        flightmode1361_1490_buGradient = new BottomUpGradientView(this);
        flightmode1361_1490_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1361_1490.mainView.addView(flightmode1361_1490_buGradient,0);

        // Same pattern, bound to the 1491 to 1620 parameter.
        flightmode1491_1620 = expandableRowListView.addRadioButtonRow("1491 µs - 1620 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1491_1620;
                    @Override
                    public void onSelect(int i, String modeName) {
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Highlight pair for the fourth band.
        flightmode1491_1620_tdGradient = new TopDownGradientView(this);
        flightmode1491_1620_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1491_1620.mainView.addView(flightmode1491_1620_tdGradient,0);
        flightmode1491_1620_buGradient = new BottomUpGradientView(this);
        flightmode1491_1620_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1491_1620.mainView.addView(flightmode1491_1620_buGradient,0);

        // Same pattern, bound to the 1621 to 1749 parameter.
        flightmode1621_1749 = expandableRowListView.addRadioButtonRow("1621 µs - 1749 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1621_1749;
                    @Override
                    public void onSelect(int i, String modeName) {
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Highlight pair for the fifth band.
        flightmode1621_1749_tdGradient = new TopDownGradientView(this);
        flightmode1621_1749_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1621_1749.mainView.addView(flightmode1621_1749_tdGradient,0);
        flightmode1621_1749_buGradient = new BottomUpGradientView(this);
        flightmode1621_1749_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1621_1749.mainView.addView(flightmode1621_1749_buGradient,0);

        // Same pattern, bound to the 1750 to 2000 parameter; render maps every value above 1749 to
        // this band.
        flightmode1750_2000 = expandableRowListView.addRadioButtonRow("1750 µs - 2000 µs", flightModes,
                new RadioButtonRowCallbacks() {
                    Parameter parameter = app.mavlinkDrone.arducopterParameters.flightmode1750_2000;
                    @Override
                    public void onSelect(int i, String modeName) {
                        parameter.setDesiredValueFloat(flightModeCodes.get(i));
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> paramValues) {
                        if (parameter.getLastTimeReceivedValue() == 0) {
                            return null;
                        } else {
                            int currentValue = (int) parameter.getLastValueFloat();
                            String mode = null;
                            for (int i = 0; i < flightModeCodes.size(); i++) {
                                if (flightModeCodes.get(i) == currentValue) {
                                    mode = flightModes.get(i);
                                }
                            }
                            if (mode != null) {
                                return mode;
                            } else {
                                return "Unrecognized Parameter Value (" + currentValue + ")";
                            }
                        }
                    }
                });
        // Highlight pair for the sixth band.
        flightmode1750_2000_tdGradient = new TopDownGradientView(this);
        flightmode1750_2000_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1750_2000.mainView.addView(flightmode1750_2000_tdGradient,0);
        flightmode1750_2000_buGradient = new BottomUpGradientView(this);
        flightmode1750_2000_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1750_2000.mainView.addView(flightmode1750_2000_buGradient,0);
    }

    private static RelativeLayout.LayoutParams expandingParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * Refreshes all seven row descriptions, then shows exactly one band's gradient pair for the
     * live RC value, or none when the switch channel can't be resolved.
     */
    protected void render() {
        channel.updateDescription(-100);
        flightmode1000_1230.updateDescription();
        flightmode1231_1360.updateDescription();
        flightmode1361_1490.updateDescription();
        flightmode1491_1620.updateDescription();
        flightmode1621_1749.updateDescription();
        flightmode1750_2000.updateDescription();

        // The parameter holds a 1-based channel number and rcChannelsRaw is 0-based. Example:
        // channel 5 reads index 4. A value of 0 gives -1 and takes the hide-all branch.
        int flightSwitchChannelIndex = (int)app.mavlinkDrone.arducopterParameters.flightmodeChannel.getLastValueFloat() - 1;

        // When the index is out of range, all twelve gradients are hidden so no earlier highlight
        // remains on screen.
        if ((flightSwitchChannelIndex < 0) || (flightSwitchChannelIndex >= app.mavlinkDrone.rcChannelsRaw.length)) {
            flightmode1000_1230_tdGradient.setVisibility(View.GONE);
            flightmode1000_1230_buGradient.setVisibility(View.GONE);
            flightmode1231_1360_tdGradient.setVisibility(View.GONE);
            flightmode1231_1360_buGradient.setVisibility(View.GONE);
            flightmode1361_1490_tdGradient.setVisibility(View.GONE);
            flightmode1361_1490_buGradient.setVisibility(View.GONE);
            flightmode1491_1620_tdGradient.setVisibility(View.GONE);
            flightmode1491_1620_buGradient.setVisibility(View.GONE);
            flightmode1621_1749_tdGradient.setVisibility(View.GONE);
            flightmode1621_1749_buGradient.setVisibility(View.GONE);
            flightmode1750_2000_tdGradient.setVisibility(View.GONE);
            flightmode1750_2000_buGradient.setVisibility(View.GONE);
        } else {
            // Raw PWM reading of the switch channel.
            int flightSwitchChannelValue = app.mavlinkDrone.rcChannelsRaw[flightSwitchChannelIndex];

            // Upper bounds are inclusive and tested in ascending order, matching the row labels. A
            // value below 1000 still lands in the first band, and one above 2000 lands in the
            // last. Every branch sets all twelve views, which clears the previous highlight.
            // Example: 1500 fails the 1230, 1360 and 1490 tests and passes 1620, so the fourth
            // band is lit.
            if (flightSwitchChannelValue <= 1230) {
                flightmode1000_1230_tdGradient.setVisibility(View.VISIBLE);
                flightmode1000_1230_buGradient.setVisibility(View.VISIBLE);
                flightmode1231_1360_tdGradient.setVisibility(View.GONE);
                flightmode1231_1360_buGradient.setVisibility(View.GONE);
                flightmode1361_1490_tdGradient.setVisibility(View.GONE);
                flightmode1361_1490_buGradient.setVisibility(View.GONE);
                flightmode1491_1620_tdGradient.setVisibility(View.GONE);
                flightmode1491_1620_buGradient.setVisibility(View.GONE);
                flightmode1621_1749_tdGradient.setVisibility(View.GONE);
                flightmode1621_1749_buGradient.setVisibility(View.GONE);
                flightmode1750_2000_tdGradient.setVisibility(View.GONE);
                flightmode1750_2000_buGradient.setVisibility(View.GONE);
            } else if (flightSwitchChannelValue <= 1360) {
                flightmode1000_1230_tdGradient.setVisibility(View.GONE);
                flightmode1000_1230_buGradient.setVisibility(View.GONE);
                flightmode1231_1360_tdGradient.setVisibility(View.VISIBLE);
                flightmode1231_1360_buGradient.setVisibility(View.VISIBLE);
                flightmode1361_1490_tdGradient.setVisibility(View.GONE);
                flightmode1361_1490_buGradient.setVisibility(View.GONE);
                flightmode1491_1620_tdGradient.setVisibility(View.GONE);
                flightmode1491_1620_buGradient.setVisibility(View.GONE);
                flightmode1621_1749_tdGradient.setVisibility(View.GONE);
                flightmode1621_1749_buGradient.setVisibility(View.GONE);
                flightmode1750_2000_tdGradient.setVisibility(View.GONE);
                flightmode1750_2000_buGradient.setVisibility(View.GONE);
            } else if (flightSwitchChannelValue <= 1490) {
                flightmode1000_1230_tdGradient.setVisibility(View.GONE);
                flightmode1000_1230_buGradient.setVisibility(View.GONE);
                flightmode1231_1360_tdGradient.setVisibility(View.GONE);
                flightmode1231_1360_buGradient.setVisibility(View.GONE);
                flightmode1361_1490_tdGradient.setVisibility(View.VISIBLE);
                flightmode1361_1490_buGradient.setVisibility(View.VISIBLE);
                flightmode1491_1620_tdGradient.setVisibility(View.GONE);
                flightmode1491_1620_buGradient.setVisibility(View.GONE);
                flightmode1621_1749_tdGradient.setVisibility(View.GONE);
                flightmode1621_1749_buGradient.setVisibility(View.GONE);
                flightmode1750_2000_tdGradient.setVisibility(View.GONE);
                flightmode1750_2000_buGradient.setVisibility(View.GONE);
            } else if (flightSwitchChannelValue <= 1620) {
                flightmode1000_1230_tdGradient.setVisibility(View.GONE);
                flightmode1000_1230_buGradient.setVisibility(View.GONE);
                flightmode1231_1360_tdGradient.setVisibility(View.GONE);
                flightmode1231_1360_buGradient.setVisibility(View.GONE);
                flightmode1361_1490_tdGradient.setVisibility(View.GONE);
                flightmode1361_1490_buGradient.setVisibility(View.GONE);
                flightmode1491_1620_tdGradient.setVisibility(View.VISIBLE);
                flightmode1491_1620_buGradient.setVisibility(View.VISIBLE);
                flightmode1621_1749_tdGradient.setVisibility(View.GONE);
                flightmode1621_1749_buGradient.setVisibility(View.GONE);
                flightmode1750_2000_tdGradient.setVisibility(View.GONE);
                flightmode1750_2000_buGradient.setVisibility(View.GONE);
            } else if (flightSwitchChannelValue <= 1749) {
                flightmode1000_1230_tdGradient.setVisibility(View.GONE);
                flightmode1000_1230_buGradient.setVisibility(View.GONE);
                flightmode1231_1360_tdGradient.setVisibility(View.GONE);
                flightmode1231_1360_buGradient.setVisibility(View.GONE);
                flightmode1361_1490_tdGradient.setVisibility(View.GONE);
                flightmode1361_1490_buGradient.setVisibility(View.GONE);
                flightmode1491_1620_tdGradient.setVisibility(View.GONE);
                flightmode1491_1620_buGradient.setVisibility(View.GONE);
                flightmode1621_1749_tdGradient.setVisibility(View.VISIBLE);
                flightmode1621_1749_buGradient.setVisibility(View.VISIBLE);
                flightmode1750_2000_tdGradient.setVisibility(View.GONE);
                flightmode1750_2000_buGradient.setVisibility(View.GONE);
            } else {
                flightmode1000_1230_tdGradient.setVisibility(View.GONE);
                flightmode1000_1230_buGradient.setVisibility(View.GONE);
                flightmode1231_1360_tdGradient.setVisibility(View.GONE);
                flightmode1231_1360_buGradient.setVisibility(View.GONE);
                flightmode1361_1490_tdGradient.setVisibility(View.GONE);
                flightmode1361_1490_buGradient.setVisibility(View.GONE);
                flightmode1491_1620_tdGradient.setVisibility(View.GONE);
                flightmode1491_1620_buGradient.setVisibility(View.GONE);
                flightmode1621_1749_tdGradient.setVisibility(View.GONE);
                flightmode1621_1749_buGradient.setVisibility(View.GONE);
                flightmode1750_2000_tdGradient.setVisibility(View.VISIBLE);
                flightmode1750_2000_buGradient.setVisibility(View.VISIBLE);
            }
        }
    }



}
