package com.garleno.sharedlibrary.adsb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.util.ArrayList;

/**
 * Draws tracked ADS-B aircraft on the map and drops ones that are both stale and far from the
 * drone.
 */
public class AdsbOverlay extends MapAnnotation{
  /**
   * An array to hold the aircraft being tracked
   * */
  public ArrayList<TrackedAircraft> aircrafts = new ArrayList<>();

  /**
   * A helper array for computing locations
   * */
  private float [] xy = new float[4];

  /**
   * A helper matrix for drawing the aircrafts
   * */
  private Matrix transformationMatrix = new Matrix();

  /**
   * A 1 dp wide yellow paint
   * */
  private Paint yellowCoursePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * A 1 dp wide cyan paint
   * */
  private Paint cyanCoursePaint;

  /**
   * Coefficients of the cosine series for meters per degree latitude
   * */
  private static double latLengthBase = 111132.92;
  private static double latLengthCos2Coefficient = -559.82;
  private static double latLengthCos4Coefficient = 1.175;
  private static double latLengthCos6Coefficient = -0.0023;

  /**
   * Coefficients of the cosine series for meters per degree longitude
   * */
  private static double lngLengthBase = 111412.84;
  private static double lngLengthCos3Coefficient = -93.5;
  private static double lngLengthCos5Coefficient = 0.118;

  /**
   * Paint used for the ADS-B text and the background border
   * */
  private static final Paint textPaint = new Paint();
  static {
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(20);
  }
  private static final Paint textBackgroundStrokePaint = new Paint();
  static {
    textBackgroundStrokePaint.setColor(Color.BLACK);
    textBackgroundStrokePaint.setTextSize(20);
    textBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
    textBackgroundStrokePaint.setStrokeWidth(2);
  }

  /**
   * The drone's pressure altitude.
   * */
  private double dronePressureAltitude;

  /**
   * Constructor
   * */
  public AdsbOverlay(){
    yellowCoursePaint.setColor(0xFFFFE600);
    yellowCoursePaint.setStyle(Paint.Style.STROKE);
    yellowCoursePaint.setStrokeWidth(1f * StaticApp.getInstance().pixelsPerDp);
    cyanCoursePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cyanCoursePaint.setColor(Color.CYAN);
    cyanCoursePaint.setStyle(Paint.Style.STROKE);
    cyanCoursePaint.setStrokeWidth(1f * StaticApp.getInstance().pixelsPerDp);

    // NaN means "no drone fix yet"; draw() checks for it before measuring range to the drone.
    dronePressureAltitude = Double.NaN;
    droneLat = Double.NaN;
    droneLng = Double.NaN;

    text = new char[200];
    textBounds = new Rect();

    latLngBounds = new LatLngBounds();
  }

  /**
   * When a new ADS-B report is received, records the aircraft's position in the aircrafts list
   * Can create the aircraft record if it did not previously exist
   *
   * @param icaoAddress The ICAO Address of the aircraft
   * @param latitude The aircraft's latitude in WGS84
   * @param longitude The aircraft's longitude in WGS84
   * @param altitude The aircraft's altitude in AMSL
   * @param heading The aircraft's heading
   * @param hSpeed The aircraft's horizontal speed in meters per second
   * @param timeMillis The time the report was generated
   * */
  public void receivedAdsbReport(int icaoAddress, double latitude, double longitude, double altitude, double heading, double hSpeed, long timeMillis){
    System.currentTimeMillis();

    TrackedAircraft updatedAircraft = null;
    // Matches by ICAO address, so repeated reports update one record instead of adding duplicates.
    for(int i=0; i<aircrafts.size(); i++){
      TrackedAircraft aircraft = aircrafts.get(i);
      if(aircraft.icaoAddress == icaoAddress){
        updatedAircraft = aircraft;
      }
    }
    if(updatedAircraft == null){
      updatedAircraft = new TrackedAircraft();
      aircrafts.add(updatedAircraft);
    }
    updatedAircraft.timestamp = timeMillis;
    updatedAircraft.icaoAddress = icaoAddress;
    updatedAircraft.latitude = latitude;
    updatedAircraft.longitude = longitude;
    updatedAircraft.altitude = altitude;
    updatedAircraft.heading = (float)heading;
    // Converts a compass heading (clockwise from north) to a math angle (counterclockwise from
    // east). Heading 0 gives yaw 90°, so sinYaw = 1 and all motion goes into latitude. Heading 90
    // gives cosYaw = 1, all longitude.
    double yawRadians = (90.0 - heading) * 3.141592653589793 / 180.0;
    updatedAircraft.cosYaw = Math.cos(yawRadians);
    updatedAircraft.sinYaw = Math.sin(yawRadians);
    // Meters per degree are computed once per report at the reported latitude. deadReckon() reuses
    // them rather than recomputing.
    double latitudeRadians = latitude * 3.14159265359 / (double)180;
    updatedAircraft.latLength = latLengthBase
            + (latLengthCos2Coefficient * (double)Math.cos(2 * latitudeRadians)
            + latLengthCos4Coefficient * (double)Math.cos(4 * latitudeRadians)
            + latLengthCos6Coefficient * (double)Math.cos(6 * latitudeRadians));
    updatedAircraft.lngLength = lngLengthBase * (double)Math.cos(latitudeRadians)
            + lngLengthCos3Coefficient * (double)Math.cos(3 * latitudeRadians)
            + lngLengthCos5Coefficient * (double)Math.cos(5 * latitudeRadians);
    updatedAircraft.hSpeed = hSpeed;
  }

