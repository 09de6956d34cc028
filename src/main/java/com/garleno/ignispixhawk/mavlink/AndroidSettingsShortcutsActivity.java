/*
 * Builds a screen of three link rows, each opening a page of the system Settings app (Bluetooth,
 * Ethernet, hotspot and tethering) through an Intent. Each row catches any failure to start its
 * page and shows a toast instead of crashing.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;

public class AndroidSettingsShortcutsActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app;
    ExpandableRowListView expandableRowListView;

    public AndroidSettingsShortcutsActivity() {
        // Fetched in the constructor from the StaticApp singleton; the cast throws
        // ClassCastException if that instance is not an IgnisPixhawkApplication.
        app = (IgnisPixhawkApplication) StaticApp.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arducopter_advanced_config);

        // The layout set above must contain an ExpandableRowListView with id mavlink_settings, or
        // the rows below cannot be added.
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        expandableRowListView.addLinkRow("Bluetooth Settings", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // startActivity throws ActivityNotFoundException when no activity matches the
                // intent; the catch turns that into a toast.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                } catch (Exception ex) {
                    StaticApp.toast("Your device doesn't support bluetooth");
                }
            }
        }).setDescription("For pairing with Dragonlink, TBS Crossfire, or other Bluetooth MAVLink devices");


        expandableRowListView.addLinkRow("Ethernet Settings", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                try {
                    Intent intent = new Intent();
                    // Targets a Settings activity by explicit package and class name, with $
                    // marking the nested class; where the device's Settings app lacks it,
                    // startActivity throws and the toast below is shown.
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$EthernetSettingsActivity");
                    startActivity(intent);
                } catch (Exception ex) {
                    StaticApp.toast("Your device doesn't support ethernet");
                }
            }
        }).setDescription("For configuring your IP Address settings when using a USB-to-Ethernet converter");



        expandableRowListView.addLinkRow("Hotspot Settings", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                try {
                    Intent intent = new Intent();
                    // Uses the same explicit-component approach as the Ethernet row, so it fails
                    // the same way on devices without that activity.
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                    startActivity(intent);
                } catch (Exception ex) {
                    StaticApp.toast("Your device doesn't support hotspot and tethering");
                }
            }
        }).setDescription("Allows you to setup a mobile hotspot even on tablets that don't support mobile data");
    }

    @Override
    protected void render() {
        long now = System.currentTimeMillis();
    }
}
