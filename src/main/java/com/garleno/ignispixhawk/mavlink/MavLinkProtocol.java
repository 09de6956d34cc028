/*
 * Finds, checks and builds MavLink v1 and v2 frames held in CircularByteBuffer. parsePacket scans
 * a receive buffer for a start byte and reads the header. It then looks up the message's crc extra
 * value and verifies the checksum. If both pass, it copies the payload and the whole frame into
 * instance fields and reports the packet to communicationsTracker. Outgoing frames are built in
 * steps: addPacketHeader or addPacketHeader2 appends a header and returns where it starts, the
 * payload bytes are appended next, and addPacketTrailer reads that header back to append the
 * checksum. Tables indexed by id give crc extra values and names for messages and commands, and a
 * few higher ids are matched by explicit checks.
 */
package com.garleno.ignispixhawk.mavlink;

import android.util.Log;

import com.garleno.sharedlibrary.CircularByteBuffer;

/**
 * Methods and bookkeeping for parsing and building MavLink v1 and v2 packets.
 */
public class MavLinkProtocol
{
    // Each Mavlink message id has a crc extra value associated with it, which is mixed into the packet checksum.
    // Since the arrays of names and crc extra values are long, they are at the bottom.

    // MavLink checksum over buffer[start, stopb), finished with the message's crc extra value
    static private int CrcMavlink(CircularByteBuffer buffer, int start, int stopb, short crc_extra)
    {
        // CRC-16/MCRF4XX (X.25) as used by MavLink: start at 0xffff and fold in one byte per pass.
        // This overload reads through getU8, so start and stopb are indexes counted from the
        // buffer's front.
        int crc = 0xffff;
        for (int i=start; i<stopb; i+=1) {
            int tmp = (buffer.getU8(i) ^ (crc & 0xff));
            // Because & binds tighter than ^, only the shifted term is masked, so tmp stays within
            // 0..255.
            tmp = tmp ^ (tmp << 4) & 0xff;
            // With tmp at most 0xff, tmp << 8 is at most 0xff00, so crc stays a 16-bit value
            // between iterations.
            crc = (crc >> 8) ^ (tmp << 8) ^ ((tmp << 3) & 0xffff) ^ (tmp >> 4);
        }
        // finish CRC
        int tmp = (crc_extra ^ (crc & 0xff));
        // The crc extra byte is folded in like one more data byte. Masking with 0xf0 here gives
        // the same result as the 0xff mask in the loop, since the low four bits of tmp << 4 are
        // always zero.
        tmp = tmp ^ ((tmp << 4) & 0xf0);
        // The result fits in 16 bits (tmp << 3 is at most 0x7f8), so parsePacket can compare it
        // directly with the two-byte value read from the frame.
        crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
        return (crc);
    }

    // Same checksum over a plain byte array
    static private int CrcMavlink(byte buffer[], int start, int stopb, short crc_extra)
    {
        int crc = 0xffff;
        for (int i=start; i<stopb; i+=1) {
            // & 0xff turns Java's signed bytes into 0..255 before mixing, so this overload gives
            // the same result as the circular-buffer one for the same bytes and crc extra.
            int tmp = ((buffer[i] & 0xff) ^ (crc & 0xff));
            tmp = tmp ^ (((tmp << 4)) & 0xff);
            // The extra 0xffff mask on tmp << 8 changes nothing, because tmp is at most 0xff after
            // the line above.
            crc = (crc >> 8) ^ ((tmp << 8) & 0xffff) ^ (((tmp << 3) & 0xffff)) ^ (tmp >> 4);
        }
        // finish CRC
        int tmp = (crc_extra ^ (crc & 0xff));
        tmp = tmp ^ ((tmp << 4) & 0xf0);
        crc = ((crc >> 8) ^ (tmp<<8) ^ (tmp<<3) ^ (tmp>>4));
        return (crc);
    }

    //--------------------------------------------------------------------------
    /** Returns the CRC EXTRA sum for specific mavlink message type or -1 if msgId is not
     * in the list
     * @return crc extra value for specific, registered mavlink message type
     * or -1
     * */
    static public short crcExtraForMessageId(int msgId)
    {
        // Ids inside the table come straight from the array, where -1 marks an unsupported id; for
        // example, msgId 0 returns 50. Larger ids fall through to the explicit checks.
        if (msgId < crc_extra_for_message_id.length) {
            return crc_extra_for_message_id[msgId];
        }
        // Ids beyond the table are matched one by one. Any id not listed returns -1, which
        // parsePacket treats as an unrecognized message and skips past.
        if (msgId == 12900)
            return 114;  // OPEN_DRONE_ID_BASIC
        if (msgId == 12901)
            return 254;  // OPEN_DRONE_ID_LOCATION
        if (msgId == 12902)
            return 140;  // OPEN_DRONE_ID_AUTHENTICATION
        if (msgId == 12903)
            return 249;  // OPEN_DRONE_ID_SELF_ID
        if (msgId == 12904)
            return 77;  // OPEN_DRONE_ID_SYSTEM
        if (msgId == 12905)
            return 49;  // OPEN_DRONE_ID_OPERATOR_ID
        if (msgId == 12918)
            return 139;  // OPEN_DRONE_ID_ARM_STATUS
        return -1;
    }

    //--------------------------------------------------------------------------
    /** Returns the name of the MavLink message
     * @param msgId id of the Mavlink message
     * @return name of mavlink message, null if not recognized
     * */
    static public String messageName(int msgId)
    {
        // Same layout as crcExtraForMessageId: in-range ids index messageNames, which is null at
        // gaps (0 gives HEARTBEAT), and the same higher ids are named explicitly below.
        if (msgId < messageNames.length) {
            return messageNames[msgId];
        }
        if (msgId == 12900)
            return "OPEN_DRONE_ID_BASIC";
        if (msgId == 12901)
            return "OPEN_DRONE_ID_LOCATION";
        if (msgId == 12902)
            return "OPEN_DRONE_ID_AUTHENTICATION";
        if (msgId == 12903)
            return "OPEN_DRONE_ID_SELF_ID";
        if (msgId == 12904)
            return "OPEN_DRONE_ID_SYSTEM";
        if (msgId == 12905)
            return "OPEN_DRONE_ID_OPERATOR_ID";
        if (msgId == 12918)
            return "OPEN_DRONE_ID_ARM_STATUS";
        return null;
    }

