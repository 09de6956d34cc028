/*
 * Provides an Android screen for operating a Bluetooth-connected payload by hand. onCreate binds
 * the views and wraps the shared connection manager in a fresh PayloadBt. Each render call pumps
 * received bytes through it and then shows either Ignis or water-sampler controls. The choice
 * follows the detected payloadType, or the control-interface preference while the type is still 0.
 * Button handlers forward commands to payloadBt's ignis and waterSampler models.
 */
package com.garleno.sharedlibrary.payload;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;

public class PayloadBluetoothSetupActivity extends PeriodicRenderingActivity
{
    /**
     * Static, so the connection outlives this activity instance and is shared by every PayloadBt
     * created in onCreate.
     */
    public static BluetoothConnectionManager bluetoothConnectionManager = new BluetoothConnectionManager();

    /**
     * Reused on every render and filled by the status builders of Ignis or the water sampler.
     */
    StringBuilder statusStringBuilder = new StringBuilder();
    TextView statusTextView;
    TextView fillA;
    TextView emptyA;
    TextView fillB;
    TextView emptyB;
    TextView purgeA;
    TextView purgeB;
    TextView injectLess;
    TextView injectMore;
    TextView agitate;
    TextView drop2;
    TextView start;
    TextView stop;
    TextView emgRelease;
    TextView overrideIgnisDropTimingDisplay;
    SeekBar overrideIgnisDropTimingSeekBar;
    
    StaticApp app;
    PayloadBt payloadBt;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = StaticApp.getInstance();
        
        // One layout, with Ignis-named ids, serves both payload kinds; render hides or relabels
        // views per kind.
        setContentView(R.layout.activity_ignis_bluetooth_setup);

        statusTextView = (TextView) findViewById(R.id.ignis_status_text);
        fillA = (TextView) findViewById(R.id.ignis_fill_a);
        emptyA = (TextView) findViewById(R.id.ignis_empty_a);
        fillB = (TextView) findViewById(R.id.ignis_fill_b);
        emptyB = (TextView) findViewById(R.id.ignis_empty_b);
        purgeA = (TextView) findViewById(R.id.ignis_purge_a);
        purgeB = (TextView) findViewById(R.id.ignis_purge_b);
        injectLess = (TextView) findViewById(R.id.ignis_inject_less);
        injectMore = (TextView) findViewById(R.id.ignis_inject_more);
        agitate = (TextView) findViewById(R.id.ignis_agitate);
        drop2 = (TextView) findViewById(R.id.ignis_drop_2);
        start = (TextView) findViewById(R.id.ignis_start);
        stop = (TextView) findViewById(R.id.ignis_stop);
        emgRelease = (TextView) findViewById(R.id.ignis_emg_release);
        overrideIgnisDropTimingDisplay = (TextView) findViewById(R.id.ignis_bt_drop_timing_display);
        overrideIgnisDropTimingSeekBar = (SeekBar) findViewById(R.id.ignis_bt_drop_timing_seekbar);

        // Created per onCreate, so parse state and the detected type reset when the activity is
        // recreated, while the connection itself persists.
        payloadBt = new PayloadBt(bluetoothConnectionManager);
        
