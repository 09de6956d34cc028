/*
 * Formats lengths, speeds, areas, temperatures and pressures in metric units, with speed in meters
 * per second, and picks round spacings for distance ticks and scale legends. The String methods
 * fill the format_measurement_units resource with a formatted number and a unit abbreviation
 * looked up through StaticApp. The char-array methods write into a buffer supplied by the caller,
 * starting at pos, and return the next free index so more text can follow. Small negative inputs
 * are snapped to zero before rounding, so a value such as -0.04 prints as 0.0 rather than -0.0.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class MetricMpsFormatter extends UnitFormatter {
    @Override
    public String formatDistance(double meters) {
        meters = snapNegative1decimal(meters);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", meters), StaticApp.getStr(R.string.meters_abbreviation));
    }
    @Override
    public int formatDistance(double meters, char[] charArray, int pos) {
        meters = snapNegative1decimal(meters);
        // Writes the number with one decimal, then a space and the meter abbreviation, and hands
        // back the index returned by CharArray.formatString so the caller can keep writing after
        // the unit.
        pos = CharArray.formatDouble(meters, 1, charArray, pos);
        charArray[pos] = ' ';
        return CharArray.formatString(StaticApp.getStr(R.string.meters_abbreviation), charArray, pos + 1);
    }
    @Override
    public String formatSmallDistance(double meters) {
        // Converts to whole centimeters with Math.round, so 0.0347 m becomes 3.47 and prints as "3
        // cm"; the unit here is fixed text rather than a string resource.
        return String.format("%d cm", Math.round(meters * 100));
    }

    @Override
    public int formatScaleDistance(double meters, char[] charArray, int pos) {
        // Chooses the unit by magnitude: from 1000 m up it uses kilometers, from 1 m up to 1000 m
        // whole meters, and below 1 m whole millimeters.
        meters = snapNegative1decimal(meters);

        if (meters >= 1000.0) {
            double kilometers = meters / 1000.0;
            // Under 2 km one decimal keeps steps such as 1.5 km apart; from 2 km on, whole
            // kilometers are written, so 5000 m becomes 5.0 km written with zero decimals.
            if (kilometers < 2.0) {
                pos = CharArray.formatDouble(kilometers, 1, charArray, pos);
                charArray[pos] = ' ';
                return CharArray.formatString(StaticApp.getStr(R.string.kilometers_abbreviation), charArray, pos + 1);
            }
            else {
                pos = CharArray.formatDouble(kilometers, 0, charArray, pos); // 0 decimals
                charArray[pos] = ' ';
                return CharArray.formatString(StaticApp.getStr(R.string.kilometers_abbreviation), charArray, pos + 1);
            }
        }
        else { // < 1000.0
            if (meters < 1.0) {
                // Example: 0.25 m becomes 250 millimeters, written with zero decimals.
                double millimeters = meters * 1000;
                pos = CharArray.formatDouble(millimeters, 0, charArray, pos);
                charArray[pos] = ' ';
                return CharArray.formatString(StaticApp.getStr(R.string.millimeters_abbreviation), charArray, pos + 1);
            }
            else {
                pos = CharArray.formatDouble(meters, 0, charArray, pos);
                charArray[pos] = ' ';
                return CharArray.formatString(StaticApp.getStr(R.string.meters_abbreviation), charArray, pos + 1);
            }

        }
    }

    @Override
    public String formatSpeed(double metersPerSecond) {
        metersPerSecond = snapNegative1decimal(metersPerSecond);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", metersPerSecond), StaticApp.getStr(R.string.meters_per_second_abbreviation));
    }

    @Override
    public String formatArea(double square_meters) {
        // One hectare is 10,000 square meters, so 25,000 m² becomes 2.5; the snap runs after the
        // conversion so it acts on the hectare value that gets printed.
        double hectares = square_meters * 0.0001;
        hectares = snapNegative1decimal(hectares);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", hectares), StaticApp.getStr(R.string.hectares_abbreviation));
    }

    @Override
    public String formatTemperature(double degreesC) {
        // Temperature prints with no decimals, so it uses the wider snap: anything in (-1, 0]
        // becomes 0, and -0.4 °C shows as 0 instead of -0.
        degreesC = snapNegative0decimals(degreesC);

        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", degreesC), StaticApp.getStr(R.string.degrees_celsius));
    }

    @Override
    public String formatPressure(double hecto_pascals) {
        // Pressure prints with two decimals and is not snapped, so 1013.254 hPa shows as 1013.25.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.2f", hecto_pascals), StaticApp.getStr(R.string.hecto_pascals));
    }


    @Override
    public int formatTemperatureCharArray(double degreesC, char[] charArray, int pos) {
        // The space and degree suffix are written only while pos is still inside the buffer;
        // otherwise the position just after the number is returned.
        pos = CharArray.formatDouble(degreesC, 0, charArray, pos);
        if (pos < charArray.length) {
            charArray[pos] = ' ';
            return CharArray.formatString(StaticApp.getStr(R.string.degrees_celsius), charArray, pos + 1);
        }
        return pos;
    }

    @Override
    public String formatUnknownDistance() {
        // Uses the same template as a known distance, with the unknown_char resource in place of
        // the number, so the unit label stays visible.
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.meters_abbreviation));
    }
    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.meters_per_second_abbreviation));
    }
    @Override
    public String formatUnknownTemperature() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.degrees_celsius));
    }

    @Override
    public boolean distanceIsInFeet() {
        return false;
    }

    @Override
    public double getGoodDemarcationDistance(double meters) {
        // Returns a tick spacing in meters from a 1-2-5 sequence, with inclusive upper bounds that
        // hold at most five spacings. For example, 150 m falls in the up-to-200 bracket and gets
        // 50 m, and exactly 10 m still gets 2 m. Past 2,000,000,000 m the spacing stays at
        // 1,000,000,000 m.
        if (meters <= 4) {
            return 1;
        }
        else if (meters <= 10) {
            return 2;
        }
        else if (meters <= 20) {
            return 5;
        }
        else if (meters <= 40) {
            return 10;
        }
        else if (meters <= 100) {
            return 20;
        }
        else if (meters <= 200) {
            return 50;
        }
        else if (meters <= 400) {
            return 100;
        }
        else if (meters <= 1000) {
            return 200;
        }
        else if (meters <= 2000) {
            return 500;
        }
        else if (meters <= 4000) {
            return 1000;
        }
        else if (meters <= 10000) {
            return 2000;
        }
        else if (meters <= 20000) {
            return 5000;
        }
        else if (meters <= 40000) {
            return 10000;
        }
        else if (meters <= 100000) {
            return 20000;
        }
        else if (meters <= 200000) {
            return 50000;
        }
        else if (meters <= 400000) {
            return 100000;
        }
        else if (meters <= 1000000L) { // 1 million
            return 200000;
        }
        else if (meters <= 2000000L) { // 2 million
            return 500000;
        }
        else if (meters <= 4000000L) { // 4 million
            return 1000000;
        }
        else if (meters <= 10000000L) { // 10 million
            return 2000000;
        }
        else if (meters <= 20000000L) { // 20 million
            return 5000000;
        }
        else if (meters <= 40000000L) { // 40 million
            return 10000000;
        }
        else if (meters <= 100000000L) {
            return 20000000;
        }
        else if (meters <= 200000000L) {
            return 50000000;
        }
        else if (meters <= 400000000L) {
            return 100000000;
        }
        else if (meters <= 1000000000L) {
            return 200000000;
        }
        else if (meters <= 2000000000L) {
            return 500000000;
        }
        else {
            return 1000000000;
        }
    }

    @Override
    public double getGoodDemarcationDistanceForScaleLegend(double meters) {
        // Legend spacing is a power of ten in meters with exclusive upper bounds, so 150 m gets 10
        // m and exactly 20 m moves up to 10 m. The smallest step is 1 mm and the largest 1,000,000
        // km.
        if (meters < 0.01) {
            return 0.001;
        }
        else if (meters < 0.1) {
            return 0.01;
        }
        else if (meters < 1) {
            return 0.1;
        }
        else if (meters < 20) {
            return 1;
        }
        else if (meters < 200) {
            return 10;
        }
        else if (meters < 2000) {
            return 100;
        }
        else if (meters < 20000) {
            return 1000;
        }
        else if (meters < 200000) {
            return 10000;
        }
        else if (meters < 2000000L) {
            return 100000;
        }
        else if (meters < 20000000L) {
            return 1000000;
        }
        else if (meters < 200000000L) {
            return 10000000;
        }
        else if (meters < 2000000000L) {
            return 100000000;
        }
        else {
            return 1000000000;
        }
    }

}
