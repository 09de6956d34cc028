/*
 * Rounds distance / maxDemarcations to the nearest power of two on a log scale; 100 and 10 give 8.
 */
package com.garleno.sharedlibrary;

public class BisectionalDemarcator {
    private static final double logOf2 = Math.log(2);
    public static double getDemarcationDistance(double distance, int maxDemarcations) {
        return Math.pow(2, Math.round(Math.log(distance / maxDemarcations) / logOf2));
    }
}