    //--------------------------------------------------------------------------
    /** Returns the name of the MavLink command
     * @param commandId id of the Mavlink command
     * @return name of mavlink command, null if not recognized
     * */
    final static public String getCommandName(int commandId)
    {
        // Ids inside commandNames come from the table, for example 16 gives NAV_WAYPOINT. Beyond
        // it, the id is compared with explicit values in three groups (below 1000, below 10000,
        // everything higher), so each lookup scans only one group.
        if (commandId < commandNames.length)
            return commandNames[commandId];
        if (commandId < 1000)
        {
            if (commandId == 300) return "MISSION_START";
            if (commandId == 400) return "COMPONENT_ARM_DISARM";
            if (commandId == 401) return "RUN_PREARM_CHECKS";
            if (commandId == 405) return "ILLUMINATOR_ON_OFF";
            if (commandId == 410) return "GET_HOME_POSITION";
            if (commandId == 420) return "INJECT_FAILURE";
            if (commandId == 500) return "START_RX_PAIR";
            if (commandId == 510) return "GET_MESSAGE_INTERVAL";
            if (commandId == 511) return "SET_MESSAGE_INTERVAL";
            if (commandId == 512) return "REQUEST_MESSAGE";
            if (commandId == 519) return "REQUEST_PROTOCOL_VERSION";
            if (commandId == 520) return "REQUEST_AUTOPILOT_CAPABILITIES";
            if (commandId == 521) return "REQUEST_CAMERA_INFORMATION";
            if (commandId == 522) return "REQUEST_CAMERA_SETTINGS";
            if (commandId == 525) return "REQUEST_STORAGE_INFORMATION";
            if (commandId == 526) return "STORAGE_FORMAT";
            if (commandId == 527) return "REQUEST_CAMERA_CAPTURE_STATUS";
            if (commandId == 528) return "REQUEST_FLIGHT_INFORMATION";
            if (commandId == 529) return "RESET_CAMERA_SETTINGS";
            if (commandId == 530) return "SET_CAMERA_MODE";
            if (commandId == 531) return "SET_CAMERA_ZOOM";
            if (commandId == 532) return "SET_CAMERA_FOCUS";
            if (commandId == 533) return "SET_STORAGE_USAGE";
            if (commandId == 600) return "JUMP_TAG";
            if (commandId == 601) return "DO_JUMP_TAG";
        }
        else if (commandId < 10000)
        {
            if (commandId == 1000) return "DO_GIMBAL_MANAGER_PITCHYAW";
            if (commandId == 1001) return "DO_GIMBAL_MANAGER_CONFIGURE";
            if (commandId == 2000) return "IMAGE_START_CAPTURE";
            if (commandId == 2001) return "IMAGE_STOP_CAPTURE";
            if (commandId == 2002) return "REQUEST_CAMERA_IMAGE_CAPTURE";
            if (commandId == 2003) return "DO_TRIGGER_CONTROL";
            if (commandId == 2004) return "CAMERA_TRACK_POINT";
            if (commandId == 2005) return "CAMERA_TRACK_RECTANGLE";
            if (commandId == 2010) return "CAMERA_STOP_TRACKING";
            if (commandId == 2500) return "VIDEO_START_CAPTURE";
            if (commandId == 2501) return "VIDEO_STOP_CAPTURE";
            if (commandId == 2502) return "VIDEO_START_STREAMING";
            if (commandId == 2503) return "VIDEO_STOP_STREAMING";
            if (commandId == 2504) return "REQUEST_VIDEO_STREAM_INFORMATION";
            if (commandId == 2505) return "REQUEST_VIDEO_STREAM_STATUS";
            if (commandId == 2510) return "LOGGING_START";
            if (commandId == 2511) return "LOGGING_STOP";
            if (commandId == 2520) return "AIRFRAME_CONFIGURATION";
            if (commandId == 2600) return "CONTROL_HIGH_LATENCY";
            if (commandId == 2800) return "PANORAMA_CREATE";
            if (commandId == 3000) return "DO_VTOL_TRANSITION";
            if (commandId == 3001) return "ARM_AUTHORIZATION_REQUEST";
            if (commandId == 4000) return "SET_GUIDED_SUBMODE_STANDARD";
            if (commandId == 4001) return "SET_GUIDED_SUBMODE_CIRCLE";
            if (commandId == 4501) return "CONDITION_GATE";
            if (commandId == 5000) return "NAV_FENCE_RETURN_POINT";
            if (commandId == 5001) return "NAV_FENCE_POLYGON_VERTEX_INCLUSION";
            if (commandId == 5002) return "NAV_FENCE_POLYGON_VERTEX_EXCLUSION";
            if (commandId == 5003) return "NAV_FENCE_CIRCLE_INCLUSION";
            if (commandId == 5004) return "NAV_FENCE_CIRCLE_EXCLUSION";
            if (commandId == 5100) return "NAV_RALLY_POINT";
            if (commandId == 5200) return "UAVCAN_GET_NODE_INFO";
        }
        else
        {
            if (commandId == 10001) return "DO_ADSB_OUT_IDENT";
            if (commandId == 30001) return "PAYLOAD_PREPARE_DEPLOY";
            if (commandId == 30002) return "PAYLOAD_CONTROL_DEPLOY";
            if (commandId == 42006) return "FIXED_MAG_CAL_YAW";
            if (commandId == 42600) return "DO_WINCH";
            if (commandId == 31000) return "WAYPOINT_USER_1";
            if (commandId == 31001) return "WAYPOINT_USER_2";
            if (commandId == 31002) return "WAYPOINT_USER_3";
            if (commandId == 31003) return "WAYPOINT_USER_4";
            if (commandId == 31004) return "WAYPOINT_USER_5";
            if (commandId == 31005) return "SPATIAL_USER_1";
            if (commandId == 31006) return "SPATIAL_USER_2";
            if (commandId == 31007) return "SPATIAL_USER_3";
            if (commandId == 31008) return "SPATIAL_USER_4";
            if (commandId == 31009) return "SPATIAL_USER_5";
            if (commandId == 31010) return "USER_1";
            if (commandId == 31011) return "USER_2";
            if (commandId == 31012) return "USER_3";
            if (commandId == 31013) return "USER_4";
            if (commandId == 31014) return "USER_5";
        }
        return null;
    }

