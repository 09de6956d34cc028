/*
 * Provides the setup screen that picks which RC channel selects the PX4 flight mode, and which
 * mode each of six PWM bands on that channel selects, plus a static one-line text summary of that
 * assignment. The screen and the summary share the static flightModes list, where list index
 * equals the PX4 mode value plus one. onCreate builds one channel row and six mode rows whose
 * callbacks read and write parameters on the application's drone object. render is called
 * repeatedly by the base activity; it refreshes every row's text and highlights the band that the
 * live raw channel value currently falls in.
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

/**
 * Activity whose rows must all exist before render runs, because render dereferences every row and
 * gradient field that onCreate assigns.
 */
public class Px4FlightModeSwitchAssignment extends PeriodicRenderingActivity {
    /**
     * Application instance shared by every callback and by render; it holds the drone whose
     * parameters and raw RC values the screen reads and writes.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    // Index is the PX4 mode parameter value plus one, so -1 maps to "Unassigned"
    private static ArrayList<String> flightModes = new ArrayList<>();

    /**
     * Reused by every getSummary call and cleared at the start of each one, so the returned String
     * is the only copy a caller should keep.
     */
    private static StringBuilder summaryStringBuilder = new StringBuilder();

    static {
        // The fourteen entries cover list indices 0 to 13, which is PX4 mode values -1 to 12;
        // getSummary's range check and the rows' plus and minus one depend on this order.
        flightModes.add("Unassigned");
        flightModes.add("Manual");
        flightModes.add("Altitude Hold");
        flightModes.add("Position Hold");
        flightModes.add("Mission");
        flightModes.add("Hold");
        flightModes.add("Return");
        flightModes.add("Acro");
        flightModes.add("Offboard");
        flightModes.add("Stabilized");
        flightModes.add("Rattitude");
        flightModes.add("Takeoff");
        flightModes.add("Land");
        flightModes.add("Follow Me");
    }

    /**
     * Returns "Unknown" when the channel parameter has not arrived, "Channel N" plus "Unknown mode
     * assignment" when any band parameter is missing, and otherwise the channel followed by the
     * mode names band by band, with consecutive repeats collapsed.
     */
    public static String getSummary() {
        IgnisPixhawkApplication internalApp = (IgnisPixhawkApplication) StaticApp.getInstance();

        // Clears text left from the previous call, because the builder is static and shared.
        summaryStringBuilder.setLength(0);
        // -1000 is the default returned when no value has been received, so it doubles as the "not
        // yet known" marker here and below.
        int channelNumber = internalApp.mavlinkDrone.px4Parameters.flightmodeChannel.getLastValueS32(-1000);
        if (channelNumber == -1000) return "Unknown";
        // The wide run of spaces separates the channel from the mode list in the displayed text.
        summaryStringBuilder.append("Channel ").append(channelNumber).append("        ");

        // Ordered from the lowest PWM band to the highest, so the summary reads in stick order and
        // index i matches band i in render.
        Parameter[] modeParameters = { internalApp.mavlinkDrone.px4Parameters.flightmode1000_1160, internalApp.mavlinkDrone.px4Parameters.flightmode1160_1320, internalApp.mavlinkDrone.px4Parameters.flightmode1320_1480, internalApp.mavlinkDrone.px4Parameters.flightmode1480_1640, internalApp.mavlinkDrone.px4Parameters.flightmode1640_1800, internalApp.mavlinkDrone.px4Parameters.flightmode1800_2000 };
        boolean anyUninitialized = false;
        // First pass only checks that all six values have arrived, so a partial assignment is
        // never shown as if it were complete.
        for (int i = 0; i < 6; i++) {
            int mode = modeParameters[i].getLastValueS32(-1000);
            if (mode == -1000) anyUninitialized = true;
        }
        if (anyUninitialized == true) {
            summaryStringBuilder.append("Unknown mode assignment");
        } else {
            // Starting at -1 means bands set to "Unassigned" at the start are not printed. For
            // modes -1,-1,0,0,2,2 on channel 5, the result is "Channel 5", then "Manual", then
            // "Position Hold", with four spaces after each name.
            int lastMode = -1;
            for (int i = 0; i < 6; i++) {
                int mode = modeParameters[i].getLastValueS32(-1000);
                // Valid modes are -1 to 12, the same range as the fourteen list entries; anything
                // else is printed as "Invalid" instead of indexing out of bounds.
                if (mode < -1 || mode > 12) {
                    lastMode = -1001; // Should be something that doesn't match anything
                    summaryStringBuilder.append("Invalid").append("    ");
                } else if (mode != lastMode) {
                    lastMode = mode;
                    // Plus one converts the mode value to its list index, so mode 0 becomes index
                    // 1 and prints "Manual".
                    summaryStringBuilder.append(flightModes.get(mode + 1)).append("    ");
                }
            }
        }

        // The text ends in trailing spaces, because every appended name is followed by a
        // separator.
        return summaryStringBuilder.toString();
    }

