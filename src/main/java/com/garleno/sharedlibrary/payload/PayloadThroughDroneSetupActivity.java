/*
 * Control screen for a payload reached through the drone. render chooses which buttons show and
 * what they say: the full Ignis set when payloadType is 1 or 2, or when it is 0 with preference 1
 * or 2; only start and stop for the water sampler. The status text is rebuilt on each render from
 * the matching payload's buildStatusString. Most handlers forward to app.payload.ignis, but start
 * and stop also command the water sampler, so both payloads receive those commands whichever one
 * is attached.
 */
package com.garleno.sharedlibrary.payload;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class PayloadThroughDroneSetupActivity extends PeriodicRenderingActivity {
    StaticApp app;

    TextView fillA;
    TextView fillB;
    TextView emptyA;
    TextView emptyB;
    TextView purgeA;
    TextView purgeB;
    TextView agitate;
    TextView injectMore;
    TextView injectLess;
    TextView start;
    TextView stop;
    TextView drop2;
    TextView emgRelease;
    Button startButton;
    int defaultColor;
    int disabledColor;

    TextView statusTextView;
    StringBuilder statusStringBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = StaticApp.getInstance();
        setContentView(R.layout.activity_ignis_through_drone_setup);
        startButton = (Button) findViewById(R.id.ignis_start);
        // The start button's own text colour is saved as the enabled colour before render changes
        // it.
        defaultColor = startButton.getCurrentTextColor();
        disabledColor = getResources().getColor(R.color.grey);
        statusTextView = (TextView)findViewById(R.id.ignis_status_text);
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
        // This is the same view as startButton: its colour is changed through startButton and its
        // visibility through start.
        start = (TextView) findViewById(R.id.ignis_start);
        stop = (TextView) findViewById(R.id.ignis_stop);
        emgRelease = (TextView) findViewById(R.id.ignis_emg_release);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void render() {
        // The start button is greyed whenever Ignis is not armed, and this also happens on the
        // water sampler screen.
        if (app.payload.ignis.isArmed()) {
            startButton.setTextColor(defaultColor);
        } else {
            startButton.setTextColor(disabledColor);
        }

        // payload type 0 is unknown, then the control interface preference decides
        if (app.payload.payloadType == 1 ||
            app.payload.payloadType == 2 ||
            (app.payload.payloadType == 0 && (app.preferences.getIgnisControlInterface() == 1 ||
                                              app.preferences.getIgnisControlInterface() == 2))) {
            // When neither branch matches, such as type 0 with a preference outside 1 to 3, views
            // keep whatever state the last pass left.
            fillA.setVisibility(View.VISIBLE);
            fillB.setVisibility(View.VISIBLE);
            emptyA.setVisibility(View.VISIBLE);
            emptyB.setVisibility(View.VISIBLE);
            purgeA.setVisibility(View.VISIBLE);
            purgeB.setVisibility(View.VISIBLE);
            // The purge labels are restored on every pass because the water sampler branch
            // rewrites these texts.
            purgeA.setText(R.string.ignis_purge_a);
            purgeB.setText(R.string.ignis_purge_b);
            injectMore.setVisibility(View.VISIBLE);
            injectLess.setVisibility(View.VISIBLE);
            agitate.setVisibility(View.VISIBLE);
            drop2.setVisibility(View.VISIBLE);
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);
            emgRelease.setVisibility(View.VISIBLE);
            // Fill and empty labels are used for Ignis type 1, or for an unknown type with
            // preference 1; otherwise forward and backward are used. payloadType 2 with Ignis type
            // 2 shows forward and backward.
            if (app.payload.ignis.getIgnisType() == 1 ||
                (app.payload.payloadType == 0 &&
                 app.preferences.getIgnisControlInterface() == 1)) {
                fillA.setText(R.string.ignis_fill_a);
                emptyA.setText(R.string.ignis_empty_a);
                fillB.setText(R.string.ignis_fill_b);
                emptyB.setText(R.string.ignis_empty_b);
            } else {
                fillA.setText(R.string.ignis_forward_a);
                emptyA.setText(R.string.ignis_backward_a);
                fillB.setText(R.string.ignis_forward_b);
                emptyB.setText(R.string.ignis_backward_b);
            }
            app.payload.ignis.buildStatusString(statusStringBuilder);
            statusTextView.setText(statusStringBuilder.toString());
        } else if (app.payload.payloadType == 3 ||
                   (app.payload.payloadType == 0 &&
                    app.preferences.getIgnisControlInterface() == 3)) {
            // The water sampler uses only start and stop, so every other control is hidden.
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
            emgRelease.setVisibility(View.GONE);
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);
            purgeA.setText("Start Purge");
            purgeB.setText("Stop Purge");
            app.payload.waterSampler.buildStatusString(statusStringBuilder);
            statusTextView.setText(statusStringBuilder.toString());
        }
    }

    public void onClickStartDropping(View view) {
        // Both payloads get the start command; the water sampler is told to collect a sample.
        app.payload.ignis.dropGroup(10000, true);
        app.payload.waterSampler.commandPacket.collectSample();
    }

    public void onClickStopDropping(View view) {
        // Both payloads are stopped together; for the water sampler this stops the pump.
        app.payload.ignis.stopDropping();
        app.payload.waterSampler.commandPacket.stopPump();
    }

    public void onClickEmptyA(View view) {
        app.payload.ignis.emptyA();
    }

    public void onClickEmptyB(View view) {
        app.payload.ignis.emptyB();
    }

    public void onClickFillA(View view) {
        app.payload.ignis.fillA();
    }

    public void onClickFillB(View view) {
        app.payload.ignis.fillB();
    }

    public void onClickPurgeA(View view) {
        app.payload.ignis.purgeA();
    }

    public void onClickPurgeB(View view) {
        app.payload.ignis.purgeB();
    }

    public void onClickAgitate(View view) {
        app.payload.ignis.agitate();
    }

    public void onClickInjectMore(View view) {
        // The injection amount moves in steps of 10, and inject less passes -10 to the same
        // method.
        app.payload.ignis.increaseInjectionAmount(10);
    }

    public void onClickInjectLess(View view) {
        app.payload.ignis.increaseInjectionAmount(-10);
    }

    public void onClickDrop2(View view) {
        // Uses the same dropGroup call as start, with 2 in place of 10000.
        app.payload.ignis.dropGroup(2, true);
    }

    public void onClickEmgRelease(View view) {
        app.payload.ignis.emergencyRelease();
    }
}
