package com.garleno.ignispixhawk;

import android.util.Log;

import com.garleno.ignispixhawk.camera_ip_interface.CameraIpInterface;
import com.garleno.ignispixhawk.mavlink.MavlinkDrone;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneUdp;
import com.garleno.ignispixhawk.video_feed.VideoFeed;
import com.garleno.sharedlibrary.StaticApp;

/**
 * Application-wide singleton holding the drone link, camera interface, video feed and monitor,
 * reached through getInstance().
 */
public class IgnisPixhawkApplication extends StaticApp
{
    /**
     * Views such as HighContrastMap read this directly; it is null until onCreate runs.
     */
    public MavlinkDrone mavlinkDrone = null;
    public CameraIpInterface cameraIpInterface;
    public VideoFeed videoFeed;
    public PeriodicDroneMonitor periodicDroneMonitor;

    public boolean isHerelinkApp = true;

    public static IgnisPixhawkApplication getInstance()
    {
        return (IgnisPixhawkApplication)instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Create periodic drone monitor
        periodicDroneMonitor = new PeriodicDroneMonitor();

        // Initialize camera IP interface
        cameraIpInterface = new CameraIpInterface();

        // Make note of main activity class
        mainActivityClass = MainActivity.class;

        // Load native libraries for video feed interface
        {
            try
            {
                System.loadLibrary("video_feed_NativeInterface");
            }
            catch(Exception e)
            {
                Log.e("app", "exception", e);
            }
        }
        videoFeed = new VideoFeed();

        // Create MAVLink drone interface
        mavlinkDrone = new MavlinkDroneUdp();

        // Launch periodic drone monitor
        periodicDroneMonitor.start();
    }
}
