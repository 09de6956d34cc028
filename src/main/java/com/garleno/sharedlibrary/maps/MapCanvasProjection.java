/*
 * Converts between latitude/longitude and canvas pixel positions for a Web Mercator view whose
 * camera is set by a center, a zoom and a clockwise rotation. Every camera or canvas change ends
 * in updateCameraPosition (or its unit-projection twin). That step caches pixels per degree,
 * pixels per radian, the camera center in Mercator pixels, and the cosine and sine of the
 * rotation. The conversions read these cached values, so a field changed without recomputing them
 * gives stale results. At zoom 0 the full 360 degrees of longitude spans the canvas width, and the
 * inverse conversions apply the transpose of the forward rotation.
 */
package com.garleno.sharedlibrary.maps;

import com.garleno.sharedlibrary.LatLngToMeters;

import java.nio.FloatBuffer;

public class MapCanvasProjection {
    /**
     * The padding fields are only stored and copied; none of the projection math in this class
     * reads them.
     */
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;
    private double canvasWidth;
    private double canvasHeight;
    private double cameraCenterLat;
    private double cameraCenterLng;
    private double zoom;
    private double angleFromUpToNorthClockwiseRadians;

    /**
     * Camera center in Mercator pixels at the current zoom, x east and y north; projected points
     * subtract it to become offsets from the screen center.
     */
    private double cameraCenterWebMercatorX;
    private double cameraCenterWebMercatorY;
    /**
     * Pixels per degree of longitude and pixels per radian of Mercator y; for example, width 1920
     * at zoom 1 gives scalarDeg = 1920 / 360 * 2 ≈ 10.67.
     */
    private double scalarDeg;
    private double scalarRad;
    /**
     * Cached cosine and sine of the rotation, shared by every forward and inverse conversion.
     */
    private double cosR;
    private double sinR;
    
    /**
     * Divides natural logs to turn them into base-2 logs when zoom levels are computed.
     */
    public static final double LN_2 = Math.log(2.0);

    private static final double PI_OVER_360 = Math.PI / 360.0;
    private static final double TWO_PI = 2 * Math.PI;
    private static final double PI_OVER_4 = Math.PI / 4.0;

    
    /**
     * Copies the derived values along with the inputs, so the copy can be used at once without
     * another updateCameraPosition call.
     */
    public void copy(MapCanvasProjection other) {
        this.paddingLeft = other.paddingLeft;
        this.paddingRight = other.paddingRight;
        this.paddingTop = other.paddingTop;
        this.paddingBottom = other.paddingBottom;
        this.canvasWidth = other.canvasWidth;
        this.canvasHeight = other.canvasHeight;
        this.cameraCenterLat = other.cameraCenterLat;
        this.cameraCenterLng = other.cameraCenterLng;
        this.zoom = other.zoom;
        this.angleFromUpToNorthClockwiseRadians = other.angleFromUpToNorthClockwiseRadians;
        this.cameraCenterWebMercatorX = other.cameraCenterWebMercatorX;
        this.cameraCenterWebMercatorY = other.cameraCenterWebMercatorY;
        this.scalarDeg = other.scalarDeg;
        this.scalarRad = other.scalarRad;
        this.cosR = other.cosR;
        this.sinR = other.sinR;
    }

    public double width() {
        return canvasWidth;
    }

    public double height() {
        return canvasHeight;
    }
    
    public double centerLat() {
        return cameraCenterLat;
    }

    public double centerLng() {
        return cameraCenterLng;
    }

    public double zoom() {
        return zoom;
    }

    public double angleFromUpToNorthClockwiseRadians() {
        return angleFromUpToNorthClockwiseRadians;
    }

    public double cosR() {
        return cosR;
    }

    public double sinR() {
        return sinR;
    }

    /**
     * A non-positive size falls back to 1920 by 1080; the size must be set before
     * updateCameraPosition because every scale depends on canvasWidth.
     */
    public MapCanvasProjection(double cameraCenterLat, double cameraCenterLng, double zoom, double angleFromUpToNorthClockwiseRadians, double screenWidth, double screenHeight) {
        if (screenWidth > 0 && screenHeight > 0) {
            canvasWidth = screenWidth;
            canvasHeight = screenHeight;
        } else {
            //Arbitrary 16:9
            canvasWidth = 1920;
            canvasHeight = 1080;
        }
        updateCameraPosition(cameraCenterLat, cameraCenterLng, zoom, angleFromUpToNorthClockwiseRadians);
    }

