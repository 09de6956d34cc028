/*
 * Keeps one offline database file in step across this app's internal files directory, its external
 * files directory, and a folder reached two levels above that external directory. Each copy
 * direction has a needs predicate with the same test as its copy method, so callers can check
 * before copying; the copy methods repeat the test themselves. A copy runs only when the
 * destination is missing or older than the source. All I/O goes through copyFile, which logs
 * failures instead of throwing.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies the Mapbox offline database between internal storage, external storage
// and another app's external storage
public class TransferOfflineMaps {
    /**
     * Looked up under the same name in every directory, so each location holds at most one copy.
     */
    public static final String mapboxOfflineDatabase = "mbgl-offline.db";

    /**
     * Overwrites copyToLocation. Failures are only logged, so callers cannot tell whether the copy
     * succeeded; a partly written file is deleted.
     */
    private static void copyFile(File originalFile, File copyToLocation) {
        // Declared outside the try so the finally block can close whichever streams were opened.
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(originalFile);
            out = new FileOutputStream(copyToLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            copied = true;
        } catch (FileNotFoundException e) {
            Log.e("copyFile", e.getMessage());
        } catch (Exception e) {
            Log.e("copyFile", e.getMessage());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Deletion depends on out being non-null, so when opening either stream fails no
            // destination file is touched; only a copy that opened the destination and then failed
            // is removed.
            if (out != null && !copied) {
                copyToLocation.delete();
            }
        }
    }

    /**
     * Null is skipped because the stream may never have been opened, and close errors are logged
     * so they cannot escape the finally block.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.e("copyFile", e.getMessage());
        }
    }

    /**
     * Logs the name of each entry in the internal files directory at debug level; nothing is
     * returned or changed.
     */
    public static void listAllFiles(Activity activity) {
        File[] files = activity.getFilesDir().listFiles();
        for(int i = 0; i < files.length; ++i) {
            Log.d("DA Internal Storage", files[i].getName());
        }
    }

    public static boolean needsToCopy(Context context, String applicationName) {
        File internalDb = new File(context.getFilesDir(), mapboxOfflineDatabase);
        if(internalDb.exists()) {
            // Two levels up from this app's external files directory, then into
            // applicationName/files; when that folder does not exist the method reports false
            // instead of creating it.
            File externalStorage = new File(context.getExternalFilesDir(null), "../../"+applicationName+"/files");
            if(externalStorage.exists()) {
                File copyDbHere = new File(context.getExternalFilesDir(null), "../../"+applicationName+"/files/"+mapboxOfflineDatabase);
                // After a copy, the destination gets a later modification time than its source, so
                // this returns false until the internal database is written again.
                return !copyDbHere.exists() || internalDb.lastModified() > copyDbHere.lastModified();
            }
        }
        return false;
    }

    public static void copyDbToAnotherAppsExternalStorage(Context context, String applicationName) {
        try {
            File originalFile = new File(context.getFilesDir(), mapboxOfflineDatabase);
            if (originalFile.exists()) {
                File copyToLocation = new File(context.getExternalFilesDir(null), "../../"+applicationName+"/files");
                if(copyToLocation.exists()) {
                    File copy = new File(context.getExternalFilesDir(null), "../../" + applicationName + "/files/" + mapboxOfflineDatabase);
                    if(!copy.exists() || originalFile.lastModified() > copy.lastModified()) {
                        // Only transfer when the files have been modified
                        copyFile(originalFile, copy);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.d("copyDb", e.getLocalizedMessage());
        }
    }

    public static boolean needsToLoad(Context context) {
        File externalDb = new File(context.getExternalFilesDir(null), mapboxOfflineDatabase);
        if(externalDb.exists()) {
            File internalDb = new File(context.getFilesDir(), mapboxOfflineDatabase);
            // Same rule in the other direction: load when no internal database exists yet or the
            // external one is newer.
            return !internalDb.exists() || externalDb.lastModified() > internalDb.lastModified();
        }
        return false;
    }

    public static void loadDbFromExternalStorageToInternalStorage(Context context) {
        try {
            File originalFile = new File(context.getExternalFilesDir(null), mapboxOfflineDatabase);
            if(originalFile.exists()) {
                File copyToLocation = new File(context.getFilesDir(), mapboxOfflineDatabase);
                if(!copyToLocation.exists() || originalFile.lastModified() > copyToLocation.lastModified()) {
                    // Then only transfer when the files have been modified
                    copyFile(originalFile, copyToLocation);
                }
            }
        }
        catch(Exception e) {
            Log.d("loadDb", e.getLocalizedMessage());
        }
    }
}