        // Only an initial state; render hides these again unless the type-2 conditions below hold.
        if (app.isDevelopmentTablet)
        {
            overrideIgnisDropTimingDisplay.setVisibility(View.VISIBLE);
            overrideIgnisDropTimingSeekBar.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void render()
    {
        // Every branch but the water-sampler one puts this line above the status text.
        String connectionStatus;
        
        if (payloadBt . bluetoothConnectionManager . connected())
        {
            connectionStatus = StaticApp.getStr(R.string.ignis_bt_connected);
        }
        else
        {
            connectionStatus = StaticApp.getStr(R.string.ignis_bt_disconnected);
        }
        
        // Handle Bluetooth Packets
        payloadBt.handleBluetoothPackets();
        
        // Render in status TextView
        if ((payloadBt.payloadType == 1) || 
            (payloadBt.payloadType == 2) ||
           ((payloadBt.payloadType == 0) &&
           ((app.preferences.getIgnisControlInterface() == 1) || 
            (app.preferences.getIgnisControlInterface() == 2))))
        {
            // Ignis branch: taken for payloadType 1 or 2, or before any detection when the
            // preference selects interface 1 or 2. It first drains and parses pending Bluetooth
            // bytes, then shows all the dropper controls.
            fillA.setVisibility(View.VISIBLE);
            fillB.setVisibility(View.VISIBLE);
            emptyA.setVisibility(View.VISIBLE);
            emptyB.setVisibility(View.VISIBLE);
            purgeA.setVisibility(View.VISIBLE);
            purgeB.setVisibility(View.VISIBLE);
            purgeA.setText(R.string.ignis_purge_a);
            purgeB.setText(R.string.ignis_purge_b);
            injectMore.setVisibility(View.VISIBLE);
            injectLess.setVisibility(View.VISIBLE);
            agitate.setVisibility(View.VISIBLE);
            drop2.setVisibility(View.VISIBLE);
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);

            // Text-based Ignis: the status is the last text block PayloadBt assembled between
            // start markers, and the emergency release is hidden. Otherwise the binary status is
            // formatted and the buttons are relabelled forward/backward.
            if (payloadBt.ignis.getIgnisType() == 1 ||
                (payloadBt.payloadType == 0 &&
                 app.preferences.getIgnisControlInterface() == 1))
            {
                statusTextView.setText(connectionStatus + "\n" + payloadBt.lastBluetoothStatus);
                fillA.setText(R.string.ignis_fill_a);
                emptyA.setText(R.string.ignis_empty_a);
                fillB.setText(R.string.ignis_fill_b);
                emptyB.setText(R.string.ignis_empty_b);
                emgRelease.setVisibility(View.GONE);
            }
            else
            {
                payloadBt.ignis.buildStatusString(statusStringBuilder);
                statusTextView.setText(connectionStatus + "\n" + statusStringBuilder.toString());
                fillA.setText(R.string.ignis_forward_a);
                emptyA.setText(R.string.ignis_backward_a);
                fillB.setText(R.string.ignis_forward_b);
                emptyB.setText(R.string.ignis_backward_b);
                emgRelease.setVisibility(View.VISIBLE);
            }
            
            // The drop timing override appears only on development tablets and only for
            // payloadType 2, or for interface 2 while nothing is detected yet.
            if (app.isDevelopmentTablet &&
                ((payloadBt.payloadType == 2) ||
                ((payloadBt.payloadType == 0) &&
                (app.preferences.getIgnisControlInterface() == 2))))
            {
                overrideIgnisDropTimingDisplay.setVisibility(View.VISIBLE);
                overrideIgnisDropTimingSeekBar.setVisibility(View.VISIBLE);
                // Seekbar progress is in deciseconds, so a progress of 25 becomes 2.5 before
                // formatting.
                overrideIgnisDropTimingDisplay.setText("Dropping Period: " + app.unitFormatter.formatSmallTime((double)(overrideIgnisDropTimingSeekBar.getProgress()) / 10.0));
            }
            else
            {
                overrideIgnisDropTimingDisplay.setVisibility(View.GONE);
                overrideIgnisDropTimingSeekBar.setVisibility(View.GONE);
            }
            
            // Copied every Ignis render, even while the seekbar is hidden, so its last position
            // still sets the dropping period.
            payloadBt.ignisBt.droppingPeriodDeciseconds = overrideIgnisDropTimingSeekBar.getProgress();
        }
        else if ((payloadBt.payloadType == 3) || 
                ((payloadBt.payloadType == 0) &&
                ((app.preferences.getIgnisControlInterface() == 3))))
        {
            // Water-sampler branch: only start and stop stay visible, and they map to
            // collectSample and stopPump below.
            fillA.setVisibility(View.GONE);
            fillB.setVisibility(View.GONE);
            emptyA.setVisibility(View.GONE);
            emptyB.setVisibility(View.GONE);
            purgeA.setVisibility(View.GONE);
            purgeB.setVisibility(View.GONE);
            injectMore.setVisibility(View.GONE);
            injectLess.setVisibility(View.GONE);
            agitate.setVisibility(View.GONE);
            drop2.setVisibility(View.GONE);
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);
            purgeA.setText("Start Purge");
            purgeB.setText("Stop Purge");
            emgRelease.setVisibility(View.GONE);
            overrideIgnisDropTimingDisplay.setVisibility(View.GONE);
            overrideIgnisDropTimingSeekBar.setVisibility(View.GONE);
            
            payloadBt.waterSampler.buildStatusString(statusStringBuilder);
            // Unlike the Ignis branch, no connection line is prepended here.
            statusTextView.setText(statusStringBuilder.toString());
        }
        else
        {
            // Reached for any other combination, for example payloadType 0 with a preference
            // outside 1..3.
            statusTextView.setText(connectionStatus + "\n");
        }
    }
    
    public void onClickStartDropping(View view)
    {
        // Both commands are issued whatever payload type is detected; a group of 10000 is passed
        // to dropGroup.
        payloadBt.ignis.dropGroup(10000, true);
        payloadBt.waterSampler.commandPacket.collectSample();
    }
    
    public void onClickStopDropping(View view)
    {
        // Likewise stops both the Ignis dropper and the water-sampler pump.
        payloadBt.ignis.stopDropping();
        payloadBt.waterSampler.commandPacket.stopPump();
    }
    
    public void onClickEmptyA(View view)
    {
        payloadBt.ignis.emptyA();
    }
    
    public void onClickEmptyB(View view)
    {
        payloadBt.ignis.emptyB();
    }

    public void onClickFillA(View view)
    {
        payloadBt.ignis.fillA();
    }
    
    public void onClickFillB(View view)
    {
        payloadBt.ignis.fillB();
    }

    public void onClickPurgeA(View view)
    {
        payloadBt.ignis.purgeA();
    }
    
    public void onClickPurgeB(View view)
    {
        payloadBt.ignis.purgeB();
    }
    
    public void onClickAgitate(View view)
    {
        payloadBt.ignis.agitate();
    }

    public void onClickInjectMore(View view)
    {
        payloadBt.ignis.increaseInjectionAmount(10);
    }
    
    public void onClickInjectLess(View view)
    {
        // Reuses increaseInjectionAmount with a negative step of 10.
        payloadBt.ignis.increaseInjectionAmount(-10);
    }
    
    public void onClickDrop2(View view)
    {
        // Drops a group of 2, compared with 10000 for Start.
        payloadBt.ignis.dropGroup(2, true);
    }
    
    public void onClickEmgRelease(View view)
    {
        payloadBt.ignis.emergencyRelease();
    }
}
