// Stand-in for the Mapbox telemetry library: the telemetry state the user chose, kept in the
// app's shared preferences as the real library keeps it.
package com.mapbox.android.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.garleno.sharedlibrary.StaticApp;

public class TelemetryEnabler {
    public enum State { ENABLED, DISABLED }

    private static SharedPreferences preferences() {
        return StaticApp.getContext().getSharedPreferences("MapboxSharedPreferences", Context.MODE_PRIVATE);
    }

    public static State retrieveTelemetryStateFromPreferences() {
        return State.valueOf(preferences().getString("mapboxTelemetryState", State.ENABLED.name()));
    }

    public static State updateTelemetryState(State state) {
        preferences().edit().putString("mapboxTelemetryState", state.name()).apply();
        return state;
    }
}
