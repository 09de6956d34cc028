/*
 * Robolectric shadow that replaces VpnService.Builder in tests. Each configuration call returns
 * the real builder, so the app's chained calls keep working, but only the session, routes and
 * allowed applications are recorded. establish() publishes this shadow through the static
 * lastEstablished, so a test can inspect the configuration after the service code has run.
 */
package com.garleno.sharedlibrary.payload;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The system's VPN builder as the host provides it: it keeps the configuration and hands out an interface. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Injected by Robolectric; returning it rather than null keeps the app's fluent call chains
     * working.
     */
    @RealObject VpnService.Builder realBuilder;
    public String session;
    public final List<String> routes = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    /**
     * Static, so it keeps the last builder whose establish() ran until another establish()
     * replaces it.
     */
    public static ShadowVpnBuilder lastEstablished;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastEstablished = this;
        // Index 0 of the pair is the pipe's read side, which the service receives as its
        // interface.
        return ParcelFileDescriptor.createPipe()[0];
    }
}
