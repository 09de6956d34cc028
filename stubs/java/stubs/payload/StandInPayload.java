// Stand-in for the payload boards the app drives, an Ignis sphere dropper or a water sampler (a
// device that cannot be had here). It reads the app's GarleNo command frames and answers with
// status frames from its own state. The stand-in drone relays the frames in ENCAPSULATED_DATA;
// a Bluetooth socket carries them as they are.
package stubs.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class StandInPayload {
    /** The status frame type each payload sends. */
    public static final int IGNIS = 5, WATER_SAMPLER = 0xA0;
    private static final int START = 0xDA;

    public final int kind;
    public boolean armed, dropping, pumping, full;
    public int dropCount, injectionAmount = 100;

    private int dropsLeft, sequence;
    private long lastDropAt, pumpingSince;
    private final int[] lastCounters = new int[32];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private volatile boolean running = true;

    public StandInPayload(int kind) {
        this.kind = kind;
    }

    /**
     * Serves a byte stream pair, such as a Bluetooth socket: reads commands as they come and
     * writes its status five times a second, until closed.
     */
    public StandInPayload stream(InputStream fromApp, OutputStream toApp) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n = fromApp.read(buffer); n >= 0 && running; n = fromApp.read(buffer)) receive(buffer, 0, n);
            } catch (IOException e) {
                // the connection ended
            }
        }, "stand-in payload");
        Thread writer = new Thread(() -> {
            try {
                while (running) {
                    toApp.write(status());
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the connection ended
            }
        }, "stand-in payload");
        for (Thread thread : new Thread[]{reader, writer}) {
            thread.setDaemon(true);
            thread.start();
        }
        return this;
    }

    public void close() {
        running = false;
    }

    /**
     * Fletcher-16 over bytes from..to-1, each XORed with 0xDA first.
     */
    static int checksum(byte[] bytes, int from, int to) {
        int sum1 = 0, sum2 = 0;
        for (int i = from; i < to; i++) {
            sum1 = (sum1 + ((bytes[i] ^ START) & 0xFF)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return (sum2 << 8) | sum1;
    }

    /**
     * Takes bytes as they arrive; a frame may come in pieces or several at once.
     */
    public synchronized void receive(byte[] bytes, int offset, int length) {
        pending.write(bytes, offset, length);
        byte[] buffer = pending.toByteArray();
        int at = 0;
        while (at < buffer.length) {
            int frameLength = at + 1 < buffer.length ? buffer[at + 1] & 0xFF : 0;
            if ((buffer[at] & 0xFF) != START || (at + 1 < buffer.length && frameLength < 6)) {
                at++;
            } else if (at + 1 >= buffer.length || at + frameLength > buffer.length) {
                break;
            } else if (checksum(buffer, at, at + frameLength - 2) != ((buffer[at + frameLength - 2] & 0xFF) << 8 | buffer[at + frameLength - 1] & 0xFF)) {
                at++;
            } else {
                apply(java.util.Arrays.copyOfRange(buffer, at, at + frameLength));
                at += frameLength;
            }
        }
        pending.reset();
        pending.write(buffer, at, buffer.length - at);
    }

    /**
     * A one-shot command is a counter that rose since the frame before.
     */
    private boolean given(byte[] frame, int index) {
        int count = frame[index] & 0xFF;
        boolean rose = count != 0 && count != lastCounters[index];
        lastCounters[index] = count;
        return rose;
    }

    private void apply(byte[] frame) {
        if ((frame[4] & 0xFF) == 1 && frame.length >= 23) { // Ignis command
            armed = (frame[5] & 1) != 0;
            if ((frame[7] & 0xFF) != 0xFF) injectionAmount = frame[7] & 0xFF;
            if (given(frame, 11)) dropping = false; // emergency release
            boolean dropGiven = given(frame, 19);
            if (dropGiven && armed) {
                dropping = true;
                dropsLeft = frame[9] & 0xFF;
                lastDropAt = System.currentTimeMillis();
            }
            if (given(frame, 20)) dropping = false;
        } else if ((frame[4] & 0xFF) == 0xA1 && frame.length >= 10) { // water sampler command
            if (given(frame, 6) && !full) {
                pumping = true;
                pumpingSince = System.currentTimeMillis();
            }
            if (given(frame, 7)) pumping = false;
        }
    }

    /**
     * The status frame for now: an Ignis drops one sphere every half second of its group; a
     * water sampler is full after pumping three seconds.
     */
    public synchronized byte[] status() {
        long now = System.currentTimeMillis();
        ByteBuffer frame;
        if (kind == IGNIS) {
            for (; dropping && armed && now - lastDropAt >= 500; lastDropAt += 500) {
                dropCount++;
                if (--dropsLeft <= 0) dropping = false;
            }
            frame = ByteBuffer.allocate(34);
            frame.putShort(6, (short) dropCount).put(14, (byte) 126).put(15, (byte) injectionAmount)
                    .put(16, (byte) (dropping ? 1 : 0)).put(21, (byte) 25);
        } else {
            if (pumping && now - pumpingSince >= 3000) {
                pumping = false;
                full = true;
            }
            frame = ByteBuffer.allocate(44);
            frame.putInt(5, (int) now).putInt(9, (int) now).putInt(19, 1850).putInt(23, 1013).putInt(27, 190).put(31, (byte) 80)
                    .putInt(38, 0x08 | (pumping ? 0x01 : 0) | (full ? 0x02 : 0));
        }
        byte[] bytes = frame.array();
        bytes[0] = (byte) START;
        bytes[1] = (byte) bytes.length;
        bytes[2] = (byte) sequence++;
        bytes[3] = 1;
        bytes[4] = (byte) kind;
        int sum = checksum(bytes, 0, bytes.length - 2);
        bytes[bytes.length - 2] = (byte) (sum >> 8);
        bytes[bytes.length - 1] = (byte) sum;
        return bytes;
    }
}