    //--------------------------------------------------------------------------
    /** parse the byte array to see if a full Mavlink packet can be built off of it
     * @param buffer MavLink message packet
     * @return     -1 if not enough bytes, -2 if the packet is not complete in the buffer yet, or message Id>=0
     * */
    public String parsingProblem = "Hasn't parsed anything yet";
    /**
     * Works in place on the receive buffer: leading bytes that are not a start byte are removed,
     * but an accepted frame is left in the buffer. A caller must therefore drop totalPacketLength
     * bytes before calling again, or the same frame comes back. The header fields are overwritten
     * as soon as a full header is present, before the id and checksum checks. parsingProblem keeps
     * the text of the last rejected frame.
     */
    public int parsePacket(CircularByteBuffer buffer)
    {
        // Stays 1 unless a 0xFD start byte is found, including when the buffer empties during the
        // search.
        int mavLinkVersion = 1;
        // Search for the mavlink frame header
        while (true) {
            // An empty buffer ends the search, and the size checks below then return -1.
            if (buffer.size() <= 0) {
                break;
            }
            // Peek at the next byte to see if the mavlink frame header
            int nextByte = buffer.getU8(0);
            // 254 (0xFE) starts a v1 frame and 253 (0xFD) a v2 frame. The byte is only peeked, so
            // it stays at index 0 for the header reads.
            if (nextByte == 254) {
                break;
            } else if (nextByte == 253) {
                mavLinkVersion = 2;
                break;
            }
            // No? Then remove this byte and try the next byte
            buffer.removeFirstByte();
        }
        // Check the buffer is big enough to hold a complete Mavlink header
        if (mavLinkVersion == 2 && buffer.size() < 12) {
            // 12 bytes is a v2 header (10) plus the 2-byte checksum with an empty payload; 8 is
            // the same for v1 (6 + 2). A v2 buffer of 12 or more bytes also passes the else-if,
            // since 12 is more than 8.
            return -1;   // Didn't find beginning of packet or header is incomplete
        } else if (buffer.size() < 8) {
            return -1;
        }

        // Offset of the payload from the start byte: 6 for v1, replaced by 10 for v2.
        int bufferPosition = 6;
        if (mavLinkVersion == 2) {
            // v2 layout: 0 start, 1 payload length, 2 and 3 flags, 4 sequence, 5 system, 6
            // component, and 7 to 9 the message id, low byte first.
            truncatedPayloadLength = buffer.getU8(1);
            sequenceNumber = buffer.getU8(1 + 3);
            systemId = buffer.getU8(1 + 4);
            componentId = buffer.getU8(1 + 5);
            // Example: bytes 0x4D 0x01 0x00 at offsets 7 to 9 give 77 + (1 << 8) = 333.
            messageId = buffer.getU8(1 + 6) + (buffer.getU8(1 + 7) << 8) + (buffer.getU8(1 + 8) << 16);
            bufferPosition = 10;

            // 10-byte header plus payload plus 2-byte checksum; a 9-byte payload gives 21.
            totalPacketLength = buffer.getU8(1) + 12;
        } else {
            // v1 layout: 0 start, 1 payload length, 2 sequence, 3 system, 4 component, 5 message
            // id. The id is a single byte here, so it never exceeds 255.
            truncatedPayloadLength = buffer.getU8(1);
            sequenceNumber = buffer.getU8(2);
            systemId = buffer.getU8(1 + 2);
            componentId = buffer.getU8(1 + 3);
            messageId = buffer.getU8(1 + 4);

            // 6-byte header plus 2-byte checksum; a 9-byte payload gives 17.
            totalPacketLength = buffer.getU8(1) + 8;
        }

        // Check that the message type is in the list
        short crcExtra = crcExtraForMessageId(messageId);
        // Without a crc extra value the checksum cannot be verified, so the start byte is treated
        // as a false match.
        if (crcExtra < 0) {
            parsingProblem = "Message Id: "+messageId+" is not recognized";
            Log.d("MAVLink", parsingProblem);
            // Remove first byte and search again for a new packet
            buffer.removeFirstByte();
            // Only the start byte is dropped, so a real start byte inside the rejected frame can
            // still be found. The result of the new search becomes this call's result.
            return parsePacket(buffer);
        }

        // check if packet is larger than buffer, return -2 for not large enough
        if (totalPacketLength > buffer.size()) {
            // The header is valid but the rest of the frame has not arrived. Nothing is removed,
            // so a later call reads the same header again once more bytes are added.
            return -2;
        }

        // Verify CRC
        int deliveredCRC = buffer.getU16LE(totalPacketLength - 2); // last thing in frame is 2 byte crc
        final int calculatedCRC = CrcMavlink(buffer, 1, totalPacketLength - 2, crcExtra); // don't include start byte or crc in checksum
        if (deliveredCRC != calculatedCRC) { // Crc error
            // Builds text of the form "Crc error. Expected XXXX but calculated YYYY over" and then
            // every frame byte in hex. Each checksum is written as four digits, taking nibbles
            // from the top down.
            StringBuilder desc = new StringBuilder();
            desc.append("Crc error. Expected ");
            desc.append(hexToAscii[(deliveredCRC >> 12) & 0xf]);
            desc.append(hexToAscii[(deliveredCRC >> 8) & 0xf]);
            desc.append(hexToAscii[(deliveredCRC >> 4) & 0xf]);
            desc.append(hexToAscii[(deliveredCRC >> 0) & 0xf]);
            desc.append(" but calculated ");
            desc.append(hexToAscii[(calculatedCRC >> 12) & 0xf]);
            desc.append(hexToAscii[(calculatedCRC >> 8) & 0xf]);
            desc.append(hexToAscii[(calculatedCRC >> 4) & 0xf]);
            desc.append(hexToAscii[(calculatedCRC >> 0) & 0xf]);
            desc.append(" over ");
            // getU8 gives 0..255, so b >> 4 and b & 15 are both valid hexToAscii indexes.
            for (int i=0; i<totalPacketLength; i+=1) {
                final int b = buffer.getU8(i);
                desc.append(hexToAscii[b >> 4]);
                desc.append(hexToAscii[b & 15]);
                desc.append(" ");
            }
            parsingProblem = desc.toString();
            Log.d("MAVLink", parsingProblem);
            // Remove first byte and search again for a packet
            buffer.removeFirstByte();
            // Resynchronizes as in the unknown-id case: a corrupted frame loses only its start
            // byte.
            return parsePacket(buffer);
        }

        // These stay 0 for messages whose payload is not read for command or target fields below.
        int targetSystemId = 0;
        int targetComponentId = 0;
        int commandId = 0;
        // Per messageNames, 75 and 76 are COMMAND_INT and COMMAND_LONG. Both are read with the
        // command id as a little-endian 16-bit value at payload offset 28, and the target system
        // and component at 30 and 31.
        if (messageId == 75 || messageId == 76) {
            commandId = buffer.getU16LE(bufferPosition + 28);
            targetSystemId = buffer.getU8(bufferPosition + 30);
            targetComponentId = buffer.getU8(bufferPosition + 31);
        } else if (messageId == 77) {
            // 77 (COMMAND_ACK) starts its payload with the command id.
            commandId = buffer.getU16LE(bufferPosition + 0);
        } else if (messageId == 23) {
            // 23 (PARAM_SET) has its target system and component at payload offsets 4 and 5.
            targetSystemId = buffer.getU8(bufferPosition + 4);
            targetComponentId = buffer.getU8(bufferPosition + 5);
        } else if (messageId == 20 || messageId == 320) {
            // 20 (PARAM_REQUEST_READ) and 320 (PARAM_EXT_REQUEST_READ) have their targets at
            // payload offsets 2 and 3.
            targetSystemId = buffer.getU8(bufferPosition + 2);
            targetComponentId = buffer.getU8(bufferPosition + 3);
        } else if (messageId == 323) {
            // 323 (PARAM_EXT_SET) starts its payload with the target system and component.
            targetSystemId = buffer.getU8(bufferPosition + 0);
            targetComponentId = buffer.getU8(bufferPosition + 1);
        } else if (messageId == 248 || (messageId == 131 && systemId == 255 && componentId == 190)) {
            // For 248 (V2_EXTENSION), and for 131 only when the sender is system 255 component
            // 190, the first two payload bytes are recorded as commandId.
            commandId = buffer.getU16LE(bufferPosition + 0);
        }
        // Record this packet with the communications tracker
        communicationsTracker.updateSequenceNumberTracker(systemId, componentId, sequenceNumber,
                messageId, commandId, targetSystemId, targetComponentId, totalPacketLength);

        // Copy the packet to the buffers of this class for easy access
        int i;
        // Payload bytes start right after the header, at bufferPosition.
        for (i=0; i<truncatedPayloadLength; i+=1) {
            payload.rawBuffer[i] = buffer.get(bufferPosition + i);
        }
        // MavLink v2 senders drop trailing zero bytes from the payload. Zero-filling the rest
        // restores them, so fields can be read at fixed offsets, and it also clears bytes left
        // over from a longer earlier packet.
        for (; i<payload.rawBuffer.length; i+=1) {
            payload.rawBuffer[i] = 0;   // pad the end with zeros
        }
        // The whole frame, start byte and checksum included, is at most 10 + 255 + 2 = 267 bytes,
        // which fits in completePacket's 280.
        for (i=0; i<totalPacketLength; i+=1) {
            completePacket[i] = buffer.get(i);
        }
        return messageId;
    }

