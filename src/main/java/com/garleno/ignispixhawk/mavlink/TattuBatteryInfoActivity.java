/*
 * Shows the live state of one smart battery as a list of labelled rows. onCreate builds the rows
 * once, in a fixed order, and keeps a handle to each one. render then rewrites their text from a
 * TattuBattery on every call. That battery is the static battery field when it is set, or else
 * tattuBattery0 of the application's mavlinkDrone. When that battery exists and has a nonzero
 * lastTimeReceivedStatus, render converts raw units for display, lists one line per set error bit
 * and shows only as many cell rows as numCells. Otherwise it blanks the rows.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.TextArrayRow;

/**
 * All drawing happens in the render override of PeriodicRenderingActivity, and onCreate only
 * builds the rows that render later fills.
 */
public class TattuBatteryInfoActivity extends PeriodicRenderingActivity {
    /**
     * Read in render for its mavlinkDrone. It is set in the constructor, which runs before
     * onCreate, so it is already in place when render first uses it.
     */
    IgnisPixhawkApplication app;
    /**
     * Owns every row below and is looked up by id in onCreate.
     */
    ExpandableRowListView expandableRowListView;

    /**
     * Row handles returned by addDisplayRow stay null until onCreate runs, so render depends on
     * onCreate having run first. On screen the rows follow the order of the add calls in onCreate,
     * not the order declared here.
     */
    Row percentRemaining;
    Row standardCapacity;
    Row remainingCapacity;
    Row voltage;
    Row current;
    Row temperature;
    Row manufacturerId;
    Row sku;
    Row healthStatus;
    Row cycleLife;
    /**
     * Holds one text line per set bit of errorBits, and its description shows how many lines there
     * are.
     */
    TextArrayRow errors;
    /**
     * cellN carries the label Cell N+1 and is shown only while numCells is greater than N.
     */
    Row cell0;
    Row cell1;
    Row cell2;
    Row cell3;
    Row cell4;
    Row cell5;
    Row cell6;
    Row cell7;
    Row cell8;
    Row cell9;
    Row cell10;
    Row cell11;
    Row cell12;
    Row cell13;

    public TattuBatteryInfoActivity() {
        // The cast throws ClassCastException if the StaticApp instance is not an
        // IgnisPixhawkApplication.
        app = (IgnisPixhawkApplication) StaticApp.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_serial_config);