    ExpandableRowListView expandableRowListView;
    private static RelativeLayout.LayoutParams expandingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * Each band has a pair of gradient views, top-down and bottom-up, that render shows only while
     * the live channel value is inside that band.
     */
    TopDownGradientView flightmode1000_1160_tdGradient;
    BottomUpGradientView flightmode1000_1160_buGradient;
    TopDownGradientView flightmode1160_1320_tdGradient;
    BottomUpGradientView flightmode1160_1320_buGradient;
    TopDownGradientView flightmode1320_1480_tdGradient;
    BottomUpGradientView flightmode1320_1480_buGradient;
    TopDownGradientView flightmode1480_1640_tdGradient;
    BottomUpGradientView flightmode1480_1640_buGradient;
    TopDownGradientView flightmode1640_1800_tdGradient;
    BottomUpGradientView flightmode1640_1800_buGradient;
    TopDownGradientView flightmode1800_2000_tdGradient;
    BottomUpGradientView flightmode1800_2000_buGradient;

    /**
     * Row for the channel choice; unlike the mode rows it uses a custom row class and is added to
     * the list by hand.
     */
    ChannelRadioButtonRow channel;
    RadioButtonRow flightmode1000_1160, flightmode1160_1320, flightmode1320_1480, flightmode1480_1640, flightmode1640_1800, flightmode1800_2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity_arducopter_setup layout, and expects it to contain the
        // mavlink_settings list view that is looked up next.
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // The channel callbacks treat the radio index and the parameter value as the same number,
        // with no offset.
        channel = new ChannelRadioButtonRow(this, expandableRowListView, "Flight Mode Switch", "Unassigned", new RadioButtonRowCallbacks() {

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                // Stores only a desired value on the parameter; the row shows the change only once
                // getCurrentValue sees a newly received value.
                app.mavlinkDrone.px4Parameters.flightmodeChannel.setDesiredValueS32(selectionIndex);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                // A zero receive time means the value has never arrived; returning null then lets
                // the row handle "no value yet" itself.
                long limeLastReceivedValue = app.mavlinkDrone.px4Parameters.flightmodeChannel.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = app.mavlinkDrone.px4Parameters.flightmodeChannel.getLastValueS32();
                // Values that have no entry in the row's option list are shown with the raw
                // number, for example "Unrecognized Parameter Value (20)", rather than throwing.
                if (value < 0 || value >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return possibleValues.get(value);
            }
        });
        // Added by hand, because this row is built directly instead of through addRadioButtonRow
        // like the mode rows below.
        expandableRowListView.rows.add(channel);

