/*
 * Lets the user frame an area on a map and queue it for offline download at one of two detail
 * levels. onCreate builds the map and restores the camera that the last onPause kept in static
 * fields. It also fills a checkbox list that embeds or removes cached CSV, KMZ and GeoPDF
 * overlays. The periodic render shows each download button only when the visible longitude span is
 * narrow enough. The button handlers turn a target width in meters into a maximum zoom, hand the
 * visible bounds to the shared offline download manager and close the activity.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlay;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRow;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.OnClickListener;
import com.garleno.sharedlibrary.pdf.GeoPdf;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.text.DateFormat;
import java.util.Date;

public class SpecifyRegionBoundsActivity extends PeriodicRenderingActivity {
    StaticApp app = StaticApp.getInstance();

    public Map map;
    TextView zoomLevel;
    ImageView overlaysButton;
    LinearLayout overlaysScreen;
    ExpandableRowListView overlaysList;
    ImageView downloadButtonSd;
    ImageView downloadButtonHd;

    private LatLngToMeters lltm = new LatLngToMeters(0.0, 0.0);

    /**
     * Filled by projection.visibleRegion; download passes its entries to LatLngBounds.from as
     * north latitude, east longitude, south latitude and west longitude.
     */
    double[] regionBounds = new double[4];

    /**
     * Static so the camera carries over from one instance of this activity to the next within the
     * process; on the first launch all four are 0.0, so the camera starts at 0,0 with zoom and
     * angle 0.
     */
    static double cameraLat;
    static double cameraLng;
    static double cameraZoom;
    static double cameraAngle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_specify_region_bounds);

        downloadButtonSd = (ImageView)findViewById(R.id.download_button_sd);
        downloadButtonHd = (ImageView)findViewById(R.id.download_button_hd);
        zoomLevel = (TextView)findViewById(R.id.zoom_level);
        overlaysButton = (ImageView)findViewById(R.id.overlay_button);
        overlaysScreen = (LinearLayout)findViewById(R.id.overlay_screen);
        overlaysList = (ExpandableRowListView)findViewById(R.id.overlays_list);

        map = (Map)findViewById(R.id.map);

        // Preference 2 is not passed through: style 0 is used in its place, and every other value
        // goes to initialize unchanged.
        if(app.preferences.getMapStylePreference() == 2) {
            map.initialize(this, savedInstanceState, 0);
        }
        else {
            map.initialize(this, savedInstanceState, app.preferences.getMapStylePreference());
        }

        // Taps select nothing, because the region is whatever the camera shows, so a tap only
        // repeats the instructions.
        map.setOnMapClickListener(new OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.select_region_bounds_instructions), Toast.LENGTH_LONG).show();
            }
        });

        map.moveCamera(cameraLat, cameraLng, cameraZoom, cameraAngle);

        // Populate overlays screen
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        for(int i = 0; i < app.csvCache.cachedCsvs.size(); ++i) {
            final CsvOverlay csvOverlay = app.csvCache.cachedCsvs.get(i);
            // Each callback keeps its own overlay, z-index and checked state in fields set by
            // initialize, which returns this so the anonymous instance is built and configured in
            // one expression; rows start unchecked because currentValue starts false.
            CheckboxRowCallbacks callbacks = new CheckboxRowCallbacks() {
                double zIndex;
                CsvOverlay csvOverlay;
                boolean currentValue = false;
                @Override
                public boolean getCurrentValue(Row row) {
                    return currentValue;
                }
                @Override
                public void onCheckedChanged(Row row, boolean checked) {
                    currentValue = checked;
                    if(currentValue) {
                        map.embed(csvOverlay, zIndex);
                    }
                    else {
                        map.remove(csvOverlay);
                    }
                }
                CheckboxRowCallbacks initialize(CsvOverlay overlay, double zIndex) {
                    this.zIndex = zIndex;
                    csvOverlay = overlay;
                    return this;
                }
            }.initialize(csvOverlay, -(double) i);
            CheckboxRow row = overlaysList.addCheckboxRow(csvOverlay.getFileName(), callbacks);
            row.setDescription(dateFormat.format(new Date(csvOverlay.getLastModifiedTime())));
            row.setIcon(csvOverlay.icon);
        }
        for(int i = 0; i < app.kmzCache.cachedKmzs.size(); ++i) {
            final Kmz kmz = app.kmzCache.cachedKmzs.get(i);
            CheckboxRowCallbacks callbacks = new CheckboxRowCallbacks() {
                double zIndex;
                Kmz kmz;
                boolean currentValue = false;
                @Override
                public boolean getCurrentValue(Row row) {
                    return currentValue;
                }
                @Override
                public void onCheckedChanged(Row row, boolean checked) {
                    currentValue = checked;
                    if(currentValue) {
                        map.embed(kmz, zIndex);
                    }
                    else {
                        map.remove(kmz);
                    }
                }
                CheckboxRowCallbacks initialize(Kmz kmz, double zIndex) {
                    this.kmz = kmz;
                    this.zIndex = zIndex;
                    return this;
                }
            }.initialize(kmz, -(double) app.csvCache.cachedCsvs.size() - i);
            CheckboxRow row = overlaysList.addCheckboxRow(kmz.getFileName(), callbacks);
            row.setDescription(dateFormat.format(new Date(kmz.getLastModifiedTime())));
            row.setIcon(kmz.icon);
        }
        for(int i = 0; i < app.geoPdfCache.cachedGeoPdfs.size(); ++i) {
            final GeoPdf geoPdf = app.geoPdfCache.cachedGeoPdfs.get(i);
            CheckboxRowCallbacks callbacks = new CheckboxRowCallbacks() {
                double zIndex;
                GeoPdf geoPdf;
                boolean currentValue = false;
                @Override
                public boolean getCurrentValue(Row row) {
                    return currentValue;
                }
                @Override
                public void onCheckedChanged(Row row, boolean checked) {
                    currentValue = checked;
                    if(currentValue) {
                        map.embed(geoPdf, zIndex);
                    }
                    else {
                        map.remove(geoPdf);
                    }
                }
                CheckboxRowCallbacks initialize(GeoPdf geoPdf, double zIndex) {
                    this.zIndex = zIndex;
                    this.geoPdf = geoPdf;
                    return this;
                }
            }.initialize(geoPdf, -(double) app.csvCache.cachedCsvs.size() - app.kmzCache.cachedKmzs.size() - i);
            CheckboxRow row = overlaysList.addCheckboxRow(geoPdf.getFileName(), callbacks);
            row.setDescription(dateFormat.format(new Date(geoPdf.getLastModifiedTime())));
            row.setIcon(geoPdf.thumbnail);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shown on every resume, not only the first, so the instructions reappear whenever the
        // user returns to this screen.
        Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.select_region_bounds_instructions), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read back by moveCamera in onCreate, so a new instance reopens on the same view, angle
        // included.
        cameraLat = map.projection.centerLat();
        cameraLng = map.projection.centerLng();
        cameraZoom = map.projection.zoom();
        cameraAngle = map.projection.angleFromUpToNorthClockwiseRadians();
    }

    protected int getContainerId() {
        return R.id.map;
    }

    @Override
    protected void render() {
        map.update();

        //Deactivate depending on zoom level
        double longitudeDistanceOnScreen = LatLngToMeters.lngLength(map.projection.centerLat())*(360.0/Math.pow(2, map.projection.zoom()));
        if (longitudeDistanceOnScreen < 20000) {//Dont show buttons if map to zoomed out, won't be effectual
            downloadButtonSd.setVisibility(ImageView.VISIBLE);
            // HD is tested only inside the SD branch, so the HD button is never visible while SD
            // is hidden.
            if (longitudeDistanceOnScreen < 1500) {
                downloadButtonHd.setVisibility(ImageView.VISIBLE);
            } else {
                downloadButtonHd.setVisibility(ImageView.INVISIBLE);
            }
        }
        else {
            downloadButtonSd.setVisibility(ImageView.INVISIBLE);
            downloadButtonHd.setVisibility(ImageView.INVISIBLE);
        }

        map.projection.visibleRegion(regionBounds);
        lltm.updateCenter(map.projection.centerLat(), map.projection.centerLng());
        lltm.x(regionBounds[1]);
        lltm.x(regionBounds[3]);
        lltm.y(regionBounds[0]);
        lltm.y(regionBounds[2]);
    }

    private void download(double targetMeters) {
        // Inverts the span formula in render, solving for the zoom at which 360/2^zoom degrees
        // times lngLength equals targetMeters; with lngLength 100000, SD (1000) gives log2(36000)
        // ≈ 15.14 and HD (100) gives log2(360000) ≈ 18.46, and getMapboxMapZoomOffset is added
        // before this is used as the maximum zoom, with 0 as the minimum.
        double zoom = Math.log(360/(targetMeters/LatLngToMeters.lngLength(map.projection.centerLat())))/Math.log(2);
        LatLngBounds bounds;
        // get region bounds as lat-lngs and pass to the download manager
        map.projection.visibleRegion(regionBounds);
        // A west edge greater than the east edge means the view crosses the 180th meridian, so the
        // area is sent as a -180-to-east piece and a west-to-180 piece instead of one box spanning
        // nearly the whole globe.
        if(regionBounds[1] < regionBounds[3]) { // so we don't download way more than should be displayed
            bounds = LatLngBounds.from(regionBounds[0], regionBounds[1], regionBounds[2], -180);
            StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(bounds, 0, zoom+map.getMapboxMapZoomOffset(), app.preferences.getMapStylePreference());
            bounds = LatLngBounds.from(regionBounds[0], 180, regionBounds[2], regionBounds[3]);
            StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(bounds, 0, zoom+map.getMapboxMapZoomOffset(), app.preferences.getMapStylePreference());
        }
        else {
            bounds = LatLngBounds.from(regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3]);
            StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(bounds, 0, zoom+map.getMapboxMapZoomOffset(), app.preferences.getMapStylePreference());
        }

        // Closes the activity as soon as the requests are handed over.
        finish();
    }

    // Handle button clicks
    public void onClickOverlays(View v) {
        overlaysScreen.setVisibility(View.VISIBLE);
        overlaysButton.setVisibility(View.GONE);
    }

    public void onClickBackToMap(View v) {
        overlaysScreen.setVisibility(View.GONE);
        overlaysButton.setVisibility(View.VISIBLE);
    }

    /**
     * Target widths of 1000 and 100 meters set how far in each download reaches; the smaller
     * target yields the higher maximum zoom.
     */
    public void onClickDownloadSd(View v) {
        download(1000);
    }

    public void onClickDownloadHd(View v) {
        download(100);
    }
}
