/*
 * Lists one directory as sorted rows and returns the details of the chosen file as the activity
 * result. onCreate reads the "directory", "root", "hidden" and "suffix" extras and resolves the
 * directory either as an absolute path or beneath external storage. onResume rescans the directory
 * each time the activity comes to the front, builds FilePickerItem entries, sorts them and binds
 * them to reused or new FilePickerRow views. Tapping a folder starts another instance of this
 * activity, and onActivityResult passes an OK result straight up, so a pick made deep in the tree
 * finishes every picker in the chain.
 */
package com.garleno.sharedlibrary.file_picker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilePickerActivity extends BackwardsCompatibilityActivity {
    private ExpandableRowListView listView;
    private TextView pathTextView;
    private ArrayList<FilePickerItem> fileList = new ArrayList<>();
    /**
     * Path exactly as given in the extra, relative to external storage unless relativeToRoot is
     * set; FilePickerRow reads it to build child and result paths.
     */
    String directoryPath;
    DocFile directory;
    boolean relativeToRoot;
    boolean showHidden;
    /**
     * Null means no filtering; otherwise a file is listed only if its name ends with one of these
     * strings.
     */
    String[] suffix;
    /**
     * Request code FilePickerRow uses to launch a subfolder picker, and the only code
     * onActivityResult reacts to.
     */
    static int PICK_FILE_REQUEST = 1231;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_file_picker);
        listView = (ExpandableRowListView)findViewById(R.id.file_picker_list);
        pathTextView = (TextView)(findViewById(R.id.directory_path));
        directoryPath = getIntent().getStringExtra("directory");
        relativeToRoot = getIntent().getBooleanExtra("root", false);
        showHidden = getIntent().getBooleanExtra("hidden", false);
        suffix = getIntent().getStringArrayExtra("suffix");
        // Without the extra the picker opens at "/", which is the filesystem root or the top of
        // external storage.
        if (directoryPath == null) {
            directoryPath = "/";
        }
        if (relativeToRoot) {
            directory = DocFile.fromFile(new File(directoryPath));
            pathTextView.setText(directoryPath);
        } else {
            // The path is concatenated directly onto the storage path, so "/Music" gives
            // "<storage>/Music".
            directory = DocFile.fromFile(new File(Environment.getExternalStorageDirectory().toString() + directoryPath));
            pathTextView.setText(StaticApp.getStr(R.string.internal_file_storage) + directoryPath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing and rescanning on every resume makes changes made while another activity was on
        // top show up.
        fileList.clear();
        DocFile files[] = directory.listFiles();
        // A null listing leaves the list empty, and the loops below then hide every existing row.
        if (files != null) {
            for (int i=0; i<files.length; i++) {
                DocFile f = files[i];
                // Names starting with "." count as hidden.
                if (!showHidden && f.getName().startsWith(".")) continue;
                if (f.isDirectory()) {
                    // Count subdirectories and the files that match the suffix filter
                    int count = 0;
                    DocFile subfiles[] = f.listFiles();
                    if (subfiles != null) {
                        for (int j=0; j<subfiles.length; j++) {
                            if (!showHidden && subfiles[j].getName().startsWith(".")) continue;
                            // Subdirectories are always counted, while entries that are neither
                            // directory nor regular file are skipped; e.g. children "a/", "x.mp3"
                            // and "y.txt" with suffix {".mp3"} give count 2.
                            if (!subfiles[j].isDirectory()) {
                                if (subfiles[j].isFile()) {
                                    if (suffix != null) {
                                        String name = subfiles[j].getName();
                                        boolean approved = false;
                                        for (int k=0; k<suffix.length; k++) {
                                            if (name.endsWith(suffix[k])) {
                                                approved = true;
                                                break;
                                            }
                                        }
                                        if (!approved) continue;
                                    }
                                } else continue;
                            }
                            count++;
                        }
                    }
                    // This count becomes childCount, which the sort uses to put empty folders
                    // last.
                    fileList.add(new FilePickerItem(true, f.getName(), f.lastModified(), f.length(), count));
                } else if (f.isFile()) {
                    // Top-level files go through the same suffix test used for the children
                    // counted above.
                    if (suffix != null) {
                        String name = f.getName();
                        boolean approved = false;
                        for (int k=0; k<suffix.length; k++) {
                            if (name.endsWith(suffix[k])) {
                                approved = true;
                                break;
                            }
                        }
                        if (!approved) continue;
                        fileList.add(new FilePickerItem(false, name, f.lastModified(), f.length(), 0));
                    } else {
                        fileList.add(new FilePickerItem(false, f.getName(), f.lastModified(), f.length(), 0));
                    }
                }
            }
        }
        // Order comes from FilePickerItem.compareTo: files, then non-empty folders, then empty
        // folders.
        Collections.sort(fileList);
        int i;
        for (i=0; i<fileList.size(); i++) {
            FilePickerItem item = fileList.get(i);
            FilePickerRow row;
            // Rows are matched to items by index; a new FilePickerRow adds itself to
            // listView.rows, so the size keeps pace with i.
            if (listView.rows.size() <= i) {
                row = new FilePickerRow(this, listView, item);
            } else {
                row = (FilePickerRow)listView.rows.get(i);
            }
            row.updateItem(item);
        }
        // Rows left over from a longer earlier listing are hidden rather than removed, so a later
        // scan can reuse them.
        for (; i<listView.rows.size(); i++) {
            FilePickerRow row = (FilePickerRow)listView.rows.get(i);
            row.updateItem(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are forwarded; if a child picker is backed out of, this picker stays
        // open on its own directory.
        if (requestCode == PICK_FILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
    }
}
