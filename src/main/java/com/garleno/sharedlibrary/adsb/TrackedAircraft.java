package com.garleno.sharedlibrary.adsb;

/**
 * One aircraft's last ADS-B report plus the values needed to extrapolate its position.
 */
public class TrackedAircraft {
  /**
   * The ICAO address of the aircraft in question
   * */
  int icaoAddress;

  /**
   * Latitude position of the aircraft in WGS84
   * */
  public double latitude;

  /**
   * Longitude position of the aircraft in WGS84
   * */
  public double longitude;

  /**
   * Altitude of the aircraft above mean sea level
   * */
  public double altitude;

  /**
   * Heading of the aircraft in degrees, true
   * */
  double heading;

  /**
   * The horizontal speed in meters per second
   * */
  double hSpeed;

  /**
   * Cosine of 90 - heading in radians
   * */
  double cosYaw;

  /**
   * Sine of 90 - heading in radians
   * */
  double sinYaw;

  /**
   * The scale to convert a latitude into a change in meters
   * */
  double latLength;

  /**
   * The scale to convert a longitude into a change in meters
   * */
  double lngLength;

  /**
   * Time in millis that position was recorded
   * */
  long timestamp;

  /**
   * The aircraft's latitude position, after extrapolation forwards for the age of the ADS-B message
   * */
  double deadReckonedLatitude;

  /**
   * The aircraft's longitude position, after extrapolation forwards for the age of the ADS-B message
   * */
  double deadReckonedLongitude;

  /**
   * True if the airplane has already been warned about
   * */
  public boolean warned;

  /**
   * Compute the dead reckoned position
   * */
  public void deadReckon(){
    // Uses wall-clock time, so timestamp must be in System.currentTimeMillis() terms.
    double deltaT = ((double)(System.currentTimeMillis() - timestamp)) / 1.0e3;
    double latitudeChange = sinYaw * hSpeed * deltaT / latLength;
    double longitudeChange = cosYaw * hSpeed * deltaT / lngLength;
    deadReckonedLatitude = latitude + latitudeChange;
    deadReckonedLongitude = longitude + longitudeChange;
  }
}
