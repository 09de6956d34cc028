/*
 * Row for one exported KMZ file, offering Overwrite, Rename and Delete actions. update binds the
 * Kmz and the map it may be drawn on and fills the icon, modified-time description and filename;
 * it must run before any button is clicked, because the listeners read kmz and mapToRemoveFrom.
 * Rename switches the row into an edit mode where the title becomes an empty edit field and Save
 * and Cancel replace the three action buttons. cancelChanges, also run after a save and on
 * minimize, restores the normal mode.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.maps.Map;

public class ExportedKmzRow extends Row {
    /**
     * Shared weight-1 parameters: gone buttons take no space, so Overwrite, Rename and Delete
     * split the width in thirds and Save and Cancel split it in halves.
     */
    private static final LinearLayout.LayoutParams evenWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    public LinearLayout buttonsContainer;
    public Button overwriteButton;
    public Button renameButton;
    public Button deleteButton;
    public Button saveChangesButton;
    public Button cancelChangesButton;
    /**
     * Both start null and are set only by update.
     */
    public Kmz kmz = null;
    public Map mapToRemoveFrom = null;

    ExportedKmzRow(Context context, ExpandableRowListView expandableRowListView) {
        super(context, expandableRowListView, 2, "");

        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setLayoutParams(expandWide);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        contents.addView(buttonsContainer);

        overwriteButton = new Button(context);
        overwriteButton.setBackgroundResource(R.drawable.button);
        overwriteButton.setLayoutParams(evenWidth);
        overwriteButton.setTextColor(Color.WHITE);
        overwriteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        overwriteButton.setText(R.string.missions_overwrite);
        overwriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing draw after the removal means the Kmz no longer reports itself as drawn
                // when it reaches saveKmz.
                if(kmz.draw) { //Actually remove from map first
                    mapToRemoveFrom.remove(kmz);
                    kmz.draw = false;
                }

                StaticApp.getInstance().kmzEditor.saveKmz(kmz);
            }
        });
        buttonsContainer.addView(overwriteButton);

        renameButton = new Button(context);
        renameButton.setBackgroundResource(R.drawable.button);
        renameButton.setLayoutParams(evenWidth);
        renameButton.setTextColor(Color.WHITE);
        renameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        renameButton.setText(R.string.rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from an empty field; the current filename stays visible as the hint that
                // update set.
                titleEditText.setText("");
                title.setVisibility(View.GONE);
                titleEditText.setVisibility(View.VISIBLE);
                titleEditText.requestFocus();
                // A null InputMethodManager only skips showing the keyboard; the button swap below
                // still happens.
                InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);

                overwriteButton.setVisibility(View.GONE);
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
                if(kmz.draw) { //Actually remove from map first
                    mapToRemoveFrom.remove(kmz);
                }

                // The file is looked up by name in the Exported Kmzs folder. If it cannot be
                // opened, deletion is skipped but the Kmz is still removed from the cache.
                DocFile kmzFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs", null, kmz.getFileName(), null, false);
                if(kmzFile != null) {
                    kmzFile.delete();
                }
                StaticApp.getInstance().kmzCache.removeKmzFromCache(kmz);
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
                CharSequence result = titleEditText.getText();
                // Empty input leaves the name unchanged and just leaves edit mode.
                if(result.length() > 0) {
                    String newName;
                    // A trailing .kmz or .kml in any letter case is replaced, otherwise .kmz is
                    // appended: "route.KML" becomes "route.kmz" and "route" becomes "route.kmz".
                    // The length check above 4 means an input of exactly ".kmz" does not match and
                    // yields ".kmz.kmz".
                    if(result.length() > 4 && result.charAt(result.length() - 4) == '.' && Character.toLowerCase(result.charAt(result.length() -3)) == 'k' && Character.toLowerCase(result.charAt(result.length() -2)) == 'm' && (Character.toLowerCase(result.charAt(result.length() -1)) == 'z' || Character.toLowerCase(result.charAt(result.length() -1)) == 'l'))
                        newName = result.subSequence(0, result.length() - 4).toString() + ".kmz"; //Always rename to kmz
                    else
                        newName = result.toString() + ".kmz"; //Always rename to kmz
                    kmz.rename(newName);

                    // Title and hint are re-read from the Kmz after the rename, so they show
                    // whatever name it ended up with.
                    title.setText(kmz.getFileName());
                    titleEditText.setHint(kmz.getFileName());
                }
                cancelChanges();
            }
        });
        // Save and Cancel start hidden; only Rename reveals them.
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
     * kmz must be non-null, since its icon, last-modified string and filename are read at once.
     */
    public void update(Kmz kmz, Map mapToRemoveFrom) {
        this.kmz = kmz;
        this.mapToRemoveFrom = mapToRemoveFrom;
        setIcon(kmz.icon);
        setDescription(kmz.getLastModifiedTimeString());
        title.setText(kmz.getFileName());
        titleEditText.setHint(kmz.getFileName());
    }

    /**
     * Hides the keyboard and restores the normal buttons; the edit field's text is left as is, and
     * Rename clears it on its next use.
     */
    public void cancelChanges() {
        titleEditText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        title.setVisibility(View.VISIBLE);

        overwriteButton.setVisibility(View.VISIBLE);
        renameButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        saveChangesButton.setVisibility(View.GONE);
        cancelChangesButton.setVisibility(View.GONE);
    }

    @Override
    public void minimize() {
        super.minimize();
        cancelChanges();
    }
}
