// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Records the style URL and, in drawing order (bottom first), the layers, sources and images the
 * app adds.
 */
public class Style {
    public final String url;
    public final ArrayList<Layer> layers = new ArrayList<>();
    public final LinkedHashMap<String, Source> sources = new LinkedHashMap<>();
    public final LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>();

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    Style(String url) {
        this.url = url;
    }

    public void addSource(Source source) { sources.put(source.getId(), source); }
    public boolean removeSource(String id) { return sources.remove(id) != null; }
    public void addImage(String name, Bitmap bitmap) { images.put(name, bitmap); }
    public void removeImage(String name) { images.remove(name); }
    public void addLayer(Layer layer) { layers.add(layer); }
    public boolean removeLayer(Layer layer) { return layers.remove(layer); }

    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }
}
