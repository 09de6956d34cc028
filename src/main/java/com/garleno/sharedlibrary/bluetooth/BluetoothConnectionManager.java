/*
 * Keeps one Bluetooth RFCOMM connection to a bonded device alive on background polling tasks and
 * exchanges raw bytes with it through two queues. Callers pick a device by object or by name, push
 * outgoing arrays with sendBytes and poll incoming ones with hasBytes and getBytes.
 * ManageBluetoothConnectionTask creates and connects the socket, opens the streams and performs
 * reads; a nested output task drains the outgoing queue, and a watchdog closes the socket after
 * three seconds without traffic. Any failure only sets cleanupSocketNecessary, and the next tick
 * of the main task tears the socket and streams down so they are rebuilt from scratch. Static
 * helpers cache per-device UUIDs and names.
 */
package com.garleno.sharedlibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.ByteArrayAndLength;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnectionManager
{
    /**
     * Used both when creating the RFCOMM socket and in isSerialDevice to decide whether a device
     * advertises this service.
     */
    private static UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Compared in isAndroidBuggedOutDevice against a device that reports exactly one UUID.
     */
    private static UUID ANDROID_BUGGED_OUT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Shared by isSerialDevice and isAndroidBuggedOutDevice, but only isSerialDevice stores into
     * it, and only non-null arrays. A device whose UUIDs could not be read is therefore asked
     * again on every call.
     */
    private static HashMap<BluetoothDevice, ParcelUuid[]> uuidCache = new HashMap<>();
    /**
     * Returns true if any reported UUID equals SERIAL_UUID and false if UUIDs were read and none
     * match. Once an array is cached, later calls reuse it, so a device's changed service list is
     * not seen again.
     */
    public static boolean isSerialDevice(BluetoothDevice bluetoothDevice)
    {
        ParcelUuid[] uuids = uuidCache.get(bluetoothDevice);
        if(uuids == null)
            uuids = bluetoothDevice.getUuids();

        if(uuids != null)
        {
            uuidCache.put(bluetoothDevice, uuids);
            for(int i=0; i < uuids.length; i++)
                if(uuids[i].getUuid().equals(SERIAL_UUID))
                    return true;
            return false;
        }
        else // uuids weren't determined
        {
            // A device with no readable UUIDs is treated as serial, so it is not filtered out.
            return true; // assume a serial device when the UUIDs couldn't be determined
        }
    }

    /**
     * True only when the device reports exactly one UUID equal to ANDROID_BUGGED_OUT_UUID, or when
     * no UUIDs can be read. For example, a device reporting two UUIDs is never flagged, whatever
     * they are.
     */
    public static boolean isAndroidBuggedOutDevice(BluetoothDevice bluetoothDevice)
    {
        ParcelUuid[] uuids = uuidCache.get(bluetoothDevice);
        if(uuids == null)
            uuids = bluetoothDevice.getUuids();

        if(uuids != null)
        {
            return ((uuids.length == 1) && (uuids[0].getUuid().equals(ANDROID_BUGGED_OUT_UUID)));
        }
        else // uuids weren't determined
        {
            return true;
        }
    }

    /**
     * Guarded by synchronizing on the map itself, because getDeviceName is called from the
     * connection task's thread as well as by callers.
     */
    private static HashMap<BluetoothDevice, String> nameCache = new HashMap<>();

    /**
     * Returns the cached name, otherwise asks the device. A null name is not cached, so it is
     * asked for again on each call. The connection task uses this to match
     * desiredBluetoothDevicesName.
     */
    public static String getDeviceName(BluetoothDevice bluetoothDevice)
    {
        synchronized (nameCache)
        {
            String name = nameCache.get(bluetoothDevice); // Try cache first
            if(name == null)
            {
                name = bluetoothDevice.getName();
                if(name != null)
                    nameCache.put(bluetoothDevice, name);
            }
            return name;
        }
    }

    private String TAG = "BtConnectionManager";

    /**
     * Both system objects are fetched lazily on the task thread at the start of task() and kept
     * once non-null.
     */
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    // Set before the manageBluetoothConnectionTask is started
    private String desiredBluetoothDevicesName = null;

    /**
     * The target device. When it is null and no name is pending, the next tick tears the socket
     * down and stops all three tasks.
     */
    private BluetoothDevice bluetoothDevice = null;

    /**
     * True only while the socket and both streams are non-null. Streams are opened only after
     * connect succeeds, and a cleanup nulls them before the socket.
     */
    public boolean connected()
    {
        return manageBluetoothConnectionTask.isConnected();
    }

    /**
     * Pending writes, filled by sendBytes and drained by the output task. Every access locks the
     * list itself.
     */
    private final LinkedList<ByteArrayAndLength> bluetoothOutputQueue = new LinkedList<>();

    /**
     * Arrays read from the socket in arrival order, each 1 to 100 bytes long (the size of the read
     * buffer); consumed by getBytes.
     */
    private final LinkedList<byte[]> bluetoothInputQueue = new LinkedList<>();

    /**
     * Receive rate in bytes per second. task() recomputes it about once per samplingPeriod
     * milliseconds from the bytes counted since samplingStartTime.
     */
    float bytesReceivedPerSecond = 0;
    long samplingPeriod = 1000L, samplingStartTime = 0, numBytesReadDuringSamplingTime = 0;

    /**
     * One connection task per manager. Its overridden start and stop also start and stop the
     * output and watchdog tasks.
     */
    private final ManageBluetoothConnectionTask manageBluetoothConnectionTask = new ManageBluetoothConnectionTask();

    /**
     * Only records the name and starts the tasks. The bonded device with that exact name is
     * searched for on the task thread during the next tick, once.
     */
    public void setBluetoothDeviceFromName(String bluetoothDevicesName)
    {
        desiredBluetoothDevicesName = bluetoothDevicesName;
        manageBluetoothConnectionTask.start();
    }

    /**
     * Set by whichever task detects a broken connection, and by setBluetoothDevice. task() checks
     * it at the start of each tick, and cleanupBluetoothSocket clears it.
     */
    private boolean cleanupSocketNecessary = false;
    /**
     * Switching device discards queued bytes in both directions and flags the current socket for
     * teardown, so nothing queued for the previous device reaches the new one. A null device stops
     * all three tasks through the overridden stop.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice)
    {
        desiredBluetoothDevicesName = null;
        cleanupSocketNecessary = true;

        synchronized (bluetoothOutputQueue)
        {
            bluetoothOutputQueue.clear();
        }

        synchronized (bluetoothInputQueue)
        {
            bluetoothInputQueue.clear();
        }

        this.bluetoothDevice = bluetoothDevice;

        if(this.bluetoothDevice != null)
            manageBluetoothConnectionTask.start();
        else
            manageBluetoothConnectionTask.stop();
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    /**
     * Queues the whole array for the output task; nothing is written on the caller's thread.
     */
    public void sendBytes(byte[] buffer)
    {
        synchronized (bluetoothOutputQueue)
        {
            bluetoothOutputQueue.add(new ByteArrayAndLength(buffer, 0, buffer.length));
        }
    }

    /**
     * Queues length bytes of buffer beginning at index start.
     */
    public void sendBytes(byte[] buffer, int start, int length)
    {
        synchronized (bluetoothOutputQueue)
        {
            bluetoothOutputQueue.add(new ByteArrayAndLength(buffer, start, length));
        }
    }

    public boolean hasBytes()
    {
        synchronized (bluetoothInputQueue)
        {
            return !bluetoothInputQueue.isEmpty();
        }
    }

    /**
     * Removes the oldest received array. Arrays come back as they were read, so one message from
     * the device may arrive split across several calls.
     */
    public byte[] getBytes() // returns null if there are no bytes
    {
        synchronized (bluetoothInputQueue)
        {
            return !bluetoothInputQueue.isEmpty() ? bluetoothInputQueue.removeFirst() : null;
        }
    }

    /**
     * Locks the connection task object, the same monitor setStatus writes under.
     */
    public String getStatus()
    {
        synchronized (manageBluetoothConnectionTask)
        {
            return status;
        }
    }

    private String status = "";

    /**
     * Each task() call advances the connection by one step: create the socket, connect it, open
     * the streams, then one blocking read per tick. A blocking connect or read therefore delays
     * everything else this task does, including cleanup.
     */
    private class ManageBluetoothConnectionTask extends AsyncTask
    {
        /**
         * Nulled by the cleanup methods and read by the output and watchdog tasks on their own
         * threads, which copy them to locals first.
         */
        private BluetoothSocket bluetoothSocket = null;
        private InputStream bluetoothInputStream = null;
        private OutputStream bluetoothOutputStream = null;
        /**
         * Reused across reads, so its 100-byte length caps how much one read can return.
         */
        private byte[] buffer = new byte[100]; // The input read buffer used by the inputStream when reading

        ManageBluetoothConnectionTask()
        {
            super(50); // poll at 20 hz
        }

        /**
         * Copies each field once, so a concurrent cleanup cannot null one between the three
         * checks.
         */
        public boolean isConnected()
        {
            BluetoothSocket capSocket = bluetoothSocket;
            InputStream capInputStream = bluetoothInputStream;
            OutputStream capOutputStream = bluetoothOutputStream;
            return (capSocket != null) && (capInputStream != null) && (capOutputStream != null);
        }

        private void setStatus(String newStatus)
        {
            synchronized (manageBluetoothConnectionTask)
            {
                status = newStatus;
            }
        }

        /**
         * Empties both queues and closes the streams. Each stream field is nulled in finally, so
         * the next connected tick reopens it even if close threw. The socket is left open.
         */
        private void cleanupBluetoothIO()
        {
            // Clear the bluetooth IO queues
            synchronized (bluetoothOutputQueue)
            {
                bluetoothOutputQueue.clear();
            }

            synchronized (bluetoothInputQueue)
            {
                bluetoothInputQueue.clear();
            }

            // Close the bluetooth IO streams
            try
            {
                if(bluetoothInputStream != null)
                    bluetoothInputStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error closing existing input stream " + e.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_input_stream, e.getLocalizedMessage()));
            }
            finally
            {
                bluetoothInputStream = null;
            }

            try
            {
                if(bluetoothOutputStream != null)
                    bluetoothOutputStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error closing existing output stream " + e.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_output_stream, e.getLocalizedMessage()));
            }
            finally
            {
                bluetoothOutputStream = null;
            }
        }

        /**
         * Full teardown: clears the flag first, then the queues and streams, then closes the
         * socket after a one-second pause. Nulling bluetoothSocket makes the same or next tick
         * create a new socket if a device is still set.
         */
        private void cleanupBluetoothSocket()
        {
            Log.d(TAG, "Cleaning up Bluetooth Socket");
            cleanupSocketNecessary = false;
            cleanupBluetoothIO();
            try
            {
                if(bluetoothSocket != null)
                {
                    // Wait a second before closing the socket
                    try {Thread.sleep(1000L);} catch (InterruptedException e) {}
                    bluetoothSocket.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error closing existing socket " + e.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_socket, e.getLocalizedMessage()));
            }
            finally
            {
                bluetoothSocket = null;
            }
        }

        /**
         * Tick order matters: obtain the adapter, tear down if flagged, update the receive rate,
         * resolve a pending name, then either stop (no device) or advance the connection. Cleanup
         * runs before socket creation, so a flagged socket is replaced within the same tick.
         */
        @Override
        protected void task()
        {
            if(bluetoothManager == null)
                bluetoothManager = (BluetoothManager) StaticApp.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

            if((bluetoothManager != null) && (bluetoothAdapter == null))
                bluetoothAdapter = bluetoothManager.getAdapter();

            // Clean up the socket if something went wrong
            if(cleanupSocketNecessary)
                cleanupBluetoothSocket();

            // Bytes/sec
            long now = System.currentTimeMillis();
            // Example: 1500 bytes counted over 1200 ms gives 1500 * 1000 / 1200 = 1250 bytes/s. On
            // the first tick samplingStartTime is 0, so the elapsed time is huge and the first
            // rate is close to zero.
            if(now-samplingStartTime > samplingPeriod)
            {
                bytesReceivedPerSecond = ((float)numBytesReadDuringSamplingTime)*1000.0F / (float)(now - samplingStartTime);
                samplingStartTime = now;
                numBytesReadDuringSamplingTime = 0;
            }

            // Get desired bluetooth device name (if available)
            String bluetoothDeviceName = desiredBluetoothDevicesName;
            // Only bonded devices are searched. The first whose name matches exactly is applied
            // through setBluetoothDevice, which also clears the queues and flags the old socket
            // for cleanup.
            if((bluetoothDeviceName != null) && (bluetoothAdapter != null))
            {
                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();

                for(BluetoothDevice testDevice : bluetoothDevices)
                {
                    if(bluetoothDeviceName.equals(BluetoothConnectionManager.getDeviceName(testDevice)))
                    {
                        setBluetoothDevice(testDevice);
                        break;
                    }
                }

                desiredBluetoothDevicesName = null; // Try only once per call to setBluetoothDeviceFromName
            }

            // If no device set
            if( (bluetoothDevice == null) && (desiredBluetoothDevicesName == null) )
            {
                // Reached when no device is set and no name is pending, including after a name
                // lookup found no match.
                Log.e(TAG, "Cleaning up");
                cleanupBluetoothSocket();
                ManageBluetoothConnectionTask.this.stop();
            }
            else if(bluetoothDevice != null)  // If a device IS set, then proceed with handling it
            {
                // Create socket if it doesn't exist
                if(bluetoothSocket == null)
                {
                    try
                    {
                        // Creating the socket does not connect it; connecting happens below in the
                        // same tick.
                        bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);

                        Log.d(TAG, "Successfully created socket");
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Error creating bluetooth socket: " + e.getLocalizedMessage());
                        setStatus(StaticApp.getStr(R.string.bt_error_creating_socket, e.getLocalizedMessage()));
                    }
                }

                // Connect socket if it isn't connected
                if(bluetoothSocket != null)
                {
                    if(!bluetoothSocket.isConnected())
                    {
                        try
                        {
                            Log.d(TAG, "Attempting to connect socket...");
                            setStatus(StaticApp.getStr(R.string.bt_attempting_to_connect_socket));

                            // An ongoing discovery scan slows connection attempts, so it is
                            // cancelled first.
                            if(bluetoothAdapter != null)
                                bluetoothAdapter.cancelDiscovery();

                            // Blocks until connected or failed. The watchdog times from the last
                            // feed, so a connect taking over 3 s gets the socket closed under it.
                            bluetoothSocket.connect();
                            Log.d(TAG, "Successfully connected socket");
                        }
                        catch (IOException e)
                        {
                            // The socket is kept on failure, so the next tick retries connect on
                            // the same socket.
                            Log.e(TAG, "Error connecting bluetooth socket: " + e.getLocalizedMessage());
                            setStatus(StaticApp.getStr(R.string.bt_error_connecting_socket, e.getLocalizedMessage()));
                            cleanupBluetoothIO(); // Something went wrong so ensure the IO streams get recreated
                        }
                    }

                    if(bluetoothSocket.isConnected()) // can be true after connect is run OR if it already was connected
                    {
                        // Create input stream if it doesn't exist and read bytes if it does
                        if(bluetoothInputStream == null)
                        {
                            try
                            {
                                // The input stream is opened on one tick, and reads start only on
                                // the following tick.
                                bluetoothInputStream = bluetoothSocket.getInputStream();
                                Log.d(TAG, "Successfully created input stream");
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Error creating input stream: " + e.getLocalizedMessage());
                                setStatus(StaticApp.getStr(R.string.bt_error_creating_input_stream, e.getLocalizedMessage()));
                            }
                        }
                        else
                        {
                            // See if we have bytes to read
                            int numBytesRead = 0;
                            try
                            {
                                // Blocks until data arrives. Any read that does not throw feeds
                                // the watchdog, except -1 at end of stream, which flags cleanup.
                                numBytesRead = bluetoothInputStream.read(buffer, 0, buffer.length);
                                if(numBytesRead < 0)
                                    cleanupSocketNecessary = true;
                                else
                                    lastTimeWatchdogFed = System.currentTimeMillis();
                            }
                            catch (IOException e)
                            {
                                // This includes the exception a blocked read gets when the
                                // watchdog closes the socket; teardown happens at the start of the
                                // next tick.
                                cleanupSocketNecessary = true;
                            }

                            // If so, add them to the input queue
                            if(numBytesRead > 0)
                            {
                                // Copy the bytes we read into a new buffer so buffer can be reused
                                byte[] bytes = new byte[numBytesRead];
                                // Copies only the bytes actually read; for example, a 7-byte read
                                // queues a 7-byte array.
                                for(int i=0; i < numBytesRead; i++)
                                    bytes[i] = buffer[i];

                                synchronized (bluetoothInputQueue)
                                {
                                    bluetoothInputQueue.add(bytes);
                                }

                                // Counted only for positive reads and reset by the
                                // bytes-per-second calculation above.
                                numBytesReadDuringSamplingTime += numBytesRead;
                            }
                        }

                        // Create output stream if it doesn't exist
                        if(bluetoothOutputStream == null)
                        {
                            try
                            {
                                bluetoothOutputStream = bluetoothSocket.getOutputStream();
                                Log.d(TAG, "Successfully created output stream");
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Error creating output stream: " + e.getLocalizedMessage());
                                setStatus(StaticApp.getStr(R.string.bt_error_creating_output_stream, e.getLocalizedMessage()));
                            }
                        }
                    }
                }
            }
        }

        /**
         * While an output stream exists, each tick drains the entire outgoing queue. While
         * disconnected, queued bytes wait until a cleanup clears them.
         */
        private class OutputBluetoothBytesTask extends AsyncTask
        {
            OutputBluetoothBytesTask()
            {
                super(50); // 20 hz
            }

            @Override
            protected void task()
            {
                // A local copy so a concurrent cleanup cannot swap or null the stream mid-loop.
                OutputStream capOutputStream = bluetoothOutputStream;
                if(capOutputStream != null)
                {
                    // Get the next array to write if any
                    ByteArrayAndLength bytes = null;
                    synchronized (bluetoothOutputQueue)
                    {
                        try
                        {
                            // removeFirst throws on an empty list, which here just means there is
                            // nothing to send.
                            bytes = bluetoothOutputQueue.removeFirst();
                        }
                        catch (NoSuchElementException e)
                        {

                        }
                    }

                    while(bytes != null)
                    {
                        try
                        {
                            // Writes offsetAfterLast - offset bytes starting at offset in the
                            // queued array.
                            capOutputStream.write(bytes.array, bytes.offset, bytes.offsetAfterLast-bytes.offset);
                            // Successful writes, like reads, keep the watchdog from closing the
                            // socket.
                            lastTimeWatchdogFed = System.currentTimeMillis();

                            // Try to get another array to write
                            bytes = null;
                            synchronized (bluetoothOutputQueue)
                            {
                                try
                                {
                                    bytes = bluetoothOutputQueue.removeFirst();
                                }
                                catch (NoSuchElementException e)
                                {

                                }
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "Error writing to output stream: " + e.getLocalizedMessage());
                            setStatus(StaticApp.getStr(R.string.bt_error_writing_to_output_stream, e.getLocalizedMessage()));
                            // The array that failed was already removed and is not requeued. The
                            // rest stay queued until the cleanup clears them.
                            cleanupSocketNecessary = true;

                            // Stop writing
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Time of the last successful read or write, or of a start or watchdog reset. It is
         * written by three tasks and read by the watchdog.
         */
        private long lastTimeWatchdogFed = 0;
        private class BluetoothWatchdogTask extends AsyncTask // closes the socket when nothing was read or written for 3 seconds
        {
            BluetoothWatchdogTask()
            {
                super(50); // 20 hz
            }

            @Override
            protected void task()
            {
                BluetoothSocket capSocket = bluetoothSocket;
                // Checked each tick; for example, a socket with no traffic since 3001 ms ago is
                // closed.
                if( (capSocket != null) && (System.currentTimeMillis()-lastTimeWatchdogFed > 3000L) )
                {
                    try
                    {
                        // Closing here also aborts a blocked read or connect in the main task. The
                        // rest of the teardown is left to the main task through the flag.
                        capSocket.close();
                        cleanupSocketNecessary = true;
                        // Resetting the timestamp gives the rebuilt connection a fresh 3 seconds
                        // before the watchdog can fire again.
                        lastTimeWatchdogFed = System.currentTimeMillis();
                        Log.e(TAG, "Watchdog timer is closing BT socket");
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Exception when watchdog closed bluetooth socket: " + e.getLocalizedMessage());
                    }
                }
            }
        }

        /**
         * Both helper tasks are created with the connection task and follow its lifecycle through
         * the overridden start and stop.
         */
        OutputBluetoothBytesTask outputBluetoothBytesTask = new OutputBluetoothBytesTask();
        BluetoothWatchdogTask bluetoothWatchdogTask = new BluetoothWatchdogTask();

        /**
         * The timestamp is reset before the watchdog starts, so a stale value cannot close a
         * freshly created socket right away.
         */
        @Override
        public void start()
        {
            super.start();
            outputBluetoothBytesTask.start();

            lastTimeWatchdogFed = System.currentTimeMillis();
            bluetoothWatchdogTask.start();
        }

        /**
         * Stops all three tasks but does not close the socket or streams itself.
         */
        @Override
        public void stop()
        {
            super.stop();
            outputBluetoothBytesTask.stop();

            bluetoothWatchdogTask.stop();
        }
    }

    private void unpairDevice(BluetoothDevice device)
    {
        try
        {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        }
        catch (Exception e)
        {
            Log.e("Ignis", e.getMessage());
        }
    }
}
