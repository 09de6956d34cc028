/*
 * Shows a list of map attribution rows and a map feedback row, each opening a web page inside the
 * app, plus a checkbox that toggles Mapbox telemetry. The list is built once in onCreate. The
 * periodic render hook then calls updateChecked on the telemetry row.
 */
package com.garleno.sharedlibrary;

import android.content.Intent;
import android.os.Bundle;

import com.garleno.sharedlibrary.expandable_row_list.CheckboxRow;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.maps.MapboxInterface;

public class CopyrightActivity extends PeriodicRenderingActivity {
    ExpandableRowListView list;
    CheckboxRow telemetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the settings screen's layout and list, so this screen looks like the settings list.
        setContentView(R.layout.activity_settings);
        list = findViewById(R.id.settings_list);

        // Each link row starts WebViewActivity with the page address in the "URL" extra. The same
        // address is set as the row's description so it is visible before tapping.
        Row mapboxRow = list.addLinkRow("Maps © Mapbox", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CopyrightActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "https://www.mapbox.com/about/maps/");
                startActivity(intent);
            }
        });
        mapboxRow.setDescription("https://www.mapbox.com/about/maps/");

        Row osmRow = list.addLinkRow("Street maps © OpenStreetMap", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CopyrightActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "http://www.openstreetmap.org/copyright");
                startActivity(intent);
            }
        });
        osmRow.setDescription("http://www.openstreetmap.org/copyright");

        Row maxarRow = list.addLinkRow("Satellite maps © Maxar", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CopyrightActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "https://www.maxar.com/");
                startActivity(intent);
            }
        });
        maxarRow.setDescription("https://www.maxar.com/");

        Row improveRow = list.addLinkRow("Improve these maps", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CopyrightActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "https://www.mapbox.com/map-feedback/");
                startActivity(intent);
            }
        });
        improveRow.setDescription("https://www.mapbox.com/map-feedback/");

        // The checkbox reads its state through MapboxInterface.getTelemetryState and writes each
        // toggle straight back through setTelemetryState.
        telemetry = list.addCheckboxRow("Mapbox Telemetry", new CheckboxRowCallbacks() {
            @Override
            public boolean getCurrentValue(Row rowView) {
                return MapboxInterface.getTelemetryState();
            }

            @Override
            public void onCheckedChanged(Row rowView, boolean isChecked) {
                MapboxInterface.setTelemetryState(isChecked);
            }
        });
        telemetry.setDescription("Whether or not the app will send map usage information to Mapbox. Restart app to apply change.");
    }

    @Override
    protected void render() {
        // Called on each render pass, so the checkbox is refreshed repeatedly rather than only
        // when it is created.
        telemetry.updateChecked();
    }
}
