/*
 * Builds a settings screen from rows of an ExpandableRowListView and ties each row to a stored
 * value in app.preferences. onCreate adds the rows in display order. Each row gets callbacks that
 * read the stored value to set the control and write the control's new value back, usually
 * followed by a helper that rewrites the row's description. render() then re-derives which rows
 * are visible and refreshes text that depends on other settings: the payload rows, the takeoff
 * elevation row and the ADSB rows. Several rows depend on the units setting, so
 * updateUnitsPreference refreshes their text after a unit change and once at the end of onCreate.
 */
package com.garleno.sharedlibrary.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import com.garleno.sharedlibrary.CopyrightActivity;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ViewManualActivity;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.MultipleCheckboxesRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

public class SettingsActivity extends PeriodicRenderingActivity {
    /**
     * Application singleton whose preferences, unitFormatter and flags drive the rows. The String
     * fields below are built from it during instance initialization, before onCreate runs.
     */
    StaticApp app = StaticApp.getInstance();
    /**
     * Rows are kept in fields so the update helpers and render() can change their descriptions and
     * visibility after onCreate has built them.
     */
    SliderRow airspaceIndicatorAltitude;
    SliderRow lowAltitudeWarning;
    SliderRow dropLocationPersistence;
    SliderRow maxDroppingPeriod;
    SliderRow kmzIconScale;
    SliderRow altimeterSettingPreference;
    SliderRow adsbWarningRadius;
    SliderRow adsbWarningAltitude;
    EditRow inputtedTakeoffLocationElevationPreference;
    MultipleCheckboxesRow telemetryOptions;
    RadioButtonRow gpxAltitude;
    RadioButtonRow units;
    RadioButtonRow latLngFormat;
    RadioButtonRow mapProviderAndStyle;
    RadioButtonRow ignisVersion;
    LinkRow otherVersions;
    LinkRow copyright;
    LinkRow defaultApps;
    LinkRow manual;
    LinkRow eula;
    Row appVersion;
    ExpandableRowListView list;

    /**
     * Option labels are held in fields because the radio row callbacks compare the chosen option
     * with these exact String objects using ==. Each options list must therefore be filled from
     * these fields, not from fresh getString calls.
     */
    String mapboxSatAndStreets = app.getString(R.string.mapbox_satellite_streets);
    String mapboxOutdoors = app.getString(R.string.mapbox_outdoors);
    String mapboxSatellite = app.getString(R.string.mapbox_satellite);
    String mapboxStreets = app.getString(R.string.mapbox_streets);

    /**
     * Each label passes a speed abbreviation into a unit system string. updateUnitsPreference
     * builds the same text again for the row description.
     */
    String metricKmph = StaticApp.getStr(R.string.metric, StaticApp.getStr(R.string.kilometers_per_hour_abbreviation));
    String metricMps = StaticApp.getStr(R.string.metric, StaticApp.getStr(R.string.meters_per_second_abbreviation));
    String imperialMph = StaticApp.getStr(R.string.imperial, StaticApp.getStr(R.string.miles_per_hour_abbreviation));
    String imperialFps = StaticApp.getStr(R.string.imperial, StaticApp.getStr(R.string.feet_per_second_abbreviation));
    String nautical = StaticApp.getStr(R.string.nautical, StaticApp.getStr(R.string.knots_abbreviation));

    String decimalDegrees = StaticApp.getStr(R.string.decimal_degrees);
    String degreesDecimalMinutes = StaticApp.getStr(R.string.degrees_decimal_minutes);
    String degreesMinutesSeconds = StaticApp.getStr(R.string.degrees_minutes_seconds);

    String ignis2 = StaticApp.getStr(R.string.ignis_2);
    String ignis1 = StaticApp.getStr(R.string.ignis_1);
    /**
     * Literal label that is offered only on a development tablet and maps to control interface
     * value 3.
     */
    String waterSampler = "Water Sampler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Rows are appended to this list in the order they are added, so the order of the calls
        // below is the on-screen order.
        list = findViewById(R.id.settings_list);

        list.addCheckboxRow(app.getString(R.string.display_user_location), new CheckboxRowCallbacks() {
            @Override
            public boolean getCurrentValue(Row checkboxRow) {
                return app.preferences.getDisplayUserLocationPreference();
            }

            @Override
            public void onCheckedChanged(Row checkboxRow, boolean newValue) {
                app.preferences.setDisplayUserLocationPreference(newValue);
            }
        }).setDescription(app.getString(R.string.display_user_location_summary));

        // Slider progress is stored as is, from 0 up to the fixed max of 500, and the description
        // is rebuilt right after each change.
        airspaceIndicatorAltitude = list.addSliderRow(app.getString(R.string.airspace_altitude), new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                app.preferences.setAirspaceAltitudePreference(progressIncludingMinimum);
                updateAirspaceAltitudePreference();
            }

