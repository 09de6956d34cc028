/*
 * Draws a 100-pixel square icon whose colours come from the given ColorScale, shading each pixel
 * by a light level taken from two pairs of Line objects.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.color_scale.ColorScale;
import com.garleno.sharedlibrary.geometry2d.Line;

public class ElevationMapIconBuilder {
    public static Bitmap getIcon(ColorScale colorScale) {
        final int pixels = 100;
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        for (int pixelX = 0; pixelX < pixels; pixelX++) {
            for (int pixelY = 0; pixelY < pixels; pixelY++) {
                // Flips the row so that 0 is the bottom edge and 99 the top.
                int shadowLevel = pixels - pixelY - 1;

                Line partialLight = new Line(20, 75, (Math.PI / 4));
                Line fullLight = new Line(20, 75, -(Math.PI / 4));
                int lightLevel = (int)(Math.min(partialLight.t(pixelX, shadowLevel), fullLight.t(pixelX, shadowLevel)) * 100) + 128;
                lightLevel = lightLevel > 0 ? lightLevel : 0;
                Line partialEdgeShine = new Line(60, 60, (Math.PI / 4));
                Line fullEdgeShine = new Line(60, 60, -(Math.PI / 4));
                int tempLightLevel = (int)(Math.min(partialEdgeShine.t(pixelX, shadowLevel), fullEdgeShine.t(pixelX, shadowLevel)) * 100) + 128;
                // The edge shine can only brighten a pixel. With the floor of 0 above and the cap
                // of 255 below, the level stays within 0 to 255.
                lightLevel = tempLightLevel > lightLevel ? tempLightLevel : lightLevel;

                lightLevel = lightLevel > 255 ? 255 : lightLevel;
                // The second argument runs from -10/65 on the bottom row to 89/65, about 1.37, on
                // the top row.
                bitmap.setPixel(pixelX, pixelY, colorScale.getColor(lightLevel, ((float)shadowLevel - 10) / 65));
            }
        }
        return bitmap;
    }
}
