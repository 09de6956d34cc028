/*
 * Map marker holding a type, a latitude and longitude, a screen x and y, a number and a rendered
 * icon. regenerateBitmap copies the base icon chosen by type from StaticApp and draws the
 * formatted coordinates (except for type 4) and the number at fractional positions that depend on
 * the type. The text is baked into the bitmap, so any change to lat, lng, type or number needs a
 * regenerateBitmap call before it shows. The copy constructor shares the source's bitmap object,
 * and the two comparators order markers by screen y or by latitude.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.units.LatLngFormatter;

import java.util.Comparator;

public class Marker {
    Bitmap bitmap;
    int type;
    double lat, lng;
    /**
     * Screen position, which the lat/lng constructor leaves at 0.
     */
    float x, y;
    int number;

    /**
     * Shared by all markers: the number is drawn in black, and the coordinates are drawn in white
     * with a black stroked outline, all at a text size of 20.
     */
    private static final Paint blackTextPaint;
    private static final Paint textPaint;
    private static final Paint textBackgroundStrokePaint;
    private static final Rect textBounds;

    static {
        blackTextPaint = new Paint();
        blackTextPaint.setColor(0xff000000);
        blackTextPaint.setTextSize(20.0f);
        blackTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackTextPaint.setStrokeWidth(1.0f);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(20.0f);

        textBackgroundStrokePaint = new Paint();
        textBackgroundStrokePaint.setColor(0xff000000);
        textBackgroundStrokePaint.setTextSize(20.0f);
        textBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
        textBackgroundStrokePaint.setStrokeWidth(2.0f);

        textBounds = new Rect();
    }

    Marker(int type, double lat, double lng, int number) {
        this.type = type;
        this.lat = lat;
        this.lng = lng;
        this.number = number;
        regenerateBitmap();
    }

    /**
     * The copy points to the same bitmap until either marker calls regenerateBitmap, which gives
     * only that marker a new bitmap.
     */
    Marker(Marker marker) {
        this.type = marker.type;
        this.lat = marker.lat;
        this.lng = marker.lng;
        this.x = marker.x;
        this.y = marker.y;
        this.number = marker.number;
        this.bitmap = marker.bitmap;
    }

    public void regenerateBitmap() {
        Bitmap baseBitmap;
        // Any unknown type falls back to the white flag icon and the flag's text layout.
        if (type == 0) { // Generic Flag
            baseBitmap = StaticApp.getInstance().markerFlagWhite;
        } else if (type == 1) { // Fire
            baseBitmap = StaticApp.getInstance().markerFire;
        } else if (type == 2) { // Smoke
            baseBitmap = StaticApp.getInstance().markerSmoke;
        } else if (type == 3) { // Heat
            baseBitmap = StaticApp.getInstance().markerHeat;
        } else if (type == 4) { // Obstruction
            baseBitmap = StaticApp.getInstance().markerObstruction;
        } else {
            baseBitmap = StaticApp.getInstance().markerFlagWhite;
        }

        // Drawing goes onto a mutable copy, so the base icon that other markers also copy stays
        // free of text.
        bitmap = baseBitmap.copy(baseBitmap.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);

        float latTextCenterX, latTextCenterY;
        float lngTextCenterX, lngTextCenterY;
        float numberTextCenterX, numberTextCenterY;

        boolean shouldWriteCoords = true;
        if (type == 0) { // Generic Flag
            // The width is halved with integer division before it is stored as a float; for
            // example, a width of 41 gives 20.
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.65f);
            lngTextCenterX = bitmap.getWidth() / 2;
            // The longitude line is anchored 6 px below the latitude line.
            lngTextCenterY = (float)(bitmap.getHeight() * 0.65f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.63f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.25f);
        } else if (type == 1) { // Fire
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.80f);
            lngTextCenterX = bitmap.getWidth() / 2;
            lngTextCenterY = (float)(bitmap.getHeight() * 0.80f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.50f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.55f);
        } else if (type == 2) { // Smoke
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.65f);
            lngTextCenterX = bitmap.getWidth() / 2;
            lngTextCenterY = (float)(bitmap.getHeight() * 0.65f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.69f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.22f);
        } else if (type == 3) { // Heat
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.75f);
            lngTextCenterX = bitmap.getWidth() / 2;
            lngTextCenterY = (float)(bitmap.getHeight() * 0.75f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.50f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.50f);
        } else if (type == 4) { // Obstruction
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.75f);
            lngTextCenterX = bitmap.getWidth() / 2;
            lngTextCenterY = (float)(bitmap.getHeight() * 0.75f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.50f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.59f);
            // Obstruction markers show only their number and no coordinates.
            shouldWriteCoords = false;
        } else {
            latTextCenterX = bitmap.getWidth() / 2;
            latTextCenterY = (float)(bitmap.getHeight() * 0.65f);
            lngTextCenterX = bitmap.getWidth() / 2;
            lngTextCenterY = (float)(bitmap.getHeight() * 0.65f) + 6;
            numberTextCenterX = (float)(bitmap.getWidth() * 0.63f);
            numberTextCenterY = (float)(bitmap.getHeight() * 0.25f);
        }

        // Both strings are formatted even when coordinates are hidden, because the latitude buffer
        // is later reused for the number.
        char[] latText = LatLngFormatter.formatLat(lat).toCharArray();
        char[] lngText = LatLngFormatter.formatLng(lng).toCharArray();
        if (shouldWriteCoords) {
            CharArray.draw(canvas, latText, 0, latText.length, latTextCenterX, latTextCenterY, 0x8, textPaint, textBackgroundStrokePaint, textBounds);
            // The latitude and longitude are drawn at their own centres with different flag values
            // and share the outline paint.
            CharArray.draw(canvas, lngText, 0, lngText.length, lngTextCenterX, lngTextCenterY, 0x2, textPaint, textBackgroundStrokePaint, textBounds);
        }

        // The latitude buffer is reused for the number text.
        char[] numberText = latText;
        // formatInt writes the digits of number into the buffer from index 0, and its return value
        // is used as the count of characters to draw.
        int newCapacity = CharArray.formatInt(number, 0, numberText, 0);
        CharArray.draw(canvas, numberText, 0, newCapacity, numberTextCenterX, numberTextCenterY, 0x0, blackTextPaint, null, textBounds);
    }

    public static final Comparator<Marker> sortByY = new Comparator<Marker>() {
        @Override
        public int compare(Marker marker0, Marker marker1) {
            // The float difference is cut to an int, so markers whose y values differ by less than
            // 1 compare as equal; for example, 3.2 and 3.9 give (int)(-0.7) = 0.
            return (int)(marker0.y - marker1.y);
        }
    };

    public static final Comparator<Marker> sortByLat = new Comparator<Marker>() {
        @Override
        public int compare(Marker marker0, Marker marker1) {
            return Double.compare(marker0.lat, marker1.lat);
        }
    };
}
