/*
 * Builds an expandable list row for one saved mission: a summary line from its date and contents,
 * and a strip of Load, Rename and Delete buttons. Rename mode swaps the title for an edit field
 * and swaps those three buttons for Save and Cancel, and cancelChanges() swaps both back. Because
 * minimize() also calls cancelChanges(), collapsing the row abandons an unsaved rename. The Load
 * label follows the mission's apply state only when update() is called.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.mission.Mission;

import java.text.DateFormat;
import java.util.Date;

public class MissionRow extends Row {
    /**
     * A width of 0 with weight 1 makes the visible buttons share the row equally, and GONE buttons
     * take no space. Normal mode gives three buttons a third each, and rename mode gives Save and
     * Cancel half each.
     */
    private static final LinearLayout.LayoutParams evenWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

    private final Mission mission;
    public LinearLayout buttonsContainer;
    public Button loadButton;
    public Button renameButton;
    public Button deleteButton;
    public Button saveChangesButton;
    public Button cancelChangesButton;

    MissionRow(Context context, ExpandableRowListView list, Mission mission) {
        super(context, list, 2, mission.name);
        this.mission = mission;
        setIcon(mission.icon);

        // The timestamp is read as milliseconds since the epoch and shown in the locale's short
        // date style. Example: 5 waypoints, no transects and a geofence give "<date>         5
        // Waypoints         Geofence".
        Date date = new Date(mission.timestamp);
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        StringBuilder descriptionStringBuilder = new StringBuilder();
        descriptionStringBuilder.append(df.format(date));
        if (mission.missionInfoSavedInFile.missionWaypoints.size() > 0) {
            descriptionStringBuilder.append("         ");
            descriptionStringBuilder.append(mission.missionInfoSavedInFile.missionWaypoints.size());
            descriptionStringBuilder.append(" Waypoints");
        }
        if (mission.missionInfoSavedInFile.transectRegion.size() > 0) {
            descriptionStringBuilder.append("         Transects");
        }
        if (mission.missionInfoSavedInFile.geofence.size() > 0) {
            descriptionStringBuilder.append("         Geofence");
        }
        setDescription(descriptionStringBuilder.toString());
        // The hint keeps the current name visible after the rename button clears the field's text.
        titleEditText.setHint(mission.name);

        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setLayoutParams(expandWide);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        contents.addView(buttonsContainer);

        loadButton = new Button(context);
        loadButton.setBackgroundResource(R.drawable.button);
        loadButton.setLayoutParams(evenWidth);
        loadButton.setTextColor(Color.WHITE);
        loadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        loadButton.setText(R.string.load); //update() switches this to the undo text while the mission is applied
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles the mission only, and the button text does not change here; it
                // follows only after update() runs.
                mission.applyOrUndoApply();
            }
        });
        buttonsContainer.addView(loadButton);

        renameButton = new Button(context);
        renameButton.setBackgroundResource(R.drawable.button);
        renameButton.setLayoutParams(evenWidth);
        renameButton.setTextColor(Color.WHITE);
        renameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        renameButton.setText(R.string.rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared so a fresh name is typed, and the hint from the constructor
                // still shows the old name.
                titleEditText.setText("");
                title.setVisibility(View.GONE);
                titleEditText.setVisibility(View.VISIBLE);
                titleEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, so the keyboard is only requested when the
                // manager exists.
                if (null != imm) {
                    imm.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                // These five visibility changes are the exact inverse of cancelChanges(); keep the
                // two in step when adding buttons.
                loadButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveChangesButton.setVisibility(View.VISIBLE);
                cancelChangesButton.setVisibility(View.VISIBLE);
            }
        });
        buttonsContainer.addView(renameButton);

        deleteButton = new Button(context);
        deleteButton.setBackgroundResource(R.drawable.button);
        deleteButton.setLayoutParams(evenWidth);
        deleteButton.setTextColor(Color.WHITE);
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mission is deleted from the shared store first, then this row is taken out
                // of its list.
                StaticApp.getInstance().missions.delete(mission);
                MissionRow.this.list.remove(MissionRow.this);
            }
        });
        buttonsContainer.addView(deleteButton);

        saveChangesButton = new Button(context);
        saveChangesButton.setBackgroundResource(R.drawable.button);
        saveChangesButton.setLayoutParams(evenWidth);
        saveChangesButton.setTextColor(Color.WHITE);
        saveChangesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        saveChangesButton.setText(StaticApp.getStr(R.string.save_changes));
        saveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence newName = titleEditText.getText();
                // An empty name keeps the old one, and either way rename mode ends through
                // cancelChanges(). The title is reread from mission.name, so it shows whatever
                // name rename() stored rather than the raw input.
                if (newName.length() > 0) {
                    StaticApp.getInstance().missions.rename(mission, newName);
                    title.setText(mission.name);
                    titleEditText.setHint(mission.name);
                }
                cancelChanges();
            }
        });
        // Save and Cancel start hidden; only the rename button reveals them.
        saveChangesButton.setVisibility(View.GONE);
        buttonsContainer.addView(saveChangesButton);

        cancelChangesButton = new Button(context);
        cancelChangesButton.setBackgroundResource(R.drawable.button);
        cancelChangesButton.setLayoutParams(evenWidth);
        cancelChangesButton.setTextColor(Color.WHITE);
        cancelChangesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        cancelChangesButton.setText(StaticApp.getStr(R.string.cancel_changes));
        cancelChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelChanges();
            }
        });
        cancelChangesButton.setVisibility(View.GONE);
        buttonsContainer.addView(cancelChangesButton);
    }

    /**
     * Shows the undo text while applyUndoable() is true and the load text otherwise. Callers must
     * invoke this after the mission's apply state changes.
     */
    public void update() {
        if (mission.applyUndoable()) {
            loadButton.setText(R.string.undo_load);
        } else {
            loadButton.setText(R.string.load);
        }
    }

    /**
     * Returns the row to normal mode and hides the keyboard through the edit field's window token.
     * When no rename is in progress, it just sets the same normal visibilities again.
     */
    public void cancelChanges() {
        titleEditText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        }
        title.setVisibility(View.VISIBLE);
        loadButton.setVisibility(View.VISIBLE);
        renameButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        saveChangesButton.setVisibility(View.GONE);
        cancelChangesButton.setVisibility(View.GONE);
    }

    /**
     * Collapsing the row also leaves rename mode, dropping any typed name without saving it.
     */
    @Override
    public void minimize() {
        super.minimize();
        cancelChanges();
    }
}
