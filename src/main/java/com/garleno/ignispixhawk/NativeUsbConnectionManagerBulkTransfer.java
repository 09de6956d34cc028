package com.garleno.ignispixhawk;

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

//This class sends and receives raw bytes, using the USB cable, to and from the Pixhawk
//This class uses Android's built-in USB host API
public class NativeUsbConnectionManagerBulkTransfer {

    //The basic objects to get a USB connection
    private UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    private UsbConfiguration usbDeviceConfiguration = null;
    private UsbInterface usbDeviceConfigurationInterface = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointDeviceToHost = null;
    private UsbEndpoint usbDeviceConfigurationInterfaceEndpointHostToDevice = null;
    public UsbDeviceConnection usbDeviceConnection = null;

    //0: no error, 1: permission requested, 2: interface not claimed, 3: connection not opened, 4: no USB device
    public int connectionError = 0;

    //When the connection should stop because of no-longer-being-used
    private long longLastTimeKeepAliveReceived = 0;

    //IO Queue: bytes we want to send to the Pixhawk
    private final LinkedList<ByteArrayAndLength> outputQueue = new LinkedList<>();

    //Bytes read from the Pixhawk
    public final CircularByteBuffer receivedBytes = new CircularByteBuffer(1000);

    private long lastTimeRequestedPermission = 0;

    public long numBytesReceived = 0, numBytesTransmitted = 0;

    //Baud Rate Logic
    public int baudRate=115200;
    /**
     * Kept across connects, so getBaudRateDivisors sees the divisors[1] left by the previous call.
     */
    int[] divisors = new int[2];

    //Type 1 devices get baud rate and line setup on connect, other devices only a reset
    public int usbDeviceConnectionType = 0;

    //Number of junk bytes at the beginning of each USB packet
    public int numBytesToDiscardFromBeginningOfUsbPacket = 0;

    //Read bytes from the Pixhawk
    ReadUsbConnectionTask readUsbConnectionTask = new ReadUsbConnectionTask();

    //Write Bytes to the Pixhawk
    WriteUsbConnectionTask writeUsbConnectionTask = new WriteUsbConnectionTask();

    //Manage the device connection, and handle cases when the device connection dies
    private final ManageUsbConnectionTask manageUsbConnectionTask = new ManageUsbConnectionTask();

    //Create the connection manager
    public NativeUsbConnectionManagerBulkTransfer() {
        // Managing starts at once; the keep-alive timestamp is set first so the first pass sees
        // it as recent.
        longLastTimeKeepAliveReceived = System.currentTimeMillis();
        manageUsbConnectionTask.start();
    }

    /**
     * Callers must call this at least every 3 s. Once 3000 ms pass without it or a permission
     * request, each task stops itself on its next pass. It also starts managing again if it had
     * stopped.
     */
    public void keepAlive(){
        longLastTimeKeepAliveReceived = System.currentTimeMillis();
        manageUsbConnectionTask.start();
    }

    /**
     * True only within 3000 ms of the last keepAlive or permission request.
     */
    private boolean shouldStayAlive(){
        return ((System.currentTimeMillis() - longLastTimeKeepAliveReceived) < 3000) || ((System.currentTimeMillis() - lastTimeRequestedPermission) < 3000);
    }

    //Send bytes to the pixhawk through the USB cable
    public void sendBytes(byte[] bytes, int offset, int offsetAfterLast){
        // The queue is shared with the write task's thread, so every access holds its lock.
        synchronized (outputQueue){
            // offsetAfterLast is exclusive: the write task sends offsetAfterLast - offset bytes
            // starting at offset.
            outputQueue.add(new ByteArrayAndLength(bytes, offset, offsetAfterLast));
        }
    }

