/*
 * Holds one polygon, with an outer ring, any number of hole rings, and line and fill settings, and
 * converts it to and from a big-endian binary record. getBytes sizes the array exactly, then
 * writes the fields in the order fromBytes reads them. This leaves a shared buffer at the start of
 * the next record.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.maps.LatLng;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Polygon {
    public int zOrder;
    public int lineColor = 0xFFFFFFFF;
    public float lineWidth = 1.0f;
    public int polyColor = 0x10FFFFFF;
    public boolean polyFill = true;
    public boolean polyOutline = true;

    public ArrayList<LatLng> outerVertices = new ArrayList<>();
    public ArrayList<ArrayList<LatLng>> innerVertices = new ArrayList<>();

    byte[] getBytes() {

        // The 4 * 5 covers zOrder, lineColor, lineWidth, polyColor and the outer vertex count.
        // Example: 4 outer vertices and one hole of 3 give 20 + 1 + 64 + 4 + (4 + 48) = 141 bytes.
        int totalLength = 4 * 5 + (1 /*booleans*/) + 2 * Double.BYTES * outerVertices.size() + 4 /*innerVertices hole count*/;
        for (int i = 0; i < innerVertices.size(); i++) {
            totalLength += 4/*hole vertices count*/ + 2 * Double.BYTES * innerVertices.get(i).size();
        }
        byte[] bytes = new byte[totalLength];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(zOrder);
        buf.putInt(lineColor);
        buf.putFloat(lineWidth);
        buf.putInt(polyColor);
        // Both flags share one byte, bit 0 for polyFill and bit 1 for polyOutline; when both are
        // true the byte is 3.
        byte booleans = 0;
        if (polyFill) {
            booleans |= 0x1;
        }
        if (polyOutline) {
            booleans |= 0x2;
        }
        buf.put(booleans);
        buf.putInt(outerVertices.size());
        for (int i = 0; i < outerVertices.size(); i++) {
            LatLng loc = outerVertices.get(i);
            buf.putDouble(loc.latitude);
            buf.putDouble(loc.longitude);
        }
        buf.putInt(innerVertices.size());
        for (int h = 0; h < innerVertices.size(); h++) {
            ArrayList<LatLng> innerVertex = innerVertices.get(h);
            buf.putInt(innerVertex.size());
            for (int l = 0; l < innerVertex.size(); l++) {
                LatLng loc = innerVertex.get(l);
                buf.putDouble(loc.latitude);
                buf.putDouble(loc.longitude);
            }
        }
        return bytes;
    }

    static Polygon fromBytes(ByteBuffer buf) {
        Polygon polygon = new Polygon();
        polygon.zOrder = buf.getInt();
        polygon.lineColor = buf.getInt();
        polygon.lineWidth = buf.getFloat();
        polygon.polyColor = buf.getInt();
        byte booleans = buf.get();
        polygon.polyFill = (booleans & 0x1) != 0;
        polygon.polyOutline = (booleans & 0x2) != 0;

        int pointsCount = buf.getInt();
        for (int l = 0; l < pointsCount; l++) {
            double lat = buf.getDouble();
            double lon = buf.getDouble();
            polygon.outerVertices.add(new LatLng(lat, lon));
        }
        // Each hole is stored as its own vertex count followed by its vertices, so holes of
        // different sizes read back correctly.
        int holesCount = buf.getInt();
        for (int h = 0; h < holesCount; h++) {
            ArrayList<LatLng> innerVertices = new ArrayList<>();
            int holePointsCount = buf.getInt();
            for (int l = 0; l < holePointsCount; l++) {
                double lat = buf.getDouble();
                double lon = buf.getDouble();
                innerVertices.add(new LatLng(lat, lon));
            }
            polygon.innerVertices.add(innerVertices);
        }
        return polygon;
    }
}
