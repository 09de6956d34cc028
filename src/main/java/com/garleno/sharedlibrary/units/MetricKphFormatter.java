/*
 * Same as MetricMpsFormatter except that speeds, known or unknown, are shown in kilometers per
 * hour.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class MetricKphFormatter extends MetricMpsFormatter {
    @Override
    public String formatSpeed(double metersPerSecond) {
        // Example: 10 m/s times 3.6 is 36 km/h, printed as "36.0".
        double kPerHour = snapNegative1decimal(metersPerSecond * 3.6);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", kPerHour), StaticApp.getStr(R.string.kilometers_per_hour_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.kilometers_per_hour_abbreviation));
    }
}
