// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    public final FeatureCollection featureCollection;

    public GeoJsonSource(String id, FeatureCollection featureCollection) {
        super(id);
        this.featureCollection = featureCollection;
    }
}
