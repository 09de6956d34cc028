/*
 * Holds the app's persisted settings as typed preference objects that all share one directory, and
 * pushes some of them into app-wide state. The constructor picks the directory: this app's
 * external files directory, or the same layout under another package name. It then builds each
 * Int, Double or String preference with a stored name and a default, and calls apply(). apply()
 * starts or stops UserLocator, picks the StaticApp unit formatter and sets the KMZ icon scale.
 * Besides the constructor, only the units and user-location accessors call apply(), so other
 * setters change stored values without refreshing that app state.
 */
package com.garleno.sharedlibrary.preferences;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;

import java.io.File;

/**
 * Each constructor call builds its own preference objects for its directory, but apply() writes
 * into the single StaticApp instance, so whichever instance applies last decides the unit
 * formatter, locator state and icon scale.
 */
public class Preferences {

    /**
     * Stores one of the MAPBOX_* style codes below and defaults to MAPBOX_SATELLITE (2).
     */
    private IntPreference mapStylePreference;
    /**
     * Holds one of the unit codes IMPERIAL_MPH through IMPERIAL_FPS; apply() maps it to a
     * formatter, and any other value falls back to the metric mps formatter.
     */
    private IntPreference unitsPreference;
    /**
     * Its setter stores 0 or 1; apply() treats any non-zero value as on and starts UserLocator.
     */
    private IntPreference displayUserLocationPreference;
    private DoublePreference cruiseSpeedPreference;
    private IntPreference airspaceAltitudePreference;
    private IntPreference lowAltitudePreference;
    private IntPreference dropLocationPersistence;
    private IntPreference waypointHeadingPreference;
    /**
     * A percentage, not a factor: apply() divides it by 100, so the default 100 gives a scale
     * multiplier of 1.0.
     */
    private IntPreference kmzIconScalePercentPreference;
    private IntPreference cButtonGimbalSpeed;
    private IntPreference ignisDroppingPeriod;
    private DoublePreference ignis2DropSpacing;
    private IntPreference ignisMaxDroppingPeriod;
    /**
     * Public fields like this one have no getter or setter pair below, so callers use get and set
     * on the preference object directly, and nothing here calls apply() for them.
     */
    public IntPreference snapMode;
    public IntPreference snapAltAgl;
    public IntPreference snapAltAtl;
    private IntPreference latLngFormat;
    /**
     * Kept as 1 or 0; the default 1 makes getEndWpMissionOnLostLinkPreference return true until it
     * is cleared.
     */
    private IntPreference endWpMissionOnLostLink;
    private DoublePreference turnRange;
    private IntPreference gotoFirstWaypointMode;
    private DoublePreference timeBetweenPhotosPreference;
    private IntPreference cameraParametersSetForMapping;
    private DoublePreference customCameraVerticalFovForMapping;
    private DoublePreference customCameraHorizontalFovForMapping;
    private IntPreference transectPurpose;
    private DoublePreference distanceBetweenTransects;
    private IntPreference transectZigZagHeading;
    private IntPreference ignisControlInterface;
    /**
     * Read and written through getPixhawkDeviceName and setPixhawkDeviceName; defaults to the
     * noDeviceSelectedForConnection text.
     */
    private StringPreference pixhawkBtDeviceName;
    public IntPreference pixhawkUsbDeviceBaudRate;
    public IntPreference pixhawkUsbDeviceNumBytesToDiscardFromBeginningOfUsbPacket;
    private IntPreference pixhawkUdpLocalPort;
    private IntPreference pixhawkUdpDestPort;
    private StringPreference pixhawkUdpDestAddress;
    private IntPreference pixhawkDeviceConnectionType;
    public IntPreference pixhawkUsbDeviceConnectionType;
    private DoublePreference transectOvershootDistance;
    private IntPreference nonSinglePhotoMode;
    private StringPreference videoSource;
    private IntPreference videoSourceType;
    public IntPreference videoSourceIp;
    public IntPreference videoSourcePort;
    private IntPreference lowerTelemetryDisplayPreference;
    private DoublePreference altimeterSettingPreference;

    public DoublePreference takeoffElevationPreference;

    public IntPreference videoWidthPref;