  /**
   * The drone's latitude
   * The drone's longitude
   * */
  private double droneLat;
  private double droneLng;

  /**
   * note the drone's location and pressure altitude
   * */
  public void noteDroneLocation(double latitude, double longitude, double pressureAltitude){
    this.dronePressureAltitude = pressureAltitude;
    droneLat = latitude;
    droneLng = longitude;
  }

  /**
   * A scratch rectangle to compute text bounds
   * */
  Rect textBounds;

  /**
   * A scratch array in which to store the text for printing
   * */
  char [] text;

  /**
   * Draws each aircraft's course line, icon and altitude
   * Removes aircraft whose last report is over a minute old and that are far from the drone
   *
   * @param canvas The canvas to draw on
   * @param projection The map canvas projection that explains where various points should appear
   * */
  @Override
  public void draw(Canvas canvas, MapCanvasProjection projection){
    long now = System.currentTimeMillis();
    for(int i=aircrafts.size()-1; i>=0; i--){
      TrackedAircraft aircraft = aircrafts.get(i);
      aircraft.deadReckon();
      // Without a drone fix the range stays at this large value, so staleness alone decides
      // removal.
      double rangeToDrone = 1_000_000.0;
      if(!Double.isNaN(droneLat) && !Double.isNaN(droneLng)) {
        rangeToDrone = LatLngToMeters.distanceBetween(droneLat, droneLng, aircraft.deadReckonedLatitude, aircraft.deadReckonedLongitude);
      }
      // Removal needs both conditions: more than 60 s since the last report and more than 50 km
      // from the drone. A stale aircraft near the drone keeps being drawn, dead reckoned ever
      // further.
      if((now - aircraft.timestamp > 60_000) && (rangeToDrone > 50000)){
        aircrafts.remove(i);
      }else {
        Bitmap aircraftIcon;
        Paint paint;
        // Below 3000 in the units of altitude the aircraft is drawn yellow, otherwise cyan.
        if (aircraft.altitude < 3_000) {
          aircraftIcon = StaticApp.getInstance().planeYellow;
          paint = yellowCoursePaint;
        } else {
          aircraftIcon = StaticApp.getInstance().planeCyan;
          paint = cyanCoursePaint;
        }

        // xy[0..1] holds the reported position and xy[2..3] the dead-reckoned one. drawLines draws
        // this single segment as the course line.
        projection.latLngToXY(aircraft.latitude, aircraft.longitude, aircraft.longitude, xy, 0);
        projection.latLngToXY(aircraft.deadReckonedLatitude, aircraft.deadReckonedLongitude, aircraft.longitude, xy, 2);

        canvas.drawLines(xy, paint);

        // Order matters: center the icon on the origin, shrink it, rotate about its center, then
        // move it to the screen point.
        transformationMatrix.reset();
        transformationMatrix.postTranslate(-aircraftIcon.getWidth() / 2, -aircraftIcon.getHeight() / 2);
        transformationMatrix.postScale(0.5f, 0.5f);
        // Heading minus the map's rotation, converted from radians to degrees, keeps the icon
        // pointing along true heading when the map is rotated.
        transformationMatrix.postRotate((float) (aircraft.heading - (projection.angleFromUpToNorthClockwiseRadians() * 180) / 3.141592653589793));
        projection.latLngToXY(aircraft.latitude, aircraft.longitude, aircraft.longitude, xy, 0);
        transformationMatrix.postTranslate(xy[0], xy[1]);
        canvas.drawBitmap(aircraftIcon, transformationMatrix, null);

        int numChars = StaticApp.getInstance().unitFormatter.formatDistance(aircraft.altitude, text, 0);
        numChars = CharArray.formatString(" MSL", text, numChars);
        // Altitude label 32 px below the icon, using the shared scratch buffers.
        CharArray.drawUnlessItWillGoOffTheCanvas(canvas, text, 0, numChars, xy[0], xy[1] + 32, 2, textPaint, textBackgroundStrokePaint, textBounds);
      }
    }
  }

  /**
   * A scratch latLngBounds
   * */
  LatLngBounds latLngBounds;

  /**
   * Returns the LatLng bounds of the tracked aircraft and their dead reckoned positions.
   * */
  @Override
  public LatLngBounds getLatLngBounds(){
    // The same scratch instance is returned on every call and overwritten by the next one.
    latLngBounds.reset();
    for(int i=0; i<aircrafts.size(); i++){
      TrackedAircraft aircraft = aircrafts.get(i);
      aircraft.deadReckon();
      latLngBounds.updateWithLatLng(aircraft.latitude, aircraft.longitude);
      latLngBounds.updateWithLatLng(aircraft.deadReckonedLatitude, aircraft.deadReckonedLongitude);
    }
    return latLngBounds;
  }
}