    //--------------------------------------------------------------------------
    /** Adds a packet header to the buffer
     * @param messageId messageId corresponding to the message
     * @param payload size of the message
     * @param pktBuffer Buffer to which the header will be added
     * @return     position in the buffer where the packet starts
     * */
    public int        thisSystemId = 218;
    /**
     * Together with thisSystemId, this is the sender id written into every header built by the
     * instance header methods; the static overloads take their own ids.
     */
    public int      thisComponentId = 0;
    /**
     * Shared by addPacketHeader and addPacketHeader2 and advanced by one per header. As a Java
     * byte it wraps from 127 to -128, whose bit pattern 0x80 continues the on-wire count, and from
     * -1 (0xFF) back to 0.
     */
    public byte nextPacketSequenceNum = 0;
    /**
     * Appends a 6-byte v1 header, where payload is the payload length in bytes. The returned index
     * must be passed to addPacketTrailer once the payload bytes have been appended.
     */
    protected int addPacketHeader(int messageId, int payload, CircularByteBuffer pktBuffer)
    {
        // The header goes at the end of the buffer, so the current size is the index of its start
        // byte counted from the front.
        final int packetStart  = pktBuffer.size();
        pktBuffer.addInt8(0xfe);    // Start of Frame
        pktBuffer.addInt8(payload);
        pktBuffer.add(nextPacketSequenceNum); // Arbitrary counter
        pktBuffer.addInt8(thisSystemId);
        pktBuffer.addInt8(thisComponentId);
        pktBuffer.addInt8(messageId);
        nextPacketSequenceNum += 1;
        return packetStart;
    }
    /**
     * Stateless v1 variant: the caller supplies the sequence number and ids, and
     * nextPacketSequenceNum is not advanced.
     */
    static int addPacketHeader(int messageId, int payloadLength, int packetNo,
             int sysid, int compid, CircularByteBuffer pktBuffer)
    {
        final int packetStart  = pktBuffer.size();
        pktBuffer.addInt8(0xfe); // MAV 1.0
        pktBuffer.addInt8(payloadLength);
        pktBuffer.addInt8(packetNo);
        pktBuffer.addInt8(sysid);
        pktBuffer.addInt8(compid);
        pktBuffer.addInt8(messageId);
        return packetStart;
    }