    public IntPreference videoHeightPref;

    public IntPreference alwaysDisplayHudPref;

    public IntPreference gpxAltitudePref;

    public IntPreference pitchYawGimbalChannelPref;

    public IntPreference toggleAxisRecenterGimbalChannelPref;

    public IntPreference pitchYawGimbalChannelMaxSpeedPref;

    /**
     * Stored under the name pref_toggleIrVisibleChannelPreference, with Ir and Visible in the
     * opposite order from this field's name.
     */
    public IntPreference toggleVisibleIrChannelPref;

    public IntPreference toggleMapCameraChannelPref;

    public IntPreference shootPhotoChannelPref;
    public IntPreference recordVideoChannelPref;

    public IntPreference minimapCornerPreference;

    public StringPreference customMavlinkDeviceName;
    public IntPreference customMavlinkUdpLocalPort;
    public IntPreference customMavlinkUdpDestPort;
    /**
     * Unlike pixhawkUdpDestAddress, which is a StringPreference, this destination address is kept
     * as an int defaulting to 0, and its stored name is pref_customMavlinkUdpDestAddress.
     */
    public IntPreference customMavlinkUdpDestIpAddress;
    public IntPreference customMavlinkDeviceConnectionType;
    public IntPreference customMavlinkUsbDeviceConnectionType;
    public IntPreference customMavlinkDeviceBaudRate;
    public IntPreference customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket;
    public IntPreference customVideoSourceType;
    public StringPreference customVideoSource;
    public IntPreference customVideoSourceIp;
    public IntPreference customVideoSourcePort;
    public IntPreference contrastAppVideoSource;
    public DoublePreference adsbWarningRadius;
    public DoublePreference adsbWarningAlt;
    public IntPreference maxNumWaypointsToUpload;
    /**
     * remoteIdType plus five int slots, remoteId0 to remoteId4, all default to 0; each slot is a
     * separate preference, so each is read and written on its own.
     */
    public IntPreference remoteIdType;
    public IntPreference remoteId0;
    public IntPreference remoteId1;
    public IntPreference remoteId2;
    public IntPreference remoteId3;
    public IntPreference remoteId4;

    /**
     * These three format codes are static but not final, so they are not compile-time constants.
     * They can't serve as switch case labels, and latLngFormat's default is whatever
     * LAT_LNG_FORMAT_DECIMAL_DEGREES holds when the constructor runs.
     */
    public static int LAT_LNG_FORMAT_DECIMAL_DEGREES = 0;
    public static int LAT_LNG_FORMAT_DEGREES_DECIMAL_MINUTES = 1;
    public static int LAT_LNG_FORMAT_DEGREES_MINUTES_SECONDS = 2;

    /**
     * Map style codes 0 to 5 for mapStylePreference; these numbers are what gets passed to set, so
     * renumbering one changes how an already stored choice is read back.
     */
    public static final int MAPBOX_SATELLITE_STREETS     = 0;
    public static final int MAPBOX_OUTDOORS              = 1;
    public static final int MAPBOX_SATELLITE             = 2;
    public static final int MAPBOX_STREETS               = 3;
    public static final int MAPBOX_DARK                  = 4;
    public static final int MAPBOX_LIGHT                 = 5;
    /**
     * These unit codes must stay distinct and final because apply() uses them as case labels;
     * METRIC_KPH is 0, while the stored default is METRIC_MPS (3).
     */
    public static final int IMPERIAL_MPH = 1;
    public static final int NAUTICAL     = 2;
    public static final int METRIC_MPS   = 3;
    public static final int METRIC_KPH   = 0;
    public static final int IMPERIAL_FPS = 4;
    /**
     * TOWARDS_NEXT_WAYPOINT is final but STRAIGHT is not, so only the first can be a case label.
     */
    public static final int TOWARDS_NEXT_WAYPOINT = 0;
    public static int STRAIGHT      = 1;

    public static final int RC_CONTROLLED = 1;

    /**
     * Default for gotoFirstWaypointMode; because it is not final, its current value is read each
     * time a Preferences is constructed.
     */
    public static int SAFELY = 0;

