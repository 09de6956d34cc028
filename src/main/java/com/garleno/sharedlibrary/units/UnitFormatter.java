/*
 * Defines what each unit system must format and holds the shared helpers. Subclasses supply
 * distances, speeds, areas, temperatures, pressures, placeholder text for unknown values and tick
 * spacings; time, byte-count and angle formatting and the spacing math live here. Text is either
 * returned as a String built from StaticApp resource templates, or written into a caller's char
 * buffer from a given position, returning the index after the last character so several pieces can
 * be chained into one buffer. The package-private snap helpers let subclasses avoid printing
 * negative zero.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public abstract class UnitFormatter {
    // distance (m)
    public abstract String formatDistance(double meters);
    /**
     * Implementations write from pos into the buffer supplied by the caller and return the index
     * just past the last character written.
     */
    public abstract int formatDistance(double meters, char[] charArray, int pos);
    public abstract String formatSmallDistance(double meters);
    public static double getBisectionalDemarcationDistance(double singleDemarcationDistance, int numPowerOf2Demarcations) {
        // Spreads the single spacing over the given count, then snaps to the nearest power of two
        // by rounding the base-2 logarithm. For example, 100 over 3 gives 33.33, whose log2 is
        // about 5.06 and rounds to 5, so the result is 32.
        double scale = singleDemarcationDistance / numPowerOf2Demarcations;
        final double ln2 = Math.log(2);
        // nearest power of two to scale
        return Math.pow(2.0, Math.round(Math.log(scale) / ln2));
    }

    double snapNegative0decimals(double value) {
        // Used before zero-decimal output: any value in (-1, 0], including -0.0, becomes positive
        // 0.0 so it cannot print as "-0".
        return (value <= 0.0 && value > -1.0) ? 0.0 : value;
    }
    double snapNegative1decimal(double value) {
        // Same idea for one-decimal output with the window (-0.1, 0]: -0.05 becomes 0.0, while
        // -0.1 stays and prints as -0.1.
        return (value <= 0.0 && value > -0.1) ? 0.0 : value;
    }

    public abstract int formatScaleDistance(double meters, char[] charArray, int pos);

    /**
     * Finds a start for tick marks at or below lowestValThatMustBeVisible. When that value exceeds
     * the spacing, it multiplies the spacing by ten until it reaches the value, steps back one
     * factor of ten, then refines one decimal place at a time, adding steps until it reaches the
     * value and backing off one. Example: spacing 1 and lower value 37.5 grow to 100, drop back to
     * 10, then climb by 1 to 38 and back off to 37.
     */
    public static double getMinimumDemarcationLowerBound(double majorDivisionSize, double lowestValThatMustBeVisible, double highestValThatMustBeVisible) {
        int decimalPlaces = 0;
        double plusStartingValueDown = majorDivisionSize;
        if (lowestValThatMustBeVisible > majorDivisionSize) {
            while (plusStartingValueDown < lowestValThatMustBeVisible) {
                plusStartingValueDown *= 10;
                ++decimalPlaces;
            }
            double lowest = plusStartingValueDown / 10; // lowest < lowestValThatMustBeVisible
            --decimalPlaces;
            double increment = lowest;
            // invariant: lowest < lowestValThatMustBeVisible
            while (decimalPlaces > 0) {
                increment /= 10; // decrease by one decimal place
                --decimalPlaces;
                while (lowest < lowestValThatMustBeVisible) {
                    lowest += increment;
                }
                lowest -= increment;
            }
            return lowest;
        }
        // else majorDivisionSize >= lowest
        plusStartingValueDown *= -1;
        // In this case the search starts at -majorDivisionSize and steps down by majorDivisionSize
        // until it is at or below the lower value; spacing 10, lower -25 and upper 5 give -10,
        // -20, -30.
        if (plusStartingValueDown < highestValThatMustBeVisible) {
            while (plusStartingValueDown > highestValThatMustBeVisible) {
                plusStartingValueDown *= 10;
                ++decimalPlaces;
            }
            double lowest = plusStartingValueDown; // lowest > highestValThatMustBeVisible
            --decimalPlaces;
            double decrement = lowest;
            // invariant: lowest > highestValThatMustBeVisible
            while (decimalPlaces > 0) {
                decrement /= 10; // decrease by one decimal place
                --decimalPlaces;
                while (lowest > highestValThatMustBeVisible) {
                    lowest += decrement;
                }
                lowest -= decrement;
            }
            while (lowest > lowestValThatMustBeVisible) {
                lowest -= majorDivisionSize;
            }
            return lowest;
        }
        // else -majorDivisionSize >= highest
        double lowest = 0.0;
        while (lowest > lowestValThatMustBeVisible) {
            lowest -= majorDivisionSize;
        }
        return lowest;
    }

    public abstract String formatSpeed(double metersPerSecond);
    public abstract String formatArea(double square_meters);
    public String formatTime(double seconds) {
        // NaN would otherwise cast to 0 through (int) and print as a real 0 seconds, so it gets
        // the unknown character; infinity gets the infinity character with the minutes
        // abbreviation.
        if (Double.isNaN(seconds)) {
            return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.seconds_abbreviation));
        }
        else if (Double.isInfinite(seconds)) {
            return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.infinity_char), StaticApp.getStr(R.string.minutes_abbreviation));
        }
        // Splits whole seconds into minutes and a remainder: 125.7 s gives 2 minutes and 5
        // seconds, shown with both units; under one minute only seconds are shown.
        int minutes = (int) Math.floor(seconds / 60);
        int seconds_remaining = (int) Math.floor(seconds) - minutes * 60;
        if (minutes > 0) {
            return StaticApp.getStr(R.string.format_two_measurement_units, String.format("%d", minutes), StaticApp.getStr(R.string.minutes_abbreviation), String.format("%d", seconds_remaining), StaticApp.getStr(R.string.seconds_abbreviation));
        }
        else {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%d", seconds_remaining), StaticApp.getStr(R.string.seconds_abbreviation));
        }
    }
    public String formatSmallTime(double seconds) {
        if (Double.isNaN(seconds)) {
            return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.seconds_abbreviation));
        }
        else if (Double.isInfinite(seconds)) {
            return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.infinity_char), StaticApp.getStr(R.string.minutes_abbreviation));
        }
        int minutes = (int) Math.floor(seconds / 60);
        int seconds_remaining = (int) Math.floor(seconds) - minutes * 60;
        // Tenths are the floor of seconds times ten, minus what the minutes and whole seconds
        // already cover: 65.37 s gives 653 - 600 - 50 = 3, so the seconds part reads "5.3" after 1
        // minute.
        int tenthsOfSecondsRemaining = (int) Math.floor(seconds * 10) - minutes * 600 - seconds_remaining * 10;
        if (minutes > 0) {
            return StaticApp.getStr(R.string.format_two_measurement_units, String.format("%d", minutes), StaticApp.getStr(R.string.minutes_abbreviation), String.format("%d.%d", seconds_remaining, tenthsOfSecondsRemaining), StaticApp.getStr(R.string.seconds_abbreviation));
        }
        else {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%d.%d", seconds_remaining, tenthsOfSecondsRemaining), StaticApp.getStr(R.string.seconds_abbreviation));
        }
    }
    public static String formatBytes(long nBytes) {
        // Thresholds are powers of 1000 and strictly greater-than, so exactly 1000 bytes prints as
        // a plain byte count while 1500 becomes 1.5 kilobytes; the division is done in float for
        // the one-decimal display.
        if (nBytes > 1000000000000L) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", (float)nBytes / 1000000000000.0f), StaticApp.getStr(R.string.terabytes_abbreviation));
        }
        else if (nBytes > 1000000000L) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", (float)nBytes / 1000000000.0f), StaticApp.getStr(R.string.gigabytes_abbreviation));
        }
        else if (nBytes > 1000000L) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", (float)nBytes / 1000000.0f), StaticApp.getStr(R.string.megabytes_abbreviation));
        }
        else if (nBytes > 1000L) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", (float)nBytes / 1000.0f), StaticApp.getStr(R.string.kilobytes_abbreviation));
        }
        else {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%d", nBytes), StaticApp.getStr(R.string.bytes_abbreviation));
        }
    }
    public static String formatAngle(double radians) {
        // Converts radians to degrees with one decimal, so π/2 shows as 90.0°.
        return String.format("%.1f°", radians * 180.0 / Math.PI);
    }

    public abstract String formatTemperature(double degreesC);
    public abstract String formatPressure(double hectoPascals);
    public abstract int formatTemperatureCharArray(double degreesC, char[] charArray, int pos);

    public abstract String formatUnknownDistance();
    public abstract String formatUnknownSpeed();
    public abstract String formatUnknownTemperature();

    /**
     * Tells callers whether distances are expressed in feet; the metric formatter answers false.
     */
    public abstract boolean distanceIsInFeet();

    /**
     * Both return a tick spacing in meters for a span of the given size; the metric and nautical
     * versions pick it from fixed brackets.
     */
    public abstract double getGoodDemarcationDistance(double maxDistance);
    public abstract double getGoodDemarcationDistanceForScaleLegend(double maxDistance);
}
