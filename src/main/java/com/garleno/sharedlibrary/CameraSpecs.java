/*
 * Holds a camera's pixel size and its diagonal, horizontal and vertical fields of view, kept in
 * radians although the constructor and factories take degrees. Given a diagonal, the horizontal
 * and vertical angles come from turning a forward vector with quaternions. Given horizontal and
 * vertical angles, the diagonal comes from their half-angle tangents. The static
 * getCroppedImageFov uses these values, or the 80 degree 4000x3000 defaults when inputs are zero,
 * to find the field of view of a cropped, zoomed output.
 */
package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.geometry3d.Quaternion;
import com.garleno.sharedlibrary.geometry3d.Vec3;

public class CameraSpecs {
    public int pixelsWide, pixelsHigh;
    public double diagonalFov, horizontalFov, verticalFov;
    public double aspectRatio;

    public static final CameraSpecs default_CameraSpecs = new CameraSpecs(80, 4000,3000);

    public CameraSpecs(double diagonalFov_DEGREES, int pixelsWide, int pixelsHigh) {
        this.pixelsWide = pixelsWide;
        this.pixelsHigh = pixelsHigh;
        aspectRatio = (double)pixelsWide / pixelsHigh;
        // Forward is turned by half the diagonal about z, then about y by the image-diagonal angle
        // atan2(high, wide). The x/y and z/y ratios of the result then give the horizontal and
        // vertical half-angles.
        double angleDirectlyDownFromDiagonalDefinition = Math.atan2(pixelsHigh, pixelsWide);
        Quaternion quat = new Quaternion();
        Vec3 forward = new Vec3(0, 1, 0);
        quat.initialize(0,0,1, -Math.PI/180 * diagonalFov_DEGREES/2);
        quat.rotate(forward);
        quat.initialize(0,1,0, -angleDirectlyDownFromDiagonalDefinition);
        quat.rotate(forward);

        horizontalFov = 2*Math.atan2(forward.x, forward.y);
        verticalFov = 2*Math.atan2(forward.z, forward.y);

        diagonalFov = Math.PI/180 * diagonalFov_DEGREES;
    }

    public static CameraSpecs fromHFov(double horizontalFov_DEGREES, int pixelsWide, int pixelsHigh) {

        double half_horizontalFov_TAN = Math.tan(Math.PI/180 * horizontalFov_DEGREES / 2);
        double half_verticalFov_TAN = pixelsHigh * half_horizontalFov_TAN / pixelsWide;
        // acos(1 / sqrt(1 + a^2 + b^2)) is the half-angle whose tangent is sqrt(a^2 + b^2). For 90
        // degrees across 4000x3000 the tangents are 1 and 0.75, which gives about 51.3 degrees and
        // a diagonal near 102.7 degrees.
        double diagonalFov_RAD = 2 * Math.acos( 1 / Math.sqrt( half_horizontalFov_TAN*half_horizontalFov_TAN + half_verticalFov_TAN*half_verticalFov_TAN + 1 ) );
        return new CameraSpecs(diagonalFov_RAD * 180/Math.PI, pixelsWide, pixelsHigh);
    }

    public static CameraSpecs fromHandVFov(double horizontalFov_DEGREES, double verticalFov_DEGREES, int pixelsWide, int pixelsHigh) {

        double half_horizontalFov_TAN = Math.tan(Math.PI/180 * horizontalFov_DEGREES / 2);
        double half_verticalFov_TAN = Math.tan(Math.PI/180 * verticalFov_DEGREES / 2);
        double diagonalFov_RAD_hv = 2 * Math.acos( 1 / Math.sqrt( half_horizontalFov_TAN*half_horizontalFov_TAN + half_verticalFov_TAN*half_verticalFov_TAN + 1 ) );

        double aspectRatio = (float)pixelsWide / pixelsHigh;

        half_horizontalFov_TAN = Math.tan(Math.PI/180 * horizontalFov_DEGREES / 2);
        half_verticalFov_TAN = half_horizontalFov_TAN / aspectRatio;
        double diagonalFov_RAD_h = 2 * Math.acos( 1 / Math.sqrt( half_horizontalFov_TAN*half_horizontalFov_TAN + half_verticalFov_TAN*half_verticalFov_TAN + 1 ) );

        half_verticalFov_TAN = Math.tan(Math.PI/180 * verticalFov_DEGREES / 2);
        half_horizontalFov_TAN = aspectRatio * half_verticalFov_TAN;
        double diagonalFov_RAD_v = 2 * Math.acos( 1 / Math.sqrt( half_horizontalFov_TAN*half_horizontalFov_TAN + half_verticalFov_TAN*half_verticalFov_TAN + 1 ) );

        // Averages the diagonal implied by the horizontal angle with the one implied by the
        // vertical angle; each pairs its own angle with the pixel aspect ratio.
        double diagonalFov_RAD_hvm = (diagonalFov_RAD_h + diagonalFov_RAD_v)/2;

        return new CameraSpecs(diagonalFov_RAD_hvm * 180/Math.PI, pixelsWide, pixelsHigh);
    }

    /**
     * Takes radians, unlike the constructor, and leaves the pixel counts and aspectRatio
     * unchanged.
     */
    public void updateDFov(double diagonalFov) {
        double angleDirectlyDownFromDiagonalDefinition = Math.atan2(pixelsHigh, pixelsWide);
        Quaternion quat = new Quaternion();
        Vec3 forward = new Vec3(0, 1, 0);
        quat.initialize(0,0,1, -diagonalFov/2);
        quat.rotate(forward);
        quat.initialize(0,1,0, -angleDirectlyDownFromDiagonalDefinition);
        quat.rotate(forward);

        horizontalFov = 2*Math.atan2(forward.x, forward.y);
        verticalFov = 2*Math.atan2(forward.z, forward.y);

        this.diagonalFov = diagonalFov;
    }

