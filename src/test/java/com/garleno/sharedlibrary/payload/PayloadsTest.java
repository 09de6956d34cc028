/*
 * Checks that MainActivity starts the firewall service and that the service, once the paired app
 * is installed, builds a VPN routed only for that app. ShadowVpnBuilder records the last
 * established VPN, which the test polls for in real time. The second test feeds a water-sampler
 * command frame to GarleNoProtocol through a CircularByteBuffer: first after junk bytes and split
 * in two, then with one byte flipped.
 */
package com.garleno.sharedlibrary.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garleno.ignispixhawk.Host;
import com.garleno.ignispixhawk.MainActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.firewall.FirewallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


/** The firewall service for the paired app; the payload frame rules. */
@RunWith(RobolectricTestRunner.class)
public class PayloadsTest {
    @Test
    @org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
    public void firewallStartsAndRoutesThePairedAppIntoItsVpn() throws Exception {
        Host host = new Host();
        host.open(MainActivity.class, new Intent());
        host.idle(300);
        // The host created and started the service the app asked for
        assertEquals(FirewallService.class, Host.services.get(0).get().getClass());

        PackageInfo paired = new PackageInfo();
        paired.packageName = StaticApp.getInstance().pairedAppPackage;
        paired.applicationInfo = new android.content.pm.ApplicationInfo();
        paired.applicationInfo.packageName = paired.packageName;
        // The paired app is installed only after the service is running, so the service must
        // notice it while polling.
        shadowOf(StaticApp.getInstance().getPackageManager()).installPackage(paired);

        Notification notification = shadowOf(Host.services.get(0).get()).getLastForegroundNotification();
        assertEquals(StaticApp.getStr(com.garleno.sharedlibrary.R.string.firewall_active), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its poll builds the VPN for the paired app, now that it is installed
        for (int i = 0; i < 30 && ShadowVpnBuilder.lastEstablished == null; i++) Thread.sleep(100);
        assertEquals(Arrays.asList(paired.packageName), ShadowVpnBuilder.lastEstablished.allowedApplications);
        assertTrue(ShadowVpnBuilder.lastEstablished.routes.contains("0.0.0.0/0"));
    }

    /** The frame rules the payload links rest on: a whole frame, one split in two, a bad checksum. */
    @Test
    public void framesAreParsedWholeSplitAndRejected() {
        GarleNoProtocol protocol = new GarleNoProtocol();
        // A copy, so flipping a byte later touches only the test's array.
        byte[] frame = new com.garleno.sharedlibrary.payload.water_sampler.CommandPacket().createTransmission().clone();
        com.garleno.sharedlibrary.CircularByteBuffer buffer = new com.garleno.sharedlibrary.CircularByteBuffer();
        // Two bytes ahead of the frame that the parser has to get past.
        buffer.add(new byte[]{1, 2});
        buffer.add(frame, 0, 7);
        // With only 7 bytes of the frame present, the parser reports -2 and the next call
        // completes the frame.
        assertEquals(-2, protocol.parsePacket(buffer));
        buffer.add(frame, 7, frame.length);
        assertEquals(0xA1, protocol.parsePacket(buffer));
        // Clears the frame before the corrupted copy is added.
        buffer.removeFirstBytes(frame.length);

        // Flipping the low bit of one byte breaks the checksum, as the frame rules above describe.
        frame[6] ^= 1;
        buffer.add(frame);
        assertTrue(protocol.parsePacket(buffer) < 0);
        // A rejected frame must shrink the buffer so parsing moves on; the failure message gives
        // the parser's stated problem.
        assertTrue(protocol.getParsingProblem(), buffer.size() < frame.length);
    }
}
