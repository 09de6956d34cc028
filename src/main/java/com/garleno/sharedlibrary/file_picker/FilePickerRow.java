/*
 * A list row bound to one FilePickerItem, which the activity can swap or clear through updateItem
 * so that rows are reused across rescans. A folder shows its child count and a file shows its
 * last-modified date in the locale's short format. Clicking a folder launches a child
 * FilePickerActivity with the same options and the joined path. Clicking a file returns its path,
 * name, modification time and size as an OK result and finishes the activity.
 */
package com.garleno.sharedlibrary.file_picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.text.DateFormat;
import java.util.Date;

public class FilePickerRow extends Row {
    private FilePickerItem filePickerItem;
    private FilePickerActivity activity;

    FilePickerRow(FilePickerActivity activity, ExpandableRowListView listView, FilePickerItem filePickerItem) {
        super(activity, listView, 1, filePickerItem.name);
        this.filePickerItem = filePickerItem;
        this.activity = activity;
        // Binding before the icon is made visible fills in the title, description and icon image
        // from the item.
        updateItem(filePickerItem);
        icon.setVisibility(View.VISIBLE);
        // Registering here is what lets onResume find this row by index on later scans.
        listView.rows.add(this);
    }

    public void updateItem(FilePickerItem filePickerItem) {
        this.filePickerItem = filePickerItem;
        if (filePickerItem == null) {
            // GONE takes the row out of the layout but keeps it for reuse; its item is null, so
            // clicks are ignored.
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            if (filePickerItem.isDirectory) {
                // The type is set on every rebind because a reused row may last have shown the
                // other kind.
                changeType(1);
                icon.setImageResource(R.drawable.folder_icon);
                title.setText(filePickerItem.name);
                // e.g. a folder with 3 counted children shows "3 items".
                description.setText(filePickerItem.childCount + " items");
            } else {
                changeType(0);
                icon.setImageResource(R.drawable.file_icon);
                title.setText(filePickerItem.name);
                java.util.Date date = new Date(filePickerItem.lastModified);
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                description.setText(format.format(date));
            }
        }
    }

    @Override
    public void onClick() {
        // Hidden rows carry a null item and do nothing when clicked.
        if (filePickerItem!=null) {
            if (filePickerItem.isDirectory) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                // A slash is inserted only when missing: "/" + "Music" gives "/Music", and
                // "/Music" + "Rock" gives "/Music/Rock".
                if (activity.directoryPath.endsWith("/")) {
                    intent.putExtra("directory", activity.directoryPath + filePickerItem.name);
                } else intent.putExtra("directory", activity.directoryPath + "/" + filePickerItem.name);
                // Options are put only when set; onCreate defaults absent booleans to false and
                // the suffix to null, so the child sees the same settings.
                if (activity.relativeToRoot) {
                    intent.putExtra("root", true);
                }
                if (activity.showHidden) {
                    intent.putExtra("hidden", true);
                }
                if (activity.suffix != null) {
                    intent.putExtra("suffix", activity.suffix);
                }
                // Using PICK_FILE_REQUEST makes this activity's onActivityResult forward the
                // child's pick upward.
                activity.startActivityForResult(intent, FilePickerActivity.PICK_FILE_REQUEST);
            } else {
                Intent file = new Intent();
                if (activity.relativeToRoot) {
                    // In root mode directoryPath is already absolute, so the result path is used
                    // as built.
                    file.putExtra("path", activity.directoryPath + (activity.directoryPath.endsWith("/") ? "" : "/") + filePickerItem.name);
                    file.putExtra("name", filePickerItem.name);
                    file.putExtra("lastModified", filePickerItem.lastModified);
                    file.putExtra("bytes", filePickerItem.length);
                } else {
                    // The storage prefix is added here, so the caller gets a full path in both
                    // modes.
                    file.putExtra("path", Environment.getExternalStorageDirectory().toString() + activity.directoryPath + (activity.directoryPath.endsWith("/") ? "" : "/") + filePickerItem.name);
                    file.putExtra("name", filePickerItem.name);
                    file.putExtra("lastModified", filePickerItem.lastModified);
                    file.putExtra("bytes", filePickerItem.length);
                }
                // The result goes to whatever started this picker; when that is a parent picker,
                // it forwards the result and finishes too.
                activity.setResult(Activity.RESULT_OK, file);
                activity.finish();
            }
        }
    }
}
