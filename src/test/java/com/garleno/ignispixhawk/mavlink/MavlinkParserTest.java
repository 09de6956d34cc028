/*
 * Feeds packets encoded by the dronefleet MAVLink library into a CircularByteBuffer and checks
 * what MavLinkProtocol.parsePacket returns and decodes. The encode helper sends one payload, with
 * system and component ids 1, through a MavlinkConnection whose output is captured. The tests
 * cover leading noise, version 1 and version 2 framing, a packet split across two adds, and a bad
 * checksum.
 */
package com.garleno.ignispixhawk.mavlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garleno.sharedlibrary.CircularByteBuffer;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.common.GlobalPositionInt;
import io.dronefleet.mavlink.common.RcChannels;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The parser's rules the drone links rest on, against packets a MAVLink library encodes. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class MavlinkParserTest {
    private static byte[] encode(boolean version2, Object payload) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MavlinkConnection connection = MavlinkConnection.create(new ByteArrayInputStream(new byte[0]), out);
        if (version2) connection.send2(1, 1, payload);
        else connection.send1(1, 1, payload);
        return out.toByteArray();
    }

    @Test
    public void readsVersionOneAndTwoPacketsAndSkipsNoise() throws Exception {
        MavLinkProtocol parser = new MavLinkProtocol();
        CircularByteBuffer buffer = new CircularByteBuffer(4096);
        buffer.add(new byte[]{1, 2, 3});
        buffer.add(encode(false, GlobalPositionInt.builder().lat(455000000).lon(-736000000).relativeAlt(12000).build()));
        buffer.add(encode(true, RcChannels.builder().chan3Raw(1800).build()));
        // The result is the message id, 33 for GLOBAL_POSITION_INT, found past three noise bytes;
        // the test removes totalPacketLength bytes before parsing again.
        assertEquals(33, parser.parsePacket(buffer));
        // lat sits at payload offset 4, after the 4-byte time_boot_ms field.
        assertEquals(455000000, parser.payload.getS32LE(4));
        buffer.removeFirstBytes(parser.totalPacketLength);
        assertEquals(65, parser.parsePacket(buffer));
        // MAVLink 2 drops trailing zero bytes; the parser gives them back as zeros
        assertEquals(1800, parser.payload.getU16LE(8));
        // Offset 20 is chan9, inside the tail that was cut because only chan3 was non-zero.
        assertEquals(0, parser.payload.getU16LE(20));
    }

    @Test
    public void waitsForTheRestOfASplitPacketAndRejectsABadChecksum() throws Exception {
        MavLinkProtocol parser = new MavLinkProtocol();
        CircularByteBuffer buffer = new CircularByteBuffer(4096);
        byte[] packet = encode(true, GlobalPositionInt.builder().lat(1).build());
        buffer.add(packet, 0, 10);
        // With only 10 bytes buffered the result is negative, meaning the parser is waiting for
        // more bytes.
        assertTrue(parser.parsePacket(buffer) < 0);
        buffer.add(packet, 10, packet.length);
        assertEquals(33, parser.parsePacket(buffer));
        buffer.removeFirstBytes(parser.totalPacketLength);

        byte[] corrupt = encode(false, GlobalPositionInt.builder().lat(2).build());
        // Flipping bits in the last byte breaks the version 1 checksum.
        corrupt[corrupt.length - 1] ^= 0x55;
        buffer.add(corrupt);
        buffer.add(encode(false, RcChannels.builder().build()));
        // The corrupt packet is passed over and the next one is read
        assertEquals(65, parser.parsePacket(buffer));
    }
}
