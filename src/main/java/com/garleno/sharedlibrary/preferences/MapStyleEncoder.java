package com.garleno.sharedlibrary.preferences;

public class MapStyleEncoder {
    /**
     * Returns a {@link String} representing the map style
     * associated with the {@code mapStyle} integer.
     *
     * @param mapStyle integer representing different {@link String} map styles
     * @return a {@link String} representing the map style, or the satellite style
     * if no valid map style was provided
     */
    public static String getMapboxMapStyle(int mapStyle) {
        // Codes map to styles as follows: 0 satellite-streets, 1 outdoors, 2 satellite, 3 streets,
        // 4 dark, 5 light. Any other number, including negatives, returns the same style as 2.
        if (mapStyle == 0) {
            return "mapbox://styles/mapbox/satellite-streets-v10";
        } else if (mapStyle == 2) {
            return "mapbox://styles/mapbox/satellite-v9";
        } else if (mapStyle == 3) {
            return "mapbox://styles/mapbox/streets-v10";
        } else if (mapStyle == 1) {
            return "mapbox://styles/mapbox/outdoors-v10";
        } else if (mapStyle == 4) {
            return "mapbox://styles/mapbox/dark-v9";
        } else if (mapStyle == 5) {
            return "mapbox://styles/mapbox/light-v9";
        } else {
            return "mapbox://styles/mapbox/satellite-v9";
        }
    }
}