    /**
     * Default for pixhawkBtDeviceName, so getPixhawkDeviceName returns this exact text until
     * another name is set; code that compares against it can use it as a no-selection marker.
     */
    public static String noDeviceSelectedForConnection = "No device selected for connection";

    /**
     * appPackage selects whose settings are read: null means this app's own external files
     * directory. Otherwise the path climbs two levels from that directory and goes down into
     * appPackage/files. For example, with own dir .../data/own.app/files and appPackage other.app,
     * the result is .../data/own.app/files/../../other.app/files/, which resolves to
     * .../data/other.app/files.
     */
    public Preferences(String appPackage) {
        File dir;
        if (appPackage == null) {
            dir = StaticApp.getInstance().getExternalFilesDir(null);
        } else {
            File thisAppDir = StaticApp.getInstance().getExternalFilesDir(null);
            // The ../../ segments stay in the File path as written; nothing here normalises them.
            dir = new File(thisAppDir, "../../"+appPackage+"/files/");
        }

        // Each preference gets the same directory, a stored name and a default value. Names are
        // passed exactly as written and don't always match the field name; for example,
        // cameraParametersSetForMapping uses pref_cameraParameterSetForMapping, so go by the
        // string.
        mapStylePreference                          = new IntPreference(dir, "pref_mapStyle.bin", MAPBOX_SATELLITE);
        unitsPreference                             = new IntPreference(dir, "pref_units.bin", METRIC_MPS);
        displayUserLocationPreference               = new IntPreference(dir, "pref_displayUser.bin", 0);
        cruiseSpeedPreference                       = new DoublePreference(dir, "pref_cruiseSpeed.bin", 3.0);
        airspaceAltitudePreference                  = new IntPreference(dir, "pref_airspaceAlt.bin", 120);
        lowAltitudePreference                       = new IntPreference(dir, "pref_lowAlt.bin", 20);
        dropLocationPersistence                     = new IntPreference(dir, "pref_dropLocationPersistence.bin", 1);
        waypointHeadingPreference                   = new IntPreference(dir, "pref_wpHeading.bin", 0);
        kmzIconScalePercentPreference               = new IntPreference(dir, "pref_kmzIconScale.bin", 100);
        // The first nine names above end in .bin; from here on the stored names carry no suffix.
        cButtonGimbalSpeed                          = new IntPreference(dir, "pref_cButtonGimbalSpeed", 30);
        ignisDroppingPeriod                         = new IntPreference(dir, "pref_ignisDroppingPeriod", 25);
        ignis2DropSpacing                           = new DoublePreference(dir, "pref_ignis2DropSpacing", 20);
        ignisMaxDroppingPeriod                      = new IntPreference(dir, "pref_ignisMaxDropPeriod", 70);
        snapMode                                    = new IntPreference(dir, "pref_snapMode", 0);
        snapAltAgl                                  = new IntPreference(dir, "pref_snapAltAgl", 20);
        snapAltAtl                                  = new IntPreference(dir, "pref_snapAltAtl", 20);
        latLngFormat                                = new IntPreference(dir, "pref_latLngFormat", LAT_LNG_FORMAT_DECIMAL_DEGREES);
        endWpMissionOnLostLink                      = new IntPreference(dir, "pref_endWpMissionOnLostLink", 1);
        turnRange                                   = new DoublePreference(dir, "pref_turnRange", 1.0);
        gotoFirstWaypointMode                       = new IntPreference(dir, "pref_gotoFirstWaypointMode", SAFELY);
        timeBetweenPhotosPreference                 = new DoublePreference(dir, "pref_timeBetweenPhotos", 2.0);
        cameraParametersSetForMapping               = new IntPreference(dir, "pref_cameraParameterSetForMapping", 0);
        // The custom field-of-view defaults are given in the same radians unit that the rads
        // parameters of their setters name.
        customCameraVerticalFovForMapping           = new DoublePreference(dir, "pref_customCameraVerticalFovForMapping", 0.698131700797731771);
        customCameraHorizontalFovForMapping         = new DoublePreference(dir, "pref_customCameraHorizontalFovForMapping", 1.047197551196597581);
        transectPurpose                             = new IntPreference(dir, "pref_transectPurpose", 0);
        distanceBetweenTransects                    = new DoublePreference(dir, "pref_distanceBetweenTransects", 100);
        transectZigZagHeading                       = new IntPreference(dir, "pref_transectZigZagHeading", 0);
        ignisControlInterface                       = new IntPreference(dir, "pref_ignisControlInterface", 2);
        pixhawkBtDeviceName                         = new StringPreference(dir, "pref_pixhawkBtDeviceName", noDeviceSelectedForConnection);
        pixhawkUsbDeviceBaudRate                    = new IntPreference(dir, "pref_pixhawkUsbDeviceBaudRate", 115200);
        pixhawkUsbDeviceNumBytesToDiscardFromBeginningOfUsbPacket = new IntPreference(dir, "pref_pixhawkUsbDeviceNumBytesToDiscardFromBeginningOfUsbPacket", 2);
        pixhawkUdpLocalPort                         = new IntPreference(dir, "pref_pixhawkUdpLocalPort", 14557);
        pixhawkUdpDestPort                          = new IntPreference(dir, "pref_pixhawkUdpDestPort", 9876);
        pixhawkUdpDestAddress                       = new StringPreference(dir, "pref_pixhawkUdpDestAddress", "192.168.43.1");
        pixhawkDeviceConnectionType                 = new IntPreference(dir, "pref_pixhawkConnectionType", 3);
        pixhawkUsbDeviceConnectionType              = new IntPreference(dir, "pref_pixhawkUsbDeviceConnectionType", 0);
        transectOvershootDistance                   = new DoublePreference(dir, "pref_transectOvershootDistance", 0);
        nonSinglePhotoMode                          = new IntPreference(dir, "pref_nonSinglePhotoMode", 2);
        videoSource                                 = new StringPreference(dir, "pref_videoSource", "Fieldcast video server at 192.168.43.1:32423");
        videoSourceType                             = new IntPreference(dir, "pref_videoSourceType", 5);
        videoSourceIp                               = new IntPreference(dir, "pref_videoSourceIp", -1062720767); // 192.168.43.1, first octet in the high byte
        videoSourcePort                             = new IntPreference(dir, "pref_videoSourcePort", 32423);
        lowerTelemetryDisplayPreference             = new IntPreference(dir, "pref_lowerTelemDisplay", 19);
        altimeterSettingPreference                  = new DoublePreference(dir, "pref_altimeterSetting", 1013.25);
        takeoffElevationPreference                  = new DoublePreference(dir, "pref_takeoffElevation", 0);
        videoWidthPref                              = new IntPreference(dir, "pref_videoWidthPreference", 640);
        videoHeightPref                             = new IntPreference(dir, "pref_videoHeightPreference", 480);
        alwaysDisplayHudPref                        = new IntPreference(dir, "pref_alwaysDisplayHud", 0);
        gpxAltitudePref                             = new IntPreference(dir, "pref_gpxAltitudeReference", 0);
        pitchYawGimbalChannelPref                   = new IntPreference(dir, "pref_pitchYawGimbalChannelPreference", 5);
        toggleAxisRecenterGimbalChannelPref         = new IntPreference(dir, "pref_toggleAxisRecenterGimbalChannelPreference", 16);
        pitchYawGimbalChannelMaxSpeedPref           = new IntPreference(dir, "pref_pitchYawGimbalChannelMaxSpeedPreference", 50);
        toggleVisibleIrChannelPref                  = new IntPreference(dir, "pref_toggleIrVisibleChannelPreference", 9);
        // The three channel preferences from here default to -1, unlike the non-negative defaults
        // of the channel preferences above them.
        toggleMapCameraChannelPref                   = new IntPreference(dir, "pref_toggleMapCameraChannelPreference", -1);
        shootPhotoChannelPref         = new IntPreference(dir, "pref_shootPhotoChannelPreference", -1);
        recordVideoChannelPref         = new IntPreference(dir, "pref_recordVideoChannelPreference", -1);
        minimapCornerPreference = new IntPreference(dir, "pref_minimapcorner", 0);
        customMavlinkDeviceName                     = new StringPreference(dir, "pref_customMavlinkDeviceName", "");
        customMavlinkUdpLocalPort                   = new IntPreference(dir, "pref_customMavlinkUdpLocalPort", 14557);
        customMavlinkUdpDestPort                    = new IntPreference(dir, "pref_customMavlinkUdpDestPort", 0);
        customMavlinkUdpDestIpAddress               = new IntPreference(dir, "pref_customMavlinkUdpDestAddress", 0);
        customMavlinkDeviceConnectionType           = new IntPreference(dir, "pref_customMavlinkDeviceConnectionType", 0);
        customMavlinkUsbDeviceConnectionType        = new IntPreference(dir, "pref_customMavlinkUsbDeviceConnectionType", 0);
        customMavlinkDeviceBaudRate                 = new IntPreference(dir, "pref_customMavlinkDeviceBaudRate", 115200);
        customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket = new IntPreference(dir, "pref_customMavlinkDeviceNumBytesToDiscardFromBeginningOfUsbPacket", 2);
        customVideoSourceType                       = new IntPreference(dir, "pref_customVideoSourceType", 0);
        customVideoSource                           = new StringPreference(dir, "pref_customVideoSource", "");
        // The custom video IP and port default to 0, whereas videoSourceIp and videoSourcePort
        // have non-zero defaults.
        customVideoSourceIp                         = new IntPreference(dir, "pref_customVideoSourceIp", 0x00000000);
        customVideoSourcePort                       = new IntPreference(dir, "pref_customVideoSourcePort", 0x00000000);
        contrastAppVideoSource                      = new IntPreference(dir, "pref_contrastAppVideoSource", 0);
        adsbWarningRadius                           = new DoublePreference(dir, "pref_adsbWarningRadius", 0);


        adsbWarningAlt                              = new DoublePreference(dir, "pref_adsbWarningAltitude", 0);
        maxNumWaypointsToUpload                     = new IntPreference(dir, "pref_maxNumWaypointsToUpload", 99);
        remoteIdType                                = new IntPreference(dir, "pref_remoteIdType", 0);
        remoteId0                                   = new IntPreference(dir, "pref_remoteId0", 0);
        remoteId1                                   = new IntPreference(dir, "pref_remoteId1", 0);
        remoteId2                                   = new IntPreference(dir, "pref_remoteId2", 0);
        remoteId3                                   = new IntPreference(dir, "pref_remoteId3", 0);
        remoteId4                                   = new IntPreference(dir, "pref_remoteId4", 0);
        // Runs apply() once so the freshly built units, user-location and icon-scale values reach
        // StaticApp before any accessor is used; it must stay after every assignment, because
        // apply() reads three of these fields.
        apply();
    }

