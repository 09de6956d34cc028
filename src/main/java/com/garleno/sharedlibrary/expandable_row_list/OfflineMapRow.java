/*
 * Builds an expandable row for an offline map. The row holds three hidden text and progress-bar
 * pairs (tile download, elevation download, delete) that other code shows and updates through the
 * public fields. Below them are View, Rename and Delete buttons. View, Delete and Save use
 * listeners passed in by the caller, while Rename and Cancel are handled here by swapping between
 * normal mode and a rename mode. No name is given to the base constructor, and minimize() ends
 * rename mode like the Cancel button.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class OfflineMapRow extends Row {
    public TextView tileDownloadDescription;
    public ProgressBar tileDownloadProgress;
    public TextView elevationDownloadDescription;
    public ProgressBar elevationDownloadProgress;
    public TextView deleteDescription;
    public ProgressBar deleteProgress;
    public LinearLayout buttonRow;
    public Button viewButton, renameButton, deleteButton, saveChangesButton, cancelChangesButton;

    OfflineMapRow(Context context, ExpandableRowListView list, View.OnClickListener viewListener, View.OnClickListener deleteListener, View.OnClickListener saveChangesListener) {
        // The super call must come first, since contents, title and titleEditText used below come
        // from the base row.
        super(context, list, 2, null);
        tileDownloadDescription = new TextView(context);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            tileDownloadDescription.setLayoutParams(layoutParams);
            // Every status text and progress bar starts GONE, so a fresh row shows only its
            // buttons until a download or delete makes them visible.
            tileDownloadDescription.setVisibility(View.GONE);
            // getDimensionPixelSize rounds the dimension to whole pixels, and COMPLEX_UNIT_PX uses
            // that value as pixels without further scaling.
            tileDownloadDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
            tileDownloadDescription.setTextColor(context.getResources().getColor(R.color.light_grey));
            tileDownloadDescription.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        contents.addView(tileDownloadDescription);

        // Passing progressBarStyleHorizontal as the default style attribute gives a horizontal bar
        // that can show a progress value instead of the default spinner.
        tileDownloadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            tileDownloadProgress.setLayoutParams(layoutParams);
            tileDownloadProgress.setVisibility(View.GONE);
        }
        contents.addView(tileDownloadProgress);

        elevationDownloadDescription = new TextView(context);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            elevationDownloadDescription.setLayoutParams(layoutParams);
            elevationDownloadDescription.setVisibility(View.GONE);
            elevationDownloadDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
            elevationDownloadDescription.setTextColor(context.getResources().getColor(R.color.light_grey));
            elevationDownloadDescription.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        contents.addView(elevationDownloadDescription);

        elevationDownloadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            elevationDownloadProgress.setLayoutParams(layoutParams);
            elevationDownloadProgress.setVisibility(View.GONE);
        }
        contents.addView(elevationDownloadProgress);

        deleteDescription = new TextView(context);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            deleteDescription.setLayoutParams(layoutParams);
            deleteDescription.setVisibility(View.GONE);
            deleteDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
            deleteDescription.setTextColor(context.getResources().getColor(R.color.light_grey));
            deleteDescription.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        contents.addView(deleteDescription);

        deleteProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        {
            LinearLayout.LayoutParams layoutParams = expandWide;
            deleteProgress.setLayoutParams(layoutParams);
            deleteProgress.setVisibility(View.GONE);
        }
        contents.addView(deleteProgress);

        buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(expandWide);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        contents.addView(buttonRow);

        viewButton = new Button(context);
        viewButton.setBackgroundResource(R.drawable.button);
        viewButton.setLayoutParams(expandingParams);
        viewButton.setTextColor(Color.WHITE);
        viewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        viewButton.setText(StaticApp.getStr(R.string.view));
        // The caller decides what viewing the map does; this row only hosts the button.
        viewButton.setOnClickListener(viewListener);
        buttonRow.addView(viewButton);

        renameButton = new Button(context);
        renameButton.setBackgroundResource(R.drawable.button);
        renameButton.setLayoutParams(expandingParams);
        renameButton.setTextColor(Color.WHITE);
        renameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        renameButton.setText(StaticApp.getStr(R.string.rename));
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared so a new name is typed from scratch, and focus plus the
                // soft keyboard are requested so typing can start at once.
                titleEditText.setText("");
                title.setVisibility(View.GONE);
                titleEditText.setVisibility(View.VISIBLE);
                titleEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, so the keyboard call is skipped in that case.
                if (null != imm) {
                    imm.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                // These visibility changes are reversed one for one by cancelChanges(); both must
                // list the same buttons.
                viewButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveChangesButton.setVisibility(View.VISIBLE);
                cancelChangesButton.setVisibility(View.VISIBLE);
            }
        });
        buttonRow.addView(renameButton);

        deleteButton = new Button(context);
        deleteButton.setBackgroundResource(R.drawable.button);
        deleteButton.setLayoutParams(expandingParams);
        deleteButton.setTextColor(Color.WHITE);
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        deleteButton.setText(StaticApp.getStr(R.string.delete));
        // Deletion is left to the caller's listener, which can report its progress through
        // deleteDescription and deleteProgress.
        deleteButton.setOnClickListener(deleteListener);
        buttonRow.addView(deleteButton);

        saveChangesButton = new Button(context);
        saveChangesButton.setBackgroundResource(R.drawable.button);
        saveChangesButton.setLayoutParams(expandingParams);
        saveChangesButton.setTextColor(Color.WHITE);
        saveChangesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        saveChangesButton.setText(StaticApp.getStr(R.string.save_changes));
        // Nothing here reads the edit field or leaves rename mode on save. The supplied listener
        // has to take the name from titleEditText and call cancelChanges() to bring the normal
        // buttons back.
        saveChangesButton.setOnClickListener(saveChangesListener);
        // Save and Cancel stay hidden until the rename button shows them.
        saveChangesButton.setVisibility(View.GONE);
        buttonRow.addView(saveChangesButton);

        cancelChangesButton = new Button(context);
        cancelChangesButton.setBackgroundResource(R.drawable.button);
        cancelChangesButton.setLayoutParams(expandingParams);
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
        buttonRow.addView(cancelChangesButton);
    }

    /**
     * Hides the edit field and the keyboard, then restores the title and the normal buttons.
     * Calling it outside rename mode only reapplies the normal visibilities.
     */
    public void cancelChanges() {
        titleEditText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        }
        title.setVisibility(View.VISIBLE);
        viewButton.setVisibility(View.VISIBLE);
        renameButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        saveChangesButton.setVisibility(View.GONE);
        cancelChangesButton.setVisibility(View.GONE);
    }

    /**
     * The base row is collapsed first, then any rename in progress is dropped without saving.
     */
    @Override
    public void minimize() {
        super.minimize();
        cancelChanges();
    }
}
