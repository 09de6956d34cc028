/*
 * Shows the compass calibration layout, and on a button tap asks the app's mavlinkDrone to start
 * ArduCopter compass calibration; this screen tracks no progress.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;

public class ArducopterCompassCalibrationActivity extends BackwardsCompatibilityActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_arducopter_compass_calibration );
    }

    /**
     * Public, taking a View, which is the signature Android needs for a layout onClick attribute.
     */
    public void onClickStartCalibration(View v)
    {
        IgnisPixhawkApplication.getInstance().mavlinkDrone.startArducopterCompassCalibration();
    }
}
