/*
 * Holds one line's z order, color, width and points, and converts it to and from a big-endian
 * binary record that is read back field by field in the order it was written.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Polyline {
    public int zOrder = 0;
    public int lineColor = 0xFFFFFFFF;
    public float lineWidth = 1.0f;

    public ArrayList<LatLng> locations = new ArrayList<>();

    byte[] getBytes() {
        // The size is four 4-byte fields plus 16 bytes per point, so a 2-point line takes 16 + 32
        // = 48 bytes.
        byte[] bytes = new byte[4 + 4 + 4 + 4 + locations.size() * 2 * Double.BYTES];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(zOrder);
        buf.putInt(lineColor);
        buf.putFloat(lineWidth);
        buf.putInt(locations.size());
        for (int l = 0; l < locations.size(); l++) {
            LatLng loc = locations.get(l);
            buf.putDouble(loc.latitude);
            buf.putDouble(loc.longitude);
        }
        return bytes;
    }

    static Polyline fromBytes(ByteBuffer buf) {
        Polyline polyline = new Polyline();
        polyline.zOrder = buf.getInt();
        polyline.lineColor = buf.getInt();
        polyline.lineWidth = buf.getFloat();
        int pointCount = buf.getInt();
        for (int l = 0; l < pointCount; l++) {
            double lat = buf.getDouble();
            double lon = buf.getDouble();
            polyline.locations.add(new LatLng(lat, lon));
        }
        return polyline;
    }
}
