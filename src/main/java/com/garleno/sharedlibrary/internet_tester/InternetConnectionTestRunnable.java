/*
 * Probes reachability by opening a TCP connection to one entry of a fixed address and port table.
 * It then posts true or false through the handler to the callback. All instances share one static
 * index and take entries in round-robin order.
 */
package com.garleno.sharedlibrary.internet_tester;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class InternetConnectionTestRunnable implements Runnable
{
    private final static byte[][] testAddresses = {{8, 8, 8, 8}, {8, 8, 4, 4}, {1,1,1,1}, {1,0,0,1}, {(byte) 192,(byte) 185,0x11,0x39}};
    /**
     * Parallel to testAddresses: index i pairs address i with port i.
     */
    private final static int[] testPorts = {53, 53, 53, 53, 80}; // Google: 8.8.8.8, Cloudflare: 1.1.1.1
    private static int testIndex = 0;

    Handler handler;
    InternetConnectionTestCallback resultCallback;

    InternetConnectionTestRunnable(Handler handler, InternetConnectionTestCallback resultCallback)
    {
        this.handler = handler;
        this.resultCallback = resultCallback;
    }

    @Override
    public void run()
    {
        int startIndex;
        // Claims and advances the shared index under one lock, so concurrent probes take different
        // entries; the index wraps to 0 after the last entry.
        synchronized (testAddresses)
        {
            startIndex = testIndex;
            testIndex++;
            if (testIndex >= testAddresses.length)
                testIndex = 0;
        }
        try
        {
            InetAddress address = InetAddress.getByAddress(testAddresses[startIndex]);
            try
            {
                InetSocketAddress socketAddress = new InetSocketAddress(address, testPorts[startIndex]);
                Socket socket = new Socket();
                try
                {
                    // One-second timeout; on success true is posted, and the finally block still
                    // closes the socket.
                    socket.connect(socketAddress, 1000);
                    handler.post(new InternetConnectionTestCallbackRunnable(resultCallback,true));
                    return;
                }
                finally
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            catch(IOException e)
            {
            }
        }
        catch (UnknownHostException e)
        {
            // Thrown by getByAddress for an address of illegal length; it is logged, and then
            // false is posted, as after a failed or timed-out connect.
            Log.e("InternetTester", "Unknown Host Exception "+e.getMessage());
        }
        handler.post(new InternetConnectionTestCallbackRunnable(resultCallback,false));
    }
}