    /**
     * Fills divisors for a baud rate and always returns true. Rates in the table get a fixed
     * divisors[0]; any other rate is computed by FT_GetDivisorHi, whose result code is ignored.
     * For table rates divisors[1] stays 0.
     */
    public static boolean getBaudRateDivisors(int baudRate, int[] divisors){
        divisors[1] = 0;
        switch (baudRate) {
            case 300: divisors[0] = 10000; break;
            case 600: divisors[0] = 5000; break;
            case 1200: divisors[0] = 2500; break;
            case 2400: divisors[0] = 1250; break;
            case 4800: divisors[0] = 625; break;
            case 9600: divisors[0] = 16696; break;
            case 19200: divisors[0] = 32924; break;
            case 38400: divisors[0] = 49230; break;
            case 57600: divisors[0] = 52; break;
            case 115200: divisors[0] = 26; break;
            case 230400: divisors[0] = 13; break;
            case 460800: divisors[0] = 16390; break;
            case 921600: divisors[0] = 32771; break;
            default:FT_GetDivisorHi(baudRate, divisors); break;
        }

        // DIVISOR_HIGH
        divisors[1] <<= 8;
        // Touching only the DIVISOR_HIGH byte. Keep DIVISOR_LOW untouched
        divisors[1] &= 0xFF00;
        // Worked example: 100000 baud leaves divisors[1] = 2, which becomes 0x200 after the shift
        // and 0x201 here. A table rate leaves divisors[1] at 0, which ends as 0x0001.
        divisors[1] |= 1;

        return true;
    }

    //CRAZY FTDI MATH
    private static final int FT_CalcBaudRate(int divisor, int divisorLow, boolean reverse)
    {
        int BaudRate = 0;

        if (0 == divisor)
        {
            BaudRate = 3000000;
        }else
        {
            BaudRate = (divisor&(~0xC000)) * 100;

            if (false == reverse)
            {
                // Cases fall through on purpose
                switch (divisor & 0xC000)
                {
                    case 0x0:
                        return 300000000 / BaudRate;
                    case 0xC000:     BaudRate += 12;
                    case 0x8000:     BaudRate += 25;
                    case 0x4000:     BaudRate += 50;         break;
                }
            }

            if (0 == divisorLow)
            {
                // Cases fall through on purpose
                switch (divisor & 0xC000)
                {
                    default:         BaudRate += 12;
                    case 0x8000:     BaudRate += 25;
                    case 0x4000:     BaudRate += 50;         break;
                }
            }

            switch (divisor & 0xC000)
            {
                case 0xC000:                                             break;
                case 0x8000:     BaudRate += 75;                 break;
                case 0x4000:     BaudRate += 62;  BaudRate += 75;        break;
                default:         BaudRate += 37;  BaudRate += 62;        BaudRate += 75;         break;
            }

            BaudRate += 87;
        }

        return BaudRate;
    }

    /**
     * Returns -1 when no divisor can be formed, which happens for a zero rate or a rate below 733
     * baud. Returns 1 when the resulting rate is within 3% of the request, else 0. On -1, divisors
     * is left untouched.
     */
    static final byte FT_GetDivisorHi(int baudRate, int[] divisors)
{
    byte CalcDivResult;
    int BaudError, BaudErrorRemainder;

    CalcDivResult = FT_CalcDivisorHi(baudRate, divisors);

    if (CalcDivResult == (byte)-1) {
        return (byte)-1;
    }

    if (CalcDivResult == (byte)0) {
        // Over 93% left over means the next whole divisor is closer. Clear the sub-divisor bits
        // and step up by one.
        divisors[0] = (divisors[0] & ~0xC000) + 1;  // Closest available divisor
    }

    // Check how close we got to the requested baud rate
    int actualBaudRate = FT_CalcBaudRateHi(divisors[0], divisors[1]);

    // Error in whole percent, taken relative to the smaller rate. For example, 100000 requested
    // gives 100000 actual, so the error is 0.
    if (baudRate > actualBaudRate) {
        BaudError = (baudRate * 100) / actualBaudRate - 100;
        BaudErrorRemainder = ((baudRate % actualBaudRate) * 100) % actualBaudRate;
    } else {
        BaudError = (actualBaudRate * 100) / baudRate - 100;
        BaudErrorRemainder = ((actualBaudRate % baudRate) * 100) % baudRate;
    }

    // Allow a 3% tolerance
    if ((BaudError < 3) || (BaudError == 3 && BaudErrorRemainder == 0)) {
        CalcDivResult = (byte)1; // OK
    }
    else {
        CalcDivResult = (byte)0;
    }

    return CalcDivResult;
}

