/*
 * Lists the ways to reach a payload: one row for a payload attached to the drone, then one row for
 * each bonded Bluetooth device that BluetoothConnectionManager classifies as serial or as bugged
 * out. onCreate builds the list and the attached row. render refreshes the titles and visibility
 * and adds rows only when there are more matching devices than existing rows. Rows and
 * connectionClickCallbacks are kept in step by index: row i uses callback i-1. Clicking a
 * Bluetooth row hands its device to the static connection manager of PayloadBluetoothSetupActivity
 * and then opens that activity.
 */
package com.garleno.sharedlibrary.payload;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;

import java.util.ArrayList;

public class PayloadConnectionActivity extends PeriodicRenderingActivity {
    private StaticApp app;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Click handler for a Bluetooth row; render reassigns its device on each pass, so a reused row
     * always opens whichever device now sits at its position.
     */
    class ThroughBluetoothLinkRowCallback extends LinkRowCallbacks {
        BluetoothDevice bluetoothDevice;

        ThroughBluetoothLinkRowCallback(BluetoothDevice bluetoothDevice_) {
            bluetoothDevice = bluetoothDevice_;
        }

        public void onClick() {
            // The intent carries no extras, so the device reaches the setup activity only through
            // this static manager, and it must be set before startActivity.
            PayloadBluetoothSetupActivity.bluetoothConnectionManager.setBluetoothDevice(bluetoothDevice);
            Intent intent = new Intent(PayloadConnectionActivity.this,
                                       PayloadBluetoothSetupActivity.class);
            startActivity(intent);
        }
    }

    ExpandableRowListView payloadConnectionOptions;
    LinkRow attachedPayloadRow;
    /**
     * Holds one callback per Bluetooth row, where index k belongs to row k+1 because row 0 is the
     * attached payload row; entries are only ever appended.
     */
    ArrayList<ThroughBluetoothLinkRowCallback> connectionClickCallbacks = new ArrayList<ThroughBluetoothLinkRowCallback>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_to_ignis);
        app = StaticApp.getInstance();
        payloadConnectionOptions = (ExpandableRowListView) findViewById(R.id.ignis_connections_list);

        // Added first so that it becomes row 0, which render relies on when it numbers Bluetooth
        // rows from 1.
        attachedPayloadRow = payloadConnectionOptions.addLinkRow(StaticApp.getStr(R.string.attached_ignis), new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(PayloadConnectionActivity.this,
                                           PayloadThroughDroneSetupActivity.class);
                startActivity(intent);
            }
        });
        attachedPayloadRow.setDescription(StaticApp.getStr(R.string.connect_through_drone));

        // Only the manager is fetched here; the adapter is looked up lazily in render.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    protected void render() {
        // payload types 1 and 2 are Ignis, 3 is the water sampler
        if (app.payload.payloadType == 1 ||
            app.payload.payloadType == 2) {
            attachedPayloadRow.setTitle(StaticApp.getStr(R.string.attached_ignis));
        } else if (app.payload.payloadType == 3) {
            attachedPayloadRow.setTitle(StaticApp.getStr(R.string.attached_watersampler));
        } else {
            attachedPayloadRow.setTitle(StaticApp.getStr(R.string.attached_unknown_payload));
        }

        // The attached row shows only if a status arrived within the last 5000 ms; a status
        // received 6 s ago hides it.
        if (System.currentTimeMillis() - app.payload.lastTimeReceivedStatus < 5000) {
            attachedPayloadRow.setVisibility(View.VISIBLE);
        } else {
            attachedPayloadRow.setVisibility(View.GONE);
        }

        // getAdapter returns null on devices without Bluetooth, so the lookup is retried on every
        // render until an adapter is obtained.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // row 0 is the attached payload row, bluetooth rows start at 1
        int i = 1;
        if (bluetoothAdapter != null) {
            for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                if (BluetoothConnectionManager.isSerialDevice(bluetoothDevice)) {
                    // A row and callback are appended only when no row exists at index i yet;
                    // otherwise the existing row is reused. With two matching devices on the first
                    // render, rows has size 1, so rows 1 and 2 and callbacks 0 and 1 are created.
                    if (i >= payloadConnectionOptions.rows.size()) {
                        connectionClickCallbacks.add(new ThroughBluetoothLinkRowCallback(bluetoothDevice));
                        payloadConnectionOptions.addLinkRow(BluetoothConnectionManager.getDeviceName(bluetoothDevice),
                                                            connectionClickCallbacks.get(i-1));
                    }
                    connectionClickCallbacks.get(i-1).bluetoothDevice = bluetoothDevice; //might have changed, refresh
                    LinkRow linkRow = (LinkRow) payloadConnectionOptions.rows.get(i); //might have been bugged default
                    linkRow.setTitle(BluetoothConnectionManager.getDeviceName(bluetoothDevice));
                    linkRow.setDescription(StaticApp.getStr(R.string.connect_through_bluetooth));
                    linkRow.setVisibility(View.VISIBLE);
                    // Serial devices get row type 1 and bugged-out devices type 0, so a reused row
                    // must have its type reset on every pass.
                    linkRow.changeType(1);
                    i++;
                } else if (BluetoothConnectionManager.isAndroidBuggedOutDevice(bluetoothDevice)) {
                    if (i >= payloadConnectionOptions.rows.size()) {
                        connectionClickCallbacks.add(new ThroughBluetoothLinkRowCallback(bluetoothDevice));
                        payloadConnectionOptions.addLinkRow(BluetoothConnectionManager.getDeviceName(bluetoothDevice),
                                                            connectionClickCallbacks.get(i-1));
                    }
                    connectionClickCallbacks.get(i-1).bluetoothDevice = bluetoothDevice; //might have changed, refresh
                    LinkRow linkRow = (LinkRow) payloadConnectionOptions.rows.get(i); //might have been bugged default
                    linkRow.setTitle(BluetoothConnectionManager.getDeviceName(bluetoothDevice));
                    linkRow.setDescription(StaticApp.getStr(R.string.connect_through_bluetooth_android_bugged_out));
                    linkRow.setVisibility(View.VISIBLE);
                    linkRow.changeType(0);

                    i++;
                }
            }
        }

        // Rows past the last matched device are hidden, not removed, so later passes can reuse
        // them; with four rows and one matched device, rows 2 and 3 are hidden.
        for (; i<payloadConnectionOptions.rows.size(); i++) {
            LinkRow linkRow = (LinkRow) payloadConnectionOptions.rows.get(i);
            linkRow.setVisibility(View.GONE);
        }

    }

    /**
     * If no activity handles the Bluetooth settings action, startActivity throws and a toast is
     * shown instead.
     */
    public void onClickBluetoothSettings(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            StaticApp.toast("Your device doesn't support bluetooth");
        }
    }
}
