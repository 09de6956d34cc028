package com.garleno.sharedlibrary.firewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityNotification;

import java.util.List;

/**
 * Routes all traffic of the paired app into a VPN interface that is never read,
 * which cuts that app off from the network while it is installed.
 */
public class FirewallService extends VpnService {

    /**
     * The interface is established but never read, so every packet routed into it from the paired
     * app is dropped. Null means the firewall is not active.
     */
    private ParcelFileDescriptor mInterface;
    Builder builder = new Builder();
    private Thread mThread;

    private String CHANNEL_ID = "DA_FIREWALL";
    private boolean builtChannel = false;

    private boolean runThread = true;

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    private boolean doesPackageExist(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = this.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))return true;
        }
        return false;
    }

    private void startVpn() {
        // Returns early if already active, so the once-a-second poll can call this repeatedly
        // without opening a second interface.
        if(mInterface != null)return;
        // addAllowedApplication throws when the package is not installed, so this check comes
        // before building.
        if(!doesPackageExist(StaticApp.getInstance().pairedAppPackage)){ return; }

        try {
            VpnService.prepare(FirewallService.this);
            // The /0 routes for IPv4 and IPv6 capture all of the allowed app's traffic.
            // addAllowedApplication limits the VPN to the paired package, so other apps keep their
            // normal network. establish() returns null if VPN consent is missing; the interface
            // then stays null and the poll retries.
            mInterface = builder.setSession("Ignis GE Firewall Service")
                    .addAddress("192.168.0.0", 0 )
                    .addRoute("0.0.0.0", 0 )
                    .addRoute("::", 0)
                    .addAllowedApplication(StaticApp.getInstance().pairedAppPackage)
                    .addDnsServer("10.255.255.255")
                    .establish();
            if(mInterface != null && builtChannel) {
                Log.d("Firewall", "Firewall started");
            }

        } catch (Exception e) {
            Log.e("Firewall", e.getLocalizedMessage());
        }

    }

    /**
     * Closing the interface gives the paired app its normal network back. Safe to call when
     * already stopped, which happens from both onRevoke and the poll thread.
     */
    private void stopVpn() {
        if(mInterface != null){
            try{
                mInterface.close();
            }catch(Exception e){
                Log.e("Firewall", "Exception when closing interface: " + e.getLocalizedMessage());
            }
            mInterface = null;
        }

        Log.d("Firewall", "Firewall stopped");
    }

    /**
     * Must run before startForeground, because on API 26+ the notification needs an existing
     * channel. Any failure is swallowed and leaves builtChannel false.
     */
    private void createNotificationChannel() {
        try {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.firewall_channel_name);
                String description = getString(R.string.firewall_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.setShowBadge(false);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            builtChannel = true;
        }catch(Exception e){

        }
    }

    private Notification getNotification() {
        Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
        PendingIntent showInAppIntent = PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return BackwardsCompatibilityNotification.createNewNotification(
                this,
                R.drawable.white_wings,
                showInAppIntent,
                0xFF777777,
                true,
                false,
                getString(R.string.app_name),
                StaticApp.getStr(R.string.firewall_active),
                "service",
                CHANNEL_ID);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        createNotificationChannel();
        startForeground(1, getNotification());

        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once a second, so the VPN follows install or removal of the paired app
                    // within about a second.
                    while (runThread) {
                        if(doesPackageExist(StaticApp.getInstance().pairedAppPackage)) {
                            if(mInterface == null){
                                startVpn();
                            }

                        } else {
                            if(mInterface != null){
                                stopVpn();
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            runThread = false;
                            stopVpn();
                        }
                    }
                }
            });
            mThread.start();
        }
        // Asks the system to recreate the service after it is killed, so the firewall comes back
        // without the activity.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