        // The layout must contain an ExpandableRowListView with this id. Otherwise findViewById
        // returns null and the first addDisplayRow call throws, or the cast itself fails.
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);
        // The rows appear in the order they are added here: ten summary rows, then the error row,
        // then fourteen cell rows.
        percentRemaining = expandableRowListView.addDisplayRow("Percent Remaining");
        standardCapacity = expandableRowListView.addDisplayRow("Standard Capacity");
        remainingCapacity = expandableRowListView.addDisplayRow("Remaining Capacity");
        voltage = expandableRowListView.addDisplayRow("Voltage");
        current = expandableRowListView.addDisplayRow("Current");
        temperature = expandableRowListView.addDisplayRow("Temperature");
        manufacturerId = expandableRowListView.addDisplayRow("Manufacturer ID");
        sku = expandableRowListView.addDisplayRow("SKU");
        healthStatus = expandableRowListView.addDisplayRow("Health Status");
        cycleLife = expandableRowListView.addDisplayRow("Lifetime charge/discharge cycles");

        errors = expandableRowListView.addTextArrayRow("Errors", false);
        // Labels count from one while the fields count from zero, so the row cell0 is labelled
        // Cell 1.
        cell0 = expandableRowListView.addDisplayRow("Cell 1 Voltage");
        cell1 = expandableRowListView.addDisplayRow("Cell 2 Voltage");
        cell2 = expandableRowListView.addDisplayRow("Cell 3 Voltage");
        cell3 = expandableRowListView.addDisplayRow("Cell 4 Voltage");
        cell4 = expandableRowListView.addDisplayRow("Cell 5 Voltage");
        cell5 = expandableRowListView.addDisplayRow("Cell 6 Voltage");
        cell6 = expandableRowListView.addDisplayRow("Cell 7 Voltage");
        cell7 = expandableRowListView.addDisplayRow("Cell 8 Voltage");
        cell8 = expandableRowListView.addDisplayRow("Cell 9 Voltage");
        cell9 = expandableRowListView.addDisplayRow("Cell 10 Voltage");
        cell10 = expandableRowListView.addDisplayRow("Cell 11 Voltage");
        cell11 = expandableRowListView.addDisplayRow("Cell 12 Voltage");
        cell12 = expandableRowListView.addDisplayRow("Cell 13 Voltage");
        cell13 = expandableRowListView.addDisplayRow("Cell 14 Voltage");
    }

    /**
     * The field is static, so every instance of this screen shares one value. When it is null,
     * render falls back to the drone's first battery. Any assignment made here decides which
     * battery the next render shows.
     */
    static TattuBattery battery;

    @Override
    protected void render() {
        // Read the shared battery once so it cannot change mid-render
        // With no battery chosen, it shows the first smart battery of the current drone link
        TattuBattery battery = TattuBatteryInfoActivity.battery != null ? TattuBatteryInfoActivity.battery : app.mavlinkDrone.tattuBattery0;
        // A zero lastTimeReceivedStatus means no status has arrived yet. Such a battery is shown
        // blank, the same as a missing one.
        if(battery != null && battery.lastTimeReceivedStatus != 0) {
            // percentRemaining and healthStatus are printed as raw numbers with a percent sign,
            // without any scaling.
            percentRemaining.setDescription(battery.percentRemaining + "%");
            // Short.toString accepts only byte or short arguments, so these two fields must be one
            // of those types.
            manufacturerId.setDescription(Short.toString(battery.manufacturerId));
            sku.setDescription(Short.toString(battery.sku));
            // The raw readings are scaled here: 25234 mV becomes "25.234 V" and 1550 centiamps
            // becomes "15.50 A". String.format uses the default locale, so the decimal mark may be
            // shown as a comma.
            voltage.setDescription(String.format("%.3f V",battery.voltageMilliVolts/1000.0));
            current.setDescription(String.format("%.2f A", battery.currentCentiAmps/100.0));
            // The %d conversion needs tempCelsius to be an integral type. Any other type makes
            // format throw IllegalFormatConversionException.
            temperature.setDescription(String.format("%d C", battery.tempCelsius));
            healthStatus.setDescription(battery.healthStatus + "%");
            cycleLife.setDescription(battery.cycleLifeTime + " cycles");
            // Both capacities are printed as their raw mAh values, without scaling.
            standardCapacity.setDescription(battery.standardCapacityMilliAmpHours + " mAh");
            remainingCapacity.setDescription(battery.remainingCapacityMilliAmpHours + " mAh");

            // One text line per set error bit
            int numErrors = 0;
            if((battery.errorBits & 1) != 0) {
                // Each line takes its text size and its four paddings from the row's own
                // description view, so every error line matches that view.
                errors.setText(numErrors, "Low temperature", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 2) != 0) {
                errors.setText(numErrors, "Over temperature", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 4) != 0) {
                errors.setText(numErrors, "Over current while charging", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 8) != 0) {
                errors.setText(numErrors, "Over current while discharging", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x10) != 0) {
                errors.setText(numErrors, "Total voltage is under-voltage", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x20) != 0) {
                errors.setText(numErrors, "Total voltage is over-voltage", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x40) != 0) {
                errors.setText(numErrors, "Huge voltage difference of single cells", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x80) != 0) {
                errors.setText(numErrors, "Voltage of single cell is over-voltage", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            // Each test checks a single bit, so any combination of bits yields its own set of
            // lines, and bits 0 to 12 carry named messages.
            if((battery.errorBits & 0x100) != 0) {
                errors.setText(numErrors, "Single cell under voltage", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x200) != 0) {
                errors.setText(numErrors, "Short circuit while charging", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x400) != 0) {
                errors.setText(numErrors, "Short circuit while discharging", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x800) != 0) {
                errors.setText(numErrors, "Low remaining capacity", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x1000) != 0) {
                errors.setText(numErrors, "Using non-original charger", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x2000) != 0) {
                // Bits 13 to 31 have no named meaning here and are reported only by their bit
                // number.
                errors.setText(numErrors, "Unknown error 13", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x4000) != 0) {
                errors.setText(numErrors, "Unknown error 14", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x8000) != 0) {
                errors.setText(numErrors, "Unknown error 15", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x10000) != 0) {
                errors.setText(numErrors, "Unknown error 16", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x20000) != 0) {
                errors.setText(numErrors, "Unknown error 17", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x40000) != 0) {
                errors.setText(numErrors, "Unknown error 18", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x80000) != 0) {
                errors.setText(numErrors, "Unknown error 19", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x100000) != 0) {
                errors.setText(numErrors, "Unknown error 20", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x200000) != 0) {
                errors.setText(numErrors, "Unknown error 21", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x400000) != 0) {
                errors.setText(numErrors, "Unknown error 22", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x800000) != 0) {
                errors.setText(numErrors, "Unknown error 23", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x1000000) != 0) {
                errors.setText(numErrors, "Unknown error 24", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x2000000) != 0) {
                errors.setText(numErrors, "Unknown error 25", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x4000000) != 0) {
                errors.setText(numErrors, "Unknown error 26", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x8000000) != 0) {
                errors.setText(numErrors, "Unknown error 27", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x10000000) != 0) {
                errors.setText(numErrors, "Unknown error 28", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x20000000) != 0) {
                errors.setText(numErrors, "Unknown error 29", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            if((battery.errorBits & 0x40000000) != 0) {
                errors.setText(numErrors, "Unknown error 30", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            // This mask is the top bit of a 32-bit value and the last of the 32 checks.
            if((battery.errorBits & 0x80000000) != 0) {
                errors.setText(numErrors, "Unknown error 31", errors.description.getTextSize(), 0xffaaaaaa, errors.description.getPaddingLeft(), errors.description.getPaddingTop(), errors.description.getPaddingRight(), errors.description.getPaddingBottom(), false, false);
                numErrors++;
            }
            // Called after every setText of this pass, and also when no bit is set and numErrors
            // stays at 0.
            errors.doneSettingText();
            // When no bit is set, this branch still shows "0 errors", whereas the no-data branch
            // below leaves the description null.
            errors.setDescription(numErrors + " errors");

            // Each cell row is shown when numCells exceeds its index. For example, numCells 6
            // shows cell0 to cell5 and hides cell6 to cell13. A count of zero or less hides all
            // fourteen rows. A count above 14 shows all fourteen, and the extra cells have no row.
            if(battery.numCells > 0) {
                // Each cell value is divided by 1000 and shown in volts, so 3712 becomes "3.712
                // V".
                cell0.setDescription(String.format("%.3f V", battery.cell0 / 1000.0));
                cell0.setVisibility(View.VISIBLE);
            }else{
                // Hidden rows keep whatever description they last had, because only the shown
                // branch rewrites it.
                cell0.setVisibility(View.GONE);
            }
            if(battery.numCells > 1) {
                cell1.setDescription(String.format("%.3f V", battery.cell1 / 1000.0));
                cell1.setVisibility(View.VISIBLE);
            }else{
                cell1.setVisibility(View.GONE);
            }
            if(battery.numCells > 2) {
                cell2.setDescription(String.format("%.3f V", battery.cell2 / 1000.0));
                cell2.setVisibility(View.VISIBLE);
            }else{
                cell2.setVisibility(View.GONE);
            }
            if(battery.numCells > 3) {
                cell3.setDescription(String.format("%.3f V", battery.cell3 / 1000.0));
                cell3.setVisibility(View.VISIBLE);
            }else{
                cell3.setVisibility(View.GONE);
            }
            if(battery.numCells > 4) {
                cell4.setDescription(String.format("%.3f V", battery.cell4 / 1000.0));
                cell4.setVisibility(View.VISIBLE);
            }else{
                cell4.setVisibility(View.GONE);
            }
            if(battery.numCells > 5) {
                cell5.setDescription(String.format("%.3f V", battery.cell5 / 1000.0));
                cell5.setVisibility(View.VISIBLE);
            }else{
                cell5.setVisibility(View.GONE);
            }
            if(battery.numCells > 6) {
                cell6.setDescription(String.format("%.3f V", battery.cell6 / 1000.0));
                cell6.setVisibility(View.VISIBLE);
            }else{
                cell6.setVisibility(View.GONE);
            }
            if(battery.numCells > 7) {
                cell7.setDescription(String.format("%.3f V", battery.cell7 / 1000.0));
                cell7.setVisibility(View.VISIBLE);
            }else{
                cell7.setVisibility(View.GONE);
            }
            if(battery.numCells > 8) {
                cell8.setDescription(String.format("%.3f V", battery.cell8 / 1000.0));
                cell8.setVisibility(View.VISIBLE);
            }else{
                cell8.setVisibility(View.GONE);
            }
            if(battery.numCells > 9) {
                cell9.setDescription(String.format("%.3f V", battery.cell9 / 1000.0));
                cell9.setVisibility(View.VISIBLE);
            }else{
                cell9.setVisibility(View.GONE);
            }
            if(battery.numCells > 10) {
                cell10.setDescription(String.format("%.3f V", battery.cell10 / 1000.0));
                cell10.setVisibility(View.VISIBLE);
            }else{
                cell10.setVisibility(View.GONE);
            }
            if(battery.numCells > 11) {
                cell11.setDescription(String.format("%.3f V", battery.cell11 / 1000.0));
                cell11.setVisibility(View.VISIBLE);
            }else{
                cell11.setVisibility(View.GONE);
            }
            if(battery.numCells > 12) {
                cell12.setDescription(String.format("%.3f V", battery.cell12 / 1000.0));
                cell12.setVisibility(View.VISIBLE);
            }else{
                cell12.setVisibility(View.GONE);
            }
            // cell13 is the last row, so any cell past the fourteenth is never displayed.
            if(battery.numCells > 13) {
                cell13.setDescription(String.format("%.3f V", battery.cell13 / 1000.0));
                cell13.setVisibility(View.VISIBLE);
            }else{
                cell13.setVisibility(View.GONE);
            }

        }else{
            // With no battery or no status yet, each value row gets a null description in place of
            // its last reading.
            percentRemaining.setDescription(null);
            manufacturerId.setDescription(null);
            sku.setDescription(null);
            voltage.setDescription(null);
            current.setDescription(null);
            temperature.setDescription(null);
            healthStatus.setDescription(null);
            cycleLife.setDescription(null);
            standardCapacity.setDescription(null);
            remainingCapacity.setDescription(null);

            // The error count and the text lines are both cleared here.
            errors.doneSettingText();
            errors.setDescription(null);
            // Rows cell0 to cell11 are made visible with blank values. This undoes any hiding left
            // by an earlier render that had fewer cells.
            cell0.setDescription(null);
            cell0.setVisibility(View.VISIBLE);
            cell1.setDescription(null);
            cell1.setVisibility(View.VISIBLE);
            cell2.setDescription(null);
            cell2.setVisibility(View.VISIBLE);
            cell3.setDescription(null);
            cell3.setVisibility(View.VISIBLE);
            cell4.setDescription(null);
            cell4.setVisibility(View.VISIBLE);
            cell5.setDescription(null);
            cell5.setVisibility(View.VISIBLE);
            cell6.setDescription(null);
            cell6.setVisibility(View.VISIBLE);
            cell7.setDescription(null);
            cell7.setVisibility(View.VISIBLE);
            cell8.setDescription(null);
            cell8.setVisibility(View.VISIBLE);
            cell9.setDescription(null);
            cell9.setVisibility(View.VISIBLE);
            cell10.setDescription(null);
            cell10.setVisibility(View.VISIBLE);
            cell11.setDescription(null);
            cell11.setVisibility(View.VISIBLE);
            // Unlike the twelve rows before them, cell12 and cell13 are set to GONE in this
            // branch.
            cell12.setDescription(null);
            cell12.setVisibility(View.GONE);
            cell13.setDescription(null);
            cell13.setVisibility(View.GONE);
        }
    }
}
