/*
 * Tracks one drone parameter: the last value received, a value the user wants written, and
 * timestamps that decide when packets go out. Every getter records the read time, and each setter
 * stores four little-endian bytes and records the set time. A periodic caller passes the current
 * time to sendPacketsIfNecessary, which sends set and request packets from those timestamps, at
 * most one of each kind per 500 ms. receivedParameterValue accepts a payload only if its name
 * matches, stores the value, and ends a pending set once the echoed bytes equal the desired ones.
 */
package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

public class Parameter {
    public String name = null;
    public int index = -1;
    public byte type = 0;
    public boolean setAsAltaQGC = false;
    private long lastTimeReceivedValue = 0;
    private byte[] lastValueReceived = new byte[4];
    private float lastValueReceivedFloat;
    private int lastValueReceivedS32;
    private byte[] desiredValue = new byte[4];
    private long lastTimeUserRequestedValue = 0;
    private long lastTimeUserSetValue = 0;
    private long lastTimeSentSetPacket = 0;
    private long lastTimeSentRequestPacket = 0;

    /**
     * Because enableTypechecking is static, building any indexed parameter turns off type warnings
     * for every Parameter, not just this one.
     */
    Parameter(String name, int index, ArrayList<Parameter> list) {
        this.name = name;
        this.index = index;
        enableTypechecking = false;
        if (list != null) list.add(this);
    }

    /**
     * The index stays at -1, so requests for this parameter go out by name only.
     */
    Parameter(String name, ArrayList<Parameter> list) {
        this.name = name;
        if (list != null) list.add(this);
    }

    /**
     * Even reading the timestamp counts as a user read, which can force request packets for the
     * next 5 seconds; zero means no value has been received yet.
     */
    public long getLastTimeReceivedValue() {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        return lastTimeReceivedValue;
    }

    public float getLastValueFloat() {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        // Type 0 is the default before any value arrives, so it never warns; 9 is the position of
        // "float" in typeStrings.
        if (enableTypechecking && type != 0 && type != 9) {
            StaticApp.toast(name + " is being treated as a float, but it's actually a " + typeStrings[type]);
        }
        return lastValueReceivedFloat;
    }

    public int getLastValueS32() {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        if (enableTypechecking && type != 0 && type != 6) {
            StaticApp.toast(name + " is being treated as a s32, but it's actually a " + typeStrings[type]);
        }
        return lastValueReceivedS32;
    }
    public float getLastValueFloat(float defaultValue) {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        if (enableTypechecking && type != 0 && type != 9) {
            StaticApp.toast(name + " is being treated as a float, but it's actually a " + typeStrings[type]);
        }
        // Before any value arrives the timestamp is still zero, so getLastValueFloat(1.5f) returns
        // 1.5f rather than the stored 0.
        return lastTimeReceivedValue == 0 ? defaultValue : lastValueReceivedFloat;
    }

    public int getLastValueS32(int defaultValue) {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        if (enableTypechecking && type != 0 && type != 6) {
            StaticApp.toast(name + " is being treated as a s32, but it's actually a " + typeStrings[type]);
        }
        return lastTimeReceivedValue == 0 ? defaultValue : lastValueReceivedS32;
    }

    /**
     * Callers get the internal array itself, which each later matching receipt overwrites in
     * place.
     */
    public byte[] getLastValueBytes() {
        lastTimeUserRequestedValue = System.currentTimeMillis();
        return lastValueReceived;
    }

    public void setDesiredValueFloat(float value) {
        // Example: 1.0f has bits 0x3F800000, stored as {0x00, 0x00, 0x80, 0x3F}.
        int intValue = Float.floatToIntBits(value);
        desiredValue[0] = (byte)(intValue & 0xff);
        desiredValue[1] = (byte)((intValue >> 8) & 0xff);
        desiredValue[2] = (byte)((intValue >> 16) & 0xff);
        desiredValue[3] = (byte)((intValue >> 24) & 0xff);
        lastTimeUserSetValue = System.currentTimeMillis();
    }

