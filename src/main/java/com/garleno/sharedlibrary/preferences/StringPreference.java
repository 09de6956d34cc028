/*
 * Holds a string preference mirrored in a file. set writes the UTF-8 bytes to the file and records
 * the file's modification time. get rereads the file at most once every five seconds, and only
 * when its modification time has moved past the recorded one. That way a change from another
 * writer shows up without a read on every call. The file and bytes fields come from Preference.
 */
package com.garleno.sharedlibrary.preferences;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StringPreference extends Preference {
    private String value;
    private int numBytes;
    /**
     * Starts at 0, so the first get call always passes the five-second check.
     */
    private long lastTimeFileChecked = 0;
    private long lastModifiedTimeWhenLastChecked = 0;

    StringPreference(File preferenceFile, String uniqueId, String defaultValue) {
        super(preferenceFile, uniqueId);
        // The default is set first, and get replaces it only if the file reports a modification
        // time above 0; File.lastModified gives 0 for a missing file, so a missing file keeps the
        // default.
        value = defaultValue;
        get();
    }

    public void set(String value) {
        this.value = value;
        bytes = this.value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer.wrap(bytes);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
            // Recording the time of this write stops the next get from rereading what was just
            // written.
            lastModifiedTimeWhenLastChecked = file.lastModified();
        }
        catch (Exception e) {
            Log.d("StringPreference", "set()", e);
        }
    }

    public String get() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Example: a check at t=10000 ms makes every call up to t=15000 return the cached value,
        // and a call at t=15001 looks at the file again.
        if ((currentTimeMillis-lastTimeFileChecked) > 5000) //haven't checked for 5 seconds
        {
            lastTimeFileChecked = currentTimeMillis;
            try {
                final long lastModifiedTime = file.lastModified();
                if (lastModifiedTimeWhenLastChecked < lastModifiedTime) {
                    lastModifiedTimeWhenLastChecked = lastModifiedTime;
                    FileInputStream fis = new FileInputStream(file);
                    try {
                    // A file that is empty or longer than 1000 bytes yields an empty string, not
                    // the default.
                    if (file.length()>0 && file.length()<=1000) {
                        if (bytes.length != file.length()) {
                            bytes = new byte[(int) file.length()];
                        }
                        fis.read(bytes);
                        value = new String(bytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        value = "";
                    }
                    } finally {
                        fis.close();
                    }
                }
            }
            catch (Exception e) {
                Log.d("StringPreference", "get()", e);
            }
        }
        return value;
    }
}
