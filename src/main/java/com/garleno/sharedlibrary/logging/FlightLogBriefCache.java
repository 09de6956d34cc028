package com.garleno.sharedlibrary.logging;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Keeps one brief per flight log file, sorted newest first. A background task rebuilds it.
 */
public class FlightLogBriefCache
{
    volatile ArrayList<FlightLogBrief> flightLogBriefs = new ArrayList<FlightLogBrief>();
    /**
     * This is false while a rescan runs. With an empty list, the browser shows its wait message
     * until this turns true.
     */
    boolean numFlightLogBriefsKnown = false;
    private GenerateBriefsTask generateBriefsTask = new GenerateBriefsTask();
    
    void refreshBriefList()
    {
        generateBriefsTask.start();
    }

    private class GenerateBriefsTask extends AsyncTask
    {
        GenerateBriefsTask()
        {
            super(1L);
        }

        @Override
        protected void task()
        {
            numFlightLogBriefsKnown = false;
            // The rescan works on a private copy; the shared list is replaced whole once sorted.
            ArrayList<FlightLogBrief> flightLogBriefs = new ArrayList<FlightLogBrief>(FlightLogBriefCache.this.flightLogBriefs);

            //Check flight logs
            DocFile flightLogsDir = StaticApp.getInstance().getGarleNoSubFolder(StaticApp.getStr(R.string.flight_logs_directory));
            if (flightLogsDir != null)
            {
                DocFile[] children = flightLogsDir.listFiles();

                //Check each child file for flight log existence
                for (int i = 0; i < flightLogBriefs.size(); i++) //Clear all flags in preparation for finding logs
                {
                    flightLogBriefs.get(i).found = false;
                }
                // Only entries that existed before this scan are searched. Briefs added during the
                // pass come from distinct file names.
                int prevNumFlightLogBriefs = flightLogBriefs.size();
                for (int f = 0; f < children.length; f++)
                {
                    DocFile child = children[f];
                    String childName = child.getName();
                    // Expected names are "flight_log_" + timestamp + ".csv". Files the logger
                    // marks as in progress are excluded.
                    if (childName.startsWith("flight_log_") && childName.endsWith(".csv") && !childName.endsWith(".in_progress.csv"))
                    {
                        try
                        {
                            // substring(11) drops the 11-character "flight_log_" prefix. Names
                            // whose timestamp fails to parse are skipped by the empty catch.
                            Date childDate = FlightLogger.sdf.parse(childName.substring(11));
                            long childDateLong = childDate.getTime();
                            boolean exists = false;

                            //Check cache
                            for (int i = 0; i < prevNumFlightLogBriefs; i++) //Check for this in flight logs already present
                            {
                                FlightLogBrief cachedBrief = flightLogBriefs.get(i);

                                if (cachedBrief.takeoffTimeFromFilename == childDateLong) //If flight already present, notify it so it won't be deleted
                                {
                                    cachedBrief.found = true;
                                    exists = true;
                                    break;
                                }
                            }

                            //Add to cache if was not present
                            if (!exists)
                            {
                                FlightLogBrief newBrief = new FlightLogBrief(child, childName, childDate);
                                newBrief.found = true;
                                flightLogBriefs.add(newBrief);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            //Delete cached logs for which a file does not exist in the flight log folder
            for (int i = flightLogBriefs.size() - 1; i >= 0; i--)
            {
                // Each removal copies the last entry into slot i, then drops the last slot.
                // Walking backward means the moved entry has already been checked. The order gets
                // mixed here, but the sort below restores it.
                if (!flightLogBriefs.get(i).found)
                {
                    FlightLogBrief lastFlightLogSummary = flightLogBriefs.get(flightLogBriefs.size() - 1);
                    flightLogBriefs.set(i, lastFlightLogSummary);
                    flightLogBriefs.remove(flightLogBriefs.size() - 1);
                }
            }

            //Sort by takeoff time
            Collections.sort(flightLogBriefs);
            FlightLogBriefCache.this.flightLogBriefs = flightLogBriefs;
            // This is set before the slow parse loop, so the list can display while descriptions
            // and previews fill in.
            numFlightLogBriefsKnown = true;

            //Generate summary for each flight log cache entry
            for (int i = 0; i < flightLogBriefs.size(); i++)
            {
                FlightLogBrief brief = null;
                try
                {
                    brief = flightLogBriefs.get(i);
                }
                catch (Exception e)
                {

                }
                // Only briefs not yet generated are parsed, so each successfully read file is
                // parsed once across refreshes.
                if (brief != null && !brief.succesfullyGeneratedBrief)
                {
                    brief.readInFlightLogAndGenerateBrief();
                }
            }

            // One pass per start.
            stop();
        }
    }
}
