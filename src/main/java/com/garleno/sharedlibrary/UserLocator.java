/*
 * Keeps one process-wide GPS listener that records the user's latest location and passes its
 * latitude and longitude to UserLocationAnnotation. start needs fine location permission, lazily
 * creates the system LocationManager and the listener, then requests updates. stop unregisters
 * only if a request was made, and isRunning reports that flag. All state is static and shared.
 */
package com.garleno.sharedlibrary;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garleno.sharedlibrary.maps.UserLocationAnnotation;

import java.util.List;
import java.util.ListIterator;

public class UserLocator {
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    /**
     * The last fix and the System.currentTimeMillis time it arrived. They stay null and 0 until
     * the first fix.
     */
    public static Location userLocation;
    public static long lastTimeGotUserLocation;
    private static boolean running;

    @SuppressWarnings("MissingPermission")
    public static void start()
    {
        //If location permission granted
        if (StaticApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            try
            {
                // Created once and reused across start calls, so stop removes the same listener
                // that was registered.
                if (locationManager == null) {
                    locationManager =
                            (LocationManager) StaticApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
                }
                if (locationListener == null) {
                    locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Null fixes are skipped, and the annotation always receives 0.0 as
                            // its third argument.
                            if (location != null) {
                                userLocation = location;
                                lastTimeGotUserLocation = System.currentTimeMillis();
                                UserLocationAnnotation.updateUserLatLngSource1(location.getLatitude(), location.getLongitude(), 0.0);
                            }
                        }

                        @Override
                        public void onFlushComplete(int requestCode) { }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) { }

                        @Override
                        public void onProviderEnabled(String provider) { }

                        @Override
                        public void onProviderDisabled(String provider) { }

                        @Override
                        public void onLocationChanged(final List<Location> locations) {
                            // Batched fixes are handled one by one in list order, so the last one
                            // in the list ends up as userLocation.
                            final ListIterator<Location> iterator = locations.listIterator();
                            for (; iterator.hasNext(); ) {
                                Location location = iterator.next();
                                onLocationChanged(location);
                            }
                        }
                    };
                }
                // Updates come at most every 100 ms with no minimum distance, and a null Looper
                // means callbacks run on the calling thread's looper. running is set only after
                // the request, so a SecurityException leaves it unchanged.
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100 /*100 milliseconds*/, 0, locationListener, null);
                    running = true;
                }
            }
            catch (SecurityException e) { }
        }
    }

    public static void stop()
    {
        if (locationManager != null)
        {
            // Removes updates only after a request was made, then clears the flag so a repeated
            // stop does nothing.
            if (running) {
                locationManager.removeUpdates(locationListener);
                running = false;
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }
}
