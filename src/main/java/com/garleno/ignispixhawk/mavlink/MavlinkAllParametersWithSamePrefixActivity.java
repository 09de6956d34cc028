/*
 * Shows every parameter in one prefix group as an editable row and keeps the rows in step with the
 * drone on each periodic render. The caller fills the static parametersWithSamePrefix before the
 * activity starts, and onCreate closes the screen if it is still null. Each render asks the drone
 * for any parameters not yet known and grows the row list to match the group. It then writes the
 * last received value into rows that are on screen, parses typed text into each parameter's
 * desired value, and hides rows past the end of the group.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;

public class MavlinkAllParametersWithSamePrefixActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    /**
     * Static, so the caller can set it before the activity is launched; every instance of this
     * activity shares it.
     */
    static ParametersWithSamePrefix parametersWithSamePrefix;

    ExpandableRowListView expandableRowListView;
    private int[] screenLocation = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, the prefix handed in by the caller is gone
        if (parametersWithSamePrefix == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);
    }

    @Override
    protected void render() {
        // Runs on every render pass, so missing parameters keep being requested for as long as the
        // screen is open.
        app.mavlinkDrone.requestAllUnknownParameters();

        int rowIndex = 0;
        for (int paramIndex = 0; paramIndex < parametersWithSamePrefix.parameters.size(); paramIndex++) {

            /* Make sure there are enough rows in the list */
            if (rowIndex == expandableRowListView.rows.size()) {
                // Rows are only appended and then reused in order, so row n always shows parameter
                // n; when rowIndex equals the row count, adding one row makes the get below valid.
                expandableRowListView.addEditRow("Unknown Parameter", "");
            }

            /* Update the row based on the received and desired parameter values */
            EditRow row = (EditRow) expandableRowListView.rows.get(rowIndex);
            // Fills screenLocation with the row's on-screen x and y; only the y in index 1 is used
            // below.
            row.mainView.getLocationOnScreen(screenLocation);

            /* Only update rows that are visible on the screen */
            if (screenLocation[1] + row.mainView.getHeight() < 0) {
                // A row whose bottom is above the top edge is skipped, e.g. y of -120 with height
                // 100 gives -20. INVISIBLE keeps the row's space, so the rows below do not shift
                // position.
                row.setVisibility(View.INVISIBLE);
            } else if (screenLocation[1] > expandableRowListView.getHeight()) {
                row.setVisibility(View.INVISIBLE);
            } else {
                row.setVisibility(View.VISIBLE);

                Parameter parameter = parametersWithSamePrefix.parameters.get(paramIndex);

                /* Update the title */
                row.setTitle(parameter.name);

                /* Update the description; types 9 and 10 are the floating point parameter types, 6 is a signed 32 bit integer */
                if (parameter.getLastTimeReceivedValue() != 0) {
                    // Firmware type 0 reports values in their own type, so an integer type other
                    // than 6 leaves the description as it was.
                    if (app.mavlinkDrone.firmwareType == 0) {
                        if (parameter.type == 9 || parameter.type == 10) {
                            row.setDescription(Float.toString(parameter.getLastValueFloat()));
                        } else if (parameter.type == 6) {
                            row.setDescription(Integer.toString(parameter.getLastValueS32()));
                        }
                    } else if (app.mavlinkDrone.firmwareType == 1) {
                        // Firmware type 1 hands every value over as a float, so a non-float type
                        // is shown truncated, e.g. 3.0 shows as 3.
                        float paramValueFloat = parameter.getLastValueFloat();
                        if (parameter.type == 9 || parameter.type == 10) {
                            row.setDescription(Float.toString(paramValueFloat));
                        } else {
                            row.setDescription(Integer.toString((int) paramValueFloat));
                        }
                    }
                } else {
                    // No value has been received yet, so the row shows no description.
                    row.setDescription(null);
                }

                /* Update the desired parameter value shown in the row when a new value is being typed in */
                String text = row.getText();
                // Text is parsed on each render while the user types. Input that does not parse
                // yet, such as "-" alone, throws and is ignored, which leaves the previous desired
                // value in place.
                if (text.length() > 0) {
                    if (app.mavlinkDrone.firmwareType == 0) {
                        if (parameter.type == 9 || parameter.type == 10) {
                            try {
                                parameter.setDesiredValueFloat(Float.parseFloat(text));
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                parameter.setDesiredValueS32(Integer.parseInt(text));

                            } catch (Exception e) {
                            }
                        }
                    } else if (app.mavlinkDrone.firmwareType == 1) {
                        if (parameter.type == 9 || parameter.type == 10) {
                            try {
                                parameter.setDesiredValueFloat(Float.parseFloat(text));
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                // The parsed integer is widened to float, because under type 1
                                // firmware every value is held as a float.
                                parameter.setDesiredValueFloat(Integer.parseInt(text));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            rowIndex++;
        }
        // Rows beyond the number of parameters are collapsed with GONE instead of keeping their
        // space.
        for (; rowIndex < expandableRowListView.rows.size(); rowIndex++) {
            ((EditRow) expandableRowListView.rows.get(rowIndex)).setVisibility(View.GONE);
        }
    }
}