    /*-------------------------------------------------------------------------------
      Like addPacketHeader but with mavlink v2 format
    */
    protected int addPacketHeader2(int msgType, int payload, CircularByteBuffer buf)
    {
        final int packet_start  = buf.size();
        buf.addInt8(0xfd); // MAV 2
        buf.addInt8(payload); // length
        // Zero incompatibility flags mean the frame carries no signature, so the header plus
        // payload plus checksum is the whole frame, as addPacketTrailer assumes.
        buf.addInt8(0); // incompat flags
        buf.addInt8(0); // compat flags
        buf.add(nextPacketSequenceNum); // Arbitrary counter
        buf.addInt8(thisSystemId);
        buf.addInt8(thisComponentId);
        // The 24-bit message id goes low byte first; for example, 12901 = 0x003265 is written as
        // 65 32 00.
        buf.addInt8(msgType & 0xff);
        buf.addInt8((msgType >> 8) & 0xff);
        buf.addInt8((msgType >> 16) & 0xff);
        nextPacketSequenceNum += 1;
        return packet_start;
    }
    /**
     * Stateless v2 variant: the sequence number and ids come from the arguments, and no instance
     * state is touched.
     */
    static int addPacketHeader2(int msgType, int payload,
           int nextPacketSequenceNumber, int thisSystemId, int thisComponentId, CircularByteBuffer buf)
    {
        final int packet_start  = buf.size();
        buf.addInt8(0xfd); // MAV 2
        buf.addInt8(payload); // length
        buf.addInt8(0); // incompat flags
        buf.addInt8(0); // compat flags
        buf.addInt8(nextPacketSequenceNumber); // Arbitrary counter
        buf.addInt8(thisSystemId);
        buf.addInt8(thisComponentId);
        buf.addInt8(msgType & 0xff);
        buf.addInt8((msgType >> 8) & 0xff);
        buf.addInt8((msgType >> 16) & 0xff);
        return packet_start;
    }

    //--------------------------------------------------------------------------
    /** Adds trailer for packet
     * @param crc_extra CRC extra value corresponding to a message
     * @param pktBuff Buffer to which the trailer will be added
     * @param packetStart position in packet buffer where header begins
     * @return No return value, packet trailer is added and packet finished
     * */
    protected static void addPacketTrailer(short crc_extra, CircularByteBuffer pktBuff, int packetStart)
    {
        // skip start byte; v1 headers are 6 bytes long, v2 headers 10
        int payload = pktBuff.getU8(packetStart + 1);
        // The version is read back from the start byte: 0xFE means a 6-byte v1 header, and
        // anything else is taken as a 10-byte v2 header. Example: a v2 header at index 0 with a
        // 20-byte payload is checksummed over indexes 1 to 29, and the checksum lands at 30 and
        // 31.
        int payload_offset = (pktBuff.getU8(packetStart) == 0xfe) ? 6 : 10;
        // The checksum is appended at the buffer's end, so the payload must end exactly at
        // packetStart + payload_offset + payload; any bytes after that point are left out of the
        // checksum and sit before it. packetStart counts from the front, so nothing may be removed
        // from the front between the header and trailer calls.
        final int crc = CrcMavlink(pktBuff, packetStart + 1, packetStart + payload_offset + payload, crc_extra);
        // Written low byte first, matching the getU16LE read in parsePacket.
        pktBuff.addInt16LE(crc);
    }



    // Indexed by message id, -1 where the message id is not supported
    private static final short crc_extra_for_message_id[] = new short[] {50, 124, 137, -1, 237, 217, 104, 119, 117, -1, -1, 89, -1,
            -1, -1, -1, -1, -1, -1, 137, 214, 159, 220, 168, 24, 23, 170, 144, 67, 115, 39, 246, 185, 104, 237, 244,
            222, 212, 9, 254, 230, 28, 28, 132, 221, 232, 11, 153, 41, 39, 78, 196, 132, 3, 15, 3, -1, -1, -1, -1, -1,
            167, 183, 119, 191, 118, 148, 21, -1, 243, 124, -1, -1, 38, 20, 158, 152, 143, 119, 102, 14, 106, 49, 22,
            143, 140, 5, 150, -1, 231, 183, 63, 54, 47, -1, -1, -1, -1, -1, -1, 175, 102, 158, 208, 56, 93, 138, 108,
            32, 185, 84, 34, 174, 124, 237, 4, 76, 128, 56, 116, 134, 237, 203, 250, 87, 203, 220, 25, 226, 46, 29, 223,
            85, 6, 229, 203, 1, 195, 109, 168, 181, 47, 72, 131, 127, -1, 103, 154, 178, 200, 134, 219, 208, 188, 84,
            22, 19, 21, 134, -1, 78, 68, 189, 127, 154, 21, 21, 144, 1, 234, 73, 181, 22, 83, 167, 138, 234, 240, 47,
            189, 52, 174, 229, 85, 159, 186, 72, 134, 91, -1, -1, 92, 36, 71, 98, 120, -1, -1, -1, -1, 134, 205, 7, 85,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 69, 101, 50, 202, 17, 162, -1, -1, -1, 119, 102, 208, 207, -1, -1,
            -1, 163, 105, 151, 35, 150, 179, -1, -1, -1, -1, -1, 90, 104, 85, 95, 130, 184, 81, 8, 204, 49, 170, 44, 83,
            46, -1, 71, 131, 187, 92, 146, 179, 12, 133, 49, 26, 193, 35, 14, 109, 59, 22, -1, -1, -1, 126, 18, -1, -1,
            -1, 70, 48, 252, 74, 99, 137, 210, 1, 20, -1, 251, 10, -1, -1, -1, 234, -1, -1, 237, 19, 217, 243, -1, -1,
            -1, -1, -1, -1, -1, -1, 28, 95, -1, -1, -1, -1, -1, -1, -1, -1, 243, 88, 243, 78, 132, -1, -1, -1, -1, -1,
            23, 91, 236, 231, 72, 225, 245, -1, -1, 199, 99, -1, -1, -1, -1, -1, -1, -1, -1, -1, 232, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 11, 93, -1, -1, -1, -1, -1, -1, -1, 151, 75, -1, -1, 117, -1, 251, -1, -1, -1, -1, 232,
            -1, -1, -1, -1, 147, -1, -1, -1, -1, 156, -1, -1, -1, -1, 0, 129, 182, -1, -1, 110, 183, -1, -1, -1, -1, -1,
            -1, -1, -1, 160, 106, 33, 77, 109, 161, -1, -1, -1, -1};

