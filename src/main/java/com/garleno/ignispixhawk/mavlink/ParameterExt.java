package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

/**
 * Tracks one extended parameter by name or index. It caches the last value received and keeps
 * sending set and request packets through sendPacketsIfNecessary while the user is setting or
 * reading it.
 */
public class ParameterExt {
    public String name=null;
    public int index=-1; //Not known until we have received the parameter
    public boolean enableTypechecking=true;

    public byte type=0; //Not known until we have received the parameter
    /**
     * Indexed by the type byte. Index 0 means the type is not known yet, and
     * receivedParameterValue handles types 1 to 10.
     */
    public static final String[] typeStrings={"Unknown","uint8","int8","uint16","int16","uint32","int32","uint64","int64","float","double"};

    private static String typeName(byte t){
        return (t>=0 && t<typeStrings.length) ? typeStrings[t] : "type "+t;
    }

    private long  lastTimeReceivedValue=0; //last time a parameter value was received. Zero means no valid value has been received.
    private byte[]lastValueReceived={0,0,0,0,0,0,0,0}; //Raw bytes copied from the incoming payload. Bytes beyond the parameter's size are zero, or -1 for negative S8, S16 and S32 values, so the value can be read as a 64-bit integer. For a float or double, use lastValueReceivedDouble.
    private double lastValueReceivedDouble; //The lastValueReceived bytes would be ambiguous for a double, so we use a separate field for this.
    private long lastValueReceivedS64; //The lastValueReceived bytes in the case of S8, S16, and S32 would be ambiguous (2's complement), so we use a separate field for this.

    private byte[] desiredValue={0,0,0,0,0,0,0,0}; //Set by the user with setDesiredValue*()
    private long lastTimeUserRequestedValue=0; //set in getLastValue*(). Allows us to not bother requesting the parameter if the user isn't requesting its value.
    private long lastTimeUserSetValue=0; //set in setDesiredValue*(). We keep asking the drone to change it until we see the value has changed. We can also stop after some timeout in case of failure.
    private long lastTimeSentSetPacket=0; //Prevents sending MAV_PARAM_EXT_SET every millisecond.
    private long lastTimeSentRequestPacket=0; //Prevents sending MAV_PARAM_EXT_REQUEST_READ every millisecond.

    /**
     * For a parameter whose type and index the caller already knows. Typechecking is off, so the
     * getters never toast for it. The parameter adds itself to parameterList when one is given.
     */
    ParameterExt(String name, int type, int index, ArrayList<ParameterExt> parameterList){
        this.name=name;
        this.type=(byte)type;
        this.index=index;
        enableTypechecking=false;
        if (parameterList!=null) {
            parameterList.add(this);
        }
    }

    /**
     * The index stays -1, so requests go by name until the first reception sets it.
     */
    ParameterExt(String name, int type, ArrayList<ParameterExt> parameterList){
        this.name=name;
        this.type=(byte)type;
        if (parameterList!=null) {
            parameterList.add(this);
        }
    }

    //Returns the last time received
    public long getLastTimeReceivedValue(){
        // Any getter counts as the user wanting the value. While none has arrived, requests
        // continue for 5000 ms after the last read.
        lastTimeUserRequestedValue=System.currentTimeMillis();
        return lastTimeReceivedValue;
    }

    public double getLastValueDouble(){
        lastTimeUserRequestedValue=System.currentTimeMillis();
        // Types 0 (unknown), 9 and 10 are read as doubles without a toast.
        if (enableTypechecking && type!=0 && type!=9 && type!=10){
            StaticApp.toast(name+" is being treated as a double, but it's actually a "+typeName(type));
        }
        // Returns 0.0 until a float or double arrives, because integer types never write this
        // field.
        return lastValueReceivedDouble;
    }

    public double getLastValueDouble(double valueIfNeverReceived){
        lastTimeUserRequestedValue=System.currentTimeMillis();
        if (enableTypechecking && type!=0 && type!=9 && type!=10){
            StaticApp.toast(name+" is being treated as a double, but it's actually a "+typeName(type));
        }
        // A receive time of zero is the only "never received" marker, so after invalidate() this
        // returns the default.
        if (lastTimeReceivedValue==0){ //then a value was never received
            return valueIfNeverReceived;
        }else {
            return lastValueReceivedDouble;
        }
    }

    public long getLastValueS64(){
        lastTimeUserRequestedValue=System.currentTimeMillis();
        // Type 0 passes unchecked. Uint64 toasts because values above Long.MAX_VALUE read back as
        // negative.
        if (enableTypechecking && (type>=9 || type==7)){ //If float or double or uint64, complain
            StaticApp.toast(name+" is being treated as an s64, but it's actually a "+typeName(type));
        }
        return lastValueReceivedS64;
    }

