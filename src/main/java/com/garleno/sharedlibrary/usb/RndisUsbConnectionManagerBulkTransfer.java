/*
 * Finds the USB device named in preferences, opens it as an RNDIS network adapter, and carries UDP
 * datagrams to and from it inside Ethernet frames wrapped in RNDIS packet messages. ManageTask,
 * started by the constructor, matches the device on each run, closes a connection that no longer
 * fits, opens and initializes a new one, and starts ReadTask and WriteTask while connectionError
 * is 0. sendBytes builds complete messages and queues them under the outputQueue lock, and
 * WriteTask drains that queue with bulk transfers. ReadTask splits each bulk read into packet
 * messages and appends UDP payloads to receivedDataBytes. The connection, endpoints and
 * connectionError are fields shared by all three tasks.
 */
package com.garleno.sharedlibrary.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Talks RNDIS (Ethernet over USB) to the USB device chosen as the drone link (connection type 6)
 * and carries MAVLink as UDP over IPv4 inside RNDIS packet messages. Received UDP payloads land in
 * receivedDataBytes. connectionError: 0 connected, 1 waiting for permission, 2 cannot claim,
 * 3 cannot open, 4 no such device.
 */
public class RndisUsbConnectionManagerBulkTransfer {
    private static final int RNDIS_PACKET_MSG = 0x00000001;
    private static final int RNDIS_INITIALIZE_MSG = 0x00000002;
    private static final int RNDIS_SET_MSG = 0x00000005;
    /**
     * Offered as the maximum transfer size in the initialize message and also used as the size of
     * ReadTask's bulk-read buffer.
     */
    private static final int RNDIS_MAX_TRANSFER_SIZE = 16384;
    /**
     * The NDIS directed, multicast and broadcast bits ORed together (1 | 2 | 8), written as the
     * adapter's packet filter.
     */
    private static final int NDIS_PACKET_TYPE_DIRECTED_MULTICAST_BROADCAST = 0x0B;

    private UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    /**
     * Set together with usbDeviceConnection in open() and cleared with it in close(), so non-null
     * means a claimed connection exists.
     */
    private UsbDevice openDevice = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbInterface controlInterface = null;
    private UsbInterface dataInterface = null;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    /**
     * Starts at 4 because no device has been matched until ManageTask first runs.
     */
    public int connectionError = 4;
    public long lastRndisResult = 0;
    /**
     * Incremented once per control message sent.
     */
    public int nextRndisRequestId = 1;
    public long numBytesTransmitted = 0;
    public long numBytesReceived = 0;
    /**
     * Time of the last permission request, used to space requests at least 10 seconds apart.
     */
    private long lastTimeRequestedPermission = 0;
    /**
     * IPv4 identification field; the short wraps from 32767 to -32768, which on the wire is 0x7FFF
     * followed by 0x8000.
     */
    private short nextIpId = 0;

    /**
     * Filled only by ReadTask with UDP payload bytes, never with headers.
     */
    public final CircularByteBuffer receivedDataBytes = new CircularByteBuffer(10000);
    /**
     * Guarded by its own monitor, so sendBytes may run on any thread while WriteTask drains it.
     */
    private final LinkedList<ByteArrayAndLength> outputQueue = new LinkedList<>();

    private final ManageTask manageTask = new ManageTask();
    private final ReadTask readTask = new ReadTask();
    private final WriteTask writeTask = new WriteTask();

    public RndisUsbConnectionManagerBulkTransfer() {
        manageTask.start();
    }

    public static String longErrorToString(long status) {
        // The cast lets the int case labels match: 0xC0000001L becomes the negative int that the
        // literal 0xC0000001 also denotes.
        switch ((int) status) {
            case 0x00000000: return "RNDIS_STATUS_SUCCESS";
            case 0xC0000001: return "RNDIS_STATUS_FAILURE";
            case 0xC0010015: return "RNDIS_STATUS_INVALID_DATA";
            case 0xC00000BB: return "RNDIS_STATUS_NOT_SUPPORTED";
            case 0x4001000B: return "RNDIS_STATUS_MEDIA_CONNECT";
            case 0x4001000C: return "RNDIS_STATUS_MEDIA_DISCONNECT";
            // Masking prints the unsigned 32-bit value rather than a sign-extended 64-bit one.
            default: return "RNDIS status 0x" + Long.toHexString(status & 0xffffffffL);
        }
    }

