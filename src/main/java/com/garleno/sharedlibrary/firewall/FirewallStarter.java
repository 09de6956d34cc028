/*
 * Asks the user for VPN consent and then starts FirewallService, as a foreground service on
 * Android O and later. When VpnService.prepare returns null, consent already exists and the
 * service starts at once; otherwise the host activity must forward its own onActivityResult here.
 */
package com.garleno.sharedlibrary.firewall;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

public class FirewallStarter {
    private static final int REQUEST_VPN_CODE = 17117;

    public static void askUserForVpnPermission(Activity activity) {
        final Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_VPN_CODE);
        } else {
            // No consent dialog is needed, so the result handler is called directly as if the user
            // had approved.
            onActivityResult(activity, REQUEST_VPN_CODE, Activity.RESULT_OK);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == REQUEST_VPN_CODE && resultCode == Activity.RESULT_OK) {
            final Intent intent = new Intent(activity, FirewallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            }
            else {
                activity.startService(intent);
            }
        }
    }
}
