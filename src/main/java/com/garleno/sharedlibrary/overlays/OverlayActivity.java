/*
 * Lists every loaded overlay (GeoPDF, KMZ/KML and CSV) and every file still being parsed in one
 * expandable list, and lets the user add, view or remove overlays. render walks the three caches
 * in a fixed order and rewrites reused OverlayRow objects in place. It grows the row list only
 * when it is too short and hides spare rows instead of deleting them. The open row is remembered
 * by annotation identity in expandedAnnotation, so it stays open across renders even when rows
 * shift. A picked file comes back through onActivityResult and is handed to the cache that matches
 * its extension.
 */
package com.garleno.sharedlibrary.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garleno.sharedlibrary.FileParsingState;
import com.garleno.sharedlibrary.ImProgressBar;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlay;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.pdf.GeoPdf;

public class OverlayActivity extends PeriodicRenderingActivity {
    private ExpandableRowListView listView;

    private MapAnnotation expandedAnnotation = null; // Annotation whose row is currently expanded, kept across renders

    int PICKFILE_REQUEST_CODE = 12314;
    /**
     * Request code checked in onActivityResult to recognise the reply from the system document
     * picker.
     */
    int SYSTEM_PICKFILE_REQUEST_CODE = 12315;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        listView = findViewById(R.id.overlay_list);
    }

    /**
     * Rebuilds the list from the current cache contents; rowIndex counts rows filled so far. Each
     * section reuses listView.rows at rowIndex when it exists and appends a new OverlayRow
     * otherwise, so the row list never shrinks. The order is cached GeoPDFs, pending GeoPDFs,
     * cached KMZs, pending KMZs, cached CSVs, then pending CSVs.
     */
    @Override
    protected void render() {
        StaticApp app = StaticApp.getInstance();
        int rowIndex = 0;

        for (int i = 0; i < app.geoPdfCache.cachedGeoPdfs.size(); i++) {
            GeoPdf annotation = app.geoPdfCache.cachedGeoPdfs.get(i);

            if (rowIndex >= listView.rows.size()) {
                OverlayRow row = new OverlayRow(app, listView);
                listView.rows.add(row);
            }
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            // Compared by reference, so the row for the same object stays expanded even after
            // earlier entries appear or vanish and it lands at another index.
            boolean expanded = (expandedAnnotation == annotation);
            row.setFromParsedFile(annotation.getFileName(), annotation.getLastModifiedTimeString(), annotation, annotation.thumbnail, expanded);
            rowIndex++;
        }

        // Walks the parsing list from its end to its start, so later entries are shown first;
        // entries in state 1 take no row and do not advance rowIndex.
        for (int i = app.geoPdfCache.parsingGeoPdfs.size() - 1; i >= 0; i--) {
            FileParsingState fileState = app.geoPdfCache.parsingGeoPdfs.get(i);
            if (fileState.state == 1) continue; // Done parsing
            if (rowIndex >= listView.rows.size()) {
                OverlayRow row = new OverlayRow(app, listView);
                listView.rows.add(row);
            }
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            row.setFromFileParsingState(fileState);
            rowIndex++;
        }

        for (int i = 0; i < app.kmzCache.cachedKmzs.size(); i++) {
            Kmz kmz = app.kmzCache.cachedKmzs.get(i);

            if (rowIndex >= listView.rows.size()) {
                OverlayRow row = new OverlayRow(app, listView);
                listView.rows.add(row);
            }
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            // When lastWarning is set it is shown in place of the modification time.
            String description = (kmz.lastWarning != null) ? kmz.lastWarning : kmz.getLastModifiedTimeString();
            boolean expanded = (expandedAnnotation == kmz);
            row.setFromParsedFile(kmz.getFileName(), description, kmz, kmz.icon, expanded);
            rowIndex++;
        }

        for (int i = app.kmzCache.parsingKmzs.size() - 1; i >= 0; i--) {
            FileParsingState fileState = app.kmzCache.parsingKmzs.get(i);
            if (fileState.state == 1) continue; // Done parsing
            if (rowIndex >= listView.rows.size()) {
                OverlayRow row = new OverlayRow(app, listView);
                listView.rows.add(row);
            }
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            row.setFromFileParsingState(fileState);
            rowIndex++;
        }

        for (int i = 0; i < app.csvCache.cachedCsvs.size(); i++) {
            CsvOverlay csv = app.csvCache.cachedCsvs.get(i);
            if (rowIndex >= listView.rows.size()) listView.rows.add(new OverlayRow(app, listView));
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            row.setFromParsedFile(csv.getFileName(), csv.getLastModifiedTimeString(), csv, csv.icon, expandedAnnotation == csv);
            rowIndex++;
        }

        for (int i = app.csvCache.parsingCsvs.size() - 1; i >= 0; i--) {
            FileParsingState fileState = app.csvCache.parsingCsvs.get(i);
            if (fileState.state == 1) continue; // Done parsing
            if (rowIndex >= listView.rows.size()) listView.rows.add(new OverlayRow(app, listView));
            OverlayRow row = (OverlayRow) listView.rows.get(rowIndex);
            row.setFromFileParsingState(fileState);
            rowIndex++;
        }

        // Hide remaining rows
        for (int i = rowIndex; i < listView.rows.size(); i++) {
            // Leftover rows are hidden, not removed, so a later render can reuse them: if the list
            // held 5 rows and only 3 entries remain, rows 3 and 4 become GONE.
            listView.rows.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add_overlay_premium notice, then opens the system document picker for any file
     * type; the choice returns through onActivityResult with SYSTEM_PICKFILE_REQUEST_CODE.
     */
    public void onClickAddOverlay(View view) {
        Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.add_overlay_premium), Toast.LENGTH_LONG).show();
        Intent systemIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        systemIntent.setType("*/*"); // Allow pick any type of file
        startActivityForResult(systemIntent, SYSTEM_PICKFILE_REQUEST_CODE);
    }

    /**
     * Handles only an OK reply from the picker. The extension check is case-sensitive, so a name
     * ending in ".PDF" or any other extension matches no branch and nothing is parsed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_PICKFILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                DocFile f = DocFile.fromSingleUri(this, data.getData());
                String filename = f.getName();
                if (filename.endsWith(".pdf")) StaticApp.getInstance().geoPdfCache.parseGeoPdf(f);
                else if (filename.endsWith(".kmz")) StaticApp.getInstance().kmzCache.parseKmz(f);
                else if (filename.endsWith(".kml")) StaticApp.getInstance().kmzCache.parseKml(f);
                else if (filename.endsWith(".csv")) StaticApp.getInstance().csvCache.parseCsv(f);
            }
        }
    }

    /**
     * Row that stands either for a file still being parsed (type 0, with a message and progress
     * bar) or for a parsed overlay (type 2, with View and Remove buttons in its expandable
     * contents). render reuses rows for either kind, so each setter resets every part of the row
     * it relies on.
     */
    private class OverlayRow extends Row {
        /**
         * Overlay this row stands for, read by both buttons and by onClick; it stays null until
         * setFromParsedFile sets it.
         */
        MapAnnotation mapAnnotation = null;
        private ImProgressBar processingProgress;
        private LinearLayout buttonContainer;
        private Button viewButton;
        private Button removeButton;

        OverlayRow(Context context, ExpandableRowListView list) {
            // Starts as type 0 with an empty title; render fills it in through one of the two
            // setters.
            super(context, list, 0, "");

            this.processingProgress = new ImProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            this.processingProgress.setLayoutParams(expandWide);
            contents.addView(this.processingProgress);

            this.buttonContainer = new LinearLayout(context);
            this.buttonContainer.setLayoutParams(expandWide);
            this.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            contents.addView(this.buttonContainer);

            this.viewButton = new Button(context);
            this.viewButton.setBackgroundResource(R.drawable.button);
            this.viewButton.setLayoutParams(expandingParams);
            this.viewButton.setTextColor(Color.argb(255, 255, 255, 255));
            this.viewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
            this.viewButton.setText(StaticApp.getStr(R.string.view));
            this.viewButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (OverlayRow.this.mapAnnotation != null) {
                        // The viewer reads its overlay from this static field, so it has to be set
                        // before startActivity.
                        OverlayViewerActivity.annotation = OverlayRow.this.mapAnnotation;
                        Intent i = new Intent(OverlayActivity.this, OverlayViewerActivity.class);
                        startActivity(i);
                    }
                }
            });
            this.buttonContainer.addView(this.viewButton);

            this.removeButton = new Button(context);
            this.removeButton.setBackgroundResource(R.drawable.button);
            this.removeButton.setLayoutParams(expandingParams);
            this.removeButton.setTextColor(Color.argb(255, 255, 255, 255));
            this.removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
            this.removeButton.setText(StaticApp.getStr(R.string.remove));
            this.removeButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal goes to the cache that owns the overlay's type, and the row itself
                    // is left unchanged; render rebuilds the rows from the caches.
                    MapAnnotation annotation = OverlayRow.this.mapAnnotation;
                    if (annotation == null) return;
                    else if (annotation instanceof GeoPdf)
                        StaticApp.getInstance().geoPdfCache.removeGeoPdfFromCache((GeoPdf) annotation);
                    else if (annotation instanceof Kmz)
                        StaticApp.getInstance().kmzCache.removeKmzFromCache((Kmz) annotation);
                    else if (annotation instanceof CsvOverlay)
                        StaticApp.getInstance().csvCache.removeCsvFromCache((CsvOverlay) annotation);
                }
            });
            this.buttonContainer.addView(this.removeButton);
        }

        void setFromFileParsingState(FileParsingState fileState) {
            // Pending rows show no buttons, and the file icon replaces any bitmap left from an
            // earlier use of this row.
            changeType(0);
            title.setText(fileState.filename);
            description.setText(fileState.message);
            buttonContainer.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.file_icon);
            icon.setVisibility(View.VISIBLE);

            // State 0 shows the progress bar, which is determinate only when the parser reported a
            // positive maxProgress. With maxProgress 0 the bar is set indeterminate and progress
            // is not passed on.
            if (fileState.state == 0) { // Parsing
                contents.setVisibility(View.VISIBLE);
                if (processingProgress.getVisibility() != View.VISIBLE) processingProgress.setVisibility(View.VISIBLE);
                int maxProgress = fileState.maxProgress;
                if (maxProgress > 0) {
                    processingProgress.indeterminate = false;
                    processingProgress.maxProgress = maxProgress;
                    processingProgress.progress = fileState.progress;
                } else {
                    processingProgress.indeterminate = true;
                }
            } else if (fileState.state == 1) { // Done parsing
                contents.setVisibility(View.GONE);
                if (processingProgress.getVisibility() != View.GONE) processingProgress.setVisibility(View.GONE);
            } else if (fileState.state == -1) { // Parsing failed
                contents.setVisibility(View.VISIBLE);
                if (processingProgress.getVisibility() != View.GONE) processingProgress.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }

        /**
         * Called on every render, so the expanded argument reapplies expandedAnnotation each time.
         * A row that last showed a pending file gets its buttons shown and its progress bar hidden
         * again.
         */
        void setFromParsedFile(String name, String description, MapAnnotation annotation, Bitmap icon, boolean expanded) {
            this.mapAnnotation = annotation;
            if (processingProgress.getVisibility() != View.GONE) processingProgress.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            setTitle(name);
            setDescription(description);
            changeType(2);
            setIcon(icon);
            if (expanded) {
                expand();
            } else {
                minimize();
            }
            setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick() {
            // Only parsed-overlay rows expand. minimizeAllRows runs in both branches so at most
            // one row stays open, and expandedAnnotation is updated to match so the next render
            // keeps the same state.
            if (type == 2) {
                if (contents.getVisibility() == View.VISIBLE) { // If we're currently expanded, close us
                    list.minimizeAllRows();
                    expandedAnnotation = null;
                } else { // Else close all other rows and open us
                    list.minimizeAllRows();
                    expand();
                    expandedAnnotation = mapAnnotation;
                }
            } else if (type == 3) {
                checkbox.setChecked(!checkbox.isChecked()); // Toggle checkbox
            }
        }
    }
}
