/*
 * Formats metric inputs (meters, meters per second, square meters, Celsius, hectopascals) as
 * imperial text in feet, feet per second, acres, degrees Fahrenheit and inches of mercury, with
 * unit words looked up through StaticApp. The String methods fill the shared
 * format_measurement_units template with a number and a unit. The char-array methods instead write
 * into a caller's buffer from position and return the index after the last character written, so a
 * caller can chain further writes. The two demarcation methods turn a span in meters into a round
 * step of feet or miles, still returned in meters.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class ImperialFpsFormatter extends UnitFormatter {
    /**
     * Conversion factors from meters; sixteenthsPerMeter is inchesPerMeter times 16, so a one-inch
     * length gives 16 sixteenths.
     */
    final static double feetPerMeter = 3.280839895;
    final static double inchesPerMeter = 39.370078740000004;
    final static double sixteenthsPerMeter = 629.9212598400001;
    private final static double milesPerMeter = 0.0006213711922348485;

    @Override
    public String formatDistance(double meters) {
        // Example: 100 m gives 328.08 feet, which %.0f prints as "328" before the feet
        // abbreviation is added.
        double feet = snapNegative0decimals(meters * feetPerMeter);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", feet), StaticApp.getStr(R.string.feet_abbreviation));
    }

    @Override
    public int formatDistance(double meters, char[] array, int position) {
        // The value is rounded to a whole long first, so formatDouble with zero decimals only
        // writes the integer; the buffer must have room for the digits, a space and the
        // abbreviation.
        long feet = Math.round(snapNegative0decimals(meters * feetPerMeter));

        position = CharArray.formatDouble(feet, 0, array, position);
        array[position] = ' ';
        return CharArray.formatString(StaticApp.getStr(R.string.feet_abbreviation), array, position+1);
    }

    @Override
    public String formatSmallDistance(double meters) {
        // No snapping is applied here; 0.05 m gives 1.9685 inches, which rounds to "2 in".
        double inches = meters * inchesPerMeter;
        return String.format("%d in", Math.round(inches));
    }

    /**
     * Miles are chosen from the rounded feet before the small ranges are tested on raw meters, so
     * the feet branch runs only from one foot up to under 5280 rounded feet; the miles and feet
     * branches return formatString's position, while the sixteenths and inches branches write
     * fixed characters and fall through to return position.
     */
    @Override
    public int formatScaleDistance(double meters, char[] array, int position) {
        //Round to the nearest number of feet.
        double feet = Math.round(snapNegative0decimals(meters * feetPerMeter));

        if (feet >= 5280) { //If the feet round to 5280 or more, then present the string in whole miles.
            position = CharArray.formatDouble(feet / 5280.0, 0, array, position);
            array[position] = ' ';
            return CharArray.formatString(StaticApp.getStr(R.string.miles_abbreviation), array, position+1);
        }
        else if (meters < 0.025400000000101598) { //Less than one inch means we'll present the string in sixteenths.
            // Example: 0.01 m times 629.92 is 6.3, rounded to 6, giving "6/16 in"; no fraction
            // reduction is done.
            position = CharArray.formatDouble(Math.round(meters * sixteenthsPerMeter), 0, array, position);
            array[position++] = '/'; array[position++] = '1'; array[position++] = '6'; array[position++] = ' '; array[position++] = 'i'; array[position++] = 'n';
        }
        else if (meters < 0.3048000000012192) { //Less than one foot means we'll present the string in inches.
            // Example: 0.1 m is 3.937 inches, rounded to 4, giving "4 in".
            position = CharArray.formatDouble(Math.round(meters * inchesPerMeter), 0, array, position);
            array[position++] = ' '; array[position++] = 'i'; array[position++] = 'n';
        }
        else {
            position = CharArray.formatDouble(feet, 0, array, position);
            array[position] = ' ';
            return CharArray.formatString(StaticApp.getStr(R.string.feet_abbreviation), array, position+1);
        }
        return position;
    }

    @Override
    public String formatSpeed(double metersPerSecond) {
        // Example: 10 m/s is 32.81 ft/s, printed as "32.8".
        double feetPerSecond = snapNegative1decimal(metersPerSecond * feetPerMeter);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", feetPerSecond), StaticApp.getStr(R.string.feet_per_second_abbreviation));
    }

    @Override
    public String formatArea(double squareMeters) {
        // Example: 10000 square meters gives 2.47105 acres, printed as "2.5".
        double acres = snapNegative1decimal(squareMeters * 0.000247105); //One acre is about 4046.86 square meters.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", acres), StaticApp.getStr(R.string.acres_abbreviation));
    }

    @Override
    public String formatTemperature(double celcius) {
        // Example: 20 degrees Celsius gives 68 degrees Fahrenheit.
        double fahrenheit = snapNegative0decimals(celcius * 1.8 + 32);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", fahrenheit), StaticApp.getStr(R.string.degrees_fahrenheit));
    }

    @Override
    public String formatPressure(double hectopascals) {
        // Converts hectopascals to inches of mercury without snapping; 1013.25 hPa divided by
        // 33.86389 gives about 29.92.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.2f", hectopascals / 33.86389), StaticApp.getStr(R.string.inches_mercury));
    }

    @Override
    public int formatTemperatureCharArray(double celcius, char[] array, int position) {
        double fahrenheit = snapNegative0decimals(celcius * 1.8 + 32);
        position = CharArray.formatDouble(fahrenheit, 0, array, position);
        // The space and unit are only appended when the number left at least one free slot in the
        // array.
        if (position < array.length) {
            array[position++] = ' ';
            position = CharArray.formatString(StaticApp.getStr(R.string.degrees_fahrenheit), array, position);
        }
        return position;
    }

    @Override
    public String formatUnknownDistance() {
        // The unknown forms reuse the same template with unknown_char in place of the number, so
        // they line up with known values.
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.feet_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.feet_per_second_abbreviation));
    }

    @Override
    public String formatUnknownTemperature() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.degrees_fahrenheit));
    }

    /**
     * Inherited unchanged by ImperialMphFormatter, so it also reports distances in feet.
     */
    @Override
    public boolean distanceIsInFeet() {
        return true;
    }

    /**
     * Steps follow a 1, 2, 5 pattern of feet (1, 2, 5, 10, 20, 50 ft and so on), each chosen so
     * the interval spans roughly two to five steps; for example 10 m (about 32.8 ft) is within the
     * 40 ft threshold and gets a 10 ft step of 3.048 m. Anything above the last threshold gets the
     * largest step.
     */
    @Override
    public double getGoodDemarcationDistance(double interval) {
        //Thresholds and demarcations are round numbers of feet, expressed in meters, so the demarcation distance rounds nicely to whole feet.
        if (interval <= 1.2192000000048768) {
            return 0.3048000000012192;
        }
        else if (interval <= 3.0480000000121916) {
            return 0.6096000000024384;
        }
        else if (interval <= 6.096000000024383) {
            return 1.5240000000060958;
        }
        else if (interval <= 12.192000000048766) {
            return 3.0480000000121916;
        }
        else if (interval <= 30.48000000012192) {
            return 6.096000000024383;
        }
        else if (interval <= 60.96000000024384) {
            return 15.24000000006096;
        }
        else if (interval <= 121.92000000048768) {
            return 30.48000000012192;
        }
        else if (interval <= 304.8000000012192) {
            return 60.96000000024384;
        }
        else if (interval <= 609.6000000024384) {
            return 152.4000000006096;
        }
        else if (interval <= 1219.2000000048768) {
            return 304.8000000012192;
        }
        else if (interval <= 3048.000000012192) {
            return 609.6000000024384;
        }
        else if (interval <= 6096.000000024384) {
            return 1524.000000006096;
        }
        else if (interval <= 12192.000000048767) {
            return 3048.000000012192;
        }
        else if (interval <= 30480.00000012192) {
            return 6096.000000024384;
        }
        else if (interval <= 60960.00000024384) {
            return 15240.00000006096;
        }
        else if (interval <= 121920.00000048768) {
            return 30480.00000012192;
        }
        else if (interval <= 304800.00000121916) {
            return 60960.00000024384;
        }
        else if (interval <= 609600.0000024383) {
            return 152400.00000060958;
        }
        else if (interval <= 1.2192000000048766E06) {
            return 304800.00000121916;
        }
        else if (interval <= 3.048000000012192E06) {
            return 609600.0000024383;
        }
        else if (interval <= 6.096000000024384E06) {
            return 1.524000000006096E06;
        }
        else if (interval <= 1.2192000000048768E07) {
            return 3.048000000012192E06;
        }
        else if (interval <= 3.0480000000121918E07) {
            return 6.096000000024384E06;
        }
        else if (interval <= 6.0960000000243835E07) {
            return 1.5240000000060959E07;
        }
        else if (interval <= 1.2192000000048767E08) {
            return 3.0480000000121918E07;
        }
        else if (interval <= 3.048000000012192E08) {
            return 6.0960000000243835E07;
        }
        else if (interval <= 6.096000000024384E08) {
            return 1.524000000006096E08;
        }
        else if (interval <= 1.2192000000048769E09) {
            return 3.048000000012192E08;
        }
        else if (interval <= 3.048000000012192E09) {
            return 6.096000000024384E08;
        }
        else if (interval <= 6.096000000024384E09) {
            return 1.524000000006096E09;
        }
        return 3.048000000012192E09;
    }

    /**
     * Steps are one sixteenth inch, one inch, or powers of ten in feet below a mile, then powers
     * of ten in miles; for example 5000 m is over one mile but under 20 miles, so the step is one
     * mile, 1609.344 m.
     */
    @Override
    public double getGoodDemarcationDistanceForScaleLegend(double interval) {
        //Thresholds and demarcations are round numbers of sixteenths of inches, inches, feet or miles, expressed in meters.
        if (interval < 1609.3440000064375) { //Less than one mile.
            // Below a mile: under one inch gives 1/16 inch, under one foot gives one inch, under
            // 20 feet one foot, under 200 feet ten feet, under 2000 feet 100 feet, otherwise 1000
            // feet.
            if (interval < 0.025400000000101598) {
                return 0.0015875000000063499;
            }
            else if (interval < 0.3048000000012192) {
                return 0.025400000000101598;
            }
            else if (interval < 6.096000000024383) {
                return 0.3048000000012192;
            }
            else if (interval < 60.96000000024384) {
                return 3.0480000000121916;
            }
            else if (interval < 609.6000000024384) {
                return 30.48000000012192;
            }
            else {
                return 304.8000000012192;
            }
        }
        else { //At least one mile. Demarcations are whole numbers of miles.
            // Each threshold is 20 times its step, for example under 20 miles gives one mile and
            // under 200 miles gives ten miles.
            if (interval < 32186.880000128745) {
                return 1609.3440000064375;
            }
            else if (interval < 321868.8000012875) {
                return 16093.440000064373;
            }
            else if (interval < 3.2186880000128746E06) {
                return 160934.40000064374;
            }
            else if (interval < 3.2186880000128746E07) {
                return 1.6093440000064373E06;
            }
            else if (interval < 3.2186880000128746E08) {
                return 1.6093440000064373E07;
            }
            else if (interval < 3.2186880000128746E09) {
                return 1.6093440000064373E08;
            }
            return 1.6093440000064373E09;
        }
    }
}