    public long getLastValueS64(long valueIfNeverReceived){
        lastTimeUserRequestedValue=System.currentTimeMillis();
        if (enableTypechecking && (type>=9 || type==7)){ //If float or double or uint64, complain
            StaticApp.toast(name+" is being treated as an s64, but it's actually a "+typeName(type));
        }
        if (lastTimeReceivedValue==0){ //then a value was never received
            return valueIfNeverReceived;
        }else {
            return lastValueReceivedS64;
        }
    }

    //Marks the last value received as invalid by setting its receive time to zero.
    public void invalidate(){
        // The cached bytes and numbers are kept. Only the default-taking getters and the request
        // logic see the change, and requests restart if the user read the value in the last 5000
        // ms.
        lastTimeReceivedValue=0;
    }

    //Returns the raw bytes of the last value received
    public byte[] getLastValueBytes(){
        lastTimeUserRequestedValue=System.currentTimeMillis();
        // Returns the internal array, which every matching reception overwrites in place.
        return lastValueReceived;
    }

    public void setDesiredValueDouble(double val){
        // Only float and double types are written. For any other type the call is ignored and no
        // set packet goes out. Example: 1.5 becomes float bits 0x3FC00000, stored as bytes 00 00
        // C0 3F.
        if (type==9){ //float
            int x=Float.floatToIntBits((float)val);
            desiredValue[0]=(byte)(x&0xFF);
            desiredValue[1]=(byte)((x>>8)&0xFF);
            desiredValue[2]=(byte)((x>>16)&0xFF);
            desiredValue[3]=(byte)((x>>24)&0xFF);
            // The upper bytes are zeroed so the 8-byte packet carries the same value the 4-byte
            // comparison on reception checks.
            desiredValue[4]=0x00;
            desiredValue[5]=0x00;
            desiredValue[6]=0x00;
            desiredValue[7]=0x00;
            lastTimeUserSetValue=System.currentTimeMillis();
        }else if (type==10){ //double
            long l=Double.doubleToLongBits(val);
            desiredValue[0]=(byte)(l&0xFF);
            desiredValue[1]=(byte)((l>>8)&0xFF);
            desiredValue[2]=(byte)((l>>16)&0xFF);
            desiredValue[3]=(byte)((l>>24)&0xFF);
            desiredValue[4]=(byte)((l>>32)&0xFF);
            desiredValue[5]=(byte)((l>>40)&0xFF);
            desiredValue[6]=(byte)((l>>48)&0xFF);
            desiredValue[7]=(byte)((l>>56)&0xFF);
            lastTimeUserSetValue=System.currentTimeMillis();
        }
    }

    /**
     * Writes all eight bytes little-endian whatever the type, and narrower types compare only
     * their low bytes. Example: -2 becomes FE FF FF FF FF FF FF FF, which matches an s8 received
     * as FE.
     */
    public void setDesiredValueS64(long val){
        desiredValue[0]=(byte)(val&0xFF);
        desiredValue[1]=(byte)((val>>8)&0xFF);
        desiredValue[2]=(byte)((val>>16)&0xFF);
        desiredValue[3]=(byte)((val>>24)&0xFF);
        desiredValue[4]=(byte)((val>>32)&0xFF);
        desiredValue[5]=(byte)((val>>40)&0xFF);
        desiredValue[6]=(byte)((val>>48)&0xFF);
        desiredValue[7]=(byte)((val>>56)&0xFF);
        // Opens a 3000 ms window during which the set packet is resent.
        lastTimeUserSetValue=System.currentTimeMillis();
    }

    void sendPacketsIfNecessary(MavlinkDrone mavlinkDrone, int destSystemId, int destComponentId, long currentTimeMillis){
        // The window lasts 3000 ms from the last setDesiredValue call, unless a matching reception
        // zeroes lastTimeUserSetValue first.
        boolean weAreUserSetting=(currentTimeMillis-lastTimeUserSetValue)<3000;
        // At most one set packet per 500 ms, so roughly six fit in one window.
        if (weAreUserSetting && (currentTimeMillis-lastTimeSentSetPacket)>500){
            mavlinkDrone.sendSetParameterExtPacket(name,destSystemId,destComponentId,desiredValue,type);
            lastTimeSentSetPacket=currentTimeMillis;
        }

        //We only request if the user is asking for a value that hasn't been received yet, or if the user is setting it
        if (((lastTimeReceivedValue==0 && (currentTimeMillis-lastTimeUserRequestedValue)<5000) || weAreUserSetting) && (currentTimeMillis-lastTimeSentRequestPacket)>500){
            // An index of -1 means it is not known yet. After the first reception the index is
            // filled in, so later requests go by index, along with the name when there is one.
            if (index==-1) {
                mavlinkDrone.sendRequestParameterExtPacketByName(name, destSystemId, destComponentId);
            }else if (name==null){
                mavlinkDrone.sendRequestParameterExtPacketByIndex(index, destSystemId, destComponentId);
            }else {
                mavlinkDrone.sendRequestParameterExtPacketByIndexAndName(index, name, destSystemId, destComponentId);
            }
            lastTimeSentRequestPacket=currentTimeMillis;
        }
    }