    /**
     * Each line pairs a pass-through getter and setter with no range checks, so, for example,
     * setMapStylePreference(9) stores 9 even though the MAPBOX_* codes stop at 5.
     */
    public int      getMapStylePreference()                 {return mapStylePreference.get();}                          public void setMapStylePreference(int mapStyle)         {mapStylePreference.set(mapStyle);             }
    /**
     * Unlike most pairs, both accessors here call apply(). The setter does so, so the new unit
     * formatter is in place at once; the getter re-applies before reading, which also starts or
     * stops UserLocator again. Setting 7 stores 7, but apply() falls back to the metric mps
     * formatter.
     */
    public int      getUnitsPreference()                    {apply(); return unitsPreference.get();}                    public void setUnitsPreference(int units)               {unitsPreference.set(units);           apply(); }
    /**
     * Stored as 1 or 0; the getter returns true for any non-zero stored value, and both accessors
     * run apply(), so toggling this starts or stops UserLocator at once.
     */
    public boolean  getDisplayUserLocationPreference()      {apply(); return displayUserLocationPreference.get() != 0;} public void setDisplayUserLocationPreference(boolean d) {displayUserLocationPreference.set(d?1:0); apply(); }
    public double   getCruiseSpeedPreference()              {return cruiseSpeedPreference.get();}                       public void setCruiseSpeedPreference(double cruiseSpeed){cruiseSpeedPreference.set(cruiseSpeed);       }
    public int      getAirspaceAltitudePreference()         {return airspaceAltitudePreference.get();}                  public void setAirspaceAltitudePreference(int altAgl)   {airspaceAltitudePreference.set(altAgl);       }
    public int      getLowAltitudePreference()              {return lowAltitudePreference.get();}                       public void setLowAltitudePreference(int altAgl)        {lowAltitudePreference.set(altAgl);            }
    public int      getWaypointHeadingPreference()          {return waypointHeadingPreference.get();}                   public void setWaypointHeadingPreference(int heading)   {waypointHeadingPreference.set(heading);       }
    /**
     * Setting the percent does not call apply(), so the KMZ icon multiplier keeps its old value
     * until something else runs apply(), such as a units or user-location get or set.
     */
    public int      getKmzIconScalePercentPreference()      {return kmzIconScalePercentPreference.get();}               public void setKmzIconScalePercentPreference(int percent){kmzIconScalePercentPreference.set(percent);}
    public int      getCButtonGimbalSpeedPreference()       {return cButtonGimbalSpeed.get();}                          public void setCButtonGimbalSpeedPreference(int speed)  {cButtonGimbalSpeed.set(speed);                }
    public int      getIgnisDroppingPeriodPreference()      {return ignisDroppingPeriod.get();}                         public void setIgnisDroppingPeriodPreference(int period){ignisDroppingPeriod.set(period);               }
    public double   getIgnis2DropSpacingPreference()        {return ignis2DropSpacing.get();}                           public void setIgnis2DropSpacingPreference(double meters){ignis2DropSpacing.set(meters);                }
    public int      getIgnisMaxDroppingPeriodPreference()   {return ignisMaxDroppingPeriod.get();}                      public void setIgnisMaxDroppingPeriodPreference(int seconds){ignisMaxDroppingPeriod.set(seconds);      }
    public int      getDropLocationPersistencePreference()  {return dropLocationPersistence.get();}                     public void setDropLocationPersistencePreference(int seconds){dropLocationPersistence.set(seconds);    }
    public double   getTurnRangePreference()                {return turnRange.get();}                                   public void setTurnRangePreference(double meters)       {turnRange.set(meters);                              }
    public int      getLatLngFormatPreference()             {return latLngFormat.get();}                                public void setLatLngFormatPreference(int format)       {latLngFormat.set(format);                           }
    /**
     * Stored as 1 or 0; any non-zero stored value reads back as true.
     */
    public boolean  getEndWpMissionOnLostLinkPreference()   {return endWpMissionOnLostLink.get() != 0;}                 public void setEndWpMissionOnLostLinkPreference(boolean on){endWpMissionOnLostLink.set(on?1:0);      }
    public int      getGotoFirstWaypointModePreference()    {return gotoFirstWaypointMode.get();}                       public void setGotoFirstWaypointModePreference(int m)   {gotoFirstWaypointMode.set(m);                }
    public double   getTimeBetweenPhotosPreference()        {return timeBetweenPhotosPreference.get();}                 public void setTimeBetweenPhotosPreference(double seconds){timeBetweenPhotosPreference.set(seconds);      }
    public int      getCameraParametersSetForMapping()      {return cameraParametersSetForMapping.get();}               public void setCameraParametersSetForMapping(int s)     {cameraParametersSetForMapping.set(s);       }
    /**
     * Neither field-of-view setter checks range or unit; the value is stored exactly as passed.
     */
    public double   getCustomCameraVerticalFovForMapping()  {return customCameraVerticalFovForMapping.get();}           public void setCustomCameraVerticalFovForMapping(double rads){customCameraVerticalFovForMapping.set(rads); }
    public double   getCustomCameraHorizontalFovForMapping(){return customCameraHorizontalFovForMapping.get();}         public void setCustomCameraHorizontalFovForMapping(double rads){customCameraHorizontalFovForMapping.set(rads); }
    public int      getTransectPurpose()                    {return transectPurpose.get();}                             public void setTransectPurpose(int purposeId)           {transectPurpose.set(purposeId);            }
    public double   getDistanceBetweenTransects()           {return distanceBetweenTransects.get();}                    public void setDistanceBetweenTransects(double meters)  {distanceBetweenTransects.set(meters);      }
    public double   getTransectOvershootDistance()          {return transectOvershootDistance.get();}                   public void setTransectOvershootDistance(double meters) {transectOvershootDistance.set(meters);     }
    public int      getTransectZigZagHeading()              {return transectZigZagHeading.get();}                       public void setTransectZigZagHeading(int heading)       {transectZigZagHeading.set(heading);        }
    public int      getIgnisControlInterface()              {return ignisControlInterface.get();}                       public void setIgnisControlInterface(int c)             {ignisControlInterface.set(c);            }
    /**
     * These accessors read and write the pixhawkBtDeviceName preference, even though the method
     * names omit Bt.
     */
    public String   getPixhawkDeviceName()                  {return pixhawkBtDeviceName.get();}                         public void setPixhawkDeviceName(String deviceName)     {pixhawkBtDeviceName.set(deviceName);         }
    public int      getPixhawkLocalUdpPort()                {return pixhawkUdpLocalPort.get();}                         public void setPixhawkLocalUdpPort(int port)            {pixhawkUdpLocalPort.set(port);                 }
    public int      getPixhawkDestUdpPort()                 {return pixhawkUdpDestPort.get();}                          public void setPixhawkDestUdpPort(int port)             {pixhawkUdpDestPort.set(port);                  }
    public String   getPixhawkDestUdpAddress()              {return pixhawkUdpDestAddress.get();}                       public void setPixhawkDestUdpAddress(String address)    {pixhawkUdpDestAddress.set(address);           }
    public int      getPixhawkDeviceConnectionType()        {return pixhawkDeviceConnectionType.get();}                 public void setPixhawkDeviceConnectionType(int type)    {pixhawkDeviceConnectionType.set(type);            }
    public int      getVideoSourceType()                    {return videoSourceType.get();}                             public void setVideoSourceType(int type)                {videoSourceType.set(type);                   }
    public String   getVideoSource()                        {return videoSource.get();}                                 public void setVideoSource(String source)               {videoSource.set(source);                  }
    public int      getLowerTelemetryDisplayPreference()    {return lowerTelemetryDisplayPreference.get();}             public void setLowerTelemetryDisplayPreference(int p)   {lowerTelemetryDisplayPreference.set(p);   }
    public int      getNonSinglePhotoMode()                 {return nonSinglePhotoMode.get();}                          public void setNonSinglePhotoMode(int mode)             {nonSinglePhotoMode.set(mode);                }
    public double   getAltimeterSettingPreference()         {return altimeterSettingPreference.get();}                  public void setAltimeterSettingPreference(double p)     {altimeterSettingPreference.set(p);   }