            @Override
            public int getCurrentProgress() {
                return app.preferences.getAirspaceAltitudePreference();
            }

            @Override
            public int getCurrentMax() { return  500; }
        });

        lowAltitudeWarning = list.addSliderRow(app.getString(R.string.low_altitude_warning), new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                app.preferences.setLowAltitudePreference(progressIncludingMinimum);
                updateLowAltitudePreference();
            }

            @Override
            public int getCurrentProgress() {
                return app.preferences.getLowAltitudePreference();
            }

            @Override
            public int getCurrentMax() { return  500; }
        });

        // The order of this list sets the radio order, and the stored style codes 0 to 3 follow
        // the same order.
        ArrayList<String> mapStyles = new ArrayList<String>();
        mapStyles.add(mapboxSatAndStreets);
        mapStyles.add(mapboxOutdoors);
        mapStyles.add(mapboxSatellite);
        mapStyles.add(mapboxStreets);
        mapProviderAndStyle = list.addRadioButtonRow(app.getString(R.string.map_provider_and_style), mapStyles, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                // Matching is by reference. An option that is not one of these four objects leaves
                // the preference unchanged, but the description is still rewritten.
                if (option == mapboxSatAndStreets) {
                    app.preferences.setMapStylePreference(0);
                } else if (option == mapboxOutdoors) {
                    app.preferences.setMapStylePreference(1);
                } else if (option == mapboxSatellite) {
                    app.preferences.setMapStylePreference(2);
                } else if (option == mapboxStreets) {
                    app.preferences.setMapStylePreference(3);
                }
                updateMapStylePreference();
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Stored codes outside 0 to 3 return null, so no radio button matches.
                // updateMapStylePreference still shows text for codes 4 and 5.
                if (app.preferences.getMapStylePreference() == 0)
                    return mapboxSatAndStreets;
                else if (app.preferences.getMapStylePreference() == 1)
                    return mapboxOutdoors;
                else if (app.preferences.getMapStylePreference() == 2)
                    return mapboxSatellite;
                else if (app.preferences.getMapStylePreference() == 3)
                    return mapboxStreets;

                return null;
            }
        });
        // Sets the description once at build time, because the callbacks only rewrite it after a
        // user change.
        updateMapStylePreference();

        // Percentage from 0 to 200, stored directly and shown through format_percentage.
        kmzIconScale = list.addSliderRow(app.getString(R.string.kmz_icon_scale), new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                app.preferences.setKmzIconScalePercentPreference(progressIncludingMinimum);
                updateKmzIconScalePreference();
            }

            @Override
            public int getCurrentProgress() {
                return app.preferences.getKmzIconScalePercentPreference();
            }

            @Override
            public int getCurrentMax() { return  200; }
        });
        updateKmzIconScalePreference();

        // Display order differs from the stored codes: km/h is 0, m/s 3, mph 1, ft/s 4 and knots
        // 2. Elsewhere in this class codes 0 and 3 count as metric, which selects hectopascals and
        // meters.
        ArrayList<String> unitOptions = new ArrayList<String>();
        unitOptions.add(metricKmph);
        unitOptions.add(metricMps);
        unitOptions.add(imperialMph);
        unitOptions.add(imperialFps);
        unitOptions.add(nautical);
        units = list.addRadioButtonRow(app.getString(R.string.units), unitOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                if (option == metricKmph) {
                    app.preferences.setUnitsPreference(0);
                } else if (option == metricMps) {
                    app.preferences.setUnitsPreference(3);
                } else if (option == imperialMph) {
                    app.preferences.setUnitsPreference(1);
                } else if (option == imperialFps) {
                    app.preferences.setUnitsPreference(4);
                } else if (option == nautical) {
                    app.preferences.setUnitsPreference(2);
                }
                // Refreshes the units description plus the altimeter, airspace and low altitude
                // descriptions, whose formatting follows the units setting.
                updateUnitsPreference();
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                if (app.preferences.getUnitsPreference() == 0)
                    return metricKmph;
                else if (app.preferences.getUnitsPreference() == 3)
                    return metricMps;
                else if (app.preferences.getUnitsPreference() == 1)
                    return imperialMph;
                else if (app.preferences.getUnitsPreference() == 4)
                    return imperialFps;
                else if (app.preferences.getUnitsPreference() == 2)
                    return nautical;

                return null;
            }
        });

        ArrayList<String> latLngOptions = new ArrayList<String>();
        latLngOptions.add(decimalDegrees);
        latLngOptions.add(degreesDecimalMinutes);
        latLngOptions.add(degreesMinutesSeconds);
        latLngFormat = list.addRadioButtonRow(StaticApp.getStr(R.string.lat_lng_format), latLngOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                if (option == decimalDegrees) {
                    app.preferences.setLatLngFormatPreference(Preferences.LAT_LNG_FORMAT_DECIMAL_DEGREES);
                } else if (option == degreesDecimalMinutes) {
                    app.preferences.setLatLngFormatPreference(Preferences.LAT_LNG_FORMAT_DEGREES_DECIMAL_MINUTES);
                } else if (option == degreesMinutesSeconds) {
                    app.preferences.setLatLngFormatPreference(Preferences.LAT_LNG_FORMAT_DEGREES_MINUTES_SECONDS);
                }
                // Marker bitmaps are regenerated on every selection, even when the option matched
                // none of the three formats.
                app.kmzEditor.regenerateMarkerBitmaps();
                latLngFormat.updateDescription();
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Reads the stored format once and maps the three Preferences constants back to
                // labels; any other value gives null.
                int currentValue = app.preferences.getLatLngFormatPreference();
                if (currentValue == Preferences.LAT_LNG_FORMAT_DECIMAL_DEGREES)
                    return decimalDegrees;
                else  if (currentValue == Preferences.LAT_LNG_FORMAT_DEGREES_DECIMAL_MINUTES)
                    return degreesDecimalMinutes;
                else  if (currentValue == Preferences.LAT_LNG_FORMAT_DEGREES_MINUTES_SECONDS)
                    return degreesMinutesSeconds;

                return null;
            }
        });
        latLngFormat.updateDescription();

        // Each checkbox maps to one bit of the lower telemetry display mask, which is read once
        // here to set the initial checks.
        telemetryOptions = list.addMultipleCheckboxesRow("Flight telemetry in bottom display");
        int lowerTelemetryDisplayPreference = app.preferences.getLowerTelemetryDisplayPreference();
        // All eight checkboxes share this listener. On any change it rebuilds the whole mask from
        // every box instead of flipping one bit, stores it, and shows or hides the rows tied to
        // bits 0x40 and 0x80. For example, boxes 0, 2 and 6 checked give 0x1 | 0x8 | 0x40 = 0x49,
        // which shows the altimeter row and hides the takeoff elevation row.
        CompoundButton.OnCheckedChangeListener multicheckboxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                telemetryOptions.updateDescription();

                int telemetryBits = 0;
                // Checkbox indices follow the order of the addCheckbox calls below, so inserting a
                // checkbox shifts every index used here.
                if (telemetryOptions.checkBoxes.get(0).isChecked())
                    telemetryBits |= 0x1;
                if (telemetryOptions.checkBoxes.get(1).isChecked())
                    telemetryBits |= 0x2;
                // Bit 0x4 is not used; latitude and longitude share bit 0x8.
                if (telemetryOptions.checkBoxes.get(2).isChecked())
                    telemetryBits |= 0x8;
                if (telemetryOptions.checkBoxes.get(3).isChecked())
                    telemetryBits |= 0x10;
                // Checkbox 4 (altitude above takeoff and AGL) is always checked and has no bit.
                if (telemetryOptions.checkBoxes.get(5).isChecked())
                    telemetryBits |= 0x20;
                if (telemetryOptions.checkBoxes.get(6).isChecked())
                    telemetryBits |= 0x40;
                if (telemetryOptions.checkBoxes.get(7).isChecked())
                    telemetryBits |= 0x80;

                app.preferences.setLowerTelemetryDisplayPreference(telemetryBits);

                // altimeterSettingPreference and inputtedTakeoffLocationElevationPreference are
                // read only when the listener runs, so both rows must already be built before any
                // box is toggled.
                if ((telemetryBits & 0x40) != 0) {
                    altimeterSettingPreference.setVisibility(View.VISIBLE);
                } else {
                    altimeterSettingPreference.setVisibility(View.GONE);
                }

                if ((telemetryBits & 0x80) != 0) {
                    inputtedTakeoffLocationElevationPreference.setVisibility(View.VISIBLE);
                } else {
                    inputtedTakeoffLocationElevationPreference.setVisibility(View.GONE);
                }
            }
        };
        // Each call passes the long label, a second shorter text, the initial checked state taken
        // from the stored mask, a flag that is true only for the fifth box, and the shared
        // listener.
        telemetryOptions.addCheckbox("Horizontal ground speed", "H.Spd", (lowerTelemetryDisplayPreference & 0x1) != 0, false, multicheckboxListener);
        telemetryOptions.addCheckbox("Vertical speed", "V.Spd", (lowerTelemetryDisplayPreference & 0x2) != 0, false, multicheckboxListener);
        telemetryOptions.addCheckbox("Latitude and Longitude", "Lat      Lng", (lowerTelemetryDisplayPreference & 0x8) != 0, false, multicheckboxListener);
        telemetryOptions.addCheckbox("Distance from home", "Dist", (lowerTelemetryDisplayPreference & 0x10) != 0, false, multicheckboxListener);
        // This box is always passed true for its checked state, whatever the mask holds, and the
        // listener sets no bit for it.
        telemetryOptions.addCheckbox("Altitude above takeoff point and above ground level", "Alt AGL", true, true, multicheckboxListener);
        telemetryOptions.addCheckbox("Altitude above mean sea level (from elevation map)", "MSL", (lowerTelemetryDisplayPreference & 0x20) != 0, false, multicheckboxListener);
        telemetryOptions.addCheckbox("Altitude above mean sea level (sensitive altimeter)", "MSL", (lowerTelemetryDisplayPreference & 0x40) != 0, false, multicheckboxListener);
        telemetryOptions.addCheckbox("Altitude above mean sea level (from inputted takeoff elevation)", "MSL", (lowerTelemetryDisplayPreference & 0x80) != 0, false, multicheckboxListener);
        // Builds the description once from the initial checks; the listener rebuilds it after each
        // change.
        telemetryOptions.updateDescription();

        // The slider works in hectopascals for metric units (codes 0 and 3) and in inches of
        // mercury otherwise, but it always stores hectopascals. hPa: 948 + 0.25 × progress, so 0
        // to 544 covers 948 to 1084. inHg: 28 + 0.01 × progress, so 0 to 400 covers 28 to 32.
        altimeterSettingPreference = list.addSliderRow("Altimeter Setting", new SliderRowCallbacks() {
            private final static double hectoPascalsMin = 948;
            private final static double hectoPascalsMax = 1084;
            private final static double hectoPascalsPerSliderIncrement = .25;
            private final static int hectoPascalsSliderMax = 544;
            private final static double inHgMin = 28;
            private final static double inHgMax = 32;
            private final static double inHgPerSliderIncrement = .01;
            private final static int inHgSliderMax = 400;

            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                double altimeterSetting = 0;
                // The max passed in tells which scale is on screen, so the two slider maxima must
                // stay different. Example: progress 192 with max 400 gives 29.92 inHg × 33.86389 ≈
                // 1013.21 hPa.
                if (max == hectoPascalsSliderMax)
                    altimeterSetting = hectoPascalsMin + (hectoPascalsPerSliderIncrement * progressIncludingMinimum);
                else
                    // inHg to hPa
                    altimeterSetting = (inHgMin + inHgPerSliderIncrement * progressIncludingMinimum) * 33.86389;

                app.preferences.setAltimeterSettingPreference(altimeterSetting);
                altimeterSettingPreference.setDescription(app.unitFormatter.formatPressure(altimeterSetting) + " at mean sea level");
            }

            @Override
            public int getCurrentMax() {
                // Chosen from the current units setting each time it is read.
                if (app.preferences.getUnitsPreference() == 0 || app.preferences.getUnitsPreference() == 3) {
                    return hectoPascalsSliderMax;
                } else {
                    return inHgSliderMax;
                }
            }

            @Override
            public int getCurrentProgress() {
                // Inverse of onProgressChanged, rounded to the nearest step. A stored 1013.25 hPa
                // gives (1013.25 − 948) / 0.25 = 261 on the hPa scale, or (29.921 − 28) / 0.01 ≈
                // 192 on the inHg scale. Values outside a scale's range give a progress below 0 or
                // above its max.
                double altimeterSetting = app.preferences.getAltimeterSettingPreference();
                int progress = 0;
                if (app.preferences.getUnitsPreference() == 0 || app.preferences.getUnitsPreference() == 3) {
                    progress = (int) Math.round((altimeterSetting - hectoPascalsMin) / hectoPascalsPerSliderIncrement);
                } else {
                    // hPa to inHg
                    progress = (int) Math.round((altimeterSetting / 33.86389 - inHgMin) / inHgPerSliderIncrement);
                }
                return progress;
            }
        });
        // Sets the initial description and a single added text line. updateUnitsPreference later
        // rewrites that text through addedText index 0, so this must stay the first addText call
        // on this row.
        altimeterSettingPreference.setDescription(app.unitFormatter.formatPressure(app.preferences.getAltimeterSettingPreference()) + " at mean sea level");
        altimeterSettingPreference.addText("Standard pressure is " + app.unitFormatter.formatPressure(1013.25));
        // Initial visibility follows bit 0x40 of the mask read above; the checkbox listener keeps
        // it in step afterwards.
        if ((lowerTelemetryDisplayPreference & 0x40) != 0) {
            altimeterSettingPreference.setVisibility(View.VISIBLE);
        } else {
            altimeterSettingPreference.setVisibility(View.GONE);
        }

        // No callback reads this text. render() parses it on each pass while the row is visible
        // and stores the result in meters.
        inputtedTakeoffLocationElevationPreference = list.addEditRow("Takeoff Elevation", "0");
        if ((lowerTelemetryDisplayPreference & 0x80) != 0) {
            inputtedTakeoffLocationElevationPreference.setVisibility(View.VISIBLE);
        } else {
            inputtedTakeoffLocationElevationPreference.setVisibility(View.GONE);
        }


        ArrayList<String> altitudeOptions = new ArrayList<>();
        altitudeOptions.add("Altitude above ground level (AGL)");
        altitudeOptions.add("Altitude above takeoff point");
        altitudeOptions.add("Altitude above mean sea level (MSL) from elevation map");
        altitudeOptions.add("Altitude above mean sea level (MSL) from sensitive altimeter");
        altitudeOptions.add("Altitude above mean sea level (MSL) from inputted takeoff elevation");
        // The selected index itself is the stored value, so the order of altitudeOptions defines
        // what each stored number means. A stored value must stay within 0 to 4 for options.get to
        // succeed.
        gpxAltitude = list.addRadioButtonRow("Altitude to export to .gpx flight log", altitudeOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                app.preferences.gpxAltitudePref.set(index);
                gpxAltitude.updateDescription();
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                return options.get(app.preferences.gpxAltitudePref.get());
            }
        });
        gpxAltitude.updateDescription();


        list.addCheckboxRow("Always display orientation on video feed", new CheckboxRowCallbacks() {
            @Override
            public boolean getCurrentValue(Row checkboxRow) {
                // Stored as 1 or 0 rather than as a boolean; any nonzero value reads as checked.
                return app.preferences.alwaysDisplayHudPref.get() != 0;
            }

            @Override
            public void onCheckedChanged(Row checkboxRow, boolean newValue) {
                if (newValue) app.preferences.alwaysDisplayHudPref.set(1);
                else app.preferences.alwaysDisplayHudPref.set(0);
            }
        }).setDescription("If unchecked, the orientation will only be displayed when the gimbal is moving.");

        // The two labels store interface codes 2 and 1, and the water sampler label stores 3. The
        // water sampler option is added only when isDevelopmentTablet is set.
        ArrayList<String> ignisOptions = new ArrayList<String>();
        ignisOptions.add(ignis2);
        ignisOptions.add(ignis1);
        if (app.isDevelopmentTablet) {
            ignisOptions.add(waterSampler);
        }
        ignisVersion = list.addRadioButtonRow(app.getString(R.string.ignis_control_interface), ignisOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String option) {
                if (option == ignis2) {
                    app.preferences.setIgnisControlInterface(2);
                } else if (option == ignis1) {
                    app.preferences.setIgnisControlInterface(1);
                } else if (option == waterSampler) {
                    app.preferences.setIgnisControlInterface(3);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                // Codes other than 1, 2 and 3 give null, so no radio button is selected.
                int ignisControlInterface = app.preferences.getIgnisControlInterface();
                if (ignisControlInterface == 1) {
                    return ignis1;
                } else if (ignisControlInterface == 2) {
                    return ignis2;
                } else if (ignisControlInterface == 3) {
                    return waterSampler;
                } else {
                    return null;
                }
            }
        });

        // Stores days from 1 to 14. Progress 0 to 13 is shifted by one in each direction, so a
        // stored 7 shows as progress 6.
        dropLocationPersistence = list.addSliderRow(app.getString(R.string.ignition_sphere_drop_persistence), new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                app.preferences.setDropLocationPersistencePreference(progressIncludingMinimum + 1);
                updateDropLocationPersistencePreference();
            }

            @Override
            public int getCurrentProgress() {
                return app.preferences.getDropLocationPersistencePreference() - 1;
            }

            @Override
            public int getCurrentMax() { return  13; }
        });
        // The button only calls app.clearDropLocations() and leaves the slider value unchanged.
        dropLocationPersistence.addButton(app.getString(R.string.clear_drop_locations), -1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.clearDropLocations();
            }
        });
        updateDropLocationPersistencePreference();

        // The stored value is ten times the seconds shown. Progress 0 to 9 stores (p + 3) × 10, so
        // 30 to 120, and the description shows stored / 10, so 3 to 12 s. Example: progress 2
        // stores 50 and shows "5 s". Integer division in getCurrentProgress truncates a stored
        // value that is not a multiple of 10.
        maxDroppingPeriod = list.addSliderRow(app.getString(R.string.max_time_between_drops), new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                app.preferences.setIgnisMaxDroppingPeriodPreference((progressIncludingMinimum + 3) * 10);
                updateMaxDroppingPeriodPreference();
            }

            @Override
            public int getCurrentProgress() {
                return app.preferences.getIgnisMaxDroppingPeriodPreference() / 10 - 3;
            }

            @Override
            public int getCurrentMax() { return  9; }
        });
        maxDroppingPeriod.addText(StaticApp.getStr(R.string.max_time_between_drops_description));
        updateMaxDroppingPeriodPreference();

        // The radius is always stored in meters. It steps by 5000 feet (max 20, up to 100000 ft)
        // when distances are in feet, or by 1000 m (max 30) otherwise. Its description is set only
        // in render(), not here.
        adsbWarningRadius = list.addSliderRow("ADSB audible warning radius", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                // distanceIsInFeet is read again on every call, so the same progress stands for a
                // different radius if the distance unit changes between reads.
                if (app.unitFormatter.distanceIsInFeet()) {
                    // steps of 5000 feet, stored in meters
                    app.preferences.adsbWarningRadius.set(progressIncludingMinimum * 5000 / 3.280839895);
                } else {
                    app.preferences.adsbWarningRadius.set(1000.0 * progressIncludingMinimum);
                }
            }

            @Override
            public int getCurrentMax() {
                if (app.unitFormatter.distanceIsInFeet()) {
                    return 20;
                } else {
                    return 30;
                }
            }

            @Override
            public int getCurrentProgress() {
                double meters = app.preferences.adsbWarningRadius.get();
                // 1524.000000006096 is 5000 / 3.280839895, the meters in one 5000 ft step.
                // Example: 6096 m / 1524 rounds to progress 4.
                return (int) (app.unitFormatter.distanceIsInFeet() ? Math.round(meters / 1524.000000006096) : Math.round(meters / 1000));
            }
        });

        // Altitude is stored in meters and steps by 1000 ft (max 60) or by 500 m (max 40). Like
        // the radius, its description is set only in render().
        adsbWarningAltitude = list.addSliderRow("ADSB audible warning altitude", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progressIncludingMinimum, int max) {
                if (app.unitFormatter.distanceIsInFeet()) {
                    // steps of 1000 feet, stored in meters
                    app.preferences.adsbWarningAlt.set(1000 * progressIncludingMinimum / 3.280839895);
                } else {
                    app.preferences.adsbWarningAlt.set(500.0 * progressIncludingMinimum);
                }
            }

            @Override
            public int getCurrentMax() {
                if (app.unitFormatter.distanceIsInFeet()) {
                    return 60;
                } else {
                    return 40;
                }
            }

            @Override
            public int getCurrentProgress() {
                double meters = app.preferences.adsbWarningAlt.get();
                // 304.8000000012192 is 1000 / 3.280839895, the meters in one 1000 ft step.
                // Example: 3048 m rounds to progress 10.
                return (int) (app.unitFormatter.distanceIsInFeet() ? Math.round(meters / 304.8000000012192) : Math.round(meters / 500.0));
            }
        });

        // Added only when isPixhawkApp is set; render() uses the same flag to show the ADSB rows.
        if (app.isPixhawkApp) {
            list.addLinkRow("Warning Sounds", new LinkRowCallbacks() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(SettingsActivity.this, SoundTestActivity.class);
                    startActivity(intent);
                }
            }).setDescription("To familiarize yourself with the different sounds the app makes");
        }



        // Display row with no callbacks; its description is the version string from the
        // application instance.
        appVersion = list.addDisplayRow(app.getString(R.string.app_version));
        appVersion.setDescription(StaticApp.getInstance().version);

        // Opens the download page through an ACTION_VIEW intent and shows the same address as the
        // description.
        otherVersions = list.addLinkRow("Download other versions", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent goSite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/permalinks/apps.html"));
                startActivity(goSite);
            }
        });
        otherVersions.setDescription("https://vendor.example/permalinks/apps.html");

        eula = list.addLinkRow(app.getString(R.string.privacy_policy), new LinkRowCallbacks() {
            @Override
            public void onClick() {
                app.viewEula(SettingsActivity.this);
            }
        });
        eula.setDescription(app.getString(R.string.privacy_policy_summary));

        // The manual row depends on isPayloadEnabled. Both variants assign the static urlPath and
        // filename on ViewManualActivity before starting it, so those assignments must come before
        // startActivity.
        if (app.isPayloadEnabled()) {
            manual = list.addLinkRow(app.getString(R.string.ignis_manual), new LinkRowCallbacks() {
                @Override
                public void onClick() {
                    ViewManualActivity.urlPath = "https://vendor.example/downloads/";
                    ViewManualActivity.filename = "IgnisManual.pdf";
                    Intent intent = new Intent(SettingsActivity.this, ViewManualActivity.class);
                    startActivity(intent);
                }
            });
            manual.setDescription(app.getString(R.string.ignis_manual_summary));
        } else {
            manual = list.addLinkRow(app.getString(R.string.manual), new LinkRowCallbacks() {
                @Override
                public void onClick() {
                    ViewManualActivity.urlPath = "https://vendor.example/app/";
                    ViewManualActivity.filename = "AppManual.pdf";
                    Intent intent = new Intent(SettingsActivity.this, ViewManualActivity.class);
                    startActivity(intent);
                }
            });
            manual.setDescription(app.getString(R.string.manual_description));
        }

        defaultApps = list.addLinkRow(app.getString(R.string.all_apps_settings), new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // Any exception from startActivity is caught and ignored, so the tap does nothing
                // when the system settings screen cannot be opened.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });
        defaultApps.setDescription(app.getString(R.string.all_apps_settings_summary));


        copyright = list.addLinkRow("Copyright Information", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(SettingsActivity.this, CopyrightActivity.class);
                startActivity(intent);
            }
        });
        copyright.setDescription("Maps \u00a9 Mapbox, OpenStreetMap, Maxar");





        // Runs last because it writes into the units row, altimeterSettingPreference and its added
        // text, and the airspace and low altitude rows, all of which must already exist.
        updateUnitsPreference();
    }

    /**
     * Recomputes visibility and derived text from the current preferences each time the base
     * activity calls it. This lets rows follow changes made outside their own callbacks, such as
     * the units setting or payload state.
     */
    @Override
    protected void render() {
        // Payload rows appear only when the payload is enabled. The drop rows also need control
        // interface 1 or 2, so choosing the water sampler (3) hides them.
        if (app.isPayloadEnabled()) {
            ignisVersion.setVisibility(View.VISIBLE);
            ignisVersion.updateDescription();

            if (app.preferences.getIgnisControlInterface() == 1 || app.preferences.getIgnisControlInterface() == 2) {
                dropLocationPersistence.setVisibility(View.VISIBLE);
                maxDroppingPeriod.setVisibility(View.VISIBLE);
            } else {
                dropLocationPersistence.setVisibility(View.GONE);
                maxDroppingPeriod.setVisibility(View.GONE);
            }
        } else {
            ignisVersion.setVisibility(View.GONE);
            dropLocationPersistence.setVisibility(View.GONE);
            maxDroppingPeriod.setVisibility(View.GONE);
        }

        // Only while the row is shown is its text parsed and stored in meters. For non-metric
        // units feet are multiplied by 0.3048, so 1000 entered becomes 304.8 m. Empty text leaves
        // the stored value alone, and text that does not parse stores 0.
        if (inputtedTakeoffLocationElevationPreference.getVisibility() == View.VISIBLE) {
            if (app.preferences.getUnitsPreference() == 0 || app.preferences.getUnitsPreference() == 3) {
                inputtedTakeoffLocationElevationPreference.setTitle("Takeoff Elevation (meters)");
            } else {
                inputtedTakeoffLocationElevationPreference.setTitle("Takeoff Elevation (feet)");
            }

            if (inputtedTakeoffLocationElevationPreference.getText().length() > 0) {
                double takeoffElevation = 0;
                try {
                    takeoffElevation = Double.parseDouble(inputtedTakeoffLocationElevationPreference.getText());
                } catch (Exception exception) {
                }
                if (app.preferences.getUnitsPreference() == 0 || app.preferences.getUnitsPreference() == 3) {
                    app.preferences.takeoffElevationPreference.set(takeoffElevation);
                } else {
                    app.preferences.takeoffElevationPreference.set(takeoffElevation * 0.3048);
                }
            }
            // The hint and description are rebuilt from the stored meters, so the hint shows the
            // value back in the entry's unit, e.g. 304.8 m becomes about 1000 feet.
            double elevation_meters = app.preferences.takeoffElevationPreference.get();
            if (app.preferences.getUnitsPreference() == 0 || app.preferences.getUnitsPreference() == 3) {
                inputtedTakeoffLocationElevationPreference.setHint(Double.toString(elevation_meters));
            } else {
                inputtedTakeoffLocationElevationPreference.setHint(Double.toString(elevation_meters / 0.3048));
            }
            inputtedTakeoffLocationElevationPreference.setDescription(app.unitFormatter.formatDistance(elevation_meters));
        }

        // The ADSB descriptions are refreshed on every pass because the slider callbacks do not
        // set them.
        if (app.isPixhawkApp) {
            adsbWarningRadius.setDescription(app.unitFormatter.formatDistance(app.preferences.adsbWarningRadius.get()) + " from drone");
            adsbWarningAltitude.setDescription(app.unitFormatter.formatDistance(app.preferences.adsbWarningAlt.get()) + " MSL");

            adsbWarningAltitude.setVisibility(View.VISIBLE);
            adsbWarningRadius.setVisibility(View.VISIBLE);
        } else {
            adsbWarningAltitude.setVisibility(View.GONE);
            adsbWarningRadius.setVisibility(View.GONE);
        }
    }

    /**
     * Both altitude helpers format the stored value through unitFormatter.formatDistance inside
     * format_altitude_agl, which is why updateUnitsPreference reruns them after a unit change.
     */
    private void updateAirspaceAltitudePreference() {
        airspaceIndicatorAltitude.setDescription(StaticApp.getStr(R.string.format_altitude_agl, StaticApp.getInstance().unitFormatter.formatDistance(app.preferences.getAirspaceAltitudePreference())));
    }
    private void updateLowAltitudePreference() {
        lowAltitudeWarning.setDescription(StaticApp.getStr(R.string.format_altitude_agl, StaticApp.getInstance().unitFormatter.formatDistance(app.preferences.getLowAltitudePreference())));
    }

    /**
     * Shows the stored day count, which runs from 1 to 14.
     */
    private void updateDropLocationPersistencePreference() {
        dropLocationPersistence.setDescription(StaticApp.getStr(R.string.format_days, app.preferences.getDropLocationPersistencePreference()));
    }

    private void updateMaxDroppingPeriodPreference() {
        maxDroppingPeriod.setDescription(String.format("%1$d s", app.preferences.getIgnisMaxDroppingPeriodPreference() / 10));
    }

    /**
     * Covers codes 4 and 5 as well as the four offered styles; any other code shows the satellite
     * label.
     */
    private void updateMapStylePreference() {
        if (app.preferences.getMapStylePreference() == 0) {
            mapProviderAndStyle.setDescription(mapboxSatAndStreets);
        } else if (app.preferences.getMapStylePreference() == 1) {
            mapProviderAndStyle.setDescription(mapboxOutdoors);
        } else if (app.preferences.getMapStylePreference() == 2) {
            mapProviderAndStyle.setDescription(mapboxSatellite);
        } else if (app.preferences.getMapStylePreference() == 3) {
            mapProviderAndStyle.setDescription(mapboxStreets);
        } else if (app.preferences.getMapStylePreference() == 4) {
            mapProviderAndStyle.setDescription(app.getString(R.string.mapbox_dark));
        } else if (app.preferences.getMapStylePreference() == 5) {
            mapProviderAndStyle.setDescription(app.getString(R.string.mapbox_light));
        } else {
            mapProviderAndStyle.setDescription(mapboxSatellite);
        }
    }

    /**
     * Unlike the other helpers, this one also calls app.preferences.apply() after setting the
     * description.
     */
    private void updateKmzIconScalePreference() {
        kmzIconScale.setDescription(StaticApp.getStr(R.string.format_percentage, app.preferences.getKmzIconScalePercentPreference()));
        app.preferences.apply();
    }

    /**
     * Builds a fresh label for each code instead of reusing the option fields; unknown codes show
     * the unknown string.
     */
    private void updateUnitsPreference() {
        if (app.preferences.getUnitsPreference() == 0) {
            units.setDescription(StaticApp.getStr(R.string.metric, StaticApp.getStr(R.string.kilometers_per_hour_abbreviation)));
        } else if (app.preferences.getUnitsPreference() == 3) {
            units.setDescription(StaticApp.getStr(R.string.metric, StaticApp.getStr(R.string.meters_per_second_abbreviation)));
        } else if (app.preferences.getUnitsPreference() == 1) {
            units.setDescription(StaticApp.getStr(R.string.imperial, StaticApp.getStr(R.string.miles_per_hour_abbreviation)));
        } else if (app.preferences.getUnitsPreference() == 4) {
            units.setDescription(StaticApp.getStr(R.string.imperial, StaticApp.getStr(R.string.feet_per_second_abbreviation)));
        } else if (app.preferences.getUnitsPreference() == 2) {
            units.setDescription(StaticApp.getStr(R.string.nautical, StaticApp.getStr(R.string.knots_abbreviation)));
        } else {
            units.setDescription(StaticApp.getStr(R.string.unknown));
        }

        // The altimeter text is rewritten here because formatPressure follows the units setting.
        // addedText index 0 is the standard pressure line added in onCreate.
        altimeterSettingPreference.setDescription(app.unitFormatter.formatPressure(app.preferences.getAltimeterSettingPreference()) + " at mean sea level");
        altimeterSettingPreference.addedText.get(0).setText("Standard pressure is " + app.unitFormatter.formatPressure(1013.25));

        updateAirspaceAltitudePreference();
        updateLowAltitudePreference();
    }
}
