/*
 * Reads a geo dictionary's /GPTS and /LPTS number arrays into parallel lists of geographic and
 * local points, which the page parser pairs index by index.
 */
package com.garleno.sharedlibrary.pdf;

import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

class PdfGeoObject extends PdfObject {
    ArrayList<Point> lpts = new ArrayList<>();
    ArrayList<LatLng> gpts = new ArrayList<>();

    PdfGeoObject(int objectNumber, int generationNumber, byte[] bytes, int startPos, int endPos){
        super(objectNumber, generationNumber);

        // ------------------load gpts------------------

        double[] doubles = new double[8];

        // One eight-slot buffer serves both arrays, enough for four pairs.
        int gptsPos = Pdf.findValue(bytes, startPos, endPos, "/GPTS");
        int numGpts = Pdf.parseDoublesSeparatedByWhitespace(bytes, gptsPos + 1, endPos, doubles);

        // Pairs are read as latitude then longitude; stopping at numGpts - 1 drops an unpaired
        // trailing value, so 7 numbers give 3 points.
        for(int i = 0; i < numGpts - 1; i += 2){
            gpts.add(new LatLng(doubles[i], doubles[i + 1]));
        }

        // ------------------load lpts------------------

        int lptsPos = Pdf.findValue(bytes, startPos, endPos, "/LPTS");
        // Reusing the buffer is harmless because numLpts bounds the read, leaving any stale /GPTS
        // values unused.
        int numLpts = Pdf.parseDoublesSeparatedByWhitespace(bytes, lptsPos + 1, endPos, doubles);

        for(int i = 0; i < numLpts - 1; i+=2){
            lpts.add(new Point(doubles[i], doubles[i + 1]));
        }
    }
}