    // Indexed by message id, null where the message id is not supported
    private static final String[] messageNames = new String[] {"HEARTBEAT", "SYS_STATUS", "SYSTEM_TIME", null, "PING",
            "CHANGE_OPERATOR_CONTROL", "CHANGE_OPERATOR_CONTROL_ACK", "AUTH_KEY", "LINK_NODE_STATUS", null, null,
            "SET_MODE", null, null, null, null, null, null, null, "PARAM_ACK_TRANSACTION", "PARAM_REQUEST_READ",
            "PARAM_REQUEST_LIST", "PARAM_VALUE", "PARAM_SET", "GPS_RAW_INT", "GPS_STATUS", "SCALED_IMU", "RAW_IMU",
            "RAW_PRESSURE", "SCALED_PRESSURE", "ATTITUDE", "ATTITUDE_QUATERNION", "LOCAL_POSITION_NED",
            "GLOBAL_POSITION_INT", "RC_CHANNELS_SCALED", "RC_CHANNELS_RAW", "SERVO_OUTPUT_RAW",
            "MISSION_REQUEST_PARTIAL_LIST", "MISSION_WRITE_PARTIAL_LIST", "MISSION_ITEM", "MISSION_REQUEST",
            "MISSION_SET_CURRENT", "MISSION_CURRENT", "MISSION_REQUEST_LIST", "MISSION_COUNT", "MISSION_CLEAR_ALL",
            "MISSION_ITEM_REACHED", "MISSION_ACK", "SET_GPS_GLOBAL_ORIGIN", "GPS_GLOBAL_ORIGIN", "PARAM_MAP_RC",
            "MISSION_REQUEST_INT", "MISSION_CHANGED", "MISSION_CHECKSUM", "SAFETY_SET_ALLOWED_AREA",
            "SAFETY_ALLOWED_AREA", null, null, null, null, null, "ATTITUDE_QUATERNION_COV", "NAV_CONTROLLER_OUTPUT",
            "GLOBAL_POSITION_INT_COV", "LOCAL_POSITION_NED_COV", "RC_CHANNELS", "REQUEST_DATA_STREAM", "DATA_STREAM",
            null, "MANUAL_CONTROL", "RC_CHANNELS_OVERRIDE", null, null, "MISSION_ITEM_INT", "VFR_HUD", "COMMAND_INT",
            "COMMAND_LONG", "COMMAND_ACK", "COMMAND_INT_STAMPED", "COMMAND_LONG_STAMPED", "COMMAND_CANCEL",
            "MANUAL_SETPOINT", "SET_ATTITUDE_TARGET", "ATTITUDE_TARGET", "SET_POSITION_TARGET_LOCAL_NED",
            "POSITION_TARGET_LOCAL_NED", "SET_POSITION_TARGET_GLOBAL_INT", "POSITION_TARGET_GLOBAL_INT", null,
            "LOCAL_POSITION_NED_SYSTEM_GLOBAL_OFFSET", "HIL_STATE", "HIL_CONTROLS", "HIL_RC_INPUTS_RAW",
            "HIL_ACTUATOR_CONTROLS", null, null, null, null, null, null, "OPTICAL_FLOW",
            "GLOBAL_VISION_POSITION_ESTIMATE", "VISION_POSITION_ESTIMATE", "VISION_SPEED_ESTIMATE",
            "VICON_POSITION_ESTIMATE", "HIGHRES_IMU", "OPTICAL_FLOW_RAD", "HIL_SENSOR", "SIM_STATE", "RADIO_STATUS",
            "FILE_TRANSFER_PROTOCOL", "TIMESYNC", "CAMERA_TRIGGER", "HIL_GPS", "HIL_OPTICAL_FLOW",
            "HIL_STATE_QUATERNION", "SCALED_IMU2", "LOG_REQUEST_LIST", "LOG_ENTRY", "LOG_REQUEST_DATA", "LOG_DATA",
            "LOG_ERASE", "LOG_REQUEST_END", "GPS_INJECT_DATA", "GPS2_RAW", "POWER_STATUS", "SERIAL_CONTROL", "GPS_RTK",
            "GPS2_RTK", "SCALED_IMU3", "DATA_TRANSMISSION_HANDSHAKE", "ENCAPSULATED_DATA", "DISTANCE_SENSOR",
            "TERRAIN_REQUEST", "TERRAIN_DATA", "TERRAIN_CHECK", "TERRAIN_REPORT", "SCALED_PRESSURE2", "ATT_POS_MOCAP",
            "SET_ACTUATOR_CONTROL_TARGET", "ACTUATOR_CONTROL_TARGET", "ALTITUDE", "RESOURCE_REQUEST",
            "SCALED_PRESSURE3", "FOLLOW_TARGET", null, "CONTROL_SYSTEM_STATE", "BATTERY_STATUS", "AUTOPILOT_VERSION",
            "LANDING_TARGET", "SENSOR_OFFSETS", "SET_MAG_OFFSETS", "MEMINFO", "AP_ADC", "DIGICAM_CONFIGURE",
            "DIGICAM_CONTROL", "MOUNT_CONFIGURE", "MOUNT_CONTROL", "MOUNT_STATUS", null, "FENCE_POINT",
            "FENCE_FETCH_POINT", "FENCE_STATUS", "AHRS", "SIMSTATE", "HWSTATUS", "RADIO", "LIMITS_STATUS", "WIND",
            "DATA16", "DATA32", "DATA64", "DATA96", "RANGEFINDER", "AIRSPEED_AUTOCAL", "RALLY_POINT",
            "RALLY_FETCH_POINT", "COMPASSMOT_STATUS", "AHRS2", "CAMERA_STATUS", "CAMERA_FEEDBACK", "BATTERY2", "AHRS3",
            "AUTOPILOT_VERSION_REQUEST", "REMOTE_LOG_DATA_BLOCK", "REMOTE_LOG_BLOCK_STATUS", "LED_CONTROL",
            "SERIAL_UDB_EXTRA_F21", "SERIAL_UDB_EXTRA_F22", null, null, "MAG_CAL_PROGRESS", "MAG_CAL_REPORT",
            "EKF_STATUS_REPORT", "PID_TUNING", "DEEPSTALL", null, null, null, null, "GIMBAL_REPORT", "GIMBAL_CONTROL",
            null, null, null, null, null, null, null, null, null, null, null, null, "GIMBAL_TORQUE_CMD_REPORT",
            "GOPRO_HEARTBEAT", "GOPRO_GET_REQUEST", "GOPRO_GET_RESPONSE", "GOPRO_SET_REQUEST", "GOPRO_SET_RESPONSE",
            null, null, null, "COMMAND_INT_STAMPED", "COMMAND_LONG_STAMPED", "EFI_STATUS", "RPM", null, null, null,
            "ESTIMATOR_STATUS", "WIND_COV", "GPS_INPUT", "GPS_RTCM_DATA", "HIGH_LATENCY", "HIGH_LATENCY2", null, null,
            null, null, null, "VIBRATION", "HOME_POSITION", "SET_HOME_POSITION", "MESSAGE_INTERVAL",
            "EXTENDED_SYS_STATE", "ADSB_VEHICLE", "COLLISION", "V2_EXTENSION", "MEMORY_VECT", "DEBUG_VECT",
            "NAMED_VALUE_FLOAT", "NAMED_VALUE_INT", "STATUSTEXT", "DEBUG", null, "SETUP_SIGNING", "BUTTON_CHANGE",
            "PLAY_TUNE", "CAMERA_INFORMATION", "CAMERA_SETTINGS", "STORAGE_INFORMATION", "CAMERA_CAPTURE_STATUS",
            "CAMERA_IMAGE_CAPTURED", "FLIGHT_INFORMATION", "MOUNT_ORIENTATION", "LOGGING_DATA", "LOGGING_DATA_ACKED",
            "LOGGING_ACK", "VIDEO_STREAM_INFORMATION", "VIDEO_STREAM_STATUS", "CAMERA_FOV_STATUS", null, null, null,
            "CAMERA_TRACKING_IMAGE_STATUS", "CAMERA_TRACKING_GEO_STATUS", null, null, null,
            "GIMBAL_MANAGER_INFORMATION", "GIMBAL_MANAGER_STATUS", "GIMBAL_MANAGER_SET_ATTITUDE",
            "GIMBAL_DEVICE_INFORMATION", "GIMBAL_DEVICE_SET_ATTITUDE", "GIMBAL_DEVICE_ATTITUDE_STATUS",
            "AUTOPILOT_STATE_FOR_GIMBAL_DEVICE", "GIMBAL_MANAGER_SET_PITCHYAW", "GIMBAL_MANAGER_SET_MANUAL_CONTROL",
            null, "ESC_INFO", "ESC_STATUS", null, null, null, "AIRSPEED", null, null, "WIFI_NETWORK_INFO",
            "WIFI_CONFIG_AP", "PROTOCOL_VERSION", "AIS_VESSEL", null, null, null, null, null, null, null, null,
            "UAVCAN_NODE_STATUS", "UAVCAN_NODE_INFO", null, null, null, null, null, null, null, null,
            "PARAM_EXT_REQUEST_READ", "PARAM_EXT_REQUEST_LIST", "PARAM_EXT_VALUE", "PARAM_EXT_SET", "PARAM_EXT_ACK",
            null, null, null, null, null, "OBSTACLE_DISTANCE", "ODOMETRY", "TRAJECTORY_REPRESENTATION_WAYPOINT",
            "TRAJECTORY_REPRESENTATION_BEZIER", "CELLULAR_STATUS", "ISBD_LINK_STATUS", "CELLULAR_CONFIG", null, null,
            "RAW_RPM", "UTM_GLOBAL_POSITION", null, null, null, null, null, null, null, null, null, "DEBUG_FLOAT_ARRAY",
            null, null, null, null, null, null, null, null, null, "ORBIT_EXECUTION_STATUS",
            "FIGURE_EIGHT_EXECUTION_STATUS", null, null, null, null, null, null, null, "BATTERY_STATUS_V2",
            "SMART_BATTERY_INFO", null, null, "GENERATOR_STATUS", null, "ACTUATOR_OUTPUT_STATUS", null, null, null,
            null, "TIME_ESTIMATE_TO_TARGET", null, null, null, null, "TUNNEL", null, null, null, null,
            "ONBOARD_COMPUTER_STATUS", null, null, null, null, "COMPONENT_INFORMATION", "COMPONENT_INFORMATION_BASIC",
            "COMPONENT_METADATA", null, null, "PLAY_TUNE_V2", "SUPPORTED_TUNES", null, null, null, null, null, null,
            null, null, "EVENT", "CURRENT_EVENT_SEQUENCE", "REQUEST_EVENT", "RESPONSE_EVENT_ERROR", "GROUP_START",
            "GROUP_END", null, null, null, null};

