/*
 * Adapts the imperial feet-per-second formatter for marine use: speeds are shown in knots, and
 * scale-bar labels and spacings switch to nautical miles from one nautical mile (1852 m) up.
 * Shorter lengths are shown in feet, inches or sixteenths of an inch. All other formatting is
 * inherited from ImperialFpsFormatter.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class NauticalFormatter extends ImperialFpsFormatter {
    /**
     * Meters to nautical miles, the reciprocal of 1852 meters per nautical mile.
     */
    private static final double nauticalMilesPerMeter = 0.0005399568034557236;

    @Override
    public String formatSpeed(double metersPerSecond) {
        // Knots per meter per second; 10 m/s becomes about 19.44 and prints as 19.4 with the knots
        // abbreviation.
        double knots = metersPerSecond * 1.9438477170141;
        knots = snapNegative1decimal(knots);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", knots), StaticApp.getStr(R.string.knots_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.knots_abbreviation));
    }



    @Override
    public int formatScaleDistance(double meters, char[] charArray, int pos) {
        // From 1852 m up the label is whole nautical miles, so 5556 m gives 3.0, written as 3.
        // Below that the length is written in sixteenths of an inch, whole inches or whole feet.
        if (meters >= 1852.0) {
            double nauticalMiles = meters * nauticalMilesPerMeter;
            pos = CharArray.formatDouble(nauticalMiles, 0, charArray, pos); // 0 decimals
            charArray[pos] = ' ';
            return CharArray.formatString(StaticApp.getStr(R.string.nautical_miles_abbreviation), charArray, pos + 1);
        }
        else { // < 1852 meters (1 nautical mile)
            if (meters < 0.025400000000101598) { // 0.0254 meters is 1 inch
                // Sixteenths per meter (16 / 0.0254); 0.01 m gives 6.3, which is rounded to 6 and
                // written as "6/16 in" with a fixed suffix rather than a string resource.
                double sixteenths_of_an_inch = meters * 629.9212598400001;
                pos = CharArray.formatDouble(Math.round(sixteenths_of_an_inch), 0, charArray, pos);
                charArray[pos] = '/';
                ++pos;
                charArray[pos] = '1';
                ++pos;
                charArray[pos] = '6';
                ++pos;
                charArray[pos] = ' ';
                ++pos;
                charArray[pos] = 'i';
                ++pos;
                charArray[pos] = 'n';
                ++pos;
            }
            else if (meters < 0.3048000000012192) { // 0.3048 meters is 1 foot
                // Example: 0.1 m is 3.94 inches, rounded to 4 and followed by a fixed " in".
                double inches = meters * 39.370078740000004;
                pos = CharArray.formatDouble(Math.round(inches), 0, charArray, pos);
                charArray[pos] = ' ';
                ++pos;
                charArray[pos] = 'i';
                ++pos;
                charArray[pos] = 'n';
                ++pos;
            }
            else {
                // Example: 1 m is 3.28 feet, rounded and written as 3. This branch returns the end
                // of the feet abbreviation directly, while the two inch branches fall through and
                // return pos after their last character.
                double feet = meters * 3.280839895;
                feet = snapNegative0decimals(feet);
                pos = CharArray.formatDouble(Math.round(feet), 0, charArray, pos);
                charArray[pos] = ' ';
                return CharArray.formatString(StaticApp.getStr(R.string.feet_abbreviation), charArray, pos + 1);
            }
            return pos;
        }
    }

    @Override
    public double getGoodDemarcationDistanceForScaleLegend(double meters) {
        // Below one nautical mile the spacing is 1/16 inch, 1 inch or a power of ten of feet,
        // picked so that the span holds fewer than 20 spacings; 1000 m gets 1000 ft (304.8 m).
        // From 1852 m on, the spacing is a power of ten of nautical miles by the same rule, so
        // 5000 m gets one nautical mile; past the last bound it stays at 10 million nautical
        // miles.
        if (meters < 1852) {
            if (meters < 0.025400000000101598) { // 0.0254 meters is 1 inch
                return 0.0015875000000063499; // 1/16 inch
            }
            else if (meters < 0.3048000000012192) { // 0.3048 meters is 1 foot
                return 0.025400000000101598; // 1 inch
            }
            else if (meters < 6.096000000024383) { // 6.096 meters is 20 feet
                return 0.3048000000012192; // 1 foot
            }
            else if (meters < 60.96000000024384) { // 60.96 meters is 200 feet
                return 3.0480000000121916; // 10 feet
            }
            else if (meters < 609.6000000024384) { // 609.6 meters is 2000 feet
                return 30.48000000012192; // 100 feet
            }
            else {
                return 304.8000000012192; // 1000 feet
            }
        }
        else if (meters < 37040) { // 37040 is 20 nautical miles
            return 1852; // nautical mile
        }
        else if (meters < 370400L) { // 370400 is 200 nautical miles
            return 18520; // 10 nautical miles
        }
        else if (meters < 3704000L) { // 3704000 is 2000 nautical miles
            return 185200; // 100 nautical miles
        }
        else if (meters < 37040000L) { // 37040000 is 20,000 nautical miles
            return 1852000; // 1000 nautical miles
        }
        else if (meters < 370400000L) { // 370400000 is 200,000 nautical miles
            return 18520000; // 10,000 nautical miles
        }
        else if (meters < 3704000000L) { // 3704000000 is 2 million nautical miles
            return 185200000; // 100,000 nautical miles
        }
        else if (meters < 37040000000L) { // 37040000000 is 20 million nautical miles
            return 1852000000; // 1 million  nautical miles
        }
        else {
            return 18520000000L; // 10 million nautical miles
        }
    }
}
