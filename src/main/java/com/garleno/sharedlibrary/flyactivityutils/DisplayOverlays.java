/*
 * Keeps the flight map's overlays and the overlay checkbox list in step with the app-wide caches
 * of elevation map, CSV, KMZ, GeoPDF and projected-bitmap overlays. Each kind of overlay has a
 * callback pair that reads its draw flag and, when toggled, writes the flag and embeds the item in
 * the map or removes it. addOverlaysToMapAtStartOfActivity must run first, because it stores the
 * map that the callbacks and renderOverlayList dereference, and it applies every cached draw flag
 * to that map. renderOverlayList then rebuilds the list by reusing rows by position and binding
 * each row to its item and callbacks.
 */
package com.garleno.sharedlibrary.flyactivityutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlay;
import com.garleno.sharedlibrary.elevation_map.ElevationMapIconBuilder;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRow;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.pdf.GeoPdf;

import java.text.DateFormat;
import java.util.Date;

public class DisplayOverlays {
    /**
     * Short date style of the default locale, created once for the class and used to format the
     * date shown under each file-based row.
     */
    public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Always reports unchecked and ignores toggles, so the no-fly-zone row only shows the nearby
     * count.
     */
    private CheckboxRowCallbacks noFlyZoneCheckboxCallbacks = new CheckboxRowCallbacks() {

        @Override
        public boolean getCurrentValue(Row row) {
            return false;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {}
    };

    /**
     * Null until addOverlaysToMapAtStartOfActivity runs; every toggle callback and
     * renderOverlayList use it.
     */
    Map map = null;
    /**
     * Uses the same -10001.0 passed to embed at activity start, so the elevation map is embedded
     * with one value whichever path adds it.
     */
    private CheckboxRowCallbacks elevationMapCheckboxCallbacks = new CheckboxRowCallbacks() {
        @Override
        public boolean getCurrentValue(Row row) {
            return StaticApp.getInstance().elevationMapManager.draw;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {
            StaticApp.getInstance().elevationMapManager.draw = isChecked;

            if(StaticApp.getInstance().elevationMapManager.draw) {
                map.embed(StaticApp.getInstance().elevationMapManager, -10001.0);
            } else {
                map.remove(StaticApp.getInstance().elevationMapManager);
            }
        }
    };
    /**
     * Changed only by the video feed row's callbacks; renderOverlayList reads the row's checked
     * state to choose the map's top projected bitmap.
     */
    public boolean projectVideoFeed = false;
    private CheckboxRowCallbacks projectedVideoFeedCheckboxRowCallbacks = new CheckboxRowCallbacks(){

        @Override
        public boolean getCurrentValue(Row row){
            return projectVideoFeed;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked){
            projectVideoFeed = isChecked;
        }
    };
    /**
     * These callbacks rely on renderOverlayList having put a CsvOverlay into
     * genericCallbackDataObject when it assigned them; the KMZ, PDF and bitmap callbacks below
     * follow the same rule for their own types.
     */
    private CheckboxRowCallbacks csvOverlayCheckboxRowCallbacks = new CheckboxRowCallbacks() {

        @Override
        public boolean getCurrentValue(Row row) {
            CsvOverlay item = (CsvOverlay)row.genericCallbackDataObject;
            return item.draw;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {
            CsvOverlay item = (CsvOverlay)row.genericCallbackDataObject;
            // The value passed to embed is the cache position minus 9000, matching
            // addOverlaysToMapAtStartOfActivity; for example the third CSV (index 2) gets -8998.
            // If the item is no longer in the cache, indexOf gives -1 and the value becomes -9001.
            int index = StaticApp.getInstance().csvCache.cachedCsvs.indexOf(row.genericCallbackDataObject);

            item.draw = isChecked;

            if(item.draw){
                map.embed(item, index - 9000);
            } else {
                map.remove(item);
            }
        }
    };
    private CheckboxRowCallbacks kmzOverlayCheckboxRowCallbacks = new CheckboxRowCallbacks() {

        @Override
        public boolean getCurrentValue(Row row) {
            Kmz item = (Kmz)row.genericCallbackDataObject;
            return item.draw;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {
            Kmz item = (Kmz)row.genericCallbackDataObject;
            // KMZ values are the position minus 10000, so the first KMZ gets -10000, next to the
            // elevation map's -10001.
            int index = StaticApp.getInstance().kmzCache.cachedKmzs.indexOf(row.genericCallbackDataObject);

            item.draw = isChecked;

            if(item.draw){
                map.embed(item, index - 10000);
            } else {
                map.remove(item);
            }
        }
    };
    private CheckboxRowCallbacks pdfOverlayCheckboxRowCallbacks = new CheckboxRowCallbacks() {

        @Override
        public boolean getCurrentValue(Row row) {
            GeoPdf item = (GeoPdf)row.genericCallbackDataObject;
            return item.draw;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {
            GeoPdf item = (GeoPdf)row.genericCallbackDataObject;
            // GeoPDF values are the position minus 11000, the same offset used at activity start.
            int index = StaticApp.getInstance().geoPdfCache.cachedGeoPdfs.indexOf(row.genericCallbackDataObject);

            item.draw = isChecked;

            if(item.draw){
                map.embed(item, index - 11000);
            } else {
                map.remove(item);
            }
        }
    };
    /**
     * Projected bitmaps are added as annotations rather than embedded; turning one on also feeds
     * it to fireMap, while turning it off leaves fireMap unchanged.
     */
    private CheckboxRowCallbacks projectedBitmapOverlayCheckboxRowCallbacks = new CheckboxRowCallbacks() {

        @Override
        public boolean getCurrentValue(Row row) {
            ProjectedBitmapAnnotation item = (ProjectedBitmapAnnotation)row.genericCallbackDataObject;
            return item.draw;
        }

        @Override
        public void onCheckedChanged(Row row, boolean isChecked) {
            ProjectedBitmapAnnotation item = (ProjectedBitmapAnnotation)row.genericCallbackDataObject;

            item.draw = isChecked;

            if(item.draw){
                map.addProjectedBitmapAnnotation(item);
                StaticApp.getInstance().fireMap.updateWith(item);
            } else {
                map.removeProjectedBitmapAnnotation(item);
            }
        }
    };
    /**
     * A 16x9 bitmap that the constructor fills with black; shown as the video feed row icon
     * whenever no projected frame is available.
     */
    private Bitmap noVideoFeedOverlayCheckboxRowIcon = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);

    public DisplayOverlays(){
        Canvas c = new Canvas(noVideoFeedOverlayCheckboxRowIcon);
        c.drawColor(Color.BLACK);
    }

    /**
     * Stores the map for later callbacks, adds fireMap unconditionally, then embeds or removes
     * each overlay according to its draw flag, so a map that already held an item that was later
     * switched off loses it here.
     */
    public void addOverlaysToMapAtStartOfActivity(Map map){
        StaticApp app = StaticApp.getInstance();

        this.map = map;

        map.addProjectedBitmapAnnotation(app.fireMap);

        // Same elevation value as the checkbox callback, so both paths embed with the same
        // ordering.
        if(StaticApp.getInstance().elevationMapManager.draw) {
            map.embed(StaticApp.getInstance().elevationMapManager, -10001.0);
        } else {
            map.remove(StaticApp.getInstance().elevationMapManager);
        }

        // Offsets here must stay equal to those in the toggle callbacks (CSV -9000, GeoPDF -11000,
        // KMZ -10000); otherwise an overlay would be embedded with a different value depending on
        // whether it was toggled or restored at start.
        for(int i = 0; i < app.csvCache.cachedCsvs.size(); i++){
            CsvOverlay item = app.csvCache.cachedCsvs.get(i);
            if(item.draw){
                map.embed(item, i - 9000);
            } else {
                map.remove(item);
            }
        }

        for(int i = 0; i < app.geoPdfCache.cachedGeoPdfs.size(); i++){
            GeoPdf item = app.geoPdfCache.cachedGeoPdfs.get(i);
            if(item.draw){
                map.embed(item, i - 11000);
            } else {
                map.remove(item);
            }
        }

        for(int i = 0; i < app.kmzCache.cachedKmzs.size(); i++){
            Kmz item = app.kmzCache.cachedKmzs.get(i);
            if(item.draw){
                map.embed(item, i - 10000);
            } else {
                map.remove(item);
            }
        }

        // Same steps as the projected-bitmap toggle callback: add the annotation and update
        // fireMap when drawn.
        for(int i = 0; i < app.projectedVideoOverlays.size(); i++){
            ProjectedBitmapAnnotation item = app.projectedVideoOverlays.get(i);
            if(item.draw){
                map.addProjectedBitmapAnnotation(item);
                app.fireMap.updateWith(item);
            } else {
                map.removeProjectedBitmapAnnotation(item);
            }
        }
    }

    /**
     * Does nothing unless the list is visible. Rows are filled in a fixed order: elevation, no-fly
     * zones if requested, video feed on development tablets, then each CSV, KMZ, GeoPDF and
     * projected overlay, with leftovers hidden. Because optional rows shift later positions, a row
     * can change role between calls, so every field is rewritten each time. For example, with
     * no-fly zones, no development tablet, one CSV and two KMZs, rows 0 to 4 become elevation,
     * NFZ, CSV, KMZ, KMZ, and if the list held 7 rows, rows 5 and 6 are hidden.
     */
    public void renderOverlayList(ExpandableRowListView list, int numVideoFeeds, Drone drone, boolean addNoFlyZones, int inFlightNfzCount){
        StaticApp app = StaticApp.getInstance();

        int csvIndex;
        int kmzIndex;
        int geoPdfIndex;
        int bitmapIndex;
        int rowIndex = 0;

        // When the list is hidden, map.topProjectedBitmapAnnotation is left unchanged as well.
        if(list.getVisibility() == View.VISIBLE) {
            {
                //These specific rows are only added once and will always exist but we are creating them
                //as needed rather than at init in case we don't need them
                CheckboxRow elevationRow;

                // A row is created only when the list has none at this position; otherwise the
                // existing row is cast to CheckboxRow, so the list is expected to hold only
                // checkbox rows.
                if (list.rows.size() <= rowIndex) {
                    elevationRow = list.addCheckboxRow("", null);
                } else {
                    elevationRow = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                elevationRow.setVisibility(View.VISIBLE);
                elevationRow.setTitle(StaticApp.getStr(R.string.elevation_map_overlay));
                elevationRow.setIcon(ElevationMapIconBuilder.getIcon(app.colorScale));
                elevationRow.setDescription(app.elevationMapManager.getDescription());
                elevationRow.callbacks = elevationMapCheckboxCallbacks;
                elevationRow.updateChecked();
            }

            if(addNoFlyZones){
                CheckboxRow noFlyZoneCheckboxRow;
                if (list.rows.size() <= rowIndex) {
                    noFlyZoneCheckboxRow = list.addCheckboxRow("", null);
                } else {
                    noFlyZoneCheckboxRow = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                noFlyZoneCheckboxRow.setVisibility(View.VISIBLE);
                noFlyZoneCheckboxRow.setTitle("No Fly Zones");
                noFlyZoneCheckboxRow.icon.setImageResource(R.drawable.nfz_icon);
                noFlyZoneCheckboxRow.icon.setVisibility(View.VISIBLE);
                // A count of zero clears the description rather than showing "0 NFZs nearby".
                if(inFlightNfzCount == 0) {
                    noFlyZoneCheckboxRow.setDescription(null);
                } else {
                    noFlyZoneCheckboxRow.setDescription(inFlightNfzCount + " NFZs nearby");
                }
                noFlyZoneCheckboxRow.callbacks = noFlyZoneCheckboxCallbacks;
                noFlyZoneCheckboxRow.updateChecked();
            }

            // The video feed row exists only on a development tablet; elsewhere no projected video
            // frame is placed on top of the map.
            if(app.isDevelopmentTablet){
                //If need, add the video feed row
                {
                    CheckboxRow videoFeedRow;
                    if (list.rows.size() <= rowIndex) {
                        videoFeedRow = list.addCheckboxRow("", null);
                    } else {
                        videoFeedRow = (CheckboxRow) list.rows.get(rowIndex);
                    }
                    rowIndex++;

                    //Update the row contents with the latest parameters
                    videoFeedRow.setVisibility(View.VISIBLE);
                    videoFeedRow.setTitle(StaticApp.getStr(R.string.video_feed_map_overlay));
                    videoFeedRow.callbacks = projectedVideoFeedCheckboxRowCallbacks;
                    videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                    videoFeedRow.setDescription("This is an experimental feature");
                    videoFeedRow.updateChecked();

                    //Update the icon for the video feed row
                    if (numVideoFeeds == 1) {
                        if (drone.primaryVideoFeedProjectedBitmap != null) {
                            Bitmap currentResult = drone.primaryVideoFeedProjectedBitmap.getBitmap();
                            if (currentResult != null) {
                                videoFeedRow.setIcon(currentResult);
                            } else {
                                videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                            }
                        } else {
                            videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                        }
                    } else if (numVideoFeeds == 2) {
                        if (drone.secondaryVideoFeedProjectedBitmap != null) {
                            Bitmap currentResult = drone.secondaryVideoFeedProjectedBitmap.getBitmap();
                            if (currentResult != null) {
                                videoFeedRow.setIcon(currentResult);
                            } else {
                                videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                            }
                        } else {
                            videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                        }
                    } else {
                        videoFeedRow.setIcon(noVideoFeedOverlayCheckboxRowIcon);
                    }

                    // The top annotation follows the same feed-count rule as the icon, but only
                    // while the row is checked; it can still be null if the drone has no
                    // projection for that feed.
                    if (videoFeedRow.getCurrentValue()) {
                        if (numVideoFeeds == 1) {
                            map.topProjectedBitmapAnnotation = drone.primaryVideoFeedProjectedBitmap;
                        } else if (numVideoFeeds == 2) {
                            map.topProjectedBitmapAnnotation = drone.secondaryVideoFeedProjectedBitmap;
                        } else {
                            map.topProjectedBitmapAnnotation = null;
                        }
                    } else {
                        map.topProjectedBitmapAnnotation = null;
                    }
                }
            } else {
                map.topProjectedBitmapAnnotation = null;
            }

            //If needed, add the CSV rows
            for (csvIndex = 0; csvIndex < app.csvCache.cachedCsvs.size(); csvIndex++) {
                CheckboxRow row;
                if (list.rows.size() <= rowIndex) {
                    row = list.addCheckboxRow("", null);
                } else {
                    row = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                CsvOverlay item = app.csvCache.cachedCsvs.get(csvIndex);

                //Update the row contents with the latest parameters
                row.setVisibility(View.VISIBLE);
                row.setTitle(item.getFileName());
                row.genericCallbackDataObject = item;
                row.callbacks = csvOverlayCheckboxRowCallbacks;
                // The last-modified time is used as milliseconds since the epoch and shown in the
                // short date format.
                Date date = new Date(item.getLastModifiedTime());
                row.setDescription(dateFormat.format(date));
                row.setIcon(item.icon);
                row.updateChecked();
            }

            //If needed, add the KMZ rows
            for (kmzIndex = 0; kmzIndex < app.kmzCache.cachedKmzs.size(); kmzIndex++) {
                CheckboxRow row;
                if (list.rows.size() <= rowIndex) {
                    row = list.addCheckboxRow("", null);
                } else {
                    row = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                Kmz item = app.kmzCache.cachedKmzs.get(kmzIndex);

                //Update the row contents with the latest parameters
                row.setVisibility(View.VISIBLE);
                row.setTitle(item.getFileName());
                row.genericCallbackDataObject = item;
                row.callbacks = kmzOverlayCheckboxRowCallbacks;
                Date date = new Date(item.getLastModifiedTime());
                row.setDescription(dateFormat.format(date));
                row.setIcon(item.icon);
                row.updateChecked();
            }

            //If needed, add the PDF rows
            for (geoPdfIndex = 0; geoPdfIndex < app.geoPdfCache.cachedGeoPdfs.size(); geoPdfIndex++) {
                CheckboxRow row;
                if (list.rows.size() <= rowIndex) {
                    row = list.addCheckboxRow("", null);
                } else {
                    row = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                GeoPdf item = app.geoPdfCache.cachedGeoPdfs.get(geoPdfIndex);

                //Update the row contents with the latest parameters
                row.setVisibility(View.VISIBLE);
                row.setTitle(item.getFileName());
                row.genericCallbackDataObject = item;
                row.callbacks = pdfOverlayCheckboxRowCallbacks;
                Date date = new Date(item.getLastModifiedTime());
                row.setDescription(dateFormat.format(date));
                // GeoPDF rows use the document's thumbnail as their icon, where CSV and KMZ rows
                // use their icon field.
                row.setIcon(item.thumbnail);
                row.updateChecked();
            }

            //If needed, add the projected bitmap rows
            for (bitmapIndex = 0; bitmapIndex < app.projectedVideoOverlays.size(); bitmapIndex++) {
                CheckboxRow row;
                if (list.rows.size() <= rowIndex) {
                    row = list.addCheckboxRow("", null);
                } else {
                    row = (CheckboxRow) list.rows.get(rowIndex);
                }
                rowIndex++;

                ProjectedBitmapAnnotation item = app.projectedVideoOverlays.get(bitmapIndex);

                //Update the row contents with the latest parameters
                row.setVisibility(View.VISIBLE);
                // The title is the raw timestamp followed by ".bin", and the description formats
                // that same timestamp as a date.
                row.setTitle(item.lastSetParameters.timestamp + ".bin");
                row.genericCallbackDataObject = item;
                row.callbacks = projectedBitmapOverlayCheckboxRowCallbacks;
                Date date = new Date(item.lastSetParameters.timestamp);
                row.setDescription(dateFormat.format(date));
                row.setIcon(item.getBitmap());
                row.updateChecked();
            }

            //Hide excess rows
            for (int i = rowIndex; i < list.rows.size(); i++) {
                CheckboxRow row = (CheckboxRow) list.rows.get(i);
                row.genericCallbackDataObject = null;
                row.setVisibility(View.GONE);
            }
        }
    }
}