    public void setDesiredValueS32(int value) {
        desiredValue[0] = (byte)(value & 0xff);
        desiredValue[1] = (byte)((value >> 8) & 0xff);
        desiredValue[2] = (byte)((value >> 16) & 0xff);
        desiredValue[3] = (byte)((value >> 24) & 0xff);
        lastTimeUserSetValue = System.currentTimeMillis();
    }

    void sendPacketsIfNecessary(MavlinkDrone drone, int targetSystem, int targetComponent, long currentTime) {
        // After a set at t=0, set packets go out on calls at about t=501, 1002 and so on until
        // t=3000, unless a matching echo clears the set time first.
        boolean userSetValueRecently = currentTime-lastTimeUserSetValue < 3000;
        if (userSetValueRecently && (currentTime-lastTimeSentSetPacket) > 500) {
            if (setAsAltaQGC) drone.sendSetParameterPacketAsAltaQGC(name, targetSystem, targetComponent, desiredValue, type);
            else drone.sendSetParameterPacket(name, targetSystem, targetComponent, desiredValue, type);
            lastTimeSentSetPacket = currentTime;
        }
        boolean userRequestedValueRecently = currentTime-lastTimeUserRequestedValue < 5000;
        // Requests are forced when a never-received value was read in the last 5 seconds, or while
        // a set is pending, so the written value is read back.
        boolean timeSinceLastForced = (lastTimeReceivedValue == 0 && userRequestedValueRecently) || userSetValueRecently;
        if (timeSinceLastForced && (currentTime-lastTimeSentRequestPacket) > 500) {
            // An index of -1 means requests go by name, a null name means by index, and otherwise
            // both are sent.
            if (index == -1) {
                drone.sendRequestParameterPacketByName(name, targetSystem, targetComponent);
            } else if (name == null) {
                drone.sendRequestParameterPacketByIndex(index, targetSystem, targetComponent);
            } else {
                drone.sendRequestParameterPacketByIndexAndName(name, index, targetSystem, targetComponent);
            }
            lastTimeSentRequestPacket = currentTime;
        }
    }

    boolean receivedParameterValue(CircularByteBuffer buffer) {
        // The 16-byte, null-padded parameter name starts at offset 8
        int charInName;
        // Stops at the first padding byte; a name of exactly 16 characters has no terminator and
        // leaves the loop after the last comparison.
        for (charInName = 0; charInName < 16; charInName++) {
            int nameValue = buffer.getU8(8+charInName);
            if (charInName < name.length()) {
                if (nameValue != name.charAt(charInName)) return false;
            } else {
                if (nameValue != 0) return false;
                break;
            }
        }
        // The parameter type byte follows the name, at offset 24
        type = buffer.get(24);
        lastTimeReceivedValue = System.currentTimeMillis();
        // The four value bytes sit at offset 0 and are decoded both as float and as s32, so either
        // getter works whatever the type.
        lastValueReceived[0] = buffer.get(0);
        lastValueReceived[1] = buffer.get(1);
        lastValueReceived[2] = buffer.get(2);
        lastValueReceived[3] = buffer.get(3);
        lastValueReceivedFloat = buffer.getFloatLE(0);
        lastValueReceivedS32 = buffer.getS32LE(0);
        // A matching echo zeroes the set time, which stops both set retries and the requests
        // forced by the pending set.
        if (lastValueReceived[0] == desiredValue[0] && lastValueReceived[1] == desiredValue[1] && lastValueReceived[2] == desiredValue[2] && lastValueReceived[3] == desiredValue[3]) lastTimeUserSetValue = 0;
        return true;
    }

    /**
     * Indexed by the received type byte, so "int32" is 6 and "float" is 9, matching the checks in
     * the getters.
     */
    public static final String[] typeStrings = {
            "Unknown", "uint8", "int8", "uint16", "int16", "uint32", "int32",
            "uint64", "int64", "float", "double"};
    public static boolean enableTypechecking = true;
}
