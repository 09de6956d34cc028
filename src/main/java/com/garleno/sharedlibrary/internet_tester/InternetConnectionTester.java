/*
 * Tracks whether the internet was reachable at the last probe and answers VPN questions. The
 * constructor starts a Task built with 1000 whose task() calls testInternetConnection with the
 * StaticApp handler. That call submits a probe to the executor unless one is already pending. The
 * probe's callback runs on the handler's thread, stores the result and clears the pending flag.
 * The VPN checks query the system directly and share no state with the probe.
 */
package com.garleno.sharedlibrary.internet_tester;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.util.Log;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class InternetConnectionTester
{
    private ExecutorService executorService = null;
    private boolean testedInternetConnection = false;
    private boolean lastInternetConnectionTestResult = false;
    /**
     * Set before submitting and cleared only in the callback, so a new probe is skipped while one
     * is pending.
     */
    private boolean testingInternetConnection = false;

    private Task testInternetConnection;

    public InternetConnectionTester(ExecutorService executorService)
    {
        this.executorService = executorService;
        testInternetConnection = new Task(1000)
        {
            @Override
            protected void task()
            {
                testInternetConnection(StaticApp.getHandler());
            }
        };
        testInternetConnection.start();
    }

    public boolean connectedToVpnCompatibility()
    {
        List<String> interfaces = new ArrayList<>();
        try
        {
            // Collects the names of interfaces that are up and reports true only if one is named
            // tun0. Any exception, including a null enumeration reaching Collections.list, stops
            // the scan and is logged, and the result is decided on the names gathered so far.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (intf.isUp())
                {
                    interfaces.add(intf.getName());
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("connectedToVpn","Didn't receive network list");
        }
        return interfaces.contains("tun0");
    }

    public boolean connectedToVpnOrDisconnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no networks this method returns true, where
        // connectedToVpn returns false; otherwise the two loops are identical.
        if (cm == null)
        {
            return true;
        }
        else
        {
            Network[] networks = cm.getAllNetworks();
            if (networks == null || networks.length == 0)
            {
                return true;
            }
            else
            {
                boolean connectedToVpn = false;
                // The loop does not break early, so the result is true if any network counts. A
                // network counts when its capabilities are null, or when it has VPN transport
                // without NOT_VPN. Example: Wi-Fi without VPN transport continues, while a VPN
                // network without NOT_VPN sets true.
                for (int i = 0; i < networks.length; i++)
                {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(networks[i]);
                    if (caps != null)
                    {
                        boolean isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        boolean isNotVpn = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);

                        if (!isVpn || isNotVpn)
                            continue;
                    }

                    // Network uses VPN transport, or its capabilities are unknown
                    connectedToVpn = true;
                }
                return connectedToVpn;
            }
        }
    }

    public boolean connectedToVpn(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        else
        {
            Network[] networks = cm.getAllNetworks();
            if (networks == null || networks.length == 0)
            {
                return false;
            }
            else
            {
                boolean connectedToVpn = false;
                for (int i = 0; i < networks.length; i++)
                {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(networks[i]);
                    if (caps != null)
                    {
                        boolean isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        boolean isNotVpn = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);

                        if (!isVpn || isNotVpn)
                            continue;
                    }

                    // Network uses VPN transport, or its capabilities are unknown
                    connectedToVpn = true;
                }
                return connectedToVpn;
            }
        }
    }

    /**
     * False until the first probe's callback has run.
     */
    public boolean hasTestedConnection()
    {
        return testedInternetConnection;
    }

    /**
     * Last stored probe result: false before any probe completes, and unchanged between probes.
     */
    public boolean connectedToInternet()
    {
        return lastInternetConnectionTestResult;
    }

    private void testInternetConnection(Handler handler)
    {
        if (testingInternetConnection)
            return;
        testingInternetConnection = true;
        executorService.submit(new InternetConnectionTestRunnable(handler, new InternetConnectionTestCallback()
        {
            @Override
            public void onResult(boolean internetReachable)
            {
                lastInternetConnectionTestResult = internetReachable;
                testedInternetConnection = true;
                testingInternetConnection = false;
            }
        }));
    }
}
