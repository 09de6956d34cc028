/*
 * Builds a settings screen of expandable rows for an ArduCopter flight controller reached through
 * app.mavlinkDrone. onCreate adds each row once. Radio rows write the chosen option into a
 * parameter's desired value through onSelect, and report the last received value through
 * getCurrentValue, which updateDescription consults in render(). Link rows open sub-screens whose
 * static summary methods supply the row descriptions. The Drone Id rows are the exception: they
 * read and write app preferences rather than drone parameters, and render() both decodes the
 * stored ID and stores any newly typed one.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ArducopterAdvancedConfigActivity extends PeriodicRenderingActivity
{
    /**
     * Set in the constructor from the shared StaticApp instance, so it is ready before onCreate
     * and every callback below can use it.
     */
    IgnisPixhawkApplication   app;

    ExpandableRowListView     expandableRowListView;

    /**
     * Rows are kept as fields so render() can refresh their descriptions later; the reboot and
     * accelerometer rows only carry buttons and are not refreshed there.
     */
    LinkRow                   prearmChecks;
    RadioButtonRow            hardwareSafetySwitchEnableRow;
    RadioButtonRow            frameClass;
    RadioButtonRow            frameType;
    RadioButtonRow            rudderArming;
    LinkRow                   rcChannelsRow;
    LinkRow                   serialRow;
    LinkRow                   gimbal1Row;
    LinkRow                   gimbal2Row;
    Row                       accelerometerCalibrationRow;
    Row                       flightControllerFirmwareVersion;
    EditRow                   droneIdRow;
    RadioButtonRow            droneIdTypeRow;
    LinkRow                   allParameters;

    Row                       rebootFlightControllerRow;

    public ArducopterAdvancedConfigActivity()
    {
        app = (IgnisPixhawkApplication) StaticApp.getInstance();
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_arducopter_advanced_config );

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        rebootFlightControllerRow = expandableRowListView.addDisplayRow("Reboot flight controller");
        rebootFlightControllerRow.setDescription("Some parameter changes will only apply after a reboot");
        rebootFlightControllerRow.changeType( 2 );
        // The button sends the reboot straight through mavlinkDrone, with no confirmation step in
        // this code; the description warns that some parameter changes apply only after it.
        rebootFlightControllerRow.addButton("REBOOT FLIGHT CONTROLLER", -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mavlinkDrone.rebootFlightController();
            }
        });

        // List position is the parameter value: index 0 writes 0 (Disabled) and index 1 writes 1
        // (Enabled).
        ArrayList<String> offOnStrings = new ArrayList<>();

        offOnStrings.add("Disabled");
        offOnStrings.add("Enabled");
        hardwareSafetySwitchEnableRow = expandableRowListView.addRadioButtonRow("Hardware Safety Switch", offOnStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int selectionIndex, String desiredOption)
            {
                app.mavlinkDrone.arducopterParameters.safetySwitchEnable.setDesiredValueFloat( selectionIndex );
            }

            @Override
            public String getCurrentValue(ArrayList<String> options)
            {
                // Unlike the frame rows, this does not check the receive time: any value other
                // than 0 or 1, including the -1 passed as the fallback, returns null.
                int value = (int) app.mavlinkDrone.arducopterParameters.safetySwitchEnable.getLastValueFloat(-1);
                if (value == 0)
                    return "Disabled";
                else if (value == 1)
                    return "Enabled";
                else
                    return null;
            }
        } );

        prearmChecks = expandableRowListView.addLinkRow("Prearm Safety Checks", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                // Opens the per-check screen, whose static getSummary() supplies this row's
                // description in render().
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,ArducopterArmingChecksActivity.class);
                startActivity(intent);
            }
        } );


        // Names are ordered so that a name's index equals the frameClass parameter value:
        // selecting "Octa" (index 3) writes 3, and a received 3 reads back as "Octa".
        final ArrayList<String> frameClassNames = new ArrayList<>();
        frameClassNames.add("Undefined");
        frameClassNames.add("Quad");
        frameClassNames.add("Hexa");
        frameClassNames.add("Octa");
        frameClassNames.add("OctaQuad");
        frameClassNames.add("Y6");
        frameClassNames.add("Heli");
        frameClassNames.add("Tri");
        frameClassNames.add("SingleCopter");
        frameClassNames.add("CoaxCopter");
        frameClassNames.add("BiCopter");
        frameClassNames.add("Heli_Dual");
        frameClassNames.add("DodecaHexa");
        frameClassNames.add("HeliQuad");
        frameClassNames.add("Deca");
        frameClassNames.add("Scripting Matrix");
        frameClassNames.add("6DoF Scripting");
        frameClassNames.add("Dynamic Scripting Matrix");
        frameClass = expandableRowListView.addRadioButtonRow("Frame Class", frameClassNames, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int selectionIndex, String desiredOption)
            {
                app.mavlinkDrone.arducopterParameters.frameClass.setDesiredValueFloat( selectionIndex );
            }

            @Override
            public String getCurrentValue(ArrayList<String> options)
            {
                // This row treats a receive time of 0 or less as nothing received and returns
                // null. A received value outside the list, such as 20, shows "Unrecognized value
                // 20" instead of indexing past the end.
                long timeReceived = app.mavlinkDrone.arducopterParameters.frameClass.getLastTimeReceivedValue();
                if (timeReceived > 0)
                {
                    int value = (int)app.mavlinkDrone.arducopterParameters.frameClass.getLastValueFloat(-1);
                    if (value >= 0 && value < frameClassNames.size())
                        return frameClassNames.get(value);
                    else
                        return "Unrecognized value " + value;
                }
                else
                    return null;
            }
        } );

        // Frame type codes are not contiguous, so names and codes are parallel lists in the same
        // order, and entry i of frameTypeNames is written as codes.get(i). Adding a type needs an
        // entry in both lists at the same position.
        final ArrayList<String> frameTypeNames = new ArrayList<>();
        final ArrayList<Integer> codes = new ArrayList<>();
        frameTypeNames.add("Plus");
        codes.add(0);
        frameTypeNames.add("X");
        codes.add(1);
        frameTypeNames.add("V");
        codes.add(2);
        frameTypeNames.add("H");
        codes.add(3);
        frameTypeNames.add("V-Tail");
        codes.add(4);
        frameTypeNames.add("A-Tail");
        codes.add(5);
        frameTypeNames.add("Y6B");
        codes.add(10);
        frameTypeNames.add("Y6F");
        codes.add(11);
        frameTypeNames.add("BetaFlightX");
        codes.add(12);
        frameTypeNames.add("DJIX");
        codes.add(13);
        frameTypeNames.add("ClockwiseX");
        codes.add(14);
        frameTypeNames.add("I");
        codes.add(15);
        frameTypeNames.add("BetaFlightXReversed");
        codes.add(18);
        frameTypeNames.add("Y4");
        codes.add(19);

        frameType = expandableRowListView.addRadioButtonRow("Frame Type", frameTypeNames, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int selectionIndex, String desiredOption)
            {
                // Translates list position to code: selecting "Y6B" (index 6) writes 10, not 6.
                app.mavlinkDrone.arducopterParameters.frameType.setDesiredValueFloat( codes.get(selectionIndex) );
            }

            @Override
            public String getCurrentValue(ArrayList<String> options)
            {
                long timeReceived = app.mavlinkDrone.arducopterParameters.frameType.getLastTimeReceivedValue();
                if (timeReceived > 0)
                {
                    int value = (int) app.mavlinkDrone.arducopterParameters.frameType.getLastValueFloat(-1);
                    // Reverse lookup by linear search over codes. A received 18 matches index 12
                    // and shows "BetaFlightXReversed". A value with no code, such as 7, falls
                    // through to the unrecognized text.
                    for (int i = 0; i < codes.size(); ++i)
                        if (codes.get(i) == value)
                            return frameTypeNames.get(i);
                    return "Unrecognized value " + value;
                }
                else
                    return null;
            }
        } );

        // Index doubles as the parameter value (0 Disabled, 1 Arming Only, 2 Arming or Disarming),
        // so onSelect and getCurrentValue must keep this order.
        ArrayList<String> disabledAndStrings = new ArrayList<>();
        disabledAndStrings.add("Disabled");
        disabledAndStrings.add("Arming Only");
        disabledAndStrings.add("Arming or Disarming");

        rudderArming = expandableRowListView.addRadioButtonRow("Rudder Arming", disabledAndStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int selectionIndex, String desiredOption)
            {
                app.mavlinkDrone.arducopterParameters.rudderArming.setDesiredValueFloat( (float)selectionIndex );
            }

            @Override
            public String getCurrentValue(ArrayList<String> options)
            {
                // No receive-time check here: any value outside 0..2, including the -1 fallback,
                // returns null.
                int value = (int) app.mavlinkDrone.arducopterParameters.rudderArming.getLastValueFloat(-1);
                if (value == 0)
                    return "Disabled";
                else if (value == 1)
                    return "Arming Only";
                else if (value == 2)
                    return "Arming or Disarming";
                else
                    return null;
            }
        } );

        rcChannelsRow = expandableRowListView.addLinkRow("RC Channel Mapping", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,ArducopterRcChannelsActivity.class);
                startActivity(intent);
            }
        } );

        serialRow = expandableRowListView.addLinkRow("Serial Port Settings", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,ArducopterSerialsConfigActivity.class);
                startActivity(intent);
            }
        } );
        serialRow.setDescription("Console, Telem 1, Telem 2, GPS, ...");

        gimbal1Row = expandableRowListView.addLinkRow("Gimbal 1 Settings", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                // Which gimbal to edit is handed over through this static field rather than the
                // Intent, so it is assigned before startActivity. Index 0 is Gimbal 1, the same
                // index render() passes to getGimbalType.
                ArducopterGimbalConfigActivity.parameterIndex = 0;
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,ArducopterGimbalConfigActivity.class);
                startActivity(intent);
            }
        } );

        gimbal2Row = expandableRowListView.addLinkRow("Gimbal 2 Settings", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                // Same hand-over as Gimbal 1 but with index 1; the field keeps whichever row was
                // tapped last.
                ArducopterGimbalConfigActivity.parameterIndex = 1;
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,ArducopterGimbalConfigActivity.class);
                startActivity(intent);
            }
        } );

        accelerometerCalibrationRow = expandableRowListView.addDisplayRow("Accelerometer");
        accelerometerCalibrationRow.changeType( 2 );
        accelerometerCalibrationRow.addButton("CALIBRATE", -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the calibration on the drone; render() does not update this row, so it
                // shows no progress.
                app.mavlinkDrone.startPreflightAccelerometerCalibration();
            }
        } );

        // Its description is filled in render() from mavlinkDrone.flightSwVersion.
        flightControllerFirmwareVersion = expandableRowListView.addDisplayRow("Flight controller firmware version");

        // Position 0 means no app-defined ID and position 1 a manufacturer's serial number;
        // render() checks for remoteIdType 1 to show the Drone Id entry row.
        ArrayList<String> droneIdTypeOptions = new ArrayList<>();
        droneIdTypeOptions.add("Don't use app-defined Drone Id");
        droneIdTypeOptions.add("Manufacturer's Serial Number");
        droneIdTypeRow = expandableRowListView.addRadioButtonRow("Open Drone Id Type", droneIdTypeOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int selectionIndex, String desiredOption)
            {
                // Changing the type also zeroes all five packed ID words, discarding any stored
                // serial number. render() then decodes an empty string, because the first byte is
                // 0.
                StaticApp.instance.preferences.remoteIdType.set(selectionIndex);
                StaticApp.instance.preferences.remoteId0.set(0);
                StaticApp.instance.preferences.remoteId1.set(0);
                StaticApp.instance.preferences.remoteId2.set(0);
                StaticApp.instance.preferences.remoteId3.set(0);
                StaticApp.instance.preferences.remoteId4.set(0);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options)
            {
                // The range check keeps a stored type outside the two options from indexing past
                // the end and returns null instead.
                int value = StaticApp.instance.preferences.remoteIdType.get();
                if (value >= 0 && value < droneIdTypeOptions.size())
                    return options.get(StaticApp.instance.preferences.remoteIdType.get());
                else
                    return null;
            }
        } );
        // Created with empty text; render() controls its visibility, description and hint, and
        // reads what the user typed.
        droneIdRow = expandableRowListView.addEditRow("Drone Id", "");

        allParameters = expandableRowListView.addLinkRow("All Parameters", new LinkRowCallbacks() {
            @Override
            public void onClick()
            {
                Intent intent = new Intent(ArducopterAdvancedConfigActivity.this,MavlinkAllParametersActivity.class);
                startActivity(intent);
            }
        } );
    }

    @Override
    protected void render()
    {
        // Each call refreshes the rows from current state. Radio rows re-query their
        // getCurrentValue callbacks through updateDescription, and link rows take summaries from
        // the sub-screens' static methods.
        hardwareSafetySwitchEnableRow.updateDescription();
        prearmChecks.setDescription(ArducopterArmingChecksActivity.getSummary());
        frameClass.updateDescription();
        frameType.updateDescription();
        rudderArming.updateDescription();
        rcChannelsRow.setDescription(ArducopterRcChannelsActivity.getSummary());
        gimbal1Row.setDescription(ArducopterGimbalConfigActivity.getGimbalType(0));
        gimbal2Row.setDescription(ArducopterGimbalConfigActivity.getGimbalType(1));
        flightControllerFirmwareVersion.setDescription(app.mavlinkDrone.flightSwVersion);
        droneIdTypeRow.updateDescription();
        // 1 = manufacturer's serial number, stored as 20 bytes packed little-endian into five ints
        if (StaticApp.instance.preferences.remoteIdType.get() == 1)
        {
            StringBuilder fromDroneStringBuilder = new StringBuilder();
            // The five preference ints hold bytes 0..19 of the ID in order, four per int.
            int remoteIds[] = new int[] { StaticApp.instance.preferences.remoteId0.get(), StaticApp.instance.preferences.remoteId1.get(), StaticApp.instance.preferences.remoteId2.get(), StaticApp.instance.preferences.remoteId3.get(), StaticApp.instance.preferences.remoteId4.get() };
            for (int charNum = 0; charNum < 20;++charNum)
            {
                // For example, charNum 5 gives intIndex 1 and bitOffset 8, the second-lowest byte
                // of remoteId1.
                int intIndex = charNum/4;
                int bitOffset = (charNum - intIndex*4)*8;
                int value = (remoteIds[intIndex] >> bitOffset) & 0xFF;
                // A zero byte ends the ID, so shorter IDs are zero-padded and a cleared ID decodes
                // to an empty string.
                if (value == 0)
                    break;
                // Each byte becomes one char directly, with no charset decoding.
                char c = (char)(value);
                fromDroneStringBuilder.append(c);
            }
            String fromDroneString = fromDroneStringBuilder.toString();
            droneIdRow.setDescription(fromDroneString);
            droneIdRow.setHint("Enter the serial number here");
            droneIdRow.setVisibility(View.VISIBLE);
            // Typed text is stored only when it is non-empty and differs from the decoded ID. Once
            // stored, the next render decodes the same string for plain ASCII input of up to 20
            // characters, and stops rewriting.
            String enteredValue = droneIdRow.getText();
            if (enteredValue.length() > 0 && !enteredValue.equals(fromDroneString))
            {
                // Encoding mirrors the decode: the first 20 UTF-8 bytes are packed with byte 0 in
                // the low 8 bits of remoteId0. Longer input is cut at 20 bytes and shorter input
                // is padded with zeros, so "AB" stores remoteId0 = 0x4241 and zero in the other
                // four.
                byte bytes[] = enteredValue.getBytes(StandardCharsets.UTF_8);
                int remoteId = 0;
                for (int charNum = 0; charNum < 20; ++charNum)
                {
                    int intIndex = charNum / 4;
                    int bitOffset = (charNum - intIndex * 4) * 8;
                    int value = 0;
                    if (charNum < bytes.length)
                        value = (int) (bytes[charNum]) & 0xFF;
                    value = value << bitOffset;
                    remoteId |= value;
                    // A word is complete after its fourth byte (offset 24), that is after charNum
                    // 3, 7, 11, 15 and 19. All five preferences are therefore written on every
                    // store, and remoteId is reset before the next word.
                    if (bitOffset == 24)
                    {
                        if (intIndex == 0)
                            StaticApp.instance.preferences.remoteId0.set(remoteId);
                        else if (intIndex == 1)
                            StaticApp.instance.preferences.remoteId1.set(remoteId);
                        else if (intIndex == 2)
                            StaticApp.instance.preferences.remoteId2.set(remoteId);
                        else if (intIndex == 3)
                            StaticApp.instance.preferences.remoteId3.set(remoteId);
                        else if (intIndex == 4)
                            StaticApp.instance.preferences.remoteId4.set(remoteId);
                        remoteId = 0;
                    }
                }
            }
        }
        else
            droneIdRow.setVisibility(View.GONE);
        // Shows how many parameters the drone has reported, taken from numParametersById.
        allParameters.setDescription(app.mavlinkDrone.allDroneParameters.numParametersById + " parameters");
    }
}
