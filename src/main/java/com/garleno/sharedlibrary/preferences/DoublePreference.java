package com.garleno.sharedlibrary.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DoublePreference extends Preference {
    private long lastTimeFileChecked = 0; // Time when last checked the file.
    private long lastModifiedTimeWhenLastChecked = 0; // Time when the file was last modified as of last time checked the file.
    private double value;

    DoublePreference(File directory, String name, double defaultValue) {
        super(directory, name);
        value = defaultValue;
        get(); // Overwrite the default value with the value from the file if it exists.
    }
    public void set(double newValue) {
        value = newValue;
        byteBuffer.putDouble(0, value);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
            outputStream.close();
            // Recording the time of this write keeps the next get() from rereading the file it
            // just wrote.
            lastModifiedTimeWhenLastChecked = file.lastModified();
        } catch (Exception e) { }
    }
    public double get() {
        try {
            long currentTime = System.currentTimeMillis();
            // The file is checked at most once every 5000 ms. Between checks the cached value is
            // returned even if the file has changed.
            if( (currentTime - lastTimeFileChecked) > 5000L) {
                lastTimeFileChecked = currentTime;
                long modifiedTime = file.lastModified();
                if (lastModifiedTimeWhenLastChecked < modifiedTime) {
                    lastModifiedTimeWhenLastChecked = modifiedTime;
                    FileInputStream inputStream = new FileInputStream(file);
                    inputStream.read(bytes);
                    inputStream.close();
                    value = byteBuffer.getDouble(0);
                }
            }
        } catch (Exception e) { }
        return value;
    }
}
