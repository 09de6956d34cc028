/*
 * Same as ImperialFpsFormatter except that speeds, known or unknown, are shown in miles per hour
 * instead of feet per second.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class ImperialMphFormatter extends ImperialFpsFormatter {

    @Override
    public String formatSpeed(double metersPerSecond) {
        // Example: 10 m/s times 2.23694 is 22.37 mph, printed as "22.4".
        double milesPerHour = snapNegative1decimal(metersPerSecond * 2.23694); //Miles per hour in one meter per second.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", milesPerHour), StaticApp.getStr(R.string.miles_per_hour_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.miles_per_hour_abbreviation));
    }

}