    // Indexed by command id, null where the command id is not listed
    private static final String[] commandNames = new String[] {null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, "NAV_WAYPOINT", "NAV_LOITER_UNLIM", "NAV_LOITER_TURNS", "NAV_LOITER_TIME",
            "NAV_RETURN_TO_LAUNCH", "NAV_LAND", "NAV_TAKEOFF", "NAV_LAND_LOCAL", "NAV_TAKEOFF_LOCAL", "NAV_FOLLOW",
            null, null, null, null, "NAV_CONTINUE_AND_CHANGE_ALT", "NAV_LOITER_TO_ALT", "DO_FOLLOW",
            "DO_FOLLOW_REPOSITION", "DO_ORBIT", null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "NAV_ROI",
            "NAV_PATHPLANNING", "NAV_SPLINE_WAYPOINT", "NAV_VTOL_TAKEOFF", "NAV_VTOL_LAND", null, null, null, null,
            null, null, null, "NAV_GUIDED_ENABLE", "NAV_DELAY", "NAV_PAYLOAD_PLACE", "NAV_LAST", null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, "CONDITION_DELAY",
            "CONDITION_CHANGE_ALT", "CONDITION_DISTANCE", "CONDITION_YAW", null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            "CONDITION_LAST", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, "DO_SET_MODE", "DO_JUMP", "DO_CHANGE_SPEED", "DO_SET_HOME", "DO_SET_PARAMETER", "DO_SET_RELAY",
            "DO_REPEAT_RELAY", "DO_SET_SERVO", "DO_REPEAT_SERVO", "DO_FLIGHTTERMINATION", "DO_CHANGE_ALTITUDE",
            "DO_SET_ACTUATOR", null, "DO_LAND_START", "DO_RALLY_LAND", "DO_GO_AROUND", "DO_REPOSITION",
            "DO_PAUSE_CONTINUE", "DO_SET_REVERSE", "DO_SET_ROI_LOCATION", "DO_SET_ROI_WPNEXT_OFFSET", "DO_SET_ROI_NONE",
            "DO_SET_ROI_SYSID", null, "DO_CONTROL_VIDEO", "DO_SET_ROI", "DO_DIGICAM_CONFIGURE", "DO_DIGICAM_CONTROL",
            "DO_MOUNT_CONFIGURE", "DO_MOUNT_CONTROL", "DO_SET_CAM_TRIGG_DIST", "DO_FENCE_ENABLE", "DO_PARACHUTE",
            "DO_MOTOR_TEST", "DO_INVERTED_FLIGHT", "DO_GRIPPER", "DO_AUTOTUNE_ENABLE", "NAV_SET_YAW_SPEED",
            "DO_SET_CAM_TRIGG_INTERVAL", null, null, null, null, null, "DO_MOUNT_CONTROL_QUAT", "DO_GUIDED_MASTER",
            "DO_GUIDED_LIMITS", "DO_ENGINE_CONTROL", "DO_SET_MISSION_CURRENT", null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, "DO_LAST", "PREFLIGHT_CALIBRATION",
            "PREFLIGHT_SET_SENSOR_OFFSETS", "PREFLIGHT_UAVCAN", null, "PREFLIGHT_STORAGE", "PREFLIGHT_REBOOT_SHUTDOWN",
            null, null, null, null, null, "OVERRIDE_GOTO", null, null, null, null, null, null, null, "OBLIQUE_SURVEY"};

