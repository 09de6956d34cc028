/*
 * Shows one offline region on a map, fitted to its bounds and outlined in white, with every other
 * stored region outlined in grey. A map tap toggles an elevation overlay for the chosen region.
 * Regions come from the static OfflineMapManagerActivity.offlineRegions array, indexed by the
 * region_index intent extra. Each render updates the map, refreshes the legend's elevation range
 * and pads the map's UI by the legend's width while the overlay shows.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMap;
import com.garleno.sharedlibrary.elevation_map.ElevationMapLegendView;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapPolyline;
import com.garleno.sharedlibrary.maps.OnClickListener;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;

public class OfflineMapViewerActivity extends PeriodicRenderingActivity {
    StaticApp app;
    Map map;
    LinearLayout elevationLegendLayout;
    ElevationMapLegendView elevationLegend;
    ElevationMap elevationMap = null;
    /**
     * Toggled by map taps; controls the legend's visibility, the overlay and the UI padding in
     * render().
     */
    boolean displayElevation = false;
    ArrayList<ArrayList<LatLng>> regions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_viewer);
        app = StaticApp.getInstance();

        Intent intent = getIntent();
        // Falls back to region 0 when the extra is missing.
        int regionIndex = intent.getIntExtra("region_index",0);

        map = findViewById(R.id.map);
        map.initialize(this,savedInstanceState,app.preferences.getMapStylePreference());
        elevationLegendLayout = findViewById(R.id.elevation_bar_background);
        elevationLegend = findViewById(R.id.elevation_legend);

        // Region i uses the values 2i and 2i+1 as map.add's second argument, and the selected
        // region uses the pair after all regions, so no two outlines share a value.
        for(int i = 0; i < OfflineMapManagerActivity.offlineRegions.length; i++) {
            if(i == regionIndex)
                continue;

            // Failures are swallowed per region, so a bad entry only loses its own outline.
            try {
                LatLngBounds bounds = OfflineMapManagerActivity.offlineRegions[i].getDefinition().getBounds();
                double north = bounds.getLatNorth();
                double south = bounds.getLatSouth();
                double east = bounds.getLonEast();
                double west = bounds.getLonWest();

                // Corners run south-west, north-west, north-east, south-east, and closed() joins
                // the last corner back to the first.
                ArrayList<LatLng> region = new ArrayList<>(4);
                region.add(new LatLng(south, west));
                region.add(new LatLng(north, west));
                region.add(new LatLng(north, east));
                region.add(new LatLng(south, east));

                // A wide black line under a narrower coloured line gives each outline a dark
                // border.
                MapPolyline polyline1 = new MapPolyline(region).color(Color.BLACK).width(5 * app.pixelsPerDp).closed();
                MapPolyline polyline2 = new MapPolyline(region).color(Color.rgb(170,170,170)).width(3 * app.pixelsPerDp).closed();
                map.add(polyline1, i*2);
                map.add(polyline2, i*2+1);
            }catch(Exception e) {}
        }

        // The bounds stay zero if the index is out of range, and the elevation map below is then
        // requested for zero bounds.
        double north = 0;
        double south = 0;
        double east = 0;
        double west = 0;
        try {
            LatLngBounds bounds = OfflineMapManagerActivity.offlineRegions[regionIndex].getDefinition().getBounds();
            north = bounds.getLatNorth();
            south = bounds.getLatSouth();
            east = bounds.getLonEast();
            west = bounds.getLonWest();

            ArrayList<LatLng> region = new ArrayList<>(4);
            region.add(new LatLng(south, west));
            region.add(new LatLng(north, west));
            region.add(new LatLng(north, east));
            region.add(new LatLng(south, east));

            MapPolyline polyline1 = new MapPolyline(region).color(Color.BLACK).width(5 * app.pixelsPerDp).closed();
            MapPolyline polyline2 = new MapPolyline(region).color(Color.WHITE).width(3 * app.pixelsPerDp).closed();
            map.add(polyline1, OfflineMapManagerActivity.offlineRegions.length*2);
            map.add(polyline2, OfflineMapManagerActivity.offlineRegions.length*2+1);

            // The camera is fitted to the selected region's rectangle.
            map.moveCameraToBounds(north, east, south, west);
        }catch(Exception e) {}

        // Created once for the region's bounds, whether or not the overlay is ever shown.
        elevationMap = StaticApp.getInstance().elevationMapManager.getElevationMap(north,south,east,west);
        map.setOnMapClickListener(new OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                if(displayElevation) {
                    displayElevation = false;
                    elevationLegendLayout.setVisibility(View.GONE);
                    map.remove(elevationMap);
                }else {
                    displayElevation = true;
                    elevationLegendLayout.setVisibility(View.VISIBLE);
                    // Warns that rendering will take a moment when the overlay has not been
                    // created yet.
                    if(!elevationMap.mapOverlayCreated())
                        Toast.makeText(OfflineMapViewerActivity.this, StaticApp.getStr(R.string.rendering_elevation), Toast.LENGTH_SHORT).show();
                    map.embed(elevationMap,0.0);
                }
            }
        });
    }

    @Override
    protected void render() {
        map.update();
        double[] minMax = elevationMap.getMinAndMaxElevation();
        elevationLegend.setLegendInfo(Double.NaN,Double.NaN,Double.NaN,0.0,minMax[0],minMax[1],true,4);
        // Left padding equal to the legend's width keeps the map's UI from sitting under the
        // legend while it is visible.
        if(displayElevation)
            map.setUiPadding(elevationLegendLayout.getWidth(),0,0,0);
        else
            map.setUiPadding(0,0,0,0);
    }
}