    /**
     * Queues one UDP datagram from ip1:port1 to ip2:port2 (IPv4 addresses as big-endian ints).
     */
    public void sendBytes(byte[] buf, int offset, int length, int ip1, int ip2, int port1, int port2) {
        // Sizes nest as UDP (8-byte header), IPv4 (20) and Ethernet (14); a 10-byte payload gives
        // 18, 38 and 52, and the whole message is 96 bytes.
        int udpLength = 8 + length;
        int ipLength = 20 + udpLength;
        int frameLength = 14 + ipLength;
        ByteBuffer b = ByteBuffer.allocate(44 + frameLength).order(ByteOrder.LITTLE_ENDIAN);
        // RNDIS packet header: message type, total message length, data offset 36 counted from
        // that field at byte 8 (so the frame starts at byte 44), and frame length.
        b.putInt(RNDIS_PACKET_MSG).putInt(44 + frameLength).putInt(36).putInt(frameLength);
        // Out-of-band and per-packet-info offsets and lengths plus reserved fields, all zero;
        // together with the four ints above the header is 44 bytes.
        for (int i = 0; i < 7; i++) b.putInt(0);
        // Everything after the RNDIS header is in network byte order.
        b.order(ByteOrder.BIG_ENDIAN);
        // Ethernet: broadcast destination, locally administered source address, IPv4
        b.put(new byte[]{-1, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 1}).putShort((short) 0x0800);
        // Remembered so the checksum can be computed over the IPv4 header and patched in
        // afterwards.
        int ipStart = b.position();
        // Version 4 with a 5-word (20-byte) header, total length, identification, don't-fragment
        // flag, TTL 64, protocol 17 (UDP), checksum 0 for now, then source and destination.
        b.put((byte) 0x45).put((byte) 0).putShort((short) ipLength).putShort(nextIpId++).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 17).putShort((short) 0).putInt(ip1).putInt(ip2);
        int sum = 0;
        // One's-complement sum of the ten header words, with the checksum field still 0; carries
        // are folded back, e.g. 0x1A3F5 becomes 0xA3F5 + 1 = 0xA3F6.
        for (int i = ipStart; i < ipStart + 20; i += 2) sum += b.getShort(i) & 0xffff;
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        // The complement goes into the checksum field at header byte 10.
        b.putShort(ipStart + 10, (short) ~sum);
        // UDP, checksum 0 (none)
        b.putShort((short) port1).putShort((short) port2).putShort((short) udpLength).putShort((short) 0);
        b.put(buf, offset, length);
        synchronized (outputQueue) {
            // The backing array holds exactly one message, since its capacity equals the RNDIS
            // message length written above.
            outputQueue.add(new ByteArrayAndLength(b.array(), 0, b.capacity()));
        }
    }

    /**
     * Sends one RNDIS control message and reads its completion; returns the completion status.
     */
    private long control(UsbDeviceConnection connection, int type, byte[] body) {
        // Each control message takes the next request id.
        int requestId = nextRndisRequestId++;
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).putInt(12 + body.length).putInt(requestId).put(body);
        // CDC send-encapsulated-command (request 0x00), addressed to the control interface, with a
        // one-second timeout.
        connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, 0x00, 0, controlInterface.getId(), b.array(), b.capacity(), 1000);
        byte[] response = new byte[1024];
        // CDC get-encapsulated-response (request 0x01) reads the completion message into a
        // 1024-byte buffer.
        int n = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 0x01, 0, controlInterface.getId(), response, response.length, 1000);
        // A response shorter than the 16 bytes needed to reach the status field, including a
        // failed transfer's negative count, is reported as RNDIS_STATUS_FAILURE.
        if (n < 16) return 0xC0000001L;
        // The completion's status field sits at byte 12, after type, length and request id, and is
        // returned unsigned.
        return ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN).getInt(12) & 0xffffffffL;
    }

    private class ManageTask extends AsyncTask {
        ManageTask() {
            super(50);
        }

        @Override
        protected void task() {
            UsbDevice wanted = null;
            // Devices are searched only for connection type 6; for any other type wanted stays
            // null and any open device gets closed below.
            if (StaticApp.getInstance().preferences.getPixhawkDeviceConnectionType() == 6) {
                if (usbManager == null) usbManager = (UsbManager) StaticApp.getContext().getSystemService(Context.USB_SERVICE);
                if (usbManager != null && usbManager.getDeviceList() != null) {
                    for (UsbDevice device : usbManager.getDeviceList().values()) {
                        // Devices without a product name are matched as "USB Product ID n"; if
                        // several devices match, the last one listed wins.
                        String name = device.getProductName() != null ? device.getProductName() : "USB Product ID " + device.getProductId();
                        if (name.equals(StaticApp.getInstance().preferences.getPixhawkDeviceName())) wanted = device;
                    }
                }
            }
            // usbDevice set to null by the caller disconnects
            if (openDevice != null && (usbDevice == null || wanted == null || !wanted.getDeviceName().equals(openDevice.getDeviceName()))) {
                // Closes when the caller cleared usbDevice, when no device matches, or when the
                // match is a different device node than the one open.
                close();
            }
            if (wanted == null) {
                usbDevice = null;
                connectionError = 4;
                return;
            }
            usbDevice = wanted;
            // A failed open leaves openDevice null, so the next run tries again.
            if (openDevice == null) open(wanted);
            // The I/O tasks are started on every run while connected, not only on the run that
            // opened the device.
            if (connectionError == 0) {
                readTask.start();
                writeTask.start();
            }
        }

        private void open(UsbDevice device) {
            // Cleared first so endpoints from a previous device cannot survive a search that finds
            // none.
            controlInterface = null;
            dataInterface = null;
            endpointIn = null;
            endpointOut = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // The CDC data interface carries the bulk endpoints; if several exist, the last
                // one wins, and the first interface of any other class becomes the control
                // interface.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    for (int k = 0; k < usbInterface.getEndpointCount(); k++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                        // Only bulk endpoints are taken; interrupt or other endpoints on the data
                        // interface are skipped.
                        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
                        else endpointOut = endpoint;
                    }
                    dataInterface = usbInterface;
                } else if (controlInterface == null) {
                    controlInterface = usbInterface;
                }
            }
            // A device without the full RNDIS layout reports 4, the same as no device.
            if (controlInterface == null || dataInterface == null || endpointIn == null || endpointOut == null) {
                connectionError = 4;
                return;
            }
            // openDevice returns null both without permission and when opening fails;
            // hasPermission tells the two apart.
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                if (usbManager.hasPermission(device)) {
                    connectionError = 3;
                } else {
                    // A request is made only if none is pending (status not already 1) and more
                    // than 10 seconds have passed, so a refused dialog is not re-shown on every
                    // run.
                    if (connectionError != 1 && System.currentTimeMillis() - lastTimeRequestedPermission > 10000) {
                        usbManager.requestPermission(device, PendingIntent.getBroadcast(StaticApp.getContext(), 0, new Intent(StaticApp.getInstance().packageName + ".USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                        lastTimeRequestedPermission = System.currentTimeMillis();
                    }
                    connectionError = 1;
                }
                return;
            }
            // Both interfaces are force-claimed; if either claim fails the connection is closed
            // and status 2 is reported.
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                connection.close();
                connectionError = 2;
                return;
            }
            // Stored before the RNDIS handshake so that close() can release this connection even
            // if the handshake fails.
            usbDeviceConnection = connection;
            openDevice = device;
            // Major and minor version 1.0, then the largest transfer we take
            ByteBuffer init = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(0).putInt(RNDIS_MAX_TRANSFER_SIZE);
            lastRndisResult = control(connection, RNDIS_INITIALIZE_MSG, init.array());
            // The packet filter is set only after a successful initialize.
            if (lastRndisResult == 0) {
                // Set-message body: OID, buffer length 4, buffer offset 20 counted from the
                // request-id field (8 + 20 = byte 28 = 12-byte header + 16), and device handle 0.
                ByteBuffer filter = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(RNDIS_OIDs.OID_GEN_CURRENT_PACKET_FILTER).putInt(4).putInt(20).putInt(0);
                // The filter value follows the 16 fixed bytes, giving a 20-byte body.
                byte[] body = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(filter.array()).putInt(NDIS_PACKET_TYPE_DIRECTED_MULTICAST_BROADCAST).array();
                lastRndisResult = control(connection, RNDIS_SET_MSG, body);
            }
            // The link counts as connected whatever the two statuses were; lastRndisResult keeps
            // the last one.
            connectionError = 0;
        }

        private void close() {
            // The I/O tasks are stopped before the interfaces are released and the connection
            // closed.
            readTask.stop();
            writeTask.stop();
            if (usbDeviceConnection != null) {
                usbDeviceConnection.releaseInterface(dataInterface);
                usbDeviceConnection.releaseInterface(controlInterface);
                usbDeviceConnection.close();
            }
            usbDeviceConnection = null;
            openDevice = null;
            // After a close the state is 4 until the next successful open.
            connectionError = 4;
        }
    }

    private class WriteTask extends AsyncTask {
        WriteTask() {
            super(1);
        }

        @Override
        protected void task() {
            // Taken once per run; a close during the loop shows up through connectionError on the
            // next iteration.
            UsbDeviceConnection connection = usbDeviceConnection;
            while (true) {
                ByteArrayAndLength packet;
                synchronized (outputQueue) {
                    // While disconnected, queued messages are discarded instead of being sent
                    // after a later reconnect.
                    if (connection == null || connectionError != 0) {
                        outputQueue.clear();
                        return;
                    }
                    // Each run drains the queue and returns once it is empty.
                    if (outputQueue.isEmpty()) return;
                    packet = outputQueue.removeFirst();
                }
                // Timeout of 100 ms; a failed or partial transfer is not retried, and only bytes
                // actually sent, RNDIS header included, are counted.
                int n = connection.bulkTransfer(endpointOut, packet.array, packet.offset, packet.offsetAfterLast - packet.offset, 100);
                if (n > 0) numBytesTransmitted += n;
            }
        }
    }

    private class ReadTask extends AsyncTask {
        /**
         * Sized to the maximum transfer offered to the device during initialize.
         */
        private final byte[] buffer = new byte[RNDIS_MAX_TRANSFER_SIZE];

        ReadTask() {
            super(1);
        }

        @Override
        protected void task() {
            UsbDeviceConnection connection = usbDeviceConnection;
            if (connection == null || connectionError != 0) {
                // The task stops itself once the connection is gone; ManageTask starts it again
                // after a reconnect.
                stop();
                return;
            }
            int n = connection.bulkTransfer(endpointIn, buffer, 0, buffer.length, 100);
            // A failed read returns a negative count; clamping to 0 gives an empty view and skips
            // the loop.
            ByteBuffer b = ByteBuffer.wrap(buffer, 0, Math.max(n, 0)).order(ByteOrder.LITTLE_ENDIAN);
            // One transfer may hold several packet messages
            int messageStart = 0;
            // Each message needs at least its 44-byte header; a 96-byte message at 0 followed by
            // another at 96 is parsed as two.
            while (messageStart + 44 <= n) {
                int type = b.getInt(messageStart);
                int messageLength = b.getInt(messageStart + 4);
                // A length below 44 or past the data read stops parsing; the minimum of 44 also
                // guarantees the loop always advances.
                if (messageLength < 44 || messageStart + messageLength > n) break;
                if (type == RNDIS_PACKET_MSG) {
                    // The data offset is counted from its own field at byte 8, so the usual offset
                    // of 36 puts the frame at messageStart + 44.
                    int frameStart = messageStart + 8 + b.getInt(messageStart + 8);
                    int frameLength = b.getInt(messageStart + 12);
                    receiveFrame(frameStart, frameLength);
                }
                messageStart += messageLength;
            }
        }

        private void receiveFrame(int start, int length) {
            ByteBuffer f = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
            // 42 bytes is the smallest Ethernet, IPv4 and UDP header set (14 + 20 + 8); frames
            // must also carry the IPv4 ethertype.
            if (length < 42 || f.getShort(start + 12) != 0x0800) return;
            int ip = start + 14;
            // The header length comes from the IHL nibble, so headers with options (IHL above 5)
            // are skipped correctly.
            int headerLength = (buffer[ip] & 0x0f) * 4;
            // Only protocol 17, UDP, is kept; any address and port are accepted.
            if (buffer[ip + 9] != 17) return;
            int udp = ip + headerLength;
            // UDP length includes its own 8-byte header; a length field of 30 leaves 22 payload
            // bytes.
            int payloadLength = (f.getShort(udp + 4) & 0xffff) - 8;
            // Empty payloads and payloads running past the end of the frame are dropped.
            if (payloadLength <= 0 || udp + 8 + payloadLength > start + length) return;
            receivedDataBytes.add(buffer, udp + 8, udp + 8 + payloadLength);
            // Counts payload bytes only, whereas numBytesTransmitted counts whole RNDIS messages.
            numBytesReceived += payloadLength;
        }
    }
}
