/*
 * Puts a Mapbox map fragment into an activity and draws annotations on it: markers, lines,
 * polygons and images, each stored as a GeoJSON or image source plus a style layer. The
 * constructor creates or re-finds the fragment, and callbacks.onMapReady fires only once both the
 * map and its style have loaded. The camera and drawing methods use the mapboxMap and style
 * fields, so they must be called after that point. Every add method takes ids from one shared
 * counter and inserts its layer through addLayerAtZIndex, which keeps the style's layer order
 * matching zIndex. It returns a remover that deletes the layer before the source and image that
 * layer refers to.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;
import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public class MapboxInterface extends MapInterface
{
    /**
     * Set in onMapReady; stays null until the fragment's map is ready.
     */
    private MapboxMap mapboxMap;
    /**
     * Set only when the style finishes loading, after mapboxMap; every source, layer and image
     * call goes through it.
     */
    private Style style;
    /**
     * The constructor passes this object to the builder as its target, and
     * setCameraPositionOnReadyMap changes its coordinates in place.
     */
    private com.mapbox.mapboxsdk.geometry.LatLng cameraLatLng = new com.mapbox.mapboxsdk.geometry.LatLng();
    private CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();

    private SupportMapFragment mapFragment;

    /**
     * A band from latitude -1 to 1 across all longitudes. The zoom that fits it becomes the
     * minimum zoom and the base added to each requested zoom.
     */
    private com.mapbox.mapboxsdk.geometry.LatLngBounds mapboxLatLngBounds;

    /**
     * Sorted by ascending zIndex, in the same bottom-to-top order as the layers this class has put
     * into the style.
     */
    private LinkedList<LayerWrapper> layerWrappers;

    /**
     * Pairs a style layer with its id and zIndex; layerName must equal the layer's style id,
     * because addLayerBelow looks layers up by that name.
     */
    private class LayerWrapper
    {
        double zIndex;
        Layer mapboxLayer;
        String layerName;

        LayerWrapper(Layer mapboxLayer, String layerName, double zIndex)
        {
            this.zIndex = zIndex;
            this.mapboxLayer = mapboxLayer;
            this.layerName = layerName;
        }
    }

    /**
     * Counter shared by every feature, source, layer and image id, so ids never repeat within one
     * map interface.
     */
    private class IdGenerator
    {
        private long nextId;

        IdGenerator()
        {
            nextId = 0;
        }

        /**
         * Returns the counter in hex and then increments it, so calls give "0", "1", … "9", "a";
         * synchronized so two threads never get the same value.
         */
        synchronized String generateNewId()
        {
            return Long.toHexString(nextId++);
        }
    }

    private IdGenerator idGenerator;

    /**
     * Returns true only when the stored telemetry state is ENABLED; any other state, including an
     * unset one, gives false.
     */
    public static boolean getTelemetryState()
    {
        TelemetryEnabler.State state = TelemetryEnabler.retrieveTelemetryStateFromPreferences();

        if (TelemetryEnabler.State.ENABLED.equals(state))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setTelemetryState(boolean enabled)
    {
        if (enabled)
        {
            TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.ENABLED);
        }
        else
        {
            TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);
        }
    }

    /**
     * On first creation it adds a new map fragment under the tag "com.mapbox.map". After a
     * restore, the fragment manager already holds that fragment, so it is looked up by the same
     * tag instead of being added twice.
     */
    MapboxInterface(final MapInterfaceCallbacks callbacks, final BackwardsCompatibilityActivity backwardsCompatibilityActivity, Bundle savedInstanceState, int viewId, String initialMapStyle)
    {
        super(callbacks);

        cameraPositionBuilder.target(cameraLatLng);

        mapboxLatLngBounds = com.mapbox.mapboxsdk.geometry.LatLngBounds.from(1, 180, -1, -180);
        layerWrappers = new LinkedList<>();

        idGenerator = new IdGenerator();

        if (savedInstanceState == null)
        {
            FragmentTransaction fragmentTransaction = backwardsCompatibilityActivity.getSupportFragmentManager().beginTransaction();

            // The compass is turned off and the minimum zoom is set to 0 here; onMapReady raises
            // that minimum later.
            MapboxMapOptions mapboxMapOptions = MapboxMapOptions.createFromAttributes(backwardsCompatibilityActivity, null);
            mapboxMapOptions.compassEnabled(false);
            mapboxMapOptions.minZoomPreference(0);
            mapFragment = SupportMapFragment.newInstance(mapboxMapOptions);
            fragmentTransaction.add(viewId, mapFragment, "com.mapbox.map");
            fragmentTransaction.commit();
        }
        else
        {
            mapFragment = (SupportMapFragment)backwardsCompatibilityActivity.getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
        }

        // An anonymous class cannot declare a constructor, so initialize stores the style string
        // in a field and returns the callback itself.
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            String style;

            @Override
            public void onMapReady(MapboxMap mapbox)
            {
                mapboxMap = mapbox;

                // Disable map gestures
                mapboxMap.getUiSettings().setAllGesturesEnabled(false);

                // callbacks.onMapReady is called from inside the style-loaded callback, so callers
                // never see a ready map whose style field is still null.
                mapboxMap.setStyle(style, new Style.OnStyleLoaded()
                {
                    @Override
                    public void onStyleLoaded(Style lStyle)
                    {
                        MapboxInterface.this.style = lStyle;

                        callbacks.onMapReady();
                    }
                });

                // Keep the camera from zooming out beyond the map bounds
                CameraPosition boundsCameraPosition = mapboxMap.getCameraForLatLngBounds(mapboxLatLngBounds, 0, 0);

                // getCameraForLatLngBounds may return null, for example before the map view has a
                // size; the minimum zoom then stays at 0.
                if (boundsCameraPosition != null)
                {
                    mapboxMap.setMinZoomPreference(boundsCameraPosition.zoom);
                }
            }

            OnMapReadyCallback initialize(String lStyle)
            {
                style = lStyle;
                return this;
            }
        }.initialize(initialMapStyle));
    }

    @Override
    protected void setPaddingOnReadyMap(float left, float top, float right, float bottom)
    {
        // Each float is cast to int, which drops the fraction (12.7 becomes 12), and the same
        // margins go to the compass, attribution and logo.
        final UiSettings settings = mapboxMap.getUiSettings();
        settings.setCompassMargins((int)left, (int)top, (int)right, (int)bottom);
        settings.setAttributionMargins((int)left, (int)top, (int)right, (int)bottom);
        settings.setLogoMargins((int)left, (int)top, (int)right, (int)bottom);
    }

    @Override
    protected void setCameraPositionOnReadyMap(double latDegrees, double lonDegrees, double mapboxZoom, double bearingDegrees)
    {
        // The builder is not given a new target here; it relies on the object it was given as
        // target in the constructor.
        cameraLatLng.setLatitude(latDegrees);
        cameraLatLng.setLongitude(lonDegrees);

        // If no bounds camera can be computed, the camera is not moved at all.
        CameraPosition boundsCameraPosition = mapboxMap.getCameraForLatLngBounds(mapboxLatLngBounds, 0, 0);

        if (boundsCameraPosition != null) {
            double outOfBoundsZoomLevel = boundsCameraPosition.zoom;
            mapboxMap.setMinZoomPreference(outOfBoundsZoomLevel);

            // The requested zoom is relative to the bounds zoom: a bounds zoom of 1.5 and a
            // mapboxZoom of 2 give 3.5. The bearing is multiplied by 180/π, so π/2 becomes 90.
            // Tilt is always reset to 0.
            mapboxMap.setCameraPosition(cameraPositionBuilder.zoom(mapboxZoom + outOfBoundsZoomLevel).bearing(bearingDegrees * 180 / Math.PI).tilt(0).build());
        }
    }

    /**
     * Returns the same bounds zoom that setCameraPositionOnReadyMap adds, or 0 when the map is not
     * ready or no bounds camera exists.
     */
    @Override
    public double getMapboxZoomOffset()
    {
        if (mapboxMap != null)
        {
            CameraPosition boundsCameraPosition = mapboxMap.getCameraForLatLngBounds(mapboxLatLngBounds, 0, 0);

            if (boundsCameraPosition != null) {
                double outOfBoundsZoomLevel = boundsCameraPosition.zoom;

                return outOfBoundsZoomLevel;
            }
        }

        return 0;
    }

    /**
     * Walks the list to the first wrapper whose zIndex is greater and puts the layer just below
     * it, both in the list and in the style; otherwise the layer goes on top. With zIndex values 1
     * and 3 present, adding 2 places it below the 3 layer. Needs style to be loaded.
     */
    private synchronized void addLayerAtZIndex(Layer layer, String layerName, double zIndex)
    {
        LayerWrapper layerWrapper = new LayerWrapper(layer, layerName, zIndex);

        ListIterator<LayerWrapper> layerIterator = layerWrappers.listIterator();

        while (layerIterator.hasNext())
        {
            LayerWrapper nextLayer = layerIterator.next();

            // The comparison is strict, so a layer with the same zIndex as existing ones goes
            // above them; adding 3 to the list 1, 3 appends it.
            if (nextLayer.zIndex > zIndex)
            {
                String nextLayerName = nextLayer.layerName;

                // next() has already moved past nextLayer, so the iterator steps back once to
                // insert the new wrapper before it.
                layerIterator.previous();
                layerIterator.add(layerWrapper);
                style.addLayerBelow(layer, nextLayerName);
                return;
            }
        }

        layerWrappers.add(layerWrapper);
        style.addLayer(layer);
    }

    /**
     * Removes the layer from the style, then drops the first wrapper holding that same layer
     * object; a layer not in the list leaves the list unchanged.
     */
    private synchronized void removeLayer(Layer layer)
    {
        style.removeLayer(layer);

        ListIterator<LayerWrapper> layerIterator = layerWrappers.listIterator();

        while (layerIterator.hasNext())
        {
            LayerWrapper nextLayer = layerIterator.next();

            if (nextLayer.mapboxLayer == layer)
            {
                layerIterator.remove();
                return;
            }
        }
    }

    /**
     * Turns each location into a point feature in one GeoJSON source, shown through a single
     * symbol layer that uses the bitmap as its icon. For two locations on a fresh instance, the
     * features get ids "0" and "1", the source "2", the layer "3" and the image "4". An empty list
     * still creates the source, layer and image.
     */
    @Override
    public synchronized EmbeddedMapAnnotationRemover addEmbeddedMarkerGroup(Bitmap bitmap, ArrayList<LatLng> locations, double zIndex, boolean autoRotate, boolean centerIcon, float angleOffset, boolean iconIgnorePlacement, float scaleFactor)
    {
        ArrayList<Feature> markers = new ArrayList<>();
        ArrayList<String> featureIdStrings = new ArrayList<String>();
        ListIterator<LatLng> markerIterator = locations.listIterator();

        while (markerIterator.hasNext())
        {
            String featureIdString = idGenerator.generateNewId();
            LatLng next = markerIterator.next();
            // GeoJSON points take longitude first, then latitude.
            markers.add(Feature.fromGeometry(Point.fromLngLat(next.longitude, next.latitude), null, featureIdString));
            featureIdStrings.add(featureIdString);
        }

        FeatureCollection markersCollection = FeatureCollection.fromFeatures(markers);


        String sourceIdString = idGenerator.generateNewId();
        GeoJsonSource markersSource = new GeoJsonSource(sourceIdString, markersCollection);
        style.addSource(markersSource);


        String layerIdString = idGenerator.generateNewId();
        SymbolLayer markersSymbolLayer = new SymbolLayer(layerIdString, sourceIdString);

        // The bitmap is registered in the style under its own generated id, and the layer refers
        // to it by that id.
        String imageIdString = idGenerator.generateNewId();
        style.addImage(imageIdString, bitmap);
        markersSymbolLayer.setProperties(PropertyFactory.iconImage(imageIdString));

        // "map" alignment makes icons turn with the map; angleOffset is applied as the icon
        // rotation in every case.
        if (autoRotate)
        {
            markersSymbolLayer.setProperties(PropertyFactory.iconRotationAlignment("map"));
        }
        markersSymbolLayer.setProperties(PropertyFactory.iconRotate(angleOffset));

        if (centerIcon)
        {
            markersSymbolLayer.setProperties(PropertyFactory.iconAnchor("center"));
        }
        else
        {
            markersSymbolLayer.setProperties(PropertyFactory.iconAnchor("bottom"));
        }

        // Lets icons and text draw even where they overlap other symbols, instead of being hidden
        // by collision checks.
        if (iconIgnorePlacement)
        {
            markersSymbolLayer.setProperties(PropertyFactory.iconAllowOverlap(true));
            markersSymbolLayer.setProperties(PropertyFactory.textAllowOverlap(true));
        }

        markersSymbolLayer.setProperties(PropertyFactory.iconSize(scaleFactor));

        addLayerAtZIndex(markersSymbolLayer, layerIdString, zIndex);

        class EmbeddedMapMarkerGroupAnnotationRemover extends EmbeddedMapAnnotationRemover
        {
            Layer layer;
            ArrayList<String> featureIdStrings;
            String imageId;
            String sourceId;

            EmbeddedMapMarkerGroupAnnotationRemover(Layer layer, ArrayList<String> featureIdStrings, String imageId, String sourceId)
            {
                this.layer = layer;
                this.featureIdStrings = featureIdStrings;
                this.imageId = imageId;
                this.sourceId = sourceId;
            }

            @Override
            public void remove()
            {
                // The layer is removed before the image and source it refers to.
                removeLayer(layer);

                style.removeImage(imageId);
                style.removeSource(sourceId);
            }
        }

        return new EmbeddedMapMarkerGroupAnnotationRemover(markersSymbolLayer, featureIdStrings, imageIdString, sourceIdString);
    }

    @Override
    public synchronized EmbeddedMapAnnotationRemover addEmbeddedPolyline(ArrayList<LatLng> locations, double zIndex, boolean antiAliased, int color, float width)
    {
        // Two or more locations make a line; with zero or one location there is nothing to
        // connect, so the else branch draws dots instead.
        if (locations.size() > 1)
        {
            String featureIdString = idGenerator.generateNewId();
            StringBuilder newFeatureCollectionStringBuilder = new StringBuilder();

            // Builds the GeoJSON text by hand with [longitude,latitude] pairs. Points (lat 10, lon
            // 20) and (lat 11, lon 21) give [[20.0,10.0],[21.0,11.0]], and a comma is added only
            // between pairs.
            newFeatureCollectionStringBuilder.append("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
            ListIterator<LatLng> locationIterator = locations.listIterator();
            while (locationIterator.hasNext())
            {
                LatLng location = locationIterator.next();
                newFeatureCollectionStringBuilder.append('[');
                newFeatureCollectionStringBuilder.append(location.longitude);
                newFeatureCollectionStringBuilder.append(',');
                newFeatureCollectionStringBuilder.append(location.latitude);
                newFeatureCollectionStringBuilder.append(']');
                if (locationIterator.hasNext())
                {
                    newFeatureCollectionStringBuilder.append(',');
                }
            }
            newFeatureCollectionStringBuilder.append("]},\"properties\":{},\"id\":\"");
            newFeatureCollectionStringBuilder.append(featureIdString);
            newFeatureCollectionStringBuilder.append("\"}]}");
            FeatureCollection linePathCollection = FeatureCollection.fromJson(newFeatureCollectionStringBuilder.toString());

            // The feature id doubles as the source id
            GeoJsonSource linePathSource = new GeoJsonSource(featureIdString, linePathCollection);
            style.addSource(linePathSource);


            String layerIdString = idGenerator.generateNewId();
            LineLayer linePathLayer = new LineLayer(layerIdString, featureIdString);
            // Round caps and joins when antiAliased; otherwise butt caps and bevel joins.
            if (antiAliased)
            {
                linePathLayer.setProperties(PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"));
            }
            else
            {
                linePathLayer.setProperties(PropertyFactory.lineCap("butt"), PropertyFactory.lineJoin("bevel"));
            }
            // The ARGB color is split: the RGB part is made opaque for the color, and the alpha
            // byte becomes the opacity. 0x80FF0000 gives opaque red at opacity 128/255 ≈ 0.502.
            linePathLayer.setProperties(PropertyFactory.lineColor(0xff000000 | color));
            // The & 0xff keeps the result in 0–255 even though >> on a negative int carries the
            // sign bit.
            linePathLayer.setProperties(PropertyFactory.lineOpacity(((float)((color >> 24) & 0xff)) / 255.0f));
            linePathLayer.setProperties(PropertyFactory.lineWidth(width));

            addLayerAtZIndex(linePathLayer, layerIdString, zIndex);

            class EmbeddedMapPolylineAnnotationRemover extends EmbeddedMapAnnotationRemover
            {
                Layer layer;
                String sourceId;

                EmbeddedMapPolylineAnnotationRemover(Layer layer, String sourceId)
                {
                    this.layer = layer;
                    this.sourceId = sourceId;
                }

                @Override
                public void remove()
                {
                    removeLayer(layer);

                    style.removeSource(sourceId);
                }
            }

            return new EmbeddedMapPolylineAnnotationRemover(linePathLayer, featureIdString);
        }
        else
        {
            // Draws a filled circle of radius width at the bitmap's centre; width 3 gives a 6 × 12
            // bitmap with the circle centred at (3, 6).
            Bitmap pointIcon = Bitmap.createBitmap(((int)Math.ceil(width)) * 2, ((int)Math.ceil(width * 2)) * 2, Bitmap.Config.ARGB_8888);
            Canvas pointIconCanvas = new Canvas(pointIcon);
            Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            pathPaint.setStyle(Paint.Style.FILL);
            pathPaint.setColor(color);
            pointIconCanvas.drawCircle(((float)pointIcon.getWidth()) / 2, ((float)pointIcon.getHeight()) / 2, width, pathPaint);

            // Each location becomes a centred, unrotated dot that may overlap other symbols. This
            // call takes the same lock again, which Java allows because monitors are reentrant.
            return addEmbeddedMarkerGroup(pointIcon, locations, zIndex, false, true, 0, true, 1);
        }
    }

    /**
     * Builds one GeoJSON polygon: the outer ring first, then one ring per hole, all shown through
     * a fill layer. polygonBounds and every hole list must hold at least one point, because get(0)
     * is read to close each ring.
     */
    @Override
    public synchronized EmbeddedMapAnnotationRemover addEmbeddedPolygon(ArrayList<LatLng> polygonBounds, ArrayList<ArrayList<LatLng>> polygonHoleBounds, double zIndex, int color)
    {
        String polygonFeatureIdString = idGenerator.generateNewId();

        StringBuilder newPolygonFeatureStringBuilder = new StringBuilder();

        newPolygonFeatureStringBuilder.append("{\"type\":\"Feature\",\"properties\":{},\"id\":\"");
        newPolygonFeatureStringBuilder.append(polygonFeatureIdString);
        newPolygonFeatureStringBuilder.append("\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[");

            // Outer ring, written as [longitude,latitude] pairs.
            newPolygonFeatureStringBuilder.append('[');
            for (int j = 0; j < polygonBounds.size(); j++)
            {
                if (j != 0)
                {
                    newPolygonFeatureStringBuilder.append(',');
                }
                LatLng bound = polygonBounds.get(j);
                newPolygonFeatureStringBuilder.append('[');
                newPolygonFeatureStringBuilder.append(bound.longitude);
                newPolygonFeatureStringBuilder.append(',');
                newPolygonFeatureStringBuilder.append(bound.latitude);
                newPolygonFeatureStringBuilder.append(']');
            }
            // GeoJSON rings must begin and end at the same position, so the first point is
            // appended when the last one differs: A, B, C becomes A, B, C, A. A ring that is
            // already closed is left as it is.
            if ((polygonBounds.get(0).latitude != polygonBounds.get(polygonBounds.size() - 1).latitude) || (polygonBounds.get(0).longitude != polygonBounds.get(polygonBounds.size() - 1).longitude))
            {
                newPolygonFeatureStringBuilder.append(',');
                LatLng bound = polygonBounds.get(0);
                newPolygonFeatureStringBuilder.append('[');
                newPolygonFeatureStringBuilder.append(bound.longitude);
                newPolygonFeatureStringBuilder.append(',');
                newPolygonFeatureStringBuilder.append(bound.latitude);
                newPolygonFeatureStringBuilder.append(']');
            }
            newPolygonFeatureStringBuilder.append(']');

            // Each hole is written and closed the same way as a further ring after the outer one.
            for (int i = 0; i < polygonHoleBounds.size(); i++)
            {
                ArrayList<LatLng> holeBounds = polygonHoleBounds.get(i);
                newPolygonFeatureStringBuilder.append(",[");
                for (int j = 0; j < holeBounds.size(); j++)
                {
                    if (j != 0)
                    {
                        newPolygonFeatureStringBuilder.append(',');
                    }
                    LatLng bound = holeBounds.get(j);
                    newPolygonFeatureStringBuilder.append('[');
                    newPolygonFeatureStringBuilder.append(bound.longitude);
                    newPolygonFeatureStringBuilder.append(',');
                    newPolygonFeatureStringBuilder.append(bound.latitude);
                    newPolygonFeatureStringBuilder.append(']');
                }
                if ((holeBounds.get(0).latitude != holeBounds.get(holeBounds.size() - 1).latitude) || (holeBounds.get(0).longitude != holeBounds.get(holeBounds.size() - 1).longitude))
                {
                    newPolygonFeatureStringBuilder.append(',');
                    LatLng bound = holeBounds.get(0);
                    newPolygonFeatureStringBuilder.append('[');
                    newPolygonFeatureStringBuilder.append(bound.longitude);
                    newPolygonFeatureStringBuilder.append(',');
                    newPolygonFeatureStringBuilder.append(bound.latitude);
                    newPolygonFeatureStringBuilder.append(']');
                }
                newPolygonFeatureStringBuilder.append(']');
            }
        newPolygonFeatureStringBuilder.append("]}}");

        Feature polygonFeature = Feature.fromJson(newPolygonFeatureStringBuilder.toString());

        FeatureCollection selectionPolygonCollection = FeatureCollection.fromFeatures(new Feature[]{polygonFeature});

        // The feature id doubles as the source id, as in addEmbeddedPolyline.
        GeoJsonSource selectionPolygonSource = new GeoJsonSource(polygonFeatureIdString, selectionPolygonCollection);
        style.addSource(selectionPolygonSource);


        String layerIdString = idGenerator.generateNewId();
        FillLayer selectionPolygonLayer = new FillLayer(layerIdString, polygonFeatureIdString);
        // Same color split as in addEmbeddedPolyline: opaque RGB for the fill color, and alpha/255
        // for the fill opacity.
        selectionPolygonLayer.setProperties(PropertyFactory.fillColor(0xff000000 | color));
        selectionPolygonLayer.setProperties(PropertyFactory.fillOpacity(((float)((color >> 24) & 0xff)) / 255.0f));

        addLayerAtZIndex(selectionPolygonLayer, layerIdString, zIndex);

        class EmbeddedMapPolygonAnnotationRemover extends EmbeddedMapAnnotationRemover
        {
            Layer layer;
            String sourceId;

            EmbeddedMapPolygonAnnotationRemover(Layer layer, String sourceId)
            {
                this.layer = layer;
                this.sourceId = sourceId;
            }

            @Override
            public void remove()
            {
                removeLayer(layer);

                style.removeSource(sourceId);
            }
        }

        return new EmbeddedMapPolygonAnnotationRemover(selectionPolygonLayer, polygonFeatureIdString);
    }

    /**
     * Puts a bitmap on the map, stretched over the four given corners, as an image source shown
     * through a raster layer.
     */
    @Override
    public synchronized EmbeddedMapAnnotationRemover addEmbeddedImage(Bitmap bitmap, LatLng bottomLeft, LatLng topLeft, LatLng topRight, LatLng bottomRight, double zIndex)
    {
        String sourceIdString = idGenerator.generateNewId();

        try
        {
            // LatLngQuad takes its corners clockwise from top-left: top-left, top-right,
            // bottom-right, bottom-left.
            ImageSource imageSource = new ImageSource(sourceIdString, new LatLngQuad(topLeft.toMapbox(), topRight.toMapbox(), bottomRight.toMapbox(), bottomLeft.toMapbox()), bitmap);
            style.addSource(imageSource);
        }
        catch (Exception e)
        {
            // If creating or adding the source throws, the error is logged under "EmbeddedImage"
            // and the method goes on.
            Log.e("EmbeddedImage", e.toString(), e);
        }

        // The raster layer and the remover use sourceIdString whether or not the source was added.
        String layerIdString = idGenerator.generateNewId();
        RasterLayer imageLayer = new RasterLayer(layerIdString, sourceIdString);

        addLayerAtZIndex(imageLayer, layerIdString, zIndex);

        class EmbeddedMapImageAnnotationRemover extends EmbeddedMapAnnotationRemover
        {
            Layer layer;
            String sourceId;

            EmbeddedMapImageAnnotationRemover(Layer layer, String sourceId)
            {
                this.layer = layer;
                this.sourceId = sourceId;
            }

            @Override
            public void remove()
            {
                removeLayer(layer);

                style.removeSource(sourceId);
            }
        }

        return new EmbeddedMapImageAnnotationRemover(imageLayer, sourceIdString);
    }
}
