/*
 * Holds one icon drawn at many locations, with its z order, width and style name, and converts it
 * to and from a binary record. getBytes writes big-endian fields in a fixed order. fromBytes reads
 * them back from a shared ByteBuffer that is positioned at the record start, and leaves the buffer
 * just past the record.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garleno.sharedlibrary.maps.LatLng;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MarkerGroup {
    public int zOrder;
    public String name = null;
    public Bitmap icon;
    public float widthIn32PixelUnits;
    public ArrayList<LatLng> locations;
    public String styleName;

    public MarkerGroup(int zOrder, Bitmap icon, float widthIn32PixelUnits, ArrayList<LatLng> locations, String styleName) {
        this.zOrder = zOrder;
        this.icon = icon;
        this.widthIn32PixelUnits = widthIn32PixelUnits;
        this.locations = locations;
        this.styleName = styleName;
    }

    byte[] getBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 0 /*ignored*/, stream);
        byte[] iconBytes = stream.toByteArray();
        // Example: a 500-byte PNG, 3 locations and the style name s1 give 12 + 500 + 4 + 48 + 2 =
        // 566 bytes.
        int totalLength = 3 * 4 + iconBytes.length + 4 + (locations.size() & 0x3FFFFF) * (2 * Double.BYTES) + styleName.getBytes(StandardCharsets.UTF_8).length;//4 byte zorder, 4 byte icon width, 4 byte icon bytes length + iconBytes.length + 4 byte packed style name length and locations count + locations + style name
        byte[] bytes = new byte[totalLength];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(zOrder);
        buf.putFloat(widthIn32PixelUnits);
        buf.putInt(iconBytes.length);
        buf.put(iconBytes);
        byte[] styleNameBytes = styleName.getBytes(StandardCharsets.UTF_8);
        // The top 10 bits hold the style name's byte length and the low 22 bits the location
        // count; for s1 and 3 locations this is (2 << 22) | 3 = 8388611.
        buf.putInt((styleNameBytes.length << 22) | (locations.size() & 0x3FFFFF));
        for (int l = 0; l < (locations.size() & 0x3FFFFF); l++) {
            LatLng loc = locations.get(l);
            buf.putDouble(loc.latitude);
            buf.putDouble(loc.longitude);
        }
        buf.put(styleNameBytes);
        return bytes;
    }

    static MarkerGroup fromBytes(ByteBuffer buf) {
        int zOrder = buf.getInt();
        float widthIn32PixelUnits = buf.getFloat();
        int iconBytesLength = buf.getInt();
        // An icon length of 100000 or more ends reading with null and leaves the buffer in the
        // middle of the record.
        if (iconBytesLength >= 100000) {
            return null;
        }
        byte[] iconBytes = new byte[iconBytesLength];
        buf.get(iconBytes);
        // decodeByteArray returns null for bytes it cannot decode, so icon can be null here.
        Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        int locationsCountEncoded = buf.getInt();
        int locationsCount = locationsCountEncoded & 0x3FFFFF;
        ArrayList<LatLng> locations = new ArrayList<>();
        for (int l = 0; l < locationsCount; l++) {
            double lat = buf.getDouble();
            double lon = buf.getDouble();
            locations.add(new LatLng(lat, lon));
        }
        // The shift is masked to 10 bits, which undoes the packing done in getBytes.
        byte[] styleNameBytes = new byte[(locationsCountEncoded >> 22) & 0x3FF];
        buf.get(styleNameBytes);
        String styleName = new String(styleNameBytes, StandardCharsets.UTF_8);
        return new MarkerGroup(zOrder, icon, widthIn32PixelUnits, locations, styleName);
    }
}