    private static byte FT_CalcDivisorHi(int baudRate, int[] divisors)
    {
        byte ErrorCode = 1;

        // Error check the baud rate
        if (0 == baudRate)
        {
            return (byte)-1;
        }

        // Whole part of the quotient; for example, 100000 baud gives 120.
        int divisorHigh = 12000000 / baudRate;

        // The divisor has to fit into 14 bits
        if ((divisorHigh & ~0x3FFF) > 0)
        {
            // Below 733 baud the quotient exceeds 0x3FFF (12000000 / 732 = 16393), so no divisor
            // exists.
            return (byte)-1;
        }

        // Set before the early returns, so every successful path leaves 2 here. Bit 0 is added
        // below for some fractions.
        divisors[1] = 2;    // DIVISOR_LOW

        // Close to 12 MHz
        if (baudRate >= 11640000 && baudRate <= 12360000)
        {
            divisors[0] = 0;
            return (byte)1;
        }

        // Close to 8 MHz
        if (baudRate >= 7760000 && baudRate <= 8240000)
        {
            divisors[0] = 1;
            return (byte)1;
        }

        divisors[0] = divisorHigh;

        // A quotient of 1 with at most 3% left over is rounded to divisor 0, the 12 MHz case.
        if (divisors[0] == 1 && ((12000000 % baudRate) * 100) / baudRate <= 3)
        {
            divisors[0] = 0;
        }

        if (divisors[0] == 0)
        {
            return (byte)1;
        }

        // Fractional part of the divisor, in percent, picks the sub-divisor bits
        int remainder = ((12000000 % baudRate) * 100) / baudRate;
        int subDivisor;

        // Each band of the percentage picks the sub-divisor bits and maybe bit 0 of divisors[1].
        // For example, 256000 baud gives 46 with 87% left over, so divisors[0] becomes 0xC02E and
        // divisors[1] becomes 3.
        if (remainder <= 6)
        {
            subDivisor = 0;
        }
        else if (remainder <= 18)
        {
            subDivisor = 0xC000;
        }
        else if (remainder <= 31)
        {
            subDivisor = 0x8000;
        }
        else if (remainder <= 43)
        {
            divisors[1] |= 1;
            subDivisor = 0;
        }
        else if (remainder <= 56)
        {
            subDivisor = 0x4000;
        }
        else if (remainder <= 68)
        {
            divisors[1] |= 1;
            subDivisor = 0x4000;
        }
        else if (remainder <= 81)
        {
            divisors[1] |= 1;
            subDivisor = 0x8000;
        }
        else if (remainder <= 93)
        {
            divisors[1] |= 1;
            subDivisor = 0xC000;
        }
        else
        {
            subDivisor = 0;
            // Over 93% cannot be expressed with these bits; returning 0 tells FT_GetDivisorHi to
            // round up to the next whole divisor.
            ErrorCode = 0;
        }

        divisors[0] |= subDivisor;

        return ErrorCode;
    }

    /**
     * Maps a divisor pair back to a rate. 0 gives 12 MHz and 1 gives 8 MHz, matching the special
     * cases in FT_CalcDivisorHi.
     */
    private static int FT_CalcBaudRateHi(int divisor, int divisorLow)
    {
        int BaudRate = 0;

        if (0 == divisor)
        {
            BaudRate = 12000000;
        }else
        {
            if (1 == divisor)
            {
                BaudRate = 8000000;
            }else
            {
                BaudRate = (divisor&(~0xC000)) * 100;

                // Only when divisorLow is 0 or 2 (bit 0 clear) does a plain divisor give 12000000
                // / divisor. For example, 120 with divisorLow 2 gives 1200000000 / 12000 = 100000.
                if (0 == (divisorLow & 0xFFFD))
                {
                    // Cases fall through on purpose
                    switch (divisor & 0xC000)
                    {
                        case 0x0:
                            return 1200000000 / BaudRate;
                        case 0xC000: BaudRate += 12;
                        case 0x8000: BaudRate += 25;
                        case 0x4000: BaudRate += 50;     break;
                    }
                }

                switch (divisor & 0xC000)
                {
                    case 0xC000:                                         break;
                    case 0x8000: BaudRate += 75;             break;
                    case 0x4000: BaudRate += 62;    BaudRate += 75;   break;
                    default:     BaudRate += 37;    BaudRate += 62;   BaudRate += 75;   break;
                }

                BaudRate += 87;
            }
        }

        return BaudRate;
    }

