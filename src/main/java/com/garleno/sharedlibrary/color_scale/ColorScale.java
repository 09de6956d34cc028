/*
 * Maps a position on a 0–1 scale to an ARGB colour. It interpolates hue, saturation and lightness
 * linearly between fixed control points, then converts the result from HSL to RGB. The constructor
 * fills the three point lists before it renders verticalLegend, because each row of that 1×256
 * strip comes from getColor. getColor runs interpolate once per channel, passes the results to
 * HSLToColor, and finally puts the caller's alpha in the top byte.
 */
package com.garleno.sharedlibrary.color_scale;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class ColorScale {
    /**
     * Each list must be sorted by pointOnScale in ascending order, because interpolate scans
     * adjacent pairs in order and clamps to the first and last values.
     */
    private ArrayList<InterpolationPoint> hueInterpolationPoints = new ArrayList<>();
    private ArrayList<InterpolationPoint> saturationInterpolationPoints = new ArrayList<>();
    private ArrayList<InterpolationPoint> lightnessInterpolationPoints = new ArrayList<>();

    private static final float saturation = 0.7f;

    public Bitmap verticalLegend;

    public ColorScale() {
        // Two points share position 0.5, so the hue jumps from 360 to 0, which are the same red.
        // The lower half runs 300→360 and the upper half 0→60, instead of sweeping back through
        // green and blue. At exactly 0.5 the first matching segment wins, giving 360.
        hueInterpolationPoints.add(new InterpolationPoint(0.0f, 180+120));
        hueInterpolationPoints.add(new InterpolationPoint(0.5f, 360)); //red
        hueInterpolationPoints.add(new InterpolationPoint(0.5f, 0));
        hueInterpolationPoints.add(new InterpolationPoint(1.0f, 60)); //yellow

        saturationInterpolationPoints.add(new InterpolationPoint(0.0f, saturation));
        saturationInterpolationPoints.add(new InterpolationPoint(1.0f, saturation));

        // Lightness runs from 0 at the bottom to 1 at the top, so both ends are black or white
        // whatever the hue.
        lightnessInterpolationPoints.add(new InterpolationPoint(0.0f, 0));
        lightnessInterpolationPoints.add(new InterpolationPoint(1.0f, 1.0f));

        generateVerticalScale();
    }

    /**
     * Example: 0.25 on the hue list falls between (0, 300) and (0.5, 360), so percentFromP1 = 0.5
     * and the result is 330. Inputs outside the first or last position are clamped to that point's
     * value.
     */
    private float interpolate(float pointOnScale, ArrayList<InterpolationPoint> interpolationPoints) {
        if(pointOnScale<=interpolationPoints.get(0).pointOnScale) {
            return interpolationPoints.get(0).value;
        }else if(pointOnScale>=interpolationPoints.get(interpolationPoints.size()-1).pointOnScale) {
            return interpolationPoints.get(interpolationPoints.size()-1).value;
        }else{
            for(int intPt=0; intPt<interpolationPoints.size()-1; intPt++) {
                InterpolationPoint P1 = interpolationPoints.get(intPt);
                InterpolationPoint P2 = interpolationPoints.get(intPt+1);
                if(P1.pointOnScale <= pointOnScale && pointOnScale <= P2.pointOnScale) {
                    float distanceBetweenInterpolationPoints = P2.pointOnScale - P1.pointOnScale;
                    float distanceFromP1 = pointOnScale - P1.pointOnScale;
                    float percentFromP1 = distanceFromP1/distanceBetweenInterpolationPoints;
                    float percentFromP2 = 1-percentFromP1;
                    return percentFromP1*P2.value + percentFromP2*P1.value;
                }
            }
            // Reached only when no adjacent pair brackets the input, for example with a NaN input
            // or an unsorted list.
            return 0;
        }
    }

    private void generateVerticalScale() {
        verticalLegend = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
        for(int pixelNum=0; pixelNum<verticalLegend.getHeight(); pixelNum++) {
            // Row 0 is the top row: pixelNum 0 maps to 1.0 and pixelNum 255 maps to 0.0, so the
            // high end of the scale is drawn at the top.
            float pointOnScale = (verticalLegend.getHeight()-pixelNum-1) / (float)(verticalLegend.getHeight()-1);
            verticalLegend.setPixel(0,pixelNum, getColor(0xFF, pointOnScale));
        }
    }

    /**
     * Here c is the chroma, x is the second-largest component and m is the offset added to all
     * three components. Example with h=60, s=0.7, l=0.5: c=0.7, m=0.15, x=0.7, sector 1, giving
     * rgb(217, 217, 38).
     */
    private static int HSLToColor(float h, float s, float l) {
        float c = (1-Math.abs(2*l-1)) * s;
        float m = l - c/2;
        float x = c * (1-Math.abs((h/60f)%2-1));
        int red;
        int green;
        int blue;
        // The cast applies to h before the integer division, giving the 60° sector. h=360 yields 6
        // and is handled like sector 5. Hues of -60 or below, or 420 or above, fall through to
        // black.
        switch((int)h/60){
            case 0: //0-60
                red = Math.round((c+m)*255);
                green = Math.round((x+m)*255);
                blue = Math.round((0+m)*255);
                break;
            case 1: //60-120
                red = Math.round((x+m)*255);
                green = Math.round((c+m)*255);
                blue = Math.round((0+m)*255);
                break;
            case 2: //120-180
                red = Math.round((0+m)*255);
                green = Math.round((c+m)*255);
                blue = Math.round((x+m)*255);
                break;
            case 3: //180-240
                red = Math.round((0+m)*255);
                green = Math.round((x+m)*255);
                blue = Math.round((c+m)*255);
                break;
            case 4: //240-300
                red = Math.round((x+m)*255);
                green = Math.round((0+m)*255);
                blue = Math.round((c+m)*255);
                break;
            case 5: //300-360
            case 6: //360
                red = Math.round((c+m)*255);
                green = Math.round((0+m)*255);
                blue = Math.round((x+m)*255);
                break;
            default:
                red = 0;
                green = 0;
                blue = 0;
        }

        // Keeps each component within 0–255 even when s or l lie outside 0–1.
        return Color.rgb(constrain(red,0,255), constrain(green,0,255), constrain(blue, 0, 255));
    }

    private static int constrain(int value, int min, int max) {
        if(value<min) {
            return min;
        }
        if(value>max) {
            return max;
        }
        return value;
    }

    /**
     * alphaUnsigned8bit is expected in 0–255, since any higher bits are shifted out of the int.
     * The mask drops the opaque alpha set by Color.rgb, so only the caller's alpha remains.
     */
    public int getColor(int alphaUnsigned8bit, float pointOnScale) {
        float hue = interpolate(pointOnScale, hueInterpolationPoints);
        float sat = interpolate(pointOnScale, saturationInterpolationPoints);
        float lum = interpolate(pointOnScale, lightnessInterpolationPoints);
        int rgb = HSLToColor(hue, sat, lum);
        return (alphaUnsigned8bit << 24)| (rgb & 0x00FFFFFF);
    }

    class InterpolationPoint {
        float pointOnScale, value;
        InterpolationPoint(float pointOnScale, float value){
            this.pointOnScale = pointOnScale;
            this.value = value;
        }
    }
}