    /**
     * Returns false and changes nothing when the payload names another parameter. Payload offsets:
     * index at 2, name at 4 (16 bytes), value at 20 (8 bytes), type at 148.
     */
    boolean receivedParameterValue(CircularByteBuffer incomingBytes){
        if (name==null && incomingBytes.getU16LE(2)!=index){ //without a name, match by index
            return false;
        }
        for (int i=0; name!=null && i<16; i++){ //checks the name. First check that parameter name sent matches the name we are looking for.
            int b=incomingBytes.getU8(i+4); //the name starts at offset 4 of the payload
            // A 16-character name fills the field with no terminating zero, so the loop ends after
            // comparing all 16 bytes.
            if (i<name.length()){
                if (b!=name.charAt(i)){
                    return false;
                }
            }else{
                if (b!=0){ //Before the end of the string, name sent must exactly match name looking for. If there's an extra character when it should be null, not a match.
                    return false;
                }else{ //We found the end of the string in both. We good.
                    break;
                }
            }
        }

        // The type and index reported by the drone replace those given to the constructor.
        type=incomingBytes.get(148);
        index=incomingBytes.getU16LE(2);
        // Any nonzero time marks the value as received, since zero is reserved for "never
        // received".
        lastTimeReceivedValue=System.currentTimeMillis( );
        // All eight bytes are copied first, and each branch below then overwrites the bytes beyond
        // its type's width.
        lastValueReceived[0]=incomingBytes.get(20);
        lastValueReceived[1]=incomingBytes.get(21);
        lastValueReceived[2]=incomingBytes.get(22);
        lastValueReceived[3]=incomingBytes.get(23);
        lastValueReceived[4]=incomingBytes.get(24);
        lastValueReceived[5]=incomingBytes.get(25);
        lastValueReceived[6]=incomingBytes.get(26);
        lastValueReceived[7]=incomingBytes.get(27);

        //If the user ever set this value, we can stop asking the parameter to be this value. Test this by comparing what was just received with what the user sent. If it's the same and the user recently set it, we can turn off the "hassle the drone continuously" functionality of this class.
        if (type==1) { //uint8
            lastValueReceivedS64=incomingBytes.getU8(20);
            lastValueReceived[1]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[2]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[3]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[4]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[5]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[6]=0; //If it was received as a U8 we can assume that the rest is zero.
            lastValueReceived[7]=0; //If it was received as a U8 we can assume that the rest is zero.
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0]){
                lastTimeUserSetValue=0;
            }
        }else if (type==2) { //s8
            lastValueReceivedS64=incomingBytes.getS8(20);
            // Sign-extends into bytes 1 to 7. For example, -3 arrives as FD and is stored as FD FF
            // FF FF FF FF FF FF.
            if (lastValueReceivedS64<0){
                lastValueReceived[1]=(byte)0xFF;
                lastValueReceived[2]=(byte)0xFF;
                lastValueReceived[3]=(byte)0xFF;
                lastValueReceived[4]=(byte)0xFF;
                lastValueReceived[5]=(byte)0xFF;
                lastValueReceived[6]=(byte)0xFF;
                lastValueReceived[7]=(byte)0xFF;
            }else{
                lastValueReceived[1]=0;
                lastValueReceived[2]=0;
                lastValueReceived[3]=0;
                lastValueReceived[4]=0;
                lastValueReceived[5]=0;
                lastValueReceived[6]=0;
                lastValueReceived[7]=0;
            }
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0]){
                lastTimeUserSetValue=0;
            }
        }else if (type==3) { //uint16
            lastValueReceivedS64=incomingBytes.getU16LE(20);
            lastValueReceived[2]=0; //If it was received as a U16 we can assume that the rest is zero.
            lastValueReceived[3]=0; //If it was received as a U16 we can assume that the rest is zero.
            lastValueReceived[4]=0; //If it was received as a U16 we can assume that the rest is zero.
            lastValueReceived[5]=0; //If it was received as a U16 we can assume that the rest is zero.
            lastValueReceived[6]=0; //If it was received as a U16 we can assume that the rest is zero.
            lastValueReceived[7]=0; //If it was received as a U16 we can assume that the rest is zero.
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1]){
                lastTimeUserSetValue=0;
            }
        }else if (type==4) { //s16
            lastValueReceivedS64=incomingBytes.getS16LE(20);
            if (lastValueReceivedS64<0){
                lastValueReceived[2]=(byte)0xFF;
                lastValueReceived[3]=(byte)0xFF;
                lastValueReceived[4]=(byte)0xFF;
                lastValueReceived[5]=(byte)0xFF;
                lastValueReceived[6]=(byte)0xFF;
                lastValueReceived[7]=(byte)0xFF;
            }else{
                lastValueReceived[2]=0;
                lastValueReceived[3]=0;
                lastValueReceived[4]=0;
                lastValueReceived[5]=0;
                lastValueReceived[6]=0;
                lastValueReceived[7]=0;
            }
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1]){
                lastTimeUserSetValue=0;
            }
        }else if (type==5) { //uint32
            // Held in a long, so FF FF FF FF gives 4294967295 rather than -1.
            lastValueReceivedS64=incomingBytes.getU32LE(20);
            lastValueReceived[4]=0; //If it was received as a U32 we can assume that the rest is zero.
            lastValueReceived[5]=0; //If it was received as a U32 we can assume that the rest is zero.
            lastValueReceived[6]=0; //If it was received as a U32 we can assume that the rest is zero.
            lastValueReceived[7]=0; //If it was received as a U32 we can assume that the rest is zero.
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3]){
                lastTimeUserSetValue=0;
            }
        }else if (type==6) { //s32
            lastValueReceivedS64=incomingBytes.getS32LE(20);
            if (lastValueReceivedS64<0){
                lastValueReceived[4]=(byte)0xFF;
                lastValueReceived[5]=(byte)0xFF;
                lastValueReceived[6]=(byte)0xFF;
                lastValueReceived[7]=(byte)0xFF;
            }else{
                lastValueReceived[4]=0;
                lastValueReceived[5]=0;
                lastValueReceived[6]=0;
                lastValueReceived[7]=0;
            }
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3]){
                lastTimeUserSetValue=0;
            }
        }else if (type==7) { //u64
            // Read as signed, so values of 2^63 and above come out negative.
            lastValueReceivedS64=incomingBytes.getS64LE(20);

            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3] &&
                     lastValueReceived[4]==desiredValue[4] && lastValueReceived[5]==desiredValue[5] && lastValueReceived[6]==desiredValue[6] && lastValueReceived[7]==desiredValue[7]){
                lastTimeUserSetValue=0;
            }
        }else if (type==8) { //s64
            lastValueReceivedS64=incomingBytes.getS64LE(20);

            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3] &&
                    lastValueReceived[4]==desiredValue[4] && lastValueReceived[5]==desiredValue[5] && lastValueReceived[6]==desiredValue[6] && lastValueReceived[7]==desiredValue[7]){
                lastTimeUserSetValue=0;
            }
        }else if (type==9) { //float
            // Widened to double. lastValueReceivedS64 is not updated for float or double types.
            lastValueReceivedDouble=incomingBytes.getFloatLE(20);
            lastValueReceived[4]=0; //If it was received as a float we can assume that the rest is zero.
            lastValueReceived[5]=0; //If it was received as a float we can assume that the rest is zero.
            lastValueReceived[6]=0; //If it was received as a float we can assume that the rest is zero.
            lastValueReceived[7]=0; //If it was received as a float we can assume that the rest is zero.
            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3]){
                lastTimeUserSetValue=0;
            }
        }else if (type==10) { //double
            lastValueReceivedDouble=incomingBytes.getDoubleLE(20);

            //The obvious way to do this is to check if all bits from raw received bytes match the desired bytes
            if (lastValueReceived[0]==desiredValue[0] && lastValueReceived[1]==desiredValue[1] && lastValueReceived[2]==desiredValue[2] && lastValueReceived[3]==desiredValue[3] &&
                    lastValueReceived[4]==desiredValue[4] && lastValueReceived[5]==desiredValue[5] && lastValueReceived[6]==desiredValue[6] && lastValueReceived[7]==desiredValue[7]){
                lastTimeUserSetValue=0;
            }
        }

        // Also returned for types outside 1 to 10, where only the type, index, time and raw bytes
        // change.
        return true;
    }

}
