/*
 * Shows the cached flight log briefs as expandable rows. The first render() starts the cache's
 * background rescan. Each render() shows a wait message until the cache has briefs or has finished
 * counting them. It then binds cache entries to reusable FlightLogRow objects by index, hides rows
 * off the list's visible area, and hides surplus rows. Each row's View button opens
 * FlightLogViewerActivity keyed by the filename time. Its Convert to GPX button rereads the log
 * and writes a GPX file.
 */
package com.garleno.sharedlibrary.logging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.io.OutputStream;

public class FlightLogBrowserActivity extends PeriodicRenderingActivity
{
    StaticApp app;
    ExpandableRowListView listView;
    TextView pleaseWaitView;

    /**
     * Reused buffers for getLocationOnScreen, so each render allocates nothing new for them.
     */
    private int[] screenLocation = new int[2];
    private int[] listScreenLocation = new int[2];

    /**
     * Makes sure the rescan is started once per activity instance, from the first render rather
     * than onCreate.
     */
    private boolean startedRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_log_browser);
        pleaseWaitView = (TextView)findViewById(R.id.flight_log_please_wait);
        listView = (ExpandableRowListView)findViewById(R.id.flight_log_list);
        app = StaticApp.getInstance();
    }

    @Override
    protected void render()
    {
        //Generate list of flight log briefs
        if (!startedRefresh)
        {
            // The rescan runs as a background task, so briefs and their descriptions appear over
            // later renders.
            app.flightLogBriefCache.refreshBriefList();
            startedRefresh = true;
        }

        //Handle text or no text
        int i = 0;
        // The wait text shows only while the list is empty and the scan hasn't finished. An empty
        // folder after the scan shows neither text nor rows.
        if (app.flightLogBriefCache.flightLogBriefs.size() == 0 && !app.flightLogBriefCache.numFlightLogBriefsKnown)
        {
            pleaseWaitView.setVisibility(View.VISIBLE);
        }
        else
        {
            pleaseWaitView.setVisibility(View.GONE);

            //Queue up FlightLogRows to refresh visible rows
            for (i = 0; i < app.flightLogBriefCache.flightLogBriefs.size(); i++)
            {
                FlightLogBrief brief = app.flightLogBriefCache.flightLogBriefs.get(i);
                FlightLogRow flightLogRow;
                // Rows are only ever added, never removed. A list that shrinks is handled by the
                // hiding loop below.
                if (i >= listView.rows.size())
                {
                    flightLogRow = new FlightLogRow(this, listView);
                    listView.rows.add(flightLogRow);
                }
                else
                {
                    flightLogRow = (FlightLogRow)listView.rows.get(i);
                }
                // Called on every render, so descriptions and previews filled in by background
                // parsing show up without a rebuild.
                flightLogRow.setFlightLogBrief(brief);

                // Compares vertical screen positions. Example: a row whose top is at -120 and
                // whose height is 100 has its bottom at -20, which is below 0, so it is made
                // invisible.
                flightLogRow.mainView.getLocationOnScreen(screenLocation);
                listView.getLocationOnScreen(listScreenLocation);
                // Rows wholly above the top or below the list's bottom are made INVISIBLE rather
                // than GONE, so they keep their layout space.
                if (screenLocation[1] + flightLogRow.mainView.getHeight() < 0) //If bottom is above the top of the screen
                {
                    flightLogRow.setVisibility(View.INVISIBLE);
                }
                else if (screenLocation[1] > listScreenLocation[1] + listView.getHeight()) //if top is below bottom of screen
                {
                    flightLogRow.setVisibility(View.INVISIBLE);
                }
                else
                {
                    flightLogRow.setVisibility(View.VISIBLE);
                }
            }
        }

        //Hide extra rows
        while (i < listView.rows.size()) //If previously had more flight logs visible than now need, null out remaining FlightLogRows
        {
            ((FlightLogRow)listView.rows.get(i)).setFlightLogBrief(null);
            // setFlightLogBrief(null) sets the row GONE, so rows with no brief take no space.
            i++;
        }
    }

    /**
     * A list row bound to at most one brief. The rest of the activity reads and swaps it through
     * setFlightLogBrief.
     */
    class FlightLogRow extends Row
    {
        private LinearLayout buttonContainer;
        private Button viewButton;
        private Button convertToGpxButton;
        FlightLogBrief brief = null;

        FlightLogRow(Context context, ExpandableRowListView listView)
        {
            super(context, listView, 2, "");

            // A horizontal container holds the View and Convert to GPX buttons, which share its
            // width through expandingParams.
            buttonContainer = new LinearLayout(context);
            buttonContainer.setLayoutParams(expandWide);
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            contents.addView(buttonContainer);

            viewButton = new Button(context);
            viewButton.setBackgroundResource(R.drawable.button);
            viewButton.setLayoutParams(expandingParams);
            viewButton.setTextColor(Color.argb(255, 255, 255, 255));
            viewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
            viewButton.setText(StaticApp.getStr(R.string.view));
            viewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the row's brief at click time. It is null when the row holds no brief,
                    // and then nothing happens.
                    FlightLogBrief brief = FlightLogRow.this.brief;
                    if (brief != null)
                    {
                        Intent intent = new Intent(FlightLogBrowserActivity.this, FlightLogViewerActivity.class);
                        // The viewer gets the fixed filename key, not the takeoff time that
                        // parsing may have replaced.
                        intent.putExtra("takeoffTimeFromFilename", brief.takeoffTimeFromFilename);
                        startActivity(intent);
                    }
                }
            });
            buttonContainer.addView(viewButton);

            convertToGpxButton = new Button(context);
            convertToGpxButton.setBackgroundResource(R.drawable.button);
            convertToGpxButton.setLayoutParams(expandingParams);
            convertToGpxButton.setTextColor(Color.argb(255, 255, 255, 255));
            convertToGpxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
            convertToGpxButton.setText("Convert to GPX");
            convertToGpxButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Rereads and reparses the whole file in the click handler, which also
                    // refreshes the brief's description and preview. It returns null while the
                    // file is in progress or unreadable.
                    FlightLog log = FlightLogRow.this.brief.readInFlightLogAndGenerateBrief();
                    if (log != null)
                    {
                        // The takeoff time string is passed to gpxFileBytes as bytes.
                        byte[] gpxFileBytes = log.gpxFileBytes(FlightLogRow.this.brief.takeoffTimeString.getBytes());
                        if (gpxFileBytes != null)
                        {
                            // Drops the last four characters. The cache only accepts names ending
                            // in ".csv", so "flight_log_X.csv" becomes "flight_log_X".
                            String shortFileName = FlightLogRow.this.brief.filename.substring(0, FlightLogRow.this.brief.filename.length() - 4);
                            // The filename suffix follows gpxAltitudePref: 0 gives _AGL, 1 _ATO, 2
                            // or 3 _MSL, and any other value no suffix.
                            String fileName = (app.preferences.gpxAltitudePref.get() == 0) ? (shortFileName + "_AGL.gpx") :
                                              (app.preferences.gpxAltitudePref.get() == 1) ? (shortFileName + "_ATO.gpx") :
                                              (app.preferences.gpxAltitudePref.get() == 2) ? (shortFileName + "_MSL.gpx") :
                                              (app.preferences.gpxAltitudePref.get() == 3) ? (shortFileName + "_MSL.gpx") : (shortFileName + ".gpx");
                            DocFile documentDir = StaticApp.getInstance().openFileWithinGarleNoFolder("Flight Logs GPX", null, fileName, "application/gpx+xml", true);
                            try
                            {
                                OutputStream oStream = StaticApp.openOutputStream(documentDir);
                                // The finally block closes the stream even when the write throws.
                                // That exception then reaches the outer catch and shows as a
                                // toast.
                                try
                                {
                                    oStream.write(gpxFileBytes);
                                }
                                finally
                                {
                                    oStream.close();
                                }
                                // Asks the media scanner to index the new file by its URI path
                                // before telling the user where it was saved.
                                MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{documentDir.getUri().getPath()}, null, null);
                                StaticApp.toast("Saved to " + documentDir.getUri().getPath());
                            }
                            catch (Exception e)
                            {
                                StaticApp.toast("Error writing file: " + e.toString());
                            }
                        }
                        else
                        {
                            StaticApp.toast("Unable to create gpx file");
                        }
                    }
                    else
                    {
                        StaticApp.toast("Could not read in this file");
                    }
                }
            });
            buttonContainer.addView(convertToGpxButton);
        }

        /**
         * A different brief redraws title, description and icon. The same brief only fills in
         * pieces that were still empty, so text set later by parsing appears without resetting
         * every frame. brief is assigned last so the comparison sees the previous value.
         */
        void setFlightLogBrief(FlightLogBrief newBrief)
        {
            if (newBrief != null)
            {
                if (brief != newBrief)
                {
                    //Render text
                    title.setText(newBrief.takeoffTimeString);
                    if (newBrief.description == null)
                        description.setText("");
                    else
                        description.setText(newBrief.description);

                    //Render preview image
                    setIcon(newBrief.preview);
                }
                else
                {
                    // Fills in the description if it was empty when the row was first bound and
                    // parsing has since produced one.
                    if (description.getText().length() == 0 && newBrief.description != null)
                        description.setText(newBrief.description);
                    if (icon.getVisibility() == View.GONE)
                        setIcon(newBrief.preview);
                }
                // render's position check runs after this call and may change the row to
                // INVISIBLE.
                setVisibility(View.VISIBLE);
            }
            else
            {
                setVisibility(View.GONE);
            }
            brief = newBrief;
        }
    }
}
