/*
 * Lists every group of drone parameters that share a name prefix, one link row per group, and
 * opens a per-prefix screen when a row is tapped. render runs periodically: it asks the drone for
 * any parameters still unknown and grows the row list to match allParameters.sortedParameters. It
 * then fills in only the rows currently on screen and hides any leftover rows. Row i always stands
 * for group i. The chosen group is handed over through a static field on
 * MavlinkAllParametersWithSamePrefixActivity just before startActivity.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;

public class MavlinkAllParametersActivity extends PeriodicRenderingActivity
{
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);
    }

    /**
     * Reused for every row on every render, so no array is allocated per row.
     */
    private int[] screenLocation = new int[2];
    @Override protected void render()
    {
        AllParameters allParameters = app.mavlinkDrone.allDroneParameters;

        // Called on each render pass, not once.
        app.mavlinkDrone.requestAllUnknownParameters();

        int rowIndex = 0;
        for (int parameterIndex=0; parameterIndex<allParameters.sortedParameters.size(); parameterIndex++)
        {
            // Rows are only appended here, never removed, so the list keeps as many rows as the
            // largest group count seen. rowIndex always equals parameterIndex inside this loop.
            if (rowIndex==expandableRowListView.rows.size())
            {
                expandableRowListView.addLinkRow("Unknown Parameter", new LinkRowCallbacks() {
                    // The loop index is not effectively final, so initialize copies it into this
                    // field. onClick looks the group up by that index at tap time, so it gets
                    // whichever group sits at that position then.
                    int prefixIndex;
                    LinkRowCallbacks initialize(int prefixIndex) {
                        this.prefixIndex = prefixIndex;
                        return this;
                    }
                    @Override public void onClick() {
                        MavlinkAllParametersWithSamePrefixActivity.parametersWithSamePrefix = allParameters.sortedParameters.get(prefixIndex);
                        Intent intent = new Intent(MavlinkAllParametersActivity.this, MavlinkAllParametersWithSamePrefixActivity.class);
                        startActivity(intent);
                    }
                }.initialize(parameterIndex));
            }

            LinkRow linkRow = (LinkRow) expandableRowListView.rows.get(rowIndex);
            // Only fill in rows that are on screen
            linkRow.mainView.getLocationOnScreen(screenLocation);
            // A row lying wholly above the top is made INVISIBLE, for example top -80 with height
            // 60 gives a bottom of -20. A row starting below the list's height is also made
            // INVISIBLE. INVISIBLE keeps the row's space, so the layout height stays the same
            // while the row's text is not refreshed.
            if (screenLocation[1]+linkRow.mainView.getHeight()<0)
                linkRow.setVisibility(View.INVISIBLE);
            else if (screenLocation[1]>expandableRowListView.getHeight())
                linkRow.setVisibility(View.INVISIBLE);
            else
            {
                linkRow.setVisibility(View.VISIBLE);
                linkRow.changeType(1);

                ParametersWithSamePrefix parametersWithSamePrefix = allParameters.sortedParameters.get(parameterIndex);
                linkRow.setTitle(parametersWithSamePrefix.prefix);
                linkRow.setDescription(parametersWithSamePrefix.parameters.size() + " parameters");
            }
            rowIndex++;
        }

        // Rows left over from a time with more groups are set GONE, so they take no space.
        while (rowIndex < expandableRowListView.rows.size())
        {
            expandableRowListView.rows.get(rowIndex).setVisibility(View.GONE);
            rowIndex++;
        }
    }
}
