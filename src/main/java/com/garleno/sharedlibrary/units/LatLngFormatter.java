/*
 * Turns latitude and longitude in signed degrees into text with a hemisphere letter, using the
 * degrees format chosen in the user's preferences. A NaN input gives "?" at once. Otherwise the
 * sign picks the hemisphere, and the value is made positive before one of three private helpers
 * formats it. Any preference value other than the two minute-based constants falls back to decimal
 * degrees.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.preferences.Preferences;

public class LatLngFormatter {
    public static String formatLat(double lat) {
        if (Double.isNaN(lat)) {
            return "?";
        }

        String hemisphere;
        // Negating here keeps the helpers working on non-negative values, so their int casts and %
        // operations never see a negative degree.
        if (lat < 0) {
            lat = -lat;
            hemisphere = StaticApp.getStr(R.string.south_abbreviation);
        }
        else {
            hemisphere = StaticApp.getStr(R.string.north_abbreviation);
        }

        String latText;
        int latLngFormatPreference = StaticApp.getInstance().preferences.getLatLngFormatPreference();
        if (latLngFormatPreference == Preferences.LAT_LNG_FORMAT_DEGREES_DECIMAL_MINUTES) {
            latText = formatDegreesDecimalMinutes(lat);
        }
        else if (latLngFormatPreference == Preferences.LAT_LNG_FORMAT_DEGREES_MINUTES_SECONDS) {
            latText = formatDegreesMinutesSeconds(lat);
        }
        else { //Default to decimal degrees.
            latText = formatDecimalDegrees(lat);
        }

        return StaticApp.getStr(R.string.format_lat_lng_value_direction, latText, hemisphere);
    }

    public static String formatLng(double lng) {
        if (Double.isNaN(lng)) {
            return "?";
        }

        String hemisphere;
        if (lng < 0) {
            lng = -lng;
            hemisphere = StaticApp.getStr(R.string.west_abbreviation);
        }
        else {
            hemisphere = StaticApp.getStr(R.string.east_abbreviation);
        }

        String lngText;
        int latLngFormatPreference = StaticApp.getInstance().preferences.getLatLngFormatPreference();
        if (latLngFormatPreference == Preferences.LAT_LNG_FORMAT_DEGREES_DECIMAL_MINUTES) {
            lngText = formatDegreesDecimalMinutes(lng);
        }
        else if (latLngFormatPreference == Preferences.LAT_LNG_FORMAT_DEGREES_MINUTES_SECONDS) {
            lngText = formatDegreesMinutesSeconds(lng);
        }
        else { //Default to decimal degrees.
            lngText = formatDecimalDegrees(lng);
        }
        return StaticApp.getStr(R.string.format_lat_lng_value_direction, lngText, hemisphere);
    }

    private static String formatDecimalDegrees(double degrees) {
        return StaticApp.getStr(R.string.format_decimal_degrees, degrees);
    }

    private static String formatDegreesDecimalMinutes(double degrees) {
        // Example: 12.5 degrees gives 12 whole degrees and (750 % 60) = 30.0 minutes.
        int wholeDegrees = (int) degrees;
        double minutes = (degrees * 60) % 60;
        return StaticApp.getStr(R.string.format_degrees_decimal_minutes, wholeDegrees, minutes);
    }

    private static String formatDegreesMinutesSeconds(double degrees) {
        int wholeDegrees = (int) degrees;
        // Example: 12.5125 degrees gives 12 degrees, 750.75 % 60 = 30.75 truncated to 30 minutes,
        // and 45045 % 60 = 45 seconds.
        int wholeMinutes = (int) ((degrees * 60) % 60);
        double seconds = (degrees * 3600) % 60;
        return StaticApp.getStr(R.string.format_degrees_minutes_seconds, wholeDegrees, wholeMinutes, seconds);
    }
}
