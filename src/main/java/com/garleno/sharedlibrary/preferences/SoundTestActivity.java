/*
 * Builds a screen that previews alert sounds. onCreate fills an expandable row list with one link
 * row per alert, each with a description. Clicking a row plays that alert's tone through the
 * single shared ToneGenerator for one or two seconds. The generator plays on the alarm stream at
 * maximum volume and is released in onDestroy.
 */
package com.garleno.sharedlibrary.preferences;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;

public class SoundTestActivity extends PeriodicRenderingActivity {
    ExpandableRowListView list;
    /**
     * Shared by every row callback for the activity's whole life, from construction until
     * onDestroy releases it, so no generator is created per click.
     */
    private ToneGenerator toneG;

    public SoundTestActivity() {
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_test);
        list = (ExpandableRowListView) findViewById(R.id.settings_list);
        // addLinkRow returns an object whose setDescription sets the row's explanatory text, so
        // each row is built in one chained statement.
        list.addLinkRow("Low Altitude Warning", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // The first argument is a ToneGenerator tone type and the second is the duration
                // in milliseconds, so this row plays for two seconds; the rows here use either
                // 1000 or 2000 ms.
                toneG.startTone(36, 2000);
            }
        }).setDescription("Plays when drone descends below the Low altitude warning altitude above ground level");

        list.addLinkRow("GPS Signal degraded", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(20, 2000);
            }
        }).setDescription("Plays when the drone's gps loses its 3D fix, or becomes significantly degraded (hdop > 200)");

        list.addLinkRow("Position Control Mode", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(28, 1000);
            }
        }).setDescription("Plays when the drone transitions to position control mode");

        list.addLinkRow("Altitude Control Mode", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(27, 1000);
            }
        }).setDescription("Plays when the drone transitions to altitude control mode");

        list.addLinkRow("Auto/RTL Mode", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(25, 1000);
            }
        }).setDescription("Plays once when the drone transitions to auto mode, or periodically while in RTL mode");

        list.addLinkRow("Emergency Mode", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(92, 2000);
            }
        }).setDescription("Plays once when the drone transitions to emergency mode");

        list.addLinkRow("New nearby aircraft (ADSB)", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                toneG.startTone(91, 2000);
            }
        }).setDescription("Plays once when an aircraft enters or appears within the ADSB audible warning radius and altitude");
    }

    /**
     * Left empty because this screen has nothing to redraw each frame.
     */
    @Override
    protected void render() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the generator's native resources, so startTone must not be called on toneG after
        // this runs.
        toneG.release();
    }
}
