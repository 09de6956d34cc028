/*
 * Finds a USB device whose product name, or "USB Product ID n" when it has none, equals a
 * preference, opens it and moves bytes over its bulk endpoints on background tasks.
 * ManageUsbConnectionTask is started by the constructor and rescans on each run. It rebuilds the
 * connection when the matched device, configuration, interface or endpoints differ or an error is
 * set, and starts the read and write tasks while connectionError is 0. Callers queue outgoing data
 * with sendBytes for the write task to drain, and the read task appends incoming packet bytes to
 * receivedBytes. For connection type 1 the manager also sends control transfers for reset, baud
 * rate, flow control and line format, using the static divisor helpers; the tasks share the
 * connection fields and connectionError, and only the output queue is guarded by a lock.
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

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.ByteArrayAndLength;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.StaticApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class UsbConnectionManagerBulkTransfer {
    private UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    private UsbConfiguration usbDeviceConfiguration = null;
    private UsbInterface usbDeviceConfigurationInterface = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointDeviceToHost = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointHostToDevice = null;
    public UsbDeviceConnection usbDeviceConnection = null;
    /**
     * Within this class only the manager sets it: 0 after a successful claim, 1 while waiting for
     * permission, 2 when claimInterface fails, 3 when openDevice fails though permission is held,
     * and 4 when no matching device with a usable interface is found. The read and write tasks do
     * nothing while it is nonzero, and any nonzero value makes the manager rebuild the connection
     * on its next run.
     */
    public int connectionError = 0;

    /**
     * sendBytes appends and the write task removes from the front, both while holding this list's
     * lock, so packets leave in the order they were queued.
     */
    private final LinkedList<ByteArrayAndLength> outputQueue = new LinkedList<ByteArrayAndLength>();
    /**
     * Filled by the read task with each packet's bytes after the first two.
     */
    public final CircularByteBuffer receivedBytes = new CircularByteBuffer(1000);
    /**
     * Time of the last permission request, used to keep requests at least 10 seconds apart.
     */
    private long lastTimeRequestedPermission = 0;
    /**
     * Updated from the read and write tasks without locking; the received count leaves out the two
     * dropped bytes of each packet, and the transmitted count adds only positive bulkTransfer
     * results.
     */
    public long numBytesReceived = 0;
    public long numBytesTransmitted = 0;
    /**
     * Read only when usbDeviceConnectionType is 1 and a connection is being configured, so a later
     * change takes effect only after the manager reconnects.
     */
    public int baudRate = 115200;
    /**
     * Scratch output for getBaudRateDivisors, reused across connections; element 0 is sent as the
     * control transfer value and element 1 as its index.
     */
    int[] divisors = new int[2];
    /**
     * After a successful claim, 1 sends the full reset, baud rate, flow control and line setup;
     * any other value sends only the first reset request.
     */
    public int usbDeviceConnectionType = 0;
    public int numBytesToDiscardFromBeginningOfUsbPacket = 0;

    /**
     * Both are started only by the manager, on runs where their endpoint exists and
     * connectionError is 0.
     */
    ReadUsbConnectionTask readUsbConnectionTask = new ReadUsbConnectionTask();
    WriteUsbConnectionTask writeUsbConnectionTask = new WriteUsbConnectionTask();

    private final ManageUsbConnectionTask manageUsbConnectionTask = new ManageUsbConnectionTask();

    /**
     * Scanning begins as soon as an instance exists, and this is the only place the manager is
     * started.
     */
    public UsbConnectionManagerBulkTransfer(){
        manageUsbConnectionTask.start();
    }

    /**
     * Only queues the packet. A write run that finds no endpoint, no connection or a nonzero
     * connectionError clears the whole queue, so data queued while disconnected is dropped.
     */
    public void sendBytes(byte[] data, int offset, int length){
        synchronized (outputQueue) {
            outputQueue.add(new ByteArrayAndLength(data, offset, length));
        }
    }

    /**
     * The manager is stopped first because it is the only code here that starts the read and write
     * tasks. The interface is released before the connection is closed, the same order the manager
     * uses; the interface and endpoint fields and connectionError keep their values.
     */
    public void disconnect(){
        manageUsbConnectionTask.stop();
        readUsbConnectionTask.stop();
        writeUsbConnectionTask.stop();
        if(usbDeviceConnection != null && usbDeviceConfigurationInterface != null){
            usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
            usbDeviceConnection.close();
        }
        usbDeviceConnection = null;
        usbDevice = null;
    }

    /**
     * Fills divisors for the set-baud-rate control transfer. Listed rates take a fixed value from
     * the table; any other rate is computed by FT_GetDivisorHi. Example 3000000: 12000000 /
     * 3000000 is 4 with no remainder and divisors[1] is 2, so the packing below gives value 4 and
     * index 513. If FT_GetDivisorHi returns -1, for rate 0 or an unlisted positive rate of 732 or
     * less, divisors[0] keeps whatever the array held before.
     */
    public static boolean getBaudRateDivisors(int baudRate, int[] divisors){
        divisors[1] = 0;
        switch(baudRate) {
            case 300:
                divisors[0] = 10000;
                break;
            case 600:
                divisors[0] = 5000;
                break;
            case 1200:
                divisors[0] = 2500;
                break;
            case 2400:
                divisors[0] = 1250;
                break;
            case 4800:
                divisors[0] = 625;
                break;
            case 9600:
                divisors[0] = 16696;
                break;
            case 19200:
                divisors[0] = 32924;
                break;
            case 38400:
                divisors[0] = 49230;
                break;
            case 57600:
                divisors[0] = 52;
                break;
            case 115200:
                divisors[0] = 26;
                break;
            case 230400:
                divisors[0] = 13;
                break;
            case 460800:
                divisors[0] = 16390;
                break;
            case 921600:
                divisors[0] = 32771;
                break;
            default:
                FT_GetDivisorHi(baudRate, divisors);
                break;
        }
        // Packs divisors[1] into the high byte and sets bit 0. Example: 2 becomes 0x200, then
        // 0x201 = 513, the same value the 12000000 and 4000000 branches send directly. The table
        // cases set only divisors[0], so divisors[1] stays 0 and packs to 1. The
        // result is always true, and FT_GetDivisorHi's -1 is not checked.
        divisors[1] <<= 8;
        divisors[1] &= 65280;
        divisors[1] |= 1;
        return true;
    }

    private static final int FT_CalcBaudRate(int divisor, int divisorHi, boolean isBM)
    {
        final int BAUD_BASE_VALUE = 300000000;

        if (divisor == 0) {
            return 3000000;
        } else {
            int fraction = divisor & 49152;
            int result = 100 * (divisor & -49153);

            //The cases below fall through intentionally.
            if (!isBM) {
                switch (fraction) {
                    case 0:
                        return BAUD_BASE_VALUE / result;
                    case 49152:
                        result += 12;
                    case 32768:
                        result += 25;
                    case 16384:
                        result += 50;
                }
            }

            if (divisorHi == 0) {
                switch (fraction) {
                    case 0:
                    case 49152:
                        result += 12;
                    case 32768:
                        result += 25;
                    case 16384:
                        result += 50;
                }
            }

            switch (fraction) {
                case 0:
                    result += 37;
                case 16384:
                    result += 62;
                case 32768:
                    result += 75;
                case 49152:
                    result += 87;
            }

            return result;
        }
    }

    /**
     * Fills divisors through FT_CalcDivisorHi, rounds the integer divisor up when that helper
     * returns 0, then recomputes a rate from the divisors with FT_CalcBaudRateHi. It returns 1
     * when the two rates agree within 3 percent, 0 otherwise, or -1 when the rate was rejected;
     * getBaudRateDivisors uses only the divisors left behind.
     */
    static final byte FT_GetDivisorHi(int baudrate, int[] divisors)
    {
        byte bRet = FT_CalcDivisorHi(baudrate, divisors);
        if (bRet == -1)
            return -1;

        // FT_CalcDivisorHi returns 0 only for a remainder above 93 percent. Example 6100000:
        // quotient 1 with 96 percent left over, so the fraction bits are cleared and 1 added,
        // giving divisor 2 while divisors[1] stays 2.
        if (bRet == 0) {
            divisors[0] = (divisors[0] & -49153) + 1;
        }

        int actual_baudrate = FT_CalcBaudRateHi(divisors[0], divisors[1]);

        int d;
        int f;
        if (baudrate > actual_baudrate) {
            d = baudrate;
            f = actual_baudrate;
        } else {
            d = actual_baudrate;
            f = baudrate;
        }

        // df is the whole percent by which the larger rate exceeds the smaller. Example 6100000
        // against the recomputed 6000000: 610000000 / 6000000 is 101, so df is 1 and the result is
        // 1. dpc matters only when df is exactly 3, where a zero dpc still gives 1.
        int b = d * 100;
        int df  = (b / f) - 100;
        int dpc = (d % f);

        dpc *= 100;
        dpc = (dpc % f);

        if (df > 3)
            bRet = 0;
        else if (df != 3)
            bRet = 1;
        else if (dpc == 0)
            bRet = 1;
        else
            bRet = 0;

        return bRet;
    }

    /**
     * Rejects 0 and any rate whose integer quotient 12000000 / baudrate reaches 16384, as it would
     * then reach the bits of 49152 that hold the fraction; 700 gives 17142 and is rejected.
     * Otherwise divisors[1] starts at 2 and divisors[0] holds the quotient plus fraction bits.
     */
    private static byte FT_CalcDivisorHi(int baudrate, int[] divisors)
    {
        if (baudrate == 0) {
            return -1;
        } else if ((12000000 / baudrate & -16384) > 0) {
            return -1;
        } else {
            byte bEqual = 1;
            divisors[1] = 2;
            // Rates within 3 percent of 12000000 or 8000000 map straight to divisor 0 or 1. A rate
            // above 12360000 gives quotient 0 at the division below and also ends with divisor 0.
            if (baudrate >= 11640000 && baudrate <= 12360000) {
                divisors[0] = 0;
                return bEqual;
            } else if (baudrate >= 7760000 && baudrate <= 8240000) {
                divisors[0] = 1;
                return bEqual;
            } else {
                divisors[0]= 12000000 / baudrate;
                divisors[1] = 2;
                if (divisors[0] == 1 && 12000000 % baudrate * 100 / baudrate <= 3) {
                    divisors[0] = 0;
                }

                if (divisors[0] == 0) {
                    return bEqual;
                } else {
                    // The remainder as whole percent picks the fraction bits: up to 6 adds none, 7
                    // to 18 sets 49152, 19 to 31 sets 32768, 32 to 43 sets bit 0 of divisors[1],
                    // 44 to 56 sets 16384, and the bands up to 68, 81 and 93 set 16384, 32768 and
                    // 49152 together with bit 0 of divisors[1]. Example 2500000: 12000000 is 4
                    // times 2500000 plus 2000000, 80 percent, giving 32772 and 3, which
                    // getBaudRateDivisors packs to index 769.
                    int fractionPercent = 12000000 % baudrate * 100 / baudrate;
                    if (fractionPercent > 6) {
                        if (fractionPercent > 18) {
                            if (fractionPercent > 31) {
                                if (fractionPercent > 43) {
                                    if (fractionPercent > 56) {
                                        if (fractionPercent > 68) {
                                            if (fractionPercent > 81) {
                                                if (fractionPercent > 93) {
                                                    bEqual = 0;
                                                } else {
                                                    divisors[1] |= 1;
                                                    divisors[0] |= 49152;
                                                }
                                            } else {
                                                divisors[1] |= 1;
                                                divisors[0] |= 32768;
                                            }
                                        } else {
                                            divisors[1] |= 1;
                                            divisors[0] |= 16384;
                                        }
                                    } else {
                                        divisors[0] |= 16384;
                                    }
                                } else {
                                    divisors[1] |= 1;
                                }
                            } else {
                                divisors[0] |= 32768;
                            }
                        } else {
                            divisors[0] |= 49152;
                        }
                    }

                    return bEqual;
                }
            }
        }
    }

    /**
     * Divisors 0 and 1 return 12000000 and 8000000 directly. Otherwise bits 14 and 15 of divisor
     * are the fraction and the rest times 100 is the base. Mask 65533 ignores bit 1, so the 2 set
     * by FT_CalcDivisorHi counts as clear; with no fraction the result is 1200000000 divided by
     * the base, e.g. divisor 4 gives 3000000. In every other case the switches add their constants
     * to the base by falling through, and that sum is returned.
     */
    private static int FT_CalcBaudRateHi(int divisor, int divisorHi)
    {
        final int BAUD_BASE_VALUE = 1200000000;
        if (divisor == 0) {
            return 12000000;
        } else if (divisor == 1) {
            return 8000000;
        } else {
            int fraction = divisor & 49152;
            int result = 100 * (divisor & -49153);

            //The cases below fall through intentionally.
            if ((divisorHi & 65533) == 0) {
                switch (fraction) {
                    case 0:
                        return BAUD_BASE_VALUE / result;
                    case 49152:
                        result += 12;
                    case 32768:
                        result += 25;
                    case 16384:
                        result += 50;
                }
            }

            switch (fraction) {
                case 0:
                    result += 37;
                case 16384:
                    result += 62;
                case 32768:
                    result += 75;
                case 49152:
                    result += 87;
            }

            return result;
        }
    }

    private class WriteUsbConnectionTask extends AsyncTask{

        /**
         * Each call of task() sends every packet queued at that time and returns once the queue is
         * empty.
         */
        WriteUsbConnectionTask(){
            super(1);
        }

        @Override
        protected void task() {
            // Local copies keep one connection and endpoint for the whole drain even if the
            // manager reassigns the fields meanwhile.
            UsbDeviceConnection usbDeviceConnection = UsbConnectionManagerBulkTransfer.this.usbDeviceConnection;
            UsbEndpoint interfaceEndpoint = usbDeviceConfigurationInterfaceEndpointHostToDevice;
            if(interfaceEndpoint == null || usbDeviceConnection == null || connectionError != 0) {
                synchronized (outputQueue) {
                    outputQueue.clear();
                }
                return;
            }

            while(true){
                //Get next packet to send.
                ByteArrayAndLength packetToSend = null;
                // The lock covers only the removal, so sendBytes is not blocked during a transfer,
                // and packets added while draining go out in the same call.
                synchronized(outputQueue){
                    if(!outputQueue.isEmpty()){
                        packetToSend = outputQueue.removeFirst();
                    }
                }

                //Break loop if no packets to send.
                if(packetToSend == null){
                    break;
                }

                //Send packet.
                int b = usbDeviceConnection.bulkTransfer(interfaceEndpoint, packetToSend.array, packetToSend.offset, packetToSend.offsetAfterLast - packetToSend.offset, 0);
                if (b > 0) {
                    numBytesTransmitted += b;
                }
            }
        }
    }

    private class ReadUsbConnectionTask extends AsyncTask{
        /**
         * Each transfer asks for only getMaxPacketSize bytes into this buffer.
         */
        byte[] readByteBuffer = new byte[3000];

        ReadUsbConnectionTask(){
            super(1);
        }

        StringBuilder stringBuilder = new StringBuilder();
        char[] hexToAscii = new char[16];

        {
            hexToAscii[0] = '0';
            hexToAscii[1] = '1';
            hexToAscii[2] = '2';
            hexToAscii[3] = '3';
            hexToAscii[4] = '4';
            hexToAscii[5] = '5';
            hexToAscii[6] = '6';
            hexToAscii[7] = '7';
            hexToAscii[8] = '8';
            hexToAscii[9] = '9';
            hexToAscii[10] = 'A';
            hexToAscii[11] = 'B';
            hexToAscii[12] = 'C';
            hexToAscii[13] = 'D';
            hexToAscii[14] = 'E';
            hexToAscii[15] = 'F';
        }

        @Override
        protected void task() {
            // Keeps reading while transfers return data. A zero or negative result ends the call,
            // and also stops the task when the in endpoint is gone or an error is set, so the
            // manager must start it again.
            do {
                // Read again on every pass so a connection swapped by the manager is used from the
                // next transfer on.
                UsbDeviceConnection usbDeviceConnection = UsbConnectionManagerBulkTransfer.this.usbDeviceConnection;
                UsbEndpoint interfaceEndpoint = usbDeviceConfigurationInterfaceEndpointDeviceToHost;
                int bytesRead = 0;

                if (interfaceEndpoint != null && usbDeviceConnection != null && connectionError == 0) {
                    // Asks for at most one max-size packet with no timeout into a 3000-byte buffer.
                    bytesRead = usbDeviceConnection.bulkTransfer(interfaceEndpoint, readByteBuffer, 0, interfaceEndpoint.getMaxPacketSize(), 0);

                    // Keeps bytesRead within the buffer before it is used as a bound.
                    if (bytesRead > readByteBuffer.length) {
                        bytesRead = readByteBuffer.length;
                    }

                    //The first 2 bytes of each packet are discarded.
                    if (bytesRead > 2) {
                        // A packet of two bytes or fewer adds nothing here but is still positive,
                        // so the loop reads again.
                        numBytesReceived += bytesRead - 2;
                        receivedBytes.add(readByteBuffer, 2, bytesRead);
                    }
                }

                //If bytes were read, go around again, reading more.
                if(bytesRead > 0) {
                    continue;
                }

                //Return if no connection.
                if(usbDeviceConfigurationInterfaceEndpointDeviceToHost == null || connectionError != 0){
                    // Checks the field rather than the local copy, so a connection dropped during
                    // the last transfer is seen here.
                    stop();
                    return;
                }

                break;
            }while(true);
        }
    }

    private class ManageUsbConnectionTask extends AsyncTask{

        ManageUsbConnectionTask(){
            super(50);
        }

        /**
         * Like the three helpers below, it is false when either side is null, so two nulls count
         * as different; devices match on class, subclass, protocol and device name.
         */
        private boolean sameDevice(UsbDevice device1, UsbDevice device2){
            return device1 != null && device2 != null && device1.getDeviceClass() == device2.getDeviceClass() && device1.getDeviceSubclass() == device2.getDeviceSubclass() && device1.getDeviceProtocol() == device2.getDeviceProtocol() && device1.getDeviceName().equals(device2.getDeviceName());
        }

        private boolean sameConfiguration(UsbConfiguration config1, UsbConfiguration config2){
            return config1 != null && config2 != null && config1.getId() == config2.getId() && config1.getMaxPower() == config2.getMaxPower();
        }

        private boolean sameInterface(UsbInterface interface1, UsbInterface interface2){
            return interface1 != null && interface2 != null && interface1.getId() == interface2.getId();
        }

        private boolean sameEndpoint(UsbEndpoint interfaceEndpoint1, UsbEndpoint interfaceEndpoint2){
            return interfaceEndpoint1 != null && interfaceEndpoint2 != null && interfaceEndpoint1.getEndpointNumber() == interfaceEndpoint2.getEndpointNumber();
        }

        /**
         * Each run scans for the target, compares it with the current fields, rebuilds the
         * connection when anything differs or connectionError is nonzero, then starts the read and
         * write tasks if the connection is usable. Because the helpers treat null as different, a
         * run that finds no device always takes the rebuild path and sets connectionError to 4.
         */
        @Override
        protected void task() {
            //Determine target connection information.
            UsbDevice newUsbDevice = null;
            UsbConfiguration newUsbDeviceConfiguration = null;
            UsbInterface newUsbDeviceConfigurationInterface = null;
            UsbEndpoint newUsbDeviceConfigurationInterfaceEndpointDeviceToHost = null;
            UsbEndpoint newUsbDeviceConfigurationInterfaceEndpointHostToDevice = null;
            // Only connection types 1 and 5 search. Any other type leaves every candidate null, so
            // the current connection is released and error 4 set.
            if(StaticApp.getInstance().preferences.getPixhawkDeviceConnectionType() == 1 || StaticApp.getInstance().preferences.getPixhawkDeviceConnectionType() == 5) {
                //Get usb manager.
                if (usbManager == null) {
                    // Looked up once and kept for later runs.
                    usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
                }

                if (usbManager != null) {
                    //Look for device.
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (deviceList != null) {
                        //Look for matching device.
                        boolean match = false;
                        Iterator<Map.Entry<String, UsbDevice>> it = deviceList.entrySet().iterator();
                        // match ends both the device loop and the configuration loop; the break
                        // below ends the interface loop.
                        while(it.hasNext() && !match){
                            UsbDevice tempDevice = it.next().getValue();

                            //Get device name from product name or product ID.
                            String deviceName;
                            if (tempDevice.getProductName() != null) {
                                deviceName = tempDevice.getProductName();
                            } else {
                                deviceName = "USB Product ID " + tempDevice.getProductId();
                            }

                            // The preference must equal the product name, or the fallback text
                            // above, exactly.
                            if(StaticApp.getInstance().preferences.getPixhawkDeviceName().equals(deviceName)){
                                for(int i = 0; i < tempDevice.getConfigurationCount() && !match; i++){
                                    //List interfaces and look for endpoints.
                                    UsbConfiguration tempconfiguration = tempDevice.getConfiguration(i);
                                    for(int j = 0; j < tempconfiguration.getInterfaceCount(); j++){
                                        UsbInterface tempInterface = tempconfiguration.getInterface(j);

                                        //Get any endpoints for this interface.
                                        UsbEndpoint tempInterfaceEndpointDeviceToHost = null;
                                        UsbEndpoint tempInterfaceEndpointHostToDevice = null;
                                        // When an interface has several endpoints in one
                                        // direction, the last one listed is kept; only an
                                        // interface with both directions is chosen.
                                        for(int k = 0; k < tempInterface.getEndpointCount(); k++){
                                            UsbEndpoint tempInterfaceEndpoint = tempInterface.getEndpoint(k);
                                            if(tempInterfaceEndpoint.getDirection() == UsbConstants.USB_DIR_IN){
                                                tempInterfaceEndpointDeviceToHost = tempInterfaceEndpoint;
                                            }else if(tempInterfaceEndpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                                                tempInterfaceEndpointHostToDevice = tempInterfaceEndpoint;
                                            }
                                        }

                                        //If relevant endpoint is found, save found values to field. Otherwise continue searching.
                                        if(tempInterfaceEndpointDeviceToHost != null && tempInterfaceEndpointHostToDevice != null){
                                            newUsbDevice = tempDevice;
                                            newUsbDeviceConfiguration = tempconfiguration;
                                            newUsbDeviceConfigurationInterface = tempInterface;
                                            newUsbDeviceConfigurationInterfaceEndpointDeviceToHost = tempInterfaceEndpointDeviceToHost;
                                            newUsbDeviceConfigurationInterfaceEndpointHostToDevice = tempInterfaceEndpointHostToDevice;
                                            match = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Handle connection changes.
            if (connectionError != 0 || !sameDevice(usbDevice, newUsbDevice) || !sameConfiguration(usbDeviceConfiguration, newUsbDeviceConfiguration) || !sameInterface(usbDeviceConfigurationInterface, newUsbDeviceConfigurationInterface) || !sameEndpoint(usbDeviceConfigurationInterfaceEndpointDeviceToHost, newUsbDeviceConfigurationInterfaceEndpointDeviceToHost) || !sameEndpoint(usbDeviceConfigurationInterfaceEndpointHostToDevice, newUsbDeviceConfigurationInterfaceEndpointHostToDevice)) {
                //Release old connection.
                if(usbDeviceConnection != null && usbDeviceConfigurationInterface != null){
                    // The old interface is released and its connection closed before any new
                    // device is opened.
                    usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
                    usbDeviceConnection.close();
                }

                //Set new values.
                usbDevice = newUsbDevice;
                // Null candidates are copied too, so a device that has gone away clears these
                // fields.
                usbDeviceConfiguration = newUsbDeviceConfiguration;
                usbDeviceConfigurationInterface = newUsbDeviceConfigurationInterface;
                usbDeviceConfigurationInterfaceEndpointDeviceToHost = newUsbDeviceConfigurationInterfaceEndpointDeviceToHost;
                usbDeviceConfigurationInterfaceEndpointHostToDevice = newUsbDeviceConfigurationInterfaceEndpointHostToDevice;

                //Handle connections.
                if (usbDevice != null && usbDeviceConfiguration != null && usbDeviceConfigurationInterface != null && (usbDeviceConfigurationInterfaceEndpointDeviceToHost != null || usbDeviceConfigurationInterfaceEndpointHostToDevice != null)) {
                    //Open connection.
                    usbDeviceConnection = usbManager.openDevice(usbDevice);

                    // openDevice returns null when the device cannot be opened; holding permission
                    // tells a plain failure (3) from a missing grant (1).
                    if (usbDeviceConnection == null){
                        //Error if permission already exists. Otherwise request permission.
                        if (usbManager.hasPermission(usbDevice)) {
                            connectionError = 3;
                        } else {
                            // Permission is asked only on entering state 1 from another state, and
                            // at most once per 10 seconds; while the error stays 1, later runs
                            // retry openDevice without asking again.
                            if(connectionError != 1){
                                if(System.currentTimeMillis() - lastTimeRequestedPermission > 10000) {
                                    // The request's answer is not read here; the next run's
                                    // openDevice shows whether permission was granted.
                                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                                    lastTimeRequestedPermission = System.currentTimeMillis();
                                }
                            }

                            connectionError = 1;
                        }
                    } else {
                        // Passing true lets Android detach a kernel driver already bound to the
                        // interface.
                        if(usbDeviceConnection.claimInterface(usbDeviceConfigurationInterface, true)){
                            //Configure connection.
                            if (usbDeviceConnectionType == 1) {
                                //Reset
                                usbDeviceConnection.controlTransfer(64, 0, 0, 0, null, 0, 0);
                                // Every control transfer here uses request type 64, a vendor
                                // request from host to device, with no data buffer and timeout 0.
                                usbDeviceConnection.controlTransfer(64, 0, 1, 0, null, 0, 0);
                                usbDeviceConnection.controlTransfer(64, 0, 2, 0, null, 0, 0);

                                //Set baud rate.
                                if (baudRate == 115200) {
                                    // Listed rates send fixed pairs, with the third argument as
                                    // the value and the fourth as the index.
                                    usbDeviceConnection.controlTransfer(64, 3, 26, 0, null, 0, 0);
                                } else if (baudRate == 57600) {
                                    usbDeviceConnection.controlTransfer(64, 3, 53, 0, null, 0, 0);
                                } else if (baudRate == 9600) {
                                    usbDeviceConnection.controlTransfer(64, 3, 16696, 0, null, 0, 0);
                                } else if (baudRate == 19200) {
                                    usbDeviceConnection.controlTransfer(64, 3, 32924, 0, null, 0, 0);
                                } else if (baudRate == 230400) {
                                    usbDeviceConnection.controlTransfer(64, 3, 13, 0, null, 0, 0);
                                } else if (baudRate == 12000000) {
                                    usbDeviceConnection.controlTransfer(64, 3, 0, 513, null, 0, 0);
                                } else if (baudRate == 4000000) {
                                    usbDeviceConnection.controlTransfer(64, 3, 3, 513, null, 0, 0);
                                } else {
                                    // Other rates, e.g. 3000000 giving value 4 and index 513, go
                                    // through the divisor helpers into the shared divisors array.
                                    UsbConnectionManagerBulkTransfer.getBaudRateDivisors(baudRate, divisors);
                                    usbDeviceConnection.controlTransfer(64, 3, divisors[0], divisors[1], null, 0, 0);
                                }

                                //Set flow control: None
                                usbDeviceConnection.controlTransfer(64, 2, 0, 0, null, 0, 0);

                                //Set line property.
                                //8 bits, 1 stop bit, parity = None
                                usbDeviceConnection.controlTransfer(64, 4, 8, 0, null, 0, 0);
                            } else {
                                //Reset.
                                usbDeviceConnection.controlTransfer(64, 0, 0, 0, null, 0, 0);
                            }

                            // Set only after the interface is claimed, which lets the checks below
                            // start the read and write tasks.
                            connectionError = 0;
                        }else{
                            // The next run sees the nonzero error, releases and closes this
                            // connection and tries again.
                            connectionError = 2;
                        }
                    }
                } else {
                    connectionError = 4;
                }
            }

            //Handle side effects.
            if(usbDeviceConfigurationInterfaceEndpointDeviceToHost != null && connectionError == 0){
                // Checked on every run, not only after a rebuild.
                readUsbConnectionTask.start();
            }
            if(usbDeviceConfigurationInterfaceEndpointHostToDevice != null && connectionError == 0){
                writeUsbConnectionTask.start();
            }
        }

        public boolean isConnected(){

            return false;
        }
    }
}
