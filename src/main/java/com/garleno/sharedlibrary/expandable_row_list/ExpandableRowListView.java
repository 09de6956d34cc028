/*
 * Scrollable list of expandable rows. A ScrollView takes one direct child, so all content goes
 * into a single vertical LinearLayout, container, while the rows list tracks the Row objects for
 * bulk operations such as minimizeAllRows. Each add method builds a row of one kind with this
 * view's context and itself as owner, appends it to rows and returns it for further setup. Spacers
 * live only in container, while remove and readdRow keep container and rows in step.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garleno.sharedlibrary.IntCallback;
import com.garleno.sharedlibrary.mission.Mission;

import java.util.ArrayList;

public class ExpandableRowListView extends ScrollView {
    /**
     * Kept so the add methods construct rows with the same context the view was created with.
     */
    private Context context;
    public ArrayList<Row> rows = new ArrayList<>();
    public LinearLayout container;

    public ExpandableRowListView(Context context) {
        super(context);
        this.context = context;

        // Full width and wrapped height, so the container grows with its rows and the ScrollView
        // scrolls once they exceed its height.
        LinearLayout.LayoutParams expand = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container = new LinearLayout(context);
        container.setLayoutParams(expand);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    /**
     * Constructor used when inflating from XML; it repeats the same container setup as the other
     * constructors.
     */
    public ExpandableRowListView(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LinearLayout.LayoutParams expand = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container = new LinearLayout(context);
        container.setLayoutParams(expand);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    public ExpandableRowListView(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LinearLayout.LayoutParams expand = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container = new LinearLayout(context);
        container.setLayoutParams(expand);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    public ExpandableRowListView(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        LinearLayout.LayoutParams expand = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container = new LinearLayout(context);
        container.setLayoutParams(expand);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    /**
     * Collapses every tracked row in insertion order; spacers are not in rows and are left alone.
     */
    public void minimizeAllRows() {
        for(int i = 0; i < rows.size(); i++)
            rows.get(i).minimize();
    }

    public Row addDisplayRow(String title) {
        // A plain Row built with type code 0; only the title is supplied.
        Row row = new Row(context, this, 0, title);
        rows.add(row);
        return row;
    }

    public RadioButtonRow addRadioButtonRow(String title, ArrayList<String> expandedTexts, RadioButtonRowCallbacks callbacks) {
        RadioButtonRow row = new RadioButtonRow(context, this, title, expandedTexts, callbacks);
        rows.add(row);
        return row;
    }

    public SliderRow addSliderRow(String title, SliderRowCallbacks callbacks) {
        SliderRow row = new SliderRow(context, this, title, callbacks);
        rows.add(row);
        return row;
    }

    public CheckboxRow addCheckboxRow(String title, CheckboxRowCallbacks callbacks) {
        CheckboxRow row = new CheckboxRow(context, this, title, callbacks);
        rows.add(row);
        return row;
    }

    public LinkRow addLinkRow(String title, LinkRowCallbacks callbacks) {
        LinkRow row = new LinkRow(context, this, title, callbacks);
        rows.add(row);
        return row;
    }

    public TextArrayRow addTextArrayRow(String title, boolean numbersOnly) {
        TextArrayRow row = new TextArrayRow(context, this, title, numbersOnly);
        rows.add(row);
        return row;
    }

    public EditRow addEditRow(String title, String hint) {
        EditRow row = new EditRow(context, this, title, hint);
        rows.add(row);
        return row;
    }

    public MultipleCheckboxesRow addMultipleCheckboxesRow(String title) {
        MultipleCheckboxesRow row = new MultipleCheckboxesRow(context, this, title);
        rows.add(row);
        return row;
    }

    public OfflineMapRow addOfflineMapRow(View.OnClickListener onDownloadClick, View.OnClickListener onDeleteClick, View.OnClickListener onUpdateClick) {
        OfflineMapRow row = new OfflineMapRow(context, this, onDownloadClick, onDeleteClick, onUpdateClick);
        rows.add(row);
        return row;
    }

    public CameraFileRow addCameraFileRow(String filename, int index, IntCallback onDownloadClick) {
        CameraFileRow row = new CameraFileRow(context, this, filename, index, onDownloadClick);
        rows.add(row);
        return row;
    }

    public MissionRow addMissionRow(Mission mission) {
        MissionRow row = new MissionRow(context, this, mission);
        rows.add(row);
        return row;
    }

    public ExportedKmzRow addExportedKmzRow() {
        ExportedKmzRow row = new ExportedKmzRow(context, this);
        rows.add(row);
        return row;
    }

    /**
     * Added straight to container and never recorded in rows.
     */
    public SpacerView addSpacer() {
        SpacerView row = new SpacerView(context);
        container.addView(row);
        return row;
    }

    /**
     * Detaches the row's mainView from container and drops it from rows; the Row object itself can
     * be put back later with readdRow.
     */
    public void remove(Row row) {
        container.removeView(row.mainView);
        rows.remove(row);
    }

    /**
     * Appends to the end of both rows and container, so a re-added row lands below all current
     * rows and spacers whatever its earlier position.
     */
    public void readdRow(Row row) {
        rows.add(row);
        container.addView(row.mainView);
    }

    /**
     * Clears spacers as well as rows, leaving an empty container.
     */
    public void removeAllRows() {
        container.removeAllViews();
        rows.clear();
    }
}