    /**
     * Each pass finds the device whose name matches the preference. It reopens and configures the
     * device when anything changed or the last attempt failed, then starts the read and write
     * tasks.
     */
    private class ManageUsbConnectionTask extends AsyncTask{
        public ManageUsbConnectionTask() {
            super(50);
        }

        int iterations = 0;

        public boolean isConnected(){
            return false;
        }


        //Compare two usb objects, to see if they are the same
        private boolean sameDevice(UsbDevice usbDevice, UsbDevice usbDevice2){
            // Devices match on class, subclass, protocol and device name. A null on either side
            // counts as different, as in the other same* helpers.
            return !(usbDevice == null || usbDevice2 == null) && usbDevice.getDeviceClass() == usbDevice2.getDeviceClass() && usbDevice.getDeviceSubclass() == usbDevice2.getDeviceSubclass() && usbDevice.getDeviceProtocol() == usbDevice2.getDeviceProtocol() && usbDevice.getDeviceName().equals(usbDevice2.getDeviceName());
        }

        private boolean sameConfiguration(UsbConfiguration usbConfiguration, UsbConfiguration usbConfiguration2){
            return !(usbConfiguration == null || usbConfiguration2 == null) && usbConfiguration.getId() == usbConfiguration2.getId() && usbConfiguration.getMaxPower() == usbConfiguration2.getMaxPower();
        }

        private boolean sameInterface(UsbInterface usbInterface, UsbInterface usbInterface2){
            return !(usbInterface == null || usbInterface2 == null) && usbInterface.getId() == usbInterface2.getId();
        }

        private boolean sameEndpoint(UsbEndpoint usbEndpoint, UsbEndpoint usbEndpoint2){
            return !(usbEndpoint == null || usbEndpoint2 == null) && usbEndpoint.getEndpointNumber() == usbEndpoint2.getEndpointNumber();
        }