    /**
     * Pushes three settings into shared StaticApp state, reading the current stored values each
     * time; repeating a call reapplies the same values and calls UserLocator.start or stop again.
     */
    public void apply() {
        StaticApp app = StaticApp.getInstance();

        // Any non-zero value counts as on, matching getDisplayUserLocationPreference.
        if (displayUserLocationPreference.get() != 0) {
            UserLocator.start();
        } else {
            UserLocator.stop();
        }

        // Each case assigns one of StaticApp's prebuilt formatters; for example, a stored 2 is
        // NAUTICAL and selects nauticalFormatter.
        switch (unitsPreference.get()) {
            case METRIC_MPS: app.unitFormatter = app.metricMpsFormatter;   break;
            case METRIC_KPH: app.unitFormatter = app.metricKphFormatter;   break;
            case IMPERIAL_FPS: app.unitFormatter = app.imperialFpsFormatter;  break;
            case IMPERIAL_MPH: app.unitFormatter = app.imperialMphFormatter;  break;
            case NAUTICAL:     app.unitFormatter = app.nauticalFormatter;     break;
            // Out-of-range stored codes, such as 5 or -1, get the metric mps formatter, the same
            // one the constructor default selects.
            default:           app.unitFormatter = app.metricMpsFormatter;    break;
        }

        // Dividing by 100.0f makes this floating-point division: 150 gives 1.5f and 50 gives 0.5f,
        // where integer division would give 1 and 0.
        app.kmzCache.setIconScaleMultiplier(kmzIconScalePercentPreference.get()/100.0f);
    }

}
