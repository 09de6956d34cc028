/*
 * Shows one flight log on a map. onCreate finds the cached brief whose takeoffTimeFromFilename
 * matches the value passed in the intent and reads the full log from it. It then frames the camera
 * on the log's bounds and embeds the log, and render updates the map.
 */
package com.garleno.sharedlibrary.logging;

import android.os.Bundle;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.Map;

public class FlightLogViewerActivity extends PeriodicRenderingActivity {
    StaticApp app;
    FlightLogBrief flightLogBrief = null;
    FlightLog flightLog = null;
    Map map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_log_viewer);
        app = StaticApp.getInstance();

        // A missing extra gives 0; if no cached brief matches, flightLog stays null and the map
        // opens with no log on it.
        long flightLogTime = getIntent().getLongExtra("takeoffTimeFromFilename",0);
        for(int flightLogBriefIndex=0;flightLogBriefIndex<app.flightLogBriefCache.flightLogBriefs.size();flightLogBriefIndex++){
            if(app.flightLogBriefCache.flightLogBriefs.get(flightLogBriefIndex).takeoffTimeFromFilename==flightLogTime){
                flightLogBrief = app.flightLogBriefCache.flightLogBriefs.get(flightLogBriefIndex);
                break;
            }
        }
        if(flightLogBrief!=null){
            flightLog = flightLogBrief.readInFlightLogAndGenerateBrief();
        }

        map = (Map) findViewById(R.id.map);
        // Initialized with the user's map style preference before the camera is moved or the log
        // is embedded below.
        map.initialize(this,savedInstanceState, app.preferences.getMapStylePreference());

        if(flightLog!=null) {
            map.moveCameraToBounds(flightLog.getLatLngBounds());
            map.embed(flightLog, 0);
        }
    }

    @Override
    protected void render() {
        map.update();
    }
}