        @Override
        protected void task() {
            //If we should no longer be managing the USB device connection
            if(! shouldStayAlive()){
                // The pass ends after stop(), and the device is released while idle.
                stop();
                if(usbDeviceConnection != null && usbDeviceConfigurationInterface != null){
                    usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
                    usbDeviceConnection.close();
                }
                usbDeviceConnection = null;
                usbDevice = null;
                return;
            }

            iterations++;

            if(iterations % 10 == 0){
                StaticApp.toast("Still alive");
            }

            //TODO maybe don't request device connection every cycle
            //Get the context's UsbManager
            if(usbManager == null){
                usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
            }


            //If the usbManager is usable
            if(usbManager != null){
                //Find out what USB devices are all connected
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                if(deviceList != null){
                    UsbDevice newUsbDevice = null;
                    UsbConfiguration newUsbConfiguration = null;
                    UsbInterface newUsbInterface = null;
                    UsbEndpoint newUsbEndpointDeviceToHost = null;
                    UsbEndpoint newUsbEndpointHostToDevice = null;

                    //Find the device that has the configured Pixhawk device name
                    Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
                    boolean foundArduino = false;

                    while(iterator.hasNext()){
                        UsbDevice currentUsbDevice = iterator.next().getValue();

                        // A device without a product name is matched by "USB Product ID " plus its
                        // numeric id, so the preference must hold that exact text.
                        String usbDeviceName = currentUsbDevice.getProductName();
                        if(usbDeviceName == null){
                            usbDeviceName = "USB Product ID " + currentUsbDevice.getProductId();
                        }

                        //If this device is the Pixhawk
                        if(StaticApp.getInstance().preferences.getPixhawkDeviceName().equals(usbDeviceName)){

                            //Find the USB endpoints
                            for(int usbDeviceConfigurationIndex = 0; usbDeviceConfigurationIndex < currentUsbDevice.getConfigurationCount() && !foundArduino; usbDeviceConfigurationIndex++){
                                UsbConfiguration currentUsbDeviceConfiguration = currentUsbDevice.getConfiguration(usbDeviceConfigurationIndex);

                                // The first interface holding both an IN and an OUT endpoint wins.
                                // The break ends this loop, and foundArduino ends the two outer
                                // loops.
                                for(int usbDeviceConfigurationInterfaceIndex = 0; usbDeviceConfigurationInterfaceIndex < currentUsbDeviceConfiguration.getInterfaceCount(); usbDeviceConfigurationInterfaceIndex++){
                                    UsbInterface currentUsbDeviceConfigurationInterface = currentUsbDeviceConfiguration.getInterface(usbDeviceConfigurationInterfaceIndex);

                                    //Find the endpoints
                                    UsbEndpoint currentUsbDeviceConfigurationInterfaceEndpointDeviceToHost = null, currentUsbDeviceConfigurationInterfaceEndpointHostToDevice = null;
                                    // If an interface lists several endpoints in one direction,
                                    // the last one is kept.
                                    for(int i = 0; i < currentUsbDeviceConfigurationInterface.getEndpointCount(); i++){
                                        UsbEndpoint currentEndpoint = currentUsbDeviceConfigurationInterface.getEndpoint(i);

                                        if(currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN){
                                            currentUsbDeviceConfigurationInterfaceEndpointDeviceToHost = currentEndpoint;
                                        }else if(currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                                            currentUsbDeviceConfigurationInterfaceEndpointHostToDevice = currentEndpoint;
                                        }
                                    }

                                    //Test for end points
                                    if(currentUsbDeviceConfigurationInterfaceEndpointDeviceToHost != null && currentUsbDeviceConfigurationInterfaceEndpointHostToDevice != null){
                                        newUsbDevice = currentUsbDevice;
                                        newUsbConfiguration = currentUsbDeviceConfiguration;
                                        newUsbInterface = currentUsbDeviceConfigurationInterface;
                                        newUsbEndpointDeviceToHost = currentUsbDeviceConfigurationInterfaceEndpointDeviceToHost;
                                        newUsbEndpointHostToDevice = currentUsbDeviceConfigurationInterfaceEndpointHostToDevice;
                                        foundArduino = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if(foundArduino){
                            break;
                        }
                    }

                    //Test for a blank connection: usbDevice === null, or some other test to show that the connection wasn't initialized
                    //test for switching USB device connections (different USB device, different configuration, different interface, or different endpoints)
                    if(connectionError != 0 || !(sameDevice(usbDevice, newUsbDevice) && sameConfiguration(usbDeviceConfiguration, newUsbConfiguration) && sameInterface(usbDeviceConfigurationInterface, newUsbInterface) && sameEndpoint(usbDeviceConfigurationInterfaceEndpointDeviceToHost, newUsbEndpointDeviceToHost) && sameEndpoint(usbDeviceConfigurationInterfaceEndpointHostToDevice, newUsbEndpointHostToDevice))){
                        //Release old connection (if there was one)
                        if(usbDeviceConnection != null && usbDeviceConfigurationInterface != null){
                            // The interface is released before the connection is closed. Both
                            // happen before the fields are overwritten, so the old objects are
                            // still reachable here.
                            usbDeviceConnection.releaseInterface(usbDeviceConfigurationInterface);
                            usbDeviceConnection.close();
                        }

                        //open new connection maybe
                        usbDevice = newUsbDevice;
                        usbDeviceConfiguration = newUsbConfiguration;
                        usbDeviceConfigurationInterface = newUsbInterface;
                        usbDeviceConfigurationInterfaceEndpointDeviceToHost = newUsbEndpointDeviceToHost;
                        usbDeviceConfigurationInterfaceEndpointHostToDevice = newUsbEndpointHostToDevice;

                        // The search stores only interfaces with both endpoints, so this fails
                        // only when no matching device was found. Because the same* checks are
                        // false for null, that case re-enters here on every pass and sets error 4.
                        if(usbDevice != null && usbDeviceConfiguration != null && usbDeviceConfigurationInterface != null && (usbDeviceConfigurationInterfaceEndpointDeviceToHost != null || usbDeviceConfigurationInterfaceEndpointHostToDevice != null)){
                            //open new connection
                            usbDeviceConnection = usbManager.openDevice(usbDevice);

                            //claim interface
                            if(usbDeviceConnection == null){
                                //If we were unable to open the connection because we lack permission, then ask for permission
                                if(usbManager.hasPermission(usbDevice)){
                                    // Permission is held, but the device still could not be
                                    // opened.
                                    connectionError = 3;
                                }//Else: We haven't been granted permission
                                else{
                                    //Try to get permission (don't do this too often)
                                    if(connectionError != 1 && (System.currentTimeMillis() - lastTimeRequestedPermission) > 10000){
                                        // Permission is asked only when not already waiting (error
                                        // 1) and more than 10 s after lastTimeRequestedPermission
                                        // was last set. The answer arrives as a broadcast named
                                        // packageName + ".USB_PERMISSION".
                                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), 0));
                                        // This timestamp also feeds shouldStayAlive, so a request
                                        // keeps the tasks alive for another 3 s.
                                        lastTimeRequestedPermission = System.currentTimeMillis();
                                    }
                                    connectionError = 1;
                                }
                            }//Else: We were able to open the connection
                            else{
                                // Passing true lets Android detach a kernel driver that already
                                // holds the interface.
                                if(usbDeviceConnection.claimInterface(usbDeviceConfigurationInterface, true)){
                                if(usbDeviceConnectionType == 1){
                                    usbDeviceConnection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);            //reset
                                    usbDeviceConnection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);   		//reset
                                    usbDeviceConnection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);            //reset

                                    //Set the baud rate
                                    if(baudRate == 115200){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 0x001a, 0, null, 0, 0);
                                    }else if(baudRate == 57600){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 0x0034, 0, null, 0, 0);
                                    }else if(baudRate == 9600){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 16696, 0, null, 0, 0);
                                    }else if(baudRate == 19200){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 32924, 0, null, 0, 0);
                                    }else if(baudRate == 230400){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 0x000d, 0, null, 0, 0);
                                    }else if(baudRate == 12000000){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 0, 0x201, null, 0, 0);
                                    }else if (baudRate == 4000000){
                                        usbDeviceConnection.controlTransfer(0x40, 3, 0x3, 0x201, null, 0, 0);
                                    }else{
                                        // Rates without a fixed value above are computed. The
                                        // result code is not checked, so a rate that fails the 3%
                                        // test is still sent.
                                        getBaudRateDivisors(baudRate, divisors);
                                        usbDeviceConnection.controlTransfer(0x40, 3, divisors[0], divisors[1], null, 0, 0);
                                    }