        // Lowest band. Each mode row gets the shared flightModes list as its options and its own
        // callback bound to one band parameter.
        flightmode1000_1160 = expandableRowListView.addRadioButtonRow("1000 µs - 1160 µs", flightModes, new RadioButtonRowCallbacks() {
            // Captured once when the row is created, so both callbacks always use this band's
            // parameter.
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1000_1160;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                // Radio index 0 is "Unassigned", so index 0 writes -1 and index 3 ("Position
                // Hold") writes 2.
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                // Accepts -1 up to one less than the list size; -1 maps to index 0, "Unassigned".
                // The bounds check uses possibleValues, but the name is read from flightModes.
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        // Both gradients are inserted at child index 0 of the row, which places them behind the
        // row's existing content; they stay visible until the first render decides.
        flightmode1000_1160_tdGradient = new TopDownGradientView(this);
        flightmode1000_1160_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1000_1160.mainView.addView(flightmode1000_1160_tdGradient, 0);
        flightmode1000_1160_buGradient = new BottomUpGradientView(this);
        flightmode1000_1160_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1000_1160.mainView.addView(flightmode1000_1160_buGradient, 0);

        // Second band; same callback logic as the first row, bound to its own parameter.
        flightmode1160_1320 = expandableRowListView.addRadioButtonRow("1160 µs - 1320 µs", flightModes, new RadioButtonRowCallbacks() {
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1160_1320;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        // Same gradient pair as the first band, placed behind this row's content.
        flightmode1160_1320_tdGradient = new TopDownGradientView(this);
        flightmode1160_1320_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1160_1320.mainView.addView(flightmode1160_1320_tdGradient, 0);
        flightmode1160_1320_buGradient = new BottomUpGradientView(this);
        flightmode1160_1320_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1160_1320.mainView.addView(flightmode1160_1320_buGradient, 0);

        // Third band; same pattern, bound to flightmode1320_1480.
        flightmode1320_1480 = expandableRowListView.addRadioButtonRow("1320 µs - 1480 µs", flightModes, new RadioButtonRowCallbacks() {
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1320_1480;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        flightmode1320_1480_tdGradient = new TopDownGradientView(this);
        flightmode1320_1480_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1320_1480.mainView.addView(flightmode1320_1480_tdGradient, 0);
        flightmode1320_1480_buGradient = new BottomUpGradientView(this);
        flightmode1320_1480_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1320_1480.mainView.addView(flightmode1320_1480_buGradient, 0);

        // Fourth band, around stick center; same pattern, bound to flightmode1480_1640.
        flightmode1480_1640 = expandableRowListView.addRadioButtonRow("1480 µs - 1640 µs", flightModes, new RadioButtonRowCallbacks() {
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1480_1640;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        flightmode1480_1640_tdGradient = new TopDownGradientView(this);
        flightmode1480_1640_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1480_1640.mainView.addView(flightmode1480_1640_tdGradient, 0);
        flightmode1480_1640_buGradient = new BottomUpGradientView(this);
        flightmode1480_1640_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1480_1640.mainView.addView(flightmode1480_1640_buGradient, 0);

        // Fifth band; same pattern, bound to flightmode1640_1800.
        flightmode1640_1800 = expandableRowListView.addRadioButtonRow("1640 µs - 1800 µs", flightModes, new RadioButtonRowCallbacks() {
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1640_1800;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        flightmode1640_1800_tdGradient = new TopDownGradientView(this);
        flightmode1640_1800_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1640_1800.mainView.addView(flightmode1640_1800_tdGradient, 0);
        flightmode1640_1800_buGradient = new BottomUpGradientView(this);
        flightmode1640_1800_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1640_1800.mainView.addView(flightmode1640_1800_buGradient, 0);

        // Highest band; its range is 200 µs wide, compared with 160 µs for the others, and it uses
        // the same callback pattern.
        flightmode1800_2000 = expandableRowListView.addRadioButtonRow("1800 µs - 2000 µs", flightModes, new RadioButtonRowCallbacks() {
            Parameter parameter = app.mavlinkDrone.px4Parameters.flightmode1800_2000;

            @Override
            public void onSelect(int selectionIndex, String selectionName) {
                parameter.setDesiredValueS32(selectionIndex-1);
            }

            @Override
            public String getCurrentValue(ArrayList<String> possibleValues) {
                long limeLastReceivedValue = parameter.getLastTimeReceivedValue();
                if (limeLastReceivedValue == 0) return null;
                int value = parameter.getLastValueS32();
                if (value < -1 || value+1 >= possibleValues.size()) return "Unrecognized Parameter Value (" + value + ")";
                else return flightModes.get(value+1);
            }
        });
        flightmode1800_2000_tdGradient = new TopDownGradientView(this);
        flightmode1800_2000_tdGradient.setLayoutParams(TopDownGradientView.relativeLayoutParams);
        flightmode1800_2000.mainView.addView(flightmode1800_2000_tdGradient, 0);
        flightmode1800_2000_buGradient = new BottomUpGradientView(this);
        flightmode1800_2000_buGradient.setLayoutParams(BottomUpGradientView.relativeLayoutParams);
        flightmode1800_2000.mainView.addView(flightmode1800_2000_buGradient, 0);
    }

    /**
     * Runs on every periodic refresh: first updates all row texts, then shows the gradient pair
     * only on the band matching the live raw value.
     */
    @Override
    protected void render() {
        // The channel row gets the extra -100 argument here; the mode rows use the version without
        // arguments.
        channel.updateDescription(-100);
        flightmode1000_1160.updateDescription();
        flightmode1160_1320.updateDescription();
        flightmode1320_1480.updateDescription();
        flightmode1480_1640.updateDescription();
        flightmode1640_1800.updateDescription();
        flightmode1800_2000.updateDescription();

        // The parameter numbers channels from one while rcChannelsRaw is indexed from zero, so
        // channel 5 reads rcChannelsRaw[4].
        int selectedChannel = app.mavlinkDrone.px4Parameters.flightmodeChannel.getLastValueS32() - 1;
        // A channel of 0 (index -1), or a channel beyond the received raw channels, hides every
        // highlight instead of indexing outside the array.
        if (selectedChannel < 0 || selectedChannel >= app.mavlinkDrone.rcChannelsRaw.length) {
            flightmode1000_1160_tdGradient.setVisibility(View.GONE);
            flightmode1000_1160_buGradient.setVisibility(View.GONE);
            flightmode1160_1320_tdGradient.setVisibility(View.GONE);
            flightmode1160_1320_buGradient.setVisibility(View.GONE);
            flightmode1320_1480_tdGradient.setVisibility(View.GONE);
            flightmode1320_1480_buGradient.setVisibility(View.GONE);
            flightmode1480_1640_tdGradient.setVisibility(View.GONE);
            flightmode1480_1640_buGradient.setVisibility(View.GONE);
            flightmode1640_1800_tdGradient.setVisibility(View.GONE);
            flightmode1640_1800_buGradient.setVisibility(View.GONE);
            flightmode1800_2000_tdGradient.setVisibility(View.GONE);
            flightmode1800_2000_buGradient.setVisibility(View.GONE);
        } else {
            // Raw PWM value of the chosen channel, in microseconds, matching the band labels on
            // the rows.
            int raw = app.mavlinkDrone.rcChannelsRaw[selectedChannel];
            // Checked from low to high with inclusive upper limits, so exactly 1160 highlights the
            // first band and 1161 the second. Values below 1000 also fall into the first band.
            if (raw <= 1160) {
                flightmode1000_1160_tdGradient.setVisibility(View.VISIBLE);
                flightmode1000_1160_buGradient.setVisibility(View.VISIBLE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            } else if (raw <= 1320) {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.VISIBLE);
                flightmode1160_1320_buGradient.setVisibility(View.VISIBLE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            } else if (raw <= 1480) {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.VISIBLE);
                flightmode1320_1480_buGradient.setVisibility(View.VISIBLE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            } else if (raw <= 1640) {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.VISIBLE);
                flightmode1480_1640_buGradient.setVisibility(View.VISIBLE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            } else if (raw <= 1800) {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.VISIBLE);
                flightmode1640_1800_buGradient.setVisibility(View.VISIBLE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            } else if (raw >= 1800) {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.VISIBLE);
                flightmode1800_2000_buGradient.setVisibility(View.VISIBLE);
            } else {
                flightmode1000_1160_tdGradient.setVisibility(View.GONE);
                flightmode1000_1160_buGradient.setVisibility(View.GONE);
                flightmode1160_1320_tdGradient.setVisibility(View.GONE);
                flightmode1160_1320_buGradient.setVisibility(View.GONE);
                flightmode1320_1480_tdGradient.setVisibility(View.GONE);
                flightmode1320_1480_buGradient.setVisibility(View.GONE);
                flightmode1480_1640_tdGradient.setVisibility(View.GONE);
                flightmode1480_1640_buGradient.setVisibility(View.GONE);
                flightmode1640_1800_tdGradient.setVisibility(View.GONE);
                flightmode1640_1800_buGradient.setVisibility(View.GONE);
                flightmode1800_2000_tdGradient.setVisibility(View.GONE);
                flightmode1800_2000_buGradient.setVisibility(View.GONE);
            }
        }
    }

}
