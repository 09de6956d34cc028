/*
 * Tilts a bitmap as if the image plane were pitched and rolled in front of a camera, with yaw held
 * at zero. The four corners are rotated and divided for perspective, and a four-point projective
 * matrix fitted to those pairs draws the new bitmap. The point arrays and the matrix are reused by
 * every call on the same instance.
 */
package com.garleno.sharedlibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapPitcherRoller {

    public Bitmap original = null;

    private Matrix transformationMatrix = new Matrix();

    private float[] srcPoints = {0,0, 0,0, 0,0, 0,0};
    private float[] dstPoints = {0,0, 0,0, 0,0, 0,0};

    public BitmapPitcherRoller(Bitmap original) {
        this.original = original;
    }

    public Bitmap pitchAndRollExact(double pitchInRadians, double rollInRadians) {
        double yawInRadians = 0;
        final double yaw_SIN = Math.sin(yawInRadians);
        final double yaw_COS = Math.cos(yawInRadians);
        final double pitch_SIN = Math.sin(pitchInRadians);
        final double pitch_COS = Math.cos(pitchInRadians);
        final double roll_SIN = Math.sin(rollInRadians);
        final double roll_COS = Math.cos(rollInRadians);

        final double rotationMatrix00 = yaw_COS * pitch_COS;
        final double rotationMatrix10 = yaw_SIN * pitch_COS;
        final double rotationMatrix01 = -yaw_COS * pitch_SIN * -roll_SIN + yaw_SIN * roll_COS;
        final double rotationMatrix11 = -yaw_SIN * pitch_SIN * -roll_SIN + yaw_COS * roll_COS;
        final double rotationMatrix20 = pitch_COS * -roll_SIN + 0 * roll_COS;

        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = original.getWidth();
        srcPoints[3] = 0;
        srcPoints[4] = original.getWidth();
        srcPoints[5] = original.getHeight();
        srcPoints[6] = 0;
        srcPoints[7] = original.getHeight();

        for (int i = 0; i < srcPoints.length; i += 2) {
            // dx is the vertical offset from the centre and dy the horizontal one. With pitch and
            // roll both 0 the denominator is 1 and each corner maps to itself, so the bitmap keeps
            // its shape.
            double dx = original.getHeight() / 2 - srcPoints[i+1];
            double dy = original.getWidth() / 2 - srcPoints[i];
            // perspective divide, with the image width taken as the distance from the camera
            double denominator = 1 - (dx * pitch_SIN + dy * rotationMatrix20) / original.getWidth();
            dstPoints[i+0] = original.getWidth() / 2  - (float)((dx * rotationMatrix10 + dy * rotationMatrix11) / denominator);
            dstPoints[i+1] = original.getHeight() / 2 - (float)((dx * rotationMatrix00 + dy * rotationMatrix01) / denominator);
        }

        transformationMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
        // With filter false the pixels are sampled without smoothing. The returned bitmap is sized
        // to the bounds of the transformed corners.
        return Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight(), transformationMatrix, false);
    }
}