                                    usbDeviceConnection.controlTransfer(0x40, 2, 0x0000, 0, null, 0, 0);
                                    usbDeviceConnection.controlTransfer(0x40, 4, 0x0008, 0, null, 0, 0);
                                }else {//usbDeviceConnectionType == 0
                                    usbDeviceConnection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);     // reset
                                }

                                // Error 0 is set only after the interface is claimed and set up.
                                // The read and write tasks test it before touching the connection.
                                connectionError = 0;
                            }
                            else {
                                connectionError = 2;
                            }
                            }
                        }else{
                            connectionError = 4;
                        }
                    }//Else: We have a good connection
                }
            }

            //Start up threads (if we aren't already running)
            if(usbDeviceConfigurationInterfaceEndpointDeviceToHost != null && connectionError == 0){
                // Tasks start only with error 0 and the matching endpoint present. The read task
                // stops itself once this no longer holds.
                readUsbConnectionTask.start();
            }
            if(usbDeviceConfigurationInterfaceEndpointHostToDevice != null && connectionError == 0){
                writeUsbConnectionTask.start();
            }
        }
    }

    //Poll usbDeviceConfigurationInterfaceEndpointDeviceToHost and puts received bytes into "receivedBytes"
    private class ReadUsbConnectionTask extends AsyncTask {

        public ReadUsbConnectionTask() {
            super(1);
        }

        byte[]readByteBuffer = new byte[3000];

        //Metrics for debugging
        StringBuilder stringBuilder = new StringBuilder();
        char[]hexToAscii = new char[16];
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
            int numBytesRead;

            // Keep reading until a transfer returns no bytes or the connection becomes unusable,
            // so a burst is drained within one pass.
            do {
                // Copies are taken once per read because ManageUsbConnectionTask can replace or
                // close these fields from its own thread at any time.
                UsbDeviceConnection localUsbDeviceConnection = usbDeviceConnection;
                UsbEndpoint localUsbDeviceConfigurationInterfaceEndpointDeviceToHost = usbDeviceConfigurationInterfaceEndpointDeviceToHost;

                //If the USB connection is fine
                if (localUsbDeviceConfigurationInterfaceEndpointDeviceToHost != null && localUsbDeviceConnection != null && connectionError == 0) {
                    long returned = (IgnisPixhawkApplication.getInstance()).videoFeed.nativeInterface.usbBulkTransfer(readByteBuffer, localUsbDeviceConnection.getFileDescriptor(), localUsbDeviceConfigurationInterfaceEndpointDeviceToHost.getAddress(), 300, 1);
                    //Parse the return value
                    numBytesRead = (int)(returned & 0xFFFFFFFF);
                    if(numBytesRead == returned && numBytesRead > 2){
                        // Clamp so the range handed to receivedBytes never runs past the 3000-byte
                        // buffer.
                        if(numBytesRead > readByteBuffer.length) {
                            numBytesRead = readByteBuffer.length;
                        }

                        //Record the incoming bytes for later handling
                        numBytesReceived += numBytesRead - 2;

                        //Keep the MAVLINK bytes (but discard the 2 bytes at the beginning of the USB packet)
                        receivedBytes.add(readByteBuffer, 2, numBytesRead);
                    }
                }//Else: we had an error, stop trying to read from the connection
                else {
                    numBytesRead = 0;
                }
            } while (numBytesRead > 0);

            //If we should no longer be managing the USB device connection
            if(usbDeviceConfigurationInterfaceEndpointDeviceToHost == null || connectionError != 0 || (! shouldStayAlive())){
                stop();
            }
        }
    }

    private class WriteUsbConnectionTask extends AsyncTask{
        public WriteUsbConnectionTask() {
            super(1);
        }

        @Override
        protected void task() {
            UsbDeviceConnection localUsbDeviceConnection = usbDeviceConnection;
            UsbEndpoint localUsbDeviceConfigurationInterfaceEndpointHostToDevice = usbDeviceConfigurationInterfaceEndpointHostToDevice;

            // With no usable connection, queued bytes are discarded rather than held for a later
            // connection.
            if(localUsbDeviceConfigurationInterfaceEndpointHostToDevice == null || localUsbDeviceConnection == null || connectionError != 0){
                synchronized (outputQueue) {
                    outputQueue.clear();
                }
            }else {
                while (true) {
                    ByteArrayAndLength currentByteArrayAndLength = null;
                    // The lock covers only the removal, so bulkTransfer runs without blocking
                    // sendBytes.
                    synchronized (outputQueue) {
                        if (!outputQueue.isEmpty()) {
                            currentByteArrayAndLength = outputQueue.removeFirst();
                        }
                    }

                    //If no more bytes left to send
                    if (currentByteArrayAndLength == null) {
                        break;
                    } else {
                        //Count the transmitted bytes
                        int numBytesWrittenCorrectly = localUsbDeviceConnection.bulkTransfer(localUsbDeviceConfigurationInterfaceEndpointHostToDevice, currentByteArrayAndLength.array, currentByteArrayAndLength.offset, currentByteArrayAndLength.offsetAfterLast - currentByteArrayAndLength.offset, 0);
                        // bulkTransfer above uses timeout 0 and so waits without limit. Each chunk
                        // is sent once and never re-queued.
                        numBytesTransmitted += numBytesWrittenCorrectly;
                    }
                }
            }

            //If we should no longer be managing the USB device connection
            if(! shouldStayAlive()){
                stop();
            }
        }
    }
}
