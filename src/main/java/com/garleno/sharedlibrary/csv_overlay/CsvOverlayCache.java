/*
 * Keeps an in-memory list of CsvOverlay objects, each mirrored by one .bin file named after the
 * overlay's file name, in a cache subfolder of the app folder. The constructor calls loadCache at
 * once, which reconciles the list with that folder. parseCsv queues a background parse on the
 * executor and records its FileParsingState in parsingCsvs. addCsvToCache and removeCsvFromCache
 * change the list and the matching file together, so both stay keyed by the same name.
 */
package com.garleno.sharedlibrary.csv_overlay;

import android.util.Log;

import com.garleno.sharedlibrary.FileParsingState;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class CsvOverlayCache {

    private static final String CACHE_FOLDER_NAME = ".csv_overlay_cache";

    /**
     * Supplied by the owner; parse jobs run on it rather than on the caller's thread.
     */
    private ExecutorService executorService;
    public ArrayList<CsvOverlay> cachedCsvs = new ArrayList<>();
    public ArrayList<FileParsingState> parsingCsvs = new ArrayList<>();

    public CsvOverlayCache(ExecutorService executorService) {
        this.executorService = executorService;
        loadCache();
    }

    public void loadCache() {
        // A null folder means no cache files can be read, so the else branch empties the list
        // rather than keep overlays with no backing file.
        DocFile cacheFolder = StaticApp.getInstance().getGarleNoSubFolder(CACHE_FOLDER_NAME);
        if (cacheFolder != null) {
            DocFile[] children = cacheFolder.listFiles();
            // First remove entries in memory that no longer exist in child files
            for (int i = cachedCsvs.size()-1; i >= 0; i--) {
                boolean exists = false;
                for (int j = 0; j < children.length; j++) {
                    if ((cachedCsvs.get(i).getFileName() + ".bin").equals(children[j].getName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    cachedCsvs.remove(i);
                }
            }
            // Now read any child files that aren't in the cache memory
            for (int i = 0; i < children.length; i++) {
                String filename = children[i].getName();
                boolean exists = false;
                for (int j = 0; j < cachedCsvs.size(); j++) {
                    if ((cachedCsvs.get(j).getFileName() + ".bin").equals(filename)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The buffer is sized from the file length up front. A single read may return
                    // fewer bytes, so the loop keeps reading until the buffer is full or read
                    // returns 0 or -1.
                    byte[] bytes = new byte[(int)children[i].length()];
                    try {
                        BufferedInputStream in = new BufferedInputStream(StaticApp.getInstance().getContentResolver().openInputStream(children[i].getUri()));
                        int off = 0;
                        int n;
                        while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                            off += n;
                        }
                        in.close();
                        CsvOverlay csvOverlay = CsvOverlay.fromBytes(bytes);
                        cachedCsvs.add(csvOverlay);
                    } catch (Exception e) {
                        Log.e("CsvOverlayCache", "Error reading file: " + children[i].getName() + " :\n" + e.toString());
                        children[i].delete();
                    }
                }
            }
        } else {
            cachedCsvs.clear();
        }
    }

    /**
     * Returns at once. The FileParsingState is added to parsingCsvs before submission and is also
     * passed as the ParseCsvRunnable's progress callback, so callers can follow the parse through
     * it.
     */
    public void parseCsv(DocFile file) {
        FileParsingState fps = new FileParsingState(file.getName());
        parsingCsvs.add(fps);
        executorService.submit(new ParseCsvRunnable(
                file,
                fps));
    }

    void addCsvToCache(CsvOverlay overlay) {
        // First remove any csvs with the same filename
        for (int i = 0; i < cachedCsvs.size(); i++) {
            if (cachedCsvs.get(i).getFileName().equals(overlay.getFileName())) {
                removeCsvFromCache(cachedCsvs.get(i));
            }
        }
        // Now add the new one
        cachedCsvs.add(overlay);
        // Write the new file to disk
        DocFile outFile = StaticApp.getInstance().openFileWithinGarleNoFolder(CACHE_FOLDER_NAME, null, overlay.getFileName() + ".bin", "application/octet-stream", true);
        if (outFile == null) { return; }
        byte[] bytes = overlay.toBytes();
        OutputStream out = null;
        try {
            out = StaticApp.openOutputStream(outFile);
            out.write(bytes);
        } catch (Exception e1) {
        } finally {
            if (out != null) {
                try { out.close();
                } catch (Exception e) { }
            }
        }
    }

    public void removeCsvFromCache(CsvOverlay overlay) {
        cachedCsvs.remove(overlay);
        // Looked up by the same name that addCsvToCache writes; if nothing is returned, only the
        // list entry is removed.
        DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder(CACHE_FOLDER_NAME, null, overlay.getFileName() + ".bin", null, false);
        if (file != null) { file.delete(); }
    }
}