    /**
     * Rebuilds every cached value from the inputs; a NaN center coordinate becomes 0, while zoom
     * and angle are used as given.
     */
    public void updateCameraPosition(double cameraCenterLat, double cameraCenterLng, double zoom, double angleFromUpToNorthClockwiseRadians) {
        if (Double.isNaN(cameraCenterLat)) {
            this.cameraCenterLat = 0.0;
        } else {
            this.cameraCenterLat = cameraCenterLat;
        }
        if (Double.isNaN(cameraCenterLng)) {
            this.cameraCenterLng = 0.0;
        } else {
            this.cameraCenterLng = cameraCenterLng;
        }
        this.zoom = zoom;
        this.angleFromUpToNorthClockwiseRadians = angleFromUpToNorthClockwiseRadians;
        double zoomScale = Math.pow(2, zoom);
        scalarRad = canvasWidth / TWO_PI * zoomScale;
        scalarDeg = canvasWidth / (360.0) * zoomScale;
        // Example: width 1920 at zoom 0 and longitude 90 gives x = 1920 / 360 * 90 = 480 pixels
        // east of longitude 0; y is ln(tan(45° + lat/2)) times pixels per radian.
        cameraCenterWebMercatorX = scalarDeg * this.cameraCenterLng;
        cameraCenterWebMercatorY = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * this.cameraCenterLat));
        cosR = Math.cos(angleFromUpToNorthClockwiseRadians);
        sinR = Math.sin(angleFromUpToNorthClockwiseRadians);
    }
    
    /**
     * The unit mercator projection
     * has (0.0, 0.0) at (lat,lng) = (0.0,0.0)
     * has (1.0, 0.0) at (lat,lng) = (0.0,360.0)
     */
    void updateCameraPositionOnUnitProjection(double unitMercatorX, double unitMercatorY, double zoom, double angleFromUpToNorthClockwiseRadians) {
        this.cameraCenterLat = latitudeFromUnitMercatorY(unitMercatorY);
        this.cameraCenterLng = longitudeFromUnitMercatorX(unitMercatorX);
        if (Double.isNaN(cameraCenterLat)) {
            this.cameraCenterLat = 0.0;
        }
        if (Double.isNaN(cameraCenterLng)) {
            this.cameraCenterLng = 0.0;
        }
        this.zoom = zoom;
        this.angleFromUpToNorthClockwiseRadians = angleFromUpToNorthClockwiseRadians;
        double zoomScale = Math.pow(2, zoom);
        scalarRad = canvasWidth / TWO_PI * zoomScale;
        scalarDeg = canvasWidth / (360.0) * zoomScale;
        cameraCenterWebMercatorX = scalarDeg * this.cameraCenterLng;
        cameraCenterWebMercatorY = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * this.cameraCenterLat));
        cosR = Math.cos(angleFromUpToNorthClockwiseRadians);
        sinR = Math.sin(angleFromUpToNorthClockwiseRadians);
    }

    public void updateLatLngBounds(LatLngBounds latLngBounds) {
        updateLatLngBounds(latLngBounds.latNorth, latLngBounds.lngEast, latLngBounds.latSouth, latLngBounds.lngWest);
    }

    public void updateLatLngBounds(LatLngBounds latLngBounds, float padding) {
        updateLatLngBounds(latLngBounds.latNorth, latLngBounds.lngEast, latLngBounds.latSouth, latLngBounds.lngWest, padding);
    }

    public void updateLatLngBounds(double northBound, double eastBound, double southBound, double westBound) {
        updateLatLngBounds(northBound, eastBound, southBound, westBound, 2.0f);
    }

    public void updateLatLngBounds(double northBound, double eastBound, double southBound, double westBound, float padding) {
        // Boxes with north below south or west beyond east are ignored and the camera is left as
        // it was, so a box across 180 degrees passes only when written with west <= east, e.g. 170
        // to 190.
        if (northBound < southBound || westBound > eastBound) {
            return;
        }
        double northUnitY = unitMercatorY(northBound);
        double eastUnitX = unitMercatorX(eastBound);
        double southUnitY = unitMercatorY(southBound);
        double westUnitX = unitMercatorX(westBound);
        
        
        // The center latitude is the midpoint in Mercator space, not the mean of the two
        // latitudes, so the box sits centered vertically on screen; longitude is linear, so its
        // plain mean is used.
        double centerUnitY = (northUnitY + southUnitY) / 2.0;
        this.cameraCenterLat = latitudeFromUnitMercatorY(centerUnitY);
        this.cameraCenterLng = (westBound + eastBound) / 2.0;
        if (Double.isNaN(cameraCenterLat)) {
            this.cameraCenterLat = 0.0;
        }
        if (Double.isNaN(cameraCenterLng)) {
            this.cameraCenterLng = 0.0;
        }
        // Fitting always resets the view to north-up, because the box is measured along unrotated
        // axes.
        this.angleFromUpToNorthClockwiseRadians = 0.0;
        
        double unitXRange = eastUnitX - westUnitX;
        double unitYRange = northUnitY - southUnitY;
        double newZoom;
        // A single point gives two zero ranges; the zoom then makes the window width cover 1 meter
        // at that latitude.
        if (unitXRange == 0 && unitYRange == 0) {
            newZoom = zoomForMetersPerWindowWidthAtLatitude(1, cameraCenterLat);
        } else {
            double paddedCanvasWidth = canvasWidth - 2*padding;
            double paddedCanvasHeight = canvasHeight - 2*padding;
            // Picks the axis whose range is larger relative to the padded canvas aspect; a zero Y
            // range forces the X branch and avoids dividing by zero.
            if (unitYRange == 0 || unitXRange/unitYRange > paddedCanvasWidth/paddedCanvasHeight) {
                //X makes zoom lower
                
                newZoom = Math.log(paddedCanvasWidth/unitXRange/canvasWidth)/LN_2;
            } else {
                //Y makes zoom lower
                newZoom = Math.log(paddedCanvasHeight/unitYRange/canvasWidth)/LN_2;
            }
        }
        updateCameraPosition(cameraCenterLat, cameraCenterLng, newZoom, angleFromUpToNorthClockwiseRadians);
    }

    /**
     * Same size fallback as the constructor, then re-runs updateCameraPosition with the current
     * camera, since every scale depends on the width.
     */
    public void updateCanvasWidth(float canvasWidth, float canvasHeight) {
        if (canvasWidth > 0 && canvasHeight > 0) {
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
        } else {
            //Arbitrary 16:9
            this.canvasWidth = 1920;
            this.canvasHeight = 1080;
        }
        //Update the canvas projection with the new width
        updateCameraPosition(cameraCenterLat, cameraCenterLng, zoom, angleFromUpToNorthClockwiseRadians);
    }
    
    /**
     * Only stores the values; no cached projection value changes.
     */
    void updateCanvasPadding(float left, float top, float right, float bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Unit Mercator y is 0 at the equator and grows northward; dividing by 2π makes one unit equal
     * the world width, matching unitMercatorX.
     */
    public static double unitMercatorY(double latitude) {
        return (Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * latitude)) / TWO_PI);
    }

    /**
     * Inverse of unitMercatorY: y = 0 gives atan(1) - π/4 = 0 degrees.
     */
    public static double latitudeFromUnitMercatorY(double unitMercatorY) {
        return (Math.atan(Math.exp(TWO_PI*unitMercatorY)) - PI_OVER_4) / PI_OVER_360;
    }

    /**
     * Degrees of longitude across the canvas width with no rotation; zoom 1 gives 180.
     */
    public static double longitudeRangeInUnrotatedWindow(double zoom) {
        return 360.0 / Math.pow(2.0, zoom);
    }

    /**
     * Divides meters by LatLngToMeters.lngLength(lat), takes the quotient as the longitude span to
     * fit, and returns log2(360 / span), the inverse of longitudeRangeInUnrotatedWindow.
     */
    public static double zoomForMetersPerWindowWidthAtLatitude(double meters, double lat) {
        return Math.log(360.0 / (meters / LatLngToMeters.lngLength(lat)))/LN_2;
    }

    /**
     * Inverse of latLngToXY: writes latitude to latLng[0] and the wrapped longitude to latLng[1].
     */
    public void xyToLatLng(double x, double y, double[] latLng) {
        // Moves the origin to the canvas center with y pointing up, then applies the transposed
        // rotation and adds the camera center.
        x -= canvasWidth / 2.0;
        y = canvasHeight / 2.0 - y;
        double xTranslatedToWebMercator = cosR * x + sinR * y + cameraCenterWebMercatorX;
        latLng[0] = (Math.atan(Math.exp((-sinR * x + cosR * y + cameraCenterWebMercatorY) / scalarRad)) - PI_OVER_4) / PI_OVER_360;
        // Java % keeps the dividend's sign, so adding 360 and taking % again yields [0, 360) and
        // the check below folds it into (-180, 180]; 190 becomes -170 and -190 becomes 170.
        double longitude = (xTranslatedToWebMercator / scalarDeg) % 360.0;
        longitude = (longitude + 360.0) % 360.0;
        if (longitude > 180.0) {
            longitude -= 360.0;
        }
        latLng[1] = longitude;
    }

    /**
     * Same as xyToLatLng, but the longitude is left unwrapped, so corners on either side of 180
     * degrees still compare in order; visibleRegion relies on this.
     */
    public void xyToLatLngNoRollaround(double x, double y, double[] latLng) {
        x -= canvasWidth / 2.0;
        y = canvasHeight / 2.0 - y;
        double xTranslatedToWebMercator = cosR * x + sinR * y + cameraCenterWebMercatorX;
        latLng[0] = (Math.atan(Math.exp((-sinR * x + cosR * y + cameraCenterWebMercatorY) / scalarRad)) - PI_OVER_4) / PI_OVER_360;
        latLng[1] = xTranslatedToWebMercator / scalarDeg;
    }

    public void latLngToXY(double latitude, double longitude, double averageLongitude, float[] xy, int offset) {
        // Rolls averageLongitude toward the camera center, then rolls the point toward that
        // result, so all points sharing one averageLongitude are rolled against the same
        // reference.
        double rolledLongitude = LatLngAverager.rollAroundTo(longitude, LatLngAverager.rollAroundTo(averageLongitude, cameraCenterLng));
        double lngC = scalarDeg * rolledLongitude;
        double latC = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * latitude));
        lngC -= cameraCenterWebMercatorX;
        latC -= cameraCenterWebMercatorY;
        // Forward rotation of the offset from the camera center; screen y is flipped because pixel
        // rows grow downward.
        xy[offset] = (float)(cosR * lngC - sinR * latC + canvasWidth / 2.0);
        xy[offset + 1] = (float)(canvasHeight / 2.0 - (sinR * lngC + cosR * latC));
    }

    /**
     * Reads numToProcess interleaved pairs [lat, lng, ...] and writes x, y pairs starting at
     * offset; latLngs needs 2*numToProcess values and xys needs that many after offset.
     */
    public void latLngToXY(double latLngs[], int numToProcess, double averageLongitude, float[] xys, int offset) {
        // The reference is rolled once before the loop, so every point in the batch shares it.
        averageLongitude = LatLngAverager.rollAroundTo(averageLongitude, cameraCenterLng);
        for (int i=0;i<numToProcess;i++) {
            int latLngOffset = 2*i;
            double longitude = latLngs[latLngOffset + 1];
            double latitude = latLngs[latLngOffset];
            longitude = LatLngAverager.rollAroundTo(longitude, averageLongitude);
            double lngC = scalarDeg * longitude;
            double latC = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * latitude));
            lngC -= cameraCenterWebMercatorX;
            latC -= cameraCenterWebMercatorY;
            xys[offset] = (float)(cosR * lngC - sinR * latC + canvasWidth / 2.0);
            xys[offset + 1] = (float)(canvasHeight / 2.0 - (sinR * lngC + cosR * latC));
            offset += 2;
        }
    }
    
    /**
     * Double-precision counterpart of the float overload, with the same math and no cast.
     */
    public void latLngToXY(double latitude, double longitude, double averageLongitude, double[] xy, int offset) {
        double rolledLongitude = LatLngAverager.rollAroundTo(longitude, LatLngAverager.rollAroundTo(averageLongitude, cameraCenterLng));
        double lngC = scalarDeg * rolledLongitude;
        double latC = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * latitude));
        lngC -= cameraCenterWebMercatorX;
        latC -= cameraCenterWebMercatorY;
        xy[offset] = cosR * lngC - sinR * latC + canvasWidth / 2.0;
        xy[offset + 1] = canvasHeight / 2.0 - (sinR * lngC + cosR * latC);
    }

    /**
     * Produces normalized device coordinates: canvas center 0, edges ±1 and y up, so there is no
     * flip; unrotated, a point half a canvas width east of the camera gives x = 1. Appends two
     * floats at the buffer's position.
     */
    public void latLngToOpenGlesXY(double latitude, double longitude, double averageLongitude, FloatBuffer xy) {
        double rolledLongitude = LatLngAverager.rollAroundTo(longitude, LatLngAverager.rollAroundTo(averageLongitude, cameraCenterLng));
        double lngC = scalarDeg * rolledLongitude;
        double latC = scalarRad * Math.log(Math.tan(PI_OVER_4 + PI_OVER_360 * latitude));
        lngC -= cameraCenterWebMercatorX;
        latC -= cameraCenterWebMercatorY;
        xy.put((float)((cosR * lngC - sinR * latC) * 2.0 / canvasWidth));
        xy.put((float)((sinR * lngC + cosR * latC) * 2.0 / canvasHeight));
    }

    /**
     * Unprojects the four canvas corners, keeps the extremes, and writes [north, east, south,
     * west] into latLngs, which needs at least four elements.
     */
    public void visibleRegion(double[] latLngs) {
        // latLngs[0] and latLngs[1] serve as scratch for each corner, so north and south are
        // written only after the last corner.
        xyToLatLngNoRollaround(0, 0, latLngs);
        double north = latLngs[0];
        double west = latLngs[1];
        double south = north;
        double east = west;

        xyToLatLngNoRollaround(canvasWidth, 0, latLngs);
        if (latLngs[0] > north) {
            north = latLngs[0];
        }
        if (latLngs[0] < south) {
            south = latLngs[0];
        }
        if (latLngs[1] > east) {
            east = latLngs[1];
        }
        if (latLngs[1] < west) {
            west = latLngs[1];
        }

        xyToLatLngNoRollaround(canvasWidth, canvasHeight, latLngs);
        if (latLngs[0] > north) {
            north = latLngs[0];
        }
        if (latLngs[0] < south) {
            south = latLngs[0];
        }
        if (latLngs[1] > east) {
            east = latLngs[1];
        }
        if (latLngs[1] < west) {
            west = latLngs[1];
        }

        xyToLatLngNoRollaround(0, canvasHeight, latLngs);
        if (latLngs[0] > north) {
            north = latLngs[0];
        }
        if (latLngs[0] < south) {
            south = latLngs[0];
        }
        if (latLngs[1] > east) {
            east = latLngs[1];
        }
        if (latLngs[1] < west) {
            west = latLngs[1];
        }
        latLngs[0] = north;
        latLngs[2] = south;

        //Roll longitudes into (-180, 180]
        west = (west%360.0 + 360.0)%360.0;
        east = (east%360.0 + 360.0)%360.0;
        if (west > 180.0) {
            west -= 360.0;
        }
        if (east > 180.0) {
            east -= 360.0;
        }

        latLngs[1] = east;
        latLngs[3] = west;
    }

    /**
     * The returned values are pixel coordinates at the current zoom, not unit Mercator values.
     */
    public double getCameraCenterWebMercatorX() {
        return cameraCenterWebMercatorX;
    }

    public double getCameraCenterWebMercatorY() {
        return cameraCenterWebMercatorY;
    }
    
    /**
     * Unit x 1.0 is 360 degrees; there is no wrapping in either direction.
     */
    public static double longitudeFromUnitMercatorX(double unitMercatorX) {
        return unitMercatorX * 360.0;
    }

    public static double unitMercatorX(double longitude) {
        return longitude / 360.0;
    }
}
