/*
 * Reads payload packets relayed through the drone, dispatches them to the Ignis or water sampler
 * parsers, and records which payload type was seen and when. checkForPackets first runs the Ignis
 * pre-parse control, then drains the drone's bytes packet by packet through dap, then runs
 * post-parse control for whichever payload type is current. While payloadType is still 0, draw and
 * getLatLngBounds fall back to the control interface preference. The constructor points the ignis
 * field at the IgnisThroughDrone instance, so both names refer to one object.
 */
package com.garleno.sharedlibrary.payload;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.payload.ignis.IgnisThroughDrone;

public class PayloadThroughDrone extends Payload {
    // 0: unknown, 1 and 2: Ignis, 3: water sampler
    public int payloadType = 0;
    public int previousStatusSeqNum = -1;
    public int previousInfoSeqNum = -1;
    public IgnisThroughDrone ignisThroughDrone = new IgnisThroughDrone();

    public PayloadThroughDrone() {
        ignis = ignisThroughDrone;
    }

    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Until a packet sets payloadType, the preference chooses what to draw; type 0 with
        // preference 2 draws Ignis.
        int payloadTypeToUse = payloadType;
        if (payloadTypeToUse == 0) {
            payloadTypeToUse = StaticApp.getInstance().preferences.getIgnisControlInterface();
        }
        if (payloadTypeToUse == 1 ||
            payloadTypeToUse == 2) {
            ignis.draw(canvas, mapCanvasProjection);
        }
    }

    public LatLngBounds getLatLngBounds() {
        int payloadTypeToUse = payloadType;
        if (payloadTypeToUse == 0) {
            payloadTypeToUse = StaticApp.getInstance().preferences.getIgnisControlInterface();
        }
        if (payloadTypeToUse == 1 ||
            payloadTypeToUse == 2) {
            return ignis.getLatLngBounds();
        }
        // Water sampler and unrecognised types have no bounds to report.
        return null;
    }

    public void checkForPackets(Drone drone) {
        // Runs even when drone is null and before any bytes are parsed.
        ignisThroughDrone.preParseControl(drone);
        if (drone != null) {
            // parsePacket returns a negative value when there is nothing more to handle, which
            // ends the loop.
            drone.getDataForIgnis().transferBytesTo(dataCopy);
            int packetType = dap.parsePacket(dataCopy);
            while (packetType >= 0) {
                if (packetType == 2) {
                    previousStatusSeqNum = dap.previousSequenceNumber;
                    // The drop state is captured before parsing, so the drop count update can
                    // compare the old state with the new one.
                    boolean isDropping = ignis.isDropping;
                    boolean ignisParseSuccess = ignis.parseIgnisStatusPacketType2(dataCopy);
                    // The type is set even if the parse fails, but lastTimeReceivedStatus is only
                    // refreshed on success.
                    payloadType = 1;
                    if (ignisParseSuccess) {
                        lastTimeReceivedStatus = System.currentTimeMillis();
                        ignisThroughDrone.updateDropCountAfterSuccesfullyParsingStatus(drone, isDropping);
                    }
                } else if (packetType == 5) {
                    previousStatusSeqNum = dap.previousSequenceNumber;
                    boolean isDropping = ignis.isDropping;
                    boolean ignisParseSuccess = ignis.parseIgnisStatusPacketType5(dataCopy);
                    payloadType = 2;
                    if (ignisParseSuccess) {
                        lastTimeReceivedStatus = System.currentTimeMillis();
                        ignisThroughDrone.updateDropCountAfterSuccesfullyParsingStatus(drone, isDropping);
                    }
                } else if (packetType == 3) {
                    previousInfoSeqNum = dap.previousSequenceNumber;
                    boolean ignisParseSuccess = ignis.parseIgnisInformationPacketType3(dataCopy);
                    payloadType = 1;
                    if (ignisParseSuccess) {
                        lastTimeReceivedInfo = System.currentTimeMillis();
                    }
                } else if (packetType == 6) {
                    previousInfoSeqNum = dap.previousSequenceNumber;
                    // A type 6 info packet goes to both parsers; only the water sampler result
                    // refreshes the info time, and payloadType is left unchanged.
                    ignis.parseIgnisInformationPacketType6(dataCopy);
                    boolean wsParseSuccess = waterSampler.parseWaterSamplerInformationPacketType6(dataCopy);
                    if (wsParseSuccess) {
                        lastTimeReceivedInfo = System.currentTimeMillis();
                    }
                } else if (packetType == 160) {
                    boolean parseSuccess = waterSampler.parseWaterSamplerStatusPacketTypeA0(dataCopy);
                    if (parseSuccess) {
                        lastTimeReceivedStatus = System.currentTimeMillis();
                        payloadType = 3;
                    }
                } else if (packetType == 4) {
                    lastTimeRecivedRangefinder = System.currentTimeMillis();
                    forwardRangefinder = dataCopy.getS32(5);
                    downwardRangefinder = dataCopy.getS32(9);

                    int dataRelayPacketLength = dataCopy.getU8(1);
                    // The camera reading is taken only when the length byte at offset 1 is at
                    // least 19; shorter packets keep the previous value.
                    if (dataRelayPacketLength >= 16 + 3) {
                        cameraRangefinder = dataCopy.getS32(13);
                    }
                }

                // Each packet's length byte at offset 1 decides how many bytes are removed,
                // including for unhandled types, so the next parse starts at the following packet.
                int numBytesToRemove = dataCopy.getU8(1);
                dataCopy.removeFirstBytes(numBytesToRemove);

                packetType = dap.parsePacket(dataCopy);
            }
        }

        // Uses the type as it stands after this batch; with type 0 neither control step runs.
        if (payloadType == 1 ||
            payloadType == 2) {
            ignisThroughDrone.postParseControl(drone);
        } else if (payloadType == 3) {
            waterSampler.maybeSendCommandPacketThroughDrone(drone);
        }
    }
}