    /**
     * Labels indexed by type number from 0 to 17. Indexes 3 and 4 are null, so a lookup can return
     * null.
     */
    public static final String[] nextvisionExtensionMessageTypes = {"System", "LOS", "Ground Crossing", null, null,
            "Snap Shot", "SD Card", "Video", "LOS Rate", "Object Detection", "IMU", "Fire", "Tracking", "LPR",
            "AR Marker", "Parameter", "Car Count", "OGLR"};

    /**
     * Maps a 4-bit value to its uppercase hex digit, for example 0xA to 'A'. parsePacket uses it
     * to format the checksum failure text.
     */
    static char[] hexToAscii = new char[16];
    static {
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

    // These fields are set when a packet finishes being parsed
    int truncatedPayloadLength = -1; // Payload length as given in the packet header
    /**
     * Holds the last accepted packet's payload, zero-padded to the end of rawBuffer, and is
     * overwritten by each successful parsePacket.
     */
    public CircularByteBuffer payload = new CircularByteBuffer(256); // Buffer of bytes that were in packet's payload
    /**
     * Holds the last accepted frame from index 0. Only the first totalPacketLength entries belong
     * to it; later entries may remain from an earlier, longer frame.
     */
    public byte[] completePacket = new byte[280]; // Buffer to store the entire packet
    /**
     * These start at -1 and are set by parsePacket once a full header is present, even when that
     * header is then rejected or its frame is incomplete.
     */
    public int sequenceNumber = -1;
    public int systemId = -1;
    public int componentId = -1;
    public int messageId = -1;
    public int totalPacketLength = -1;

    /**
     * Gets one updateSequenceNumberTracker call for each packet that passes the id and checksum
     * checks, made before the packet's bytes are copied.
     */
    public MavlinkCommunicationsTracker communicationsTracker = new MavlinkCommunicationsTracker();

    private byte bufferForDecodingBuggedPacket[] = new byte[288];
}