    /**
     * Takes radians, stores both angles as given and derives only the diagonal; the pixel counts
     * and aspectRatio are not updated.
     */
    public void updateFov(double horizontalFov, double verticalFov) {
        this.horizontalFov = horizontalFov;
        this.verticalFov = verticalFov;

        double half_horizontalFov_TAN = Math.tan(horizontalFov/2);
        double half_verticalFov_TAN = Math.tan(verticalFov/2);
        diagonalFov = 2 * Math.acos( 1 / Math.sqrt( half_horizontalFov_TAN*half_horizontalFov_TAN + half_verticalFov_TAN*half_verticalFov_TAN + 1 ) );
    }

    /**
     * The vertical angle comes before the horizontal one here. Results are written in radians to
     * slot 0 (horizontal) and slot 1 (vertical) of the caller's array.
     */
    public static void getCroppedImageFov(double verticalFov, double horizontalFov, int pixelsWide, int pixelsHigh, int croppedWidth, int croppedHeight, double zoomLevel, double[] horizontal_and_vertical_FovInRadians) {
        if (croppedWidth == 0 || croppedHeight == 0) {
            // asume 1080p on top of max angle of view
            croppedWidth = 1920;
            croppedHeight = 1080;
        }
        if (pixelsHigh == 0 || pixelsWide == 0) {
            // asume 4000x3000 on top of max angle of view
            pixelsWide = default_CameraSpecs.pixelsWide;
            pixelsHigh = default_CameraSpecs.pixelsHigh;
        }
        if (verticalFov == 0 || horizontalFov == 0) {
            verticalFov = default_CameraSpecs.verticalFov;
            horizontalFov = default_CameraSpecs.horizontalFov;
        }
        if (zoomLevel == 0) {
            zoomLevel = 1;
        }
        // The multiple is the largest whole scale at which the crop fits in both sensor
        // dimensions. For a 1920x1080 crop of 4000x3000 it is 2, so the crop factors become
        // 3840/4000 = 0.96 and 2160/3000 = 0.72.
        int multipleOfPixelSize = pixelsWide / croppedWidth;
        int otherMultipleOfPixelSize = pixelsHigh / croppedHeight;
        if (otherMultipleOfPixelSize < multipleOfPixelSize)
            multipleOfPixelSize = otherMultipleOfPixelSize;
        // The loop stops at 10, or as soon as one more step would exceed the sensor in either
        // dimension; a starting value of 10 or more is kept.
        for (; multipleOfPixelSize < 10; multipleOfPixelSize++) {
            if (croppedWidth*(multipleOfPixelSize+1) > pixelsWide || croppedHeight*(multipleOfPixelSize+1) > pixelsHigh) {
                break;
            }
        }

        // IF CROPPING CANNOT BE UNIFORM
        double cropFactorWide;
        double cropFactorHigh;
        // A multiple of 0 means the crop is larger than the sensor in some dimension, and the side
        // whose aspect is relatively wider fills the sensor. For a 4096x2160 crop of 4000x3000,
        // width gets 1 and height gets 2160 * (4000/4096) / 3000, about 0.70.
        if (multipleOfPixelSize < 1) {
            // check if one nonuniform or both nonuniform
            if ( ((double)croppedWidth / croppedHeight) > ((double)pixelsWide / pixelsHigh) ) {
                // maxxed out width
                cropFactorWide = 1;
                cropFactorHigh = (double)croppedHeight * ((double)pixelsWide / croppedWidth) / pixelsHigh;
            } else {
                // maxxed out height
                cropFactorWide = (double)croppedWidth * ((double)pixelsHigh / croppedHeight) / pixelsWide;
                cropFactorHigh = 1;
            }
        } else {
            // cropping is uniform
            cropFactorWide = (double)(croppedWidth * multipleOfPixelSize) / pixelsWide;
            cropFactorHigh = (double)(croppedHeight * multipleOfPixelSize) / pixelsHigh;
        }

        // Crop factor and zoom scale the half-angle tangents, not the angles. With a 90 degree
        // horizontal view, factor 0.96 and zoom 1, the tangent becomes 0.96 and the result is
        // about 87.7 degrees.
        double half_horizontalFov_TAN = cropFactorWide * Math.tan(horizontalFov/2) / zoomLevel;
        double half_verticalFov_TAN = cropFactorHigh * Math.tan(verticalFov/2) / zoomLevel;
        horizontalFov = 2 * Math.atan2(half_horizontalFov_TAN, 1);
        verticalFov = 2 * Math.atan2(half_verticalFov_TAN, 1);

        horizontal_and_vertical_FovInRadians[0] = horizontalFov;
        horizontal_and_vertical_FovInRadians[1] = verticalFov;
    }

    /**
     * Fills the angle and pixel arguments from this instance's own fields.
     */
    public void getCroppedImageFov(int croppedWidth, int croppedHeight, double zoomLevel, double[] horizontal_and_vertical_FovInRadians) {
        getCroppedImageFov(verticalFov, horizontalFov, pixelsWide, pixelsHigh, croppedWidth, croppedHeight, zoomLevel, horizontal_and_vertical_FovInRadians);
    }
}
