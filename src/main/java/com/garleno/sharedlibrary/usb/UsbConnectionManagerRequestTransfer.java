/*
 * Keeps a USB link open to a device whose product name matches a configured name, and moves raw
 * bytes over it with asynchronous UsbRequest transfers. A background task, started by the
 * constructor, rescans the attached devices on each pass and picks an interface that has both an
 * IN and an OUT endpoint. It reopens the connection whenever that choice changes or the last
 * attempt did not reach state 0. Callers queue outgoing arrays with sendBytes, which the task
 * sends one at a time, and each completed incoming transfer is appended to receivedPackets.
 * connectionError holds the outcome of the last open attempt, starting at -1 before any attempt,
 * and disconnect stops the task and releases the claimed interface.
 */
package com.garleno.sharedlibrary.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ip.CircularPacketBuffer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UsbConnectionManagerRequestTransfer 
{
    private UsbManager usbManager = null;
    /**
     * Public so callers can see which device is in use; it stays null until a matching device is
     * found, and the task replaces it whenever a rescan picks a different one.
     */
    public UsbDevice usbDevice = null;
    private UsbConfiguration usbDeviceConfiguration = null;
    private UsbInterface usbDeviceConfigurationInterface = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointDeviceToHost = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointHostToDevice = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    /**
     * Shared between callers of sendBytes and the task thread, so every access locks the list
     * itself; arrays leave in the order they were added.
     */
    private final LinkedList<byte[]> outputQueue = new LinkedList<byte[]>();
    public final CircularPacketBuffer receivedPackets = new CircularPacketBuffer(1, 64);
    // 0: open, 1: requesting permission, 2: failed to claim interface,
    // 3: permission present but failed to open, 4: no suitable device found
    public int connectionError = -1;
    /**
     * Milliseconds of the last permission request; because it starts at 0, the first request is
     * never held back by the 10-second limit below.
     */
    private long lastTimeRequestedPermission = 0;

    /**
     * Field initializers run before the constructor body, so the task object already exists when
     * the constructor calls start().
     */
    private final ManageUsbConnectionTask manageUsbConnectionTask = new ManageUsbConnectionTask();

    /**
     * The request objects, the pending flag and the receive buffer are only touched inside task(),
     * so they are used without locking.
     */
    private class ManageUsbConnectionTask extends AsyncTask
    {
        private UsbRequest usbTransmitRequest = new UsbRequest();
        /**
         * True while a transmit request is queued and requestWait has not yet returned it; this
         * limits sending to one outgoing array at a time.
         */
        private boolean usbTransmitPending = false;

        private UsbRequest usbReceiveRequest = new UsbRequest();
        /**
         * Reused for every receive: clear() resets it before each queue, and only its first 64
         * bytes are ever requested.
         */
        private ByteBuffer usbReceiveByteBuffer = ByteBuffer.allocate(1024);

        ManageUsbConnectionTask()
        {
            super(50);
        }

        @Override
        protected void task()
        {
            // If needed, seek out USB device having correct name:
            if (usbManager == null) usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
            // If the service is unavailable the scan is skipped, but the transfer block further
            // down still runs with whatever connection already exists.
            if (usbManager != null)
            {
                HashMap<String,UsbDevice> usbDeviceList = usbManager.getDeviceList();
                if (usbDeviceList != null)
                {
                    // Seek out the correct device:
                    UsbDevice usbDeviceLocal = null;
                    UsbConfiguration usbDeviceConfigurationLocal = null;
                    UsbInterface usbDeviceConfigurationInterfaceLocal = null;
                    UsbEndpoint usbDeviceConfigurationInterfaceEndpointDeviceToHostLocal = null, usbDeviceConfigurationInterfaceEndpointHostToDeviceLocal = null;
                    boolean entireDeviceFound = false;
                    // Each attached device is checked. One with no product name is compared by the
                    // text "USB Product ID " followed by its numeric ID, so a configured name of
                    // USB Product ID 1234 selects such a device whose product ID is 1234.
                    for (Map.Entry<String, UsbDevice> usbDeviceEntry : usbDeviceList.entrySet())
                    {
                        UsbDevice usbDeviceCandidate = usbDeviceEntry.getValue();
                        String usbDeviceName = usbDeviceCandidate.getProductName();
                        if (usbDeviceName == null) usbDeviceName = "USB Product ID " + usbDeviceCandidate.getProductId();
                        if (StaticApp.getInstance().preferences.getPixhawkDeviceName().equals(usbDeviceName))
                        {
                            // Seek out correct configuration:
                            for (int deviceConfigurationIndex = 0; (deviceConfigurationIndex < usbDeviceCandidate.getConfigurationCount()) && !entireDeviceFound; ++deviceConfigurationIndex)
                            {
                                UsbConfiguration usbDeviceConfigurationCandidate = usbDeviceCandidate.getConfiguration(deviceConfigurationIndex);
                                // Seek out the correct interface:
                                for (int deviceConfigurationInterfaceIndex = 0; deviceConfigurationInterfaceIndex < usbDeviceConfigurationCandidate.getInterfaceCount(); ++deviceConfigurationInterfaceIndex)
                                {
                                    UsbInterface usbDeviceConfigurationInterfaceCandidate = usbDeviceConfigurationCandidate.getInterface(deviceConfigurationInterfaceIndex);
                                    // Seek out the necessary endpoints:
                                    UsbEndpoint endpointDeviceToHostCandidate = null;
                                    UsbEndpoint endpointHostToDeviceCandidate = null;
                                    // Only the last IN and the last OUT endpoint of an interface
                                    // are kept, so if an interface has two IN endpoints, the
                                    // second one wins.
                                    for (int usbDeviceConfigurationInterfaceEndpointIndex = 0; usbDeviceConfigurationInterfaceEndpointIndex < usbDeviceConfigurationInterfaceCandidate.getEndpointCount(); ++usbDeviceConfigurationInterfaceEndpointIndex)
                                    {
                                        UsbEndpoint usbDeviceConfigurationInterfaceEndpoint = usbDeviceConfigurationInterfaceCandidate.getEndpoint(usbDeviceConfigurationInterfaceEndpointIndex);
                                        if (usbDeviceConfigurationInterfaceEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                                        {
                                            endpointDeviceToHostCandidate = usbDeviceConfigurationInterfaceEndpoint;
                                        }
                                        else if (usbDeviceConfigurationInterfaceEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                                        {
                                            endpointHostToDeviceCandidate = usbDeviceConfigurationInterfaceEndpoint;
                                        }
                                    }
                                    if ((endpointDeviceToHostCandidate != null) && (endpointHostToDeviceCandidate != null))
                                    {
                                        // Remember any interface with both endpoints, but stop at a HID interface:
                                        usbDeviceConfigurationInterfaceLocal = usbDeviceConfigurationInterfaceCandidate;
                                        usbDeviceLocal = usbDeviceCandidate;
                                        usbDeviceConfigurationLocal = usbDeviceConfigurationCandidate;
                                        usbDeviceConfigurationInterfaceEndpointHostToDeviceLocal = endpointHostToDeviceCandidate;
                                        usbDeviceConfigurationInterfaceEndpointDeviceToHostLocal = endpointDeviceToHostCandidate;
                                        // Without this match, later candidates overwrite earlier
                                        // ones, so the last interface with both endpoints across
                                        // all matching devices and configurations is used. A match
                                        // ends the interface loop with break, the configuration
                                        // loop through its condition, and the device loop through
                                        // the check below.
                                        if ((usbDeviceConfigurationInterfaceCandidate.getInterfaceClass() == UsbConstants.USB_CLASS_HID) && (usbDeviceConfigurationInterfaceCandidate.getInterfaceSubclass() == 0) && (usbDeviceConfigurationInterfaceCandidate.getInterfaceProtocol() == 0))
                                        {
                                            entireDeviceFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (entireDeviceFound) break;
                    }
                    
                    // Check whether the connection should be updated:
                    if ((connectionError != 0) || !sameDevice(usbDevice, usbDeviceLocal) || !sameConfiguration(usbDeviceConfiguration, usbDeviceConfigurationLocal) || !sameInterface(usbDeviceConfigurationInterface, usbDeviceConfigurationInterfaceLocal) || !sameEndpoint(usbDeviceConfigurationInterfaceEndpointDeviceToHost, usbDeviceConfigurationInterfaceEndpointDeviceToHostLocal) || !sameEndpoint(usbDeviceConfigurationInterfaceEndpointHostToDevice, usbDeviceConfigurationInterfaceEndpointHostToDeviceLocal))
                    {
                        // Close connection to old device:
                        if ((usbDeviceConnection != null) && (usbDeviceConfigurationInterface != null))
                        {
                            // The same* helpers count a null on either side as a difference, so
                            // this branch runs on every pass while no device is found or the last
                            // attempt failed; an open connection is left alone only when state is
                            // 0 and all five parts match.
                            usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
                            usbDeviceConnection.close();
                            // The old requests were initialized against the connection just
                            // closed, so they are closed and replaced with new objects for the
                            // next connection. The pending flag is cleared so the next send does
                            // not wait on a transmit that will never complete.
                            usbTransmitRequest.close();
                            usbReceiveRequest.close();
                            usbTransmitRequest = new UsbRequest();
                            usbReceiveRequest = new UsbRequest();
                            usbTransmitPending = false;
                        }

                        // Update object fields with correct device:
                        usbDevice = usbDeviceLocal;
                        usbDeviceConfiguration = usbDeviceConfigurationLocal;
                        usbDeviceConfigurationInterface = usbDeviceConfigurationInterfaceLocal;
                        usbDeviceConfigurationInterfaceEndpointDeviceToHost = usbDeviceConfigurationInterfaceEndpointDeviceToHostLocal;
                        usbDeviceConfigurationInterfaceEndpointHostToDevice = usbDeviceConfigurationInterfaceEndpointHostToDeviceLocal;

                        // The scan stores both endpoints together with the interface, so in
                        // practice either every part is set or state 4 is reported.
                        if ((usbDevice == null) || (usbDeviceConfiguration == null) || (usbDeviceConfigurationInterface == null) || ((usbDeviceConfigurationInterfaceEndpointDeviceToHost == null) && (usbDeviceConfigurationInterfaceEndpointHostToDevice == null)))
                        {
                            connectionError = 4;
                        }
                        else
                        {
                            // Seek out permission to open the connection, if necessary:
                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                            // openDevice returns null both when permission is missing and when
                            // opening fails, so hasPermission is what separates state 1 from state
                            // 3.
                            if (usbDeviceConnection == null)
                            {
                                if (usbManager.hasPermission(usbDevice))
                                {
                                    connectionError = 3;
                                }
                                else
                                {
                                    // A request is sent only on entering state 1, and only if 10
                                    // seconds have passed since the last one. For example, if the
                                    // device is unplugged (state 4) and plugged back 3 seconds
                                    // after a request, no new request is sent, and the state stays
                                    // 1 until a later rescan.
                                    if ((connectionError != 1) && ((System.currentTimeMillis() - lastTimeRequestedPermission) > (1000 * 10)))
                                    {
                                        // Nothing in this class receives the broadcast; a grant is
                                        // noticed on a later pass, which retries openDevice
                                        // because connectionError is still nonzero.
                                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), 0));
                                        lastTimeRequestedPermission = System.currentTimeMillis();
                                    }
                                    connectionError = 1;
                                }
                            }
                            else
                            {
                                // Claim interfaces:
                                if (usbDeviceConnection.claimInterface(usbDeviceConfigurationInterface, true))
                                {
                                    // Set device to active state:
                                    usbDeviceConnection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);

                                    // Begin communications:
                                    usbTransmitRequest.initialize(usbDeviceConnection, usbDeviceConfigurationInterfaceEndpointHostToDevice);
                                    // The transmit request is bound to the OUT endpoint and the
                                    // receive request to the IN endpoint; a receive is queued at
                                    // once so that requestWait below has a request outstanding.
                                    usbReceiveRequest.initialize(usbDeviceConnection, usbDeviceConfigurationInterfaceEndpointDeviceToHost);
                                    usbReceiveByteBuffer.clear();
                                    usbReceiveRequest.queue(usbReceiveByteBuffer, 64);
                                    // Only a claimed interface with its requests started reaches
                                    // state 0, and that is what lets later passes skip the reopen.
                                    connectionError = 0;
                                }
                                else
                                {
                                    // The opened connection stays in the field, so the next pass,
                                    // seeing state 2, releases and closes it before trying again.
                                    connectionError = 2;
                                }
                            }
                        }
                    }
                }
            }

            // Receive incoming data, if available:
            if ((usbDeviceConfigurationInterfaceEndpointDeviceToHost != null) && (usbDeviceConfigurationInterfaceEndpointHostToDevice != null) && (usbDeviceConnection != null))
            {
                // Despite the comment above, this block both sends and receives: each pass submits
                // at most one queued array, and only when no transmit is still in flight.
                if (!usbTransmitPending)
                {
                    byte[] outputData;
                    synchronized(outputQueue)
                    {
                        outputData = outputQueue.poll();
                    }
                    if (outputData != null) usbTransmitPending = usbTransmitRequest.queue(ByteBuffer.wrap(outputData), outputData.length);
                }
                // requestWait blocks the task thread until a queued request completes, so each
                // pass waits here for either the receive or the transmit. A null result matches
                // neither request and leaves the pending flag as it was.
                UsbRequest completedRequest = usbDeviceConnection.requestWait();
                if (completedRequest == usbTransmitRequest) usbTransmitPending = false;
                if (completedRequest == usbReceiveRequest) // requestWait() returns the request object for the last completed request or null if an error occured.
                {
                    // The code takes position() as the count of bytes delivered: a 20-byte
                    // transfer copies bytes 0 to 19 into receivedPackets and then clears, while an
                    // empty completion skips the add and just requeues.
                    if (usbReceiveByteBuffer.position() > 0)
                    {
                        receivedPackets.add(usbReceiveByteBuffer.array(), 0, usbReceiveByteBuffer.position());
                        usbReceiveByteBuffer.clear();
                    }
                    // Requeued after every receive completion so incoming data keeps being read;
                    // it asks for at most 64 bytes even though the buffer holds 1024.
                    usbReceiveRequest.queue(usbReceiveByteBuffer, 64);
                }
            }
        }

        public boolean isConnected()
        {
            return false;
        }

        private void setStatus(String statusLocal)
        {
        }
    }

    /**
     * Two devices match only if neither is null and the class, subclass, protocol and system
     * device name all agree.
     */
    private boolean sameDevice(UsbDevice d1, UsbDevice d2)
    {
        return (d1 != null) && (d2 != null) && (d1.getDeviceClass() == d2.getDeviceClass()) && (d1.getDeviceSubclass() == d2.getDeviceSubclass()) && (d1.getDeviceProtocol() == d2.getDeviceProtocol()) && (d1.getDeviceName().equals(d2.getDeviceName()));
    }

    /**
     * Compared by ID and maximum power only; null on either side counts as a change, which forces
     * a reconnect.
     */
    private boolean sameConfiguration(UsbConfiguration c1, UsbConfiguration c2)
    {
        return (c1 != null) && (c2 != null) && (c1.getId() == c2.getId()) && (c1.getMaxPower() == c2.getMaxPower());
    }

    private boolean sameInterface(UsbInterface iface1, UsbInterface iface2)
    {
        // Interfaces are compared by ID alone, so a different alternate setting with the same ID
        // counts as the same interface.
        return (iface1 != null) && (iface2 != null) && (iface1.getId() == iface2.getId());
    }

    private boolean sameEndpoint(UsbEndpoint e1, UsbEndpoint e2)
    {
        // Endpoints are compared by number only, without direction, which is enough here because
        // each call pairs endpoints of the same direction.
        return (e1 != null) && (e2 != null) && (e1.getEndpointNumber() == e2.getEndpointNumber());
    }

    /**
     * Stores the array by reference, without copying, and task() later wraps that same array.
     * Changing its contents before it is sent therefore changes what goes out. The list lock lets
     * any thread call this.
     */
    public void sendBytes(byte[] data)
    {
        synchronized(outputQueue)
        {
            outputQueue.add(data);
        }
    }

    /**
     * Stops the task, then releases the interface and closes the connection, but only if both were
     * set by a pass of task(); otherwise only the stop happens.
     */
    public void disconnect()
    {
        manageUsbConnectionTask.stop();
        if ((usbDeviceConnection != null) && (usbDeviceConfigurationInterface != null))
        {
            usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
            usbDeviceConnection.close();
        }
    }

    /**
     * Construction starts background scanning at once, so a matching device may be opened, or
     * permission requested, without any further call.
     */
    public UsbConnectionManagerRequestTransfer()
    {
        manageUsbConnectionTask.start();
    }
}
