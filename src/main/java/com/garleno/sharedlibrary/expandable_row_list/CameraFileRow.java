/*
 * Builds an expandable row for one camera file, whose contents hold a full-width Download button
 * and, below it, a horizontal progress bar that is visible from the start. The row keeps the
 * file's index and passes it to the supplied IntCallback when Download is clicked, so the caller
 * identifies the file by that index rather than by the view.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garleno.sharedlibrary.IntCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class CameraFileRow extends Row {
    /**
     * Width 0 with weight 1 gives a button an even share of its container's width; the Download
     * button is the only child here, so it fills the row.
     */
    private static final LinearLayout.LayoutParams evenWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    public LinearLayout buttonsContainer;
    public Button downloadButton;
    public LinearLayout downloadInfoContainer;
    public ProgressBar downloadProgressBar;
    int index;
    IntCallback onDownloadClick;
    /**
     * Reads index and onDownloadClick at click time. Both are assigned in the constructor before
     * this listener is attached, so the row created with index 3 always reports 3.
     */
    View.OnClickListener downloadOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDownloadClick.callback(index);
        }
    };

    CameraFileRow(Context context, ExpandableRowListView expandableRowListView, String filename, int index, IntCallback onDownloadClick) {
        // Passes 2 as the row's type code, the same value EditRow and ExportedKmzRow pass; the
        // widgets below go into the contents layout supplied by Row.
        super(context, expandableRowListView, 2, filename);
        this.index = index;
        this.onDownloadClick = onDownloadClick;

        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setLayoutParams(expandWide);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        contents.addView(buttonsContainer);

        downloadButton = new Button(context);
        downloadButton.setBackgroundResource(R.drawable.button);
        downloadButton.setLayoutParams(evenWidth);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
        downloadButton.setText("Download");
        downloadButton.setOnClickListener(downloadOnClickListener);
        buttonsContainer.addView(downloadButton);

        downloadInfoContainer = new LinearLayout(context);
        downloadInfoContainer.setLayoutParams(expandWide);
        downloadInfoContainer.setOrientation(LinearLayout.VERTICAL);
        contents.addView(downloadInfoContainer);

        // The horizontal style attribute makes this a bar rather than the default spinning
        // indicator.
        downloadProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        downloadProgressBar.setLayoutParams(expandWide);
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadInfoContainer.addView(downloadProgressBar);
    }

    @Override
    public void minimize() {
        super.minimize();
    }
}
