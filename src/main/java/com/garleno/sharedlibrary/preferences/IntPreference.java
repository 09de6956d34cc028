package com.garleno.sharedlibrary.preferences;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class IntPreference extends Preference {
    private long lastTimeFileChecked = 0; // Time when last checked the file.
    private long lastModifiedTimeWhenLastChecked = 0; // Time when the file was last modified as of last time checked the file.
    private int value;

    IntPreference(File directory, String name, int defaultValue) {
        super(directory, name);
        value = defaultValue;
        get(); // Overwrite the default value with the value from the file if it exists.
    }
    /**
     * Returns true if the value changed. Only writes to storage if the value changed.
     */
    public boolean set(int newValue) {
        boolean changeOccurred = false;
        // An unchanged value is not written, so the file's modified time stays the same.
        if(value != newValue) {
            value = newValue;
            // putInt fills only the first four of the eight bytes. All eight are written, and
            // get() reads back just the first four.
            byteBuffer.putInt(0, value);
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(bytes);
                outputStream.close();
                // Recording the time of this write keeps the next get() from rereading the file it
                // just wrote.
                lastModifiedTimeWhenLastChecked = file.lastModified();
            } catch (Exception exception) {
                // The value in memory stays updated and set() still returns true.
                Log.d("IntPreference", "set()", exception);
            }
            changeOccurred = true;
        }
        return changeOccurred;
    }
    public int get() {
        long currentTime = System.currentTimeMillis();
        if( (currentTime - lastTimeFileChecked) > 5000L) {
            lastTimeFileChecked = currentTime;
            try {
                long modifiedTime = file.lastModified();
                // File.lastModified returns 0 for a missing file, so with the initial 0 nothing is
                // read and the default is kept.
                if (lastModifiedTimeWhenLastChecked < modifiedTime) {
                    lastModifiedTimeWhenLastChecked = modifiedTime;
                    FileInputStream inputStream = new FileInputStream(file);
                    inputStream.read(bytes);
                    inputStream.close();
                    value = byteBuffer.getInt(0);
                }
            } catch (Exception exception) {
                Log.d("IntPreference", "get()", exception);
            }
        }
        return value;
    }
}
