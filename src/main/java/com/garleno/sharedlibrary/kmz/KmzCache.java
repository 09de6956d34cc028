/*
 * Keeps parsed Kmz overlays in an in-memory list and mirrors each one as a binary file in a hidden
 * cache folder. The constructor loads the cache at once. parseKmz and parseKml submit background
 * parse jobs and list their progress states in parsingKmzs. addKmzToCache replaces any entry with
 * the same file name and writes its bytes, removeKmzFromCache drops an entry and its file, and
 * loadCache brings the list in line with the folder. The shared iconScaleMultiplier is applied to
 * every Kmz that enters the list.
 */
package com.garleno.sharedlibrary.kmz;

import android.util.Log;

import com.garleno.sharedlibrary.FileParsingState;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class KmzCache {
    static final String CACHE_FOLDER_NAME = ".kmz_overlay_cache";
    /**
     * Runs the parse jobs; the parse methods only submit work, so they return before parsing is
     * done.
     */
    private ExecutorService es;
    public ArrayList<Kmz> cachedKmzs = new ArrayList<>();
    public ArrayList<FileParsingState> parsingKmzs = new ArrayList<>();
    /**
     * Stored so that each Kmz added or loaded later gets the current scale, not only those present
     * when it was set.
     */
    private float iconScaleMultiplier = 1.0f;

    public KmzCache(ExecutorService es) {
        this.es = es;
        loadCache();
    }

    public void parseKmz(DocFile file) {
        // The state object doubles as the runnable's progress callback, and it is listed in
        // parsingKmzs before submission so callers can see the job at once.
        FileParsingState parsingState = new FileParsingState(file.getName());
        parsingKmzs.add(parsingState);
        ParseKmzRunnable parseKmzRunnable = new ParseKmzRunnable(file, parsingState);
        es.submit(parseKmzRunnable);
    }

    public void parseKml(DocFile file) {
        FileParsingState parsingState = new FileParsingState(file.getName());
        parsingKmzs.add(parsingState);
        ParseKmlRunnable parseKmzRunnable = new ParseKmlRunnable(file, parsingState);
        es.submit(parseKmzRunnable);
    }

    public void setIconScaleMultiplier(float iconScaleMultiplier) {
        this.iconScaleMultiplier = iconScaleMultiplier;
        for (int i = 0; i < cachedKmzs.size(); i++) {
            cachedKmzs.get(i).setIconScale(iconScaleMultiplier);
        }
    }

    public void addKmzToCache(Kmz kmz) {
        // Any cached entry with the same file name is dropped from memory and from disk, so each
        // name has at most one entry.
        for (int i = 0; i < cachedKmzs.size(); i++) {
            if (cachedKmzs.get(i).getFileName().equals(kmz.getFileName())) {
                removeKmzFromCache(cachedKmzs.get(i));
            }
        }
        cachedKmzs.add(kmz);
        kmz.setIconScale(iconScaleMultiplier);
        // The cache file name is the Kmz's file name plus .bin, e.g. park.kmz becomes
        // park.kmz.bin; loadCache uses the same rule to match files to entries.
        DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder(CACHE_FOLDER_NAME, null, kmz.getFileName() + ".bin", "application/octet-stream", true);
        // Without a usable file the Kmz stays cached in memory only.
        if (file == null || !file.exists()) {
            return;
        }
        byte[] bytes = kmz.toBinaryBytes();
        OutputStream outputStream = null;
        // Write and close failures are ignored, and the in-memory entry is kept either way.
        try {
            outputStream = StaticApp.openOutputStream(file);
            outputStream.write(bytes);
        } catch (Exception e) {
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) { }
            }
        }
    }

    public void removeKmzFromCache(Kmz kmz) {
        cachedKmzs.remove(kmz);
        DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder(CACHE_FOLDER_NAME, null, kmz.getFileName() + ".bin", null, false);
        if (file != null) {
            file.delete();
        }
    }

    public void loadCache() {
        // With no cache folder there is nothing to reconcile, so the memory list is emptied.
        DocFile folder = StaticApp.getInstance().getGarleNoSubFolder(CACHE_FOLDER_NAME);
        if (folder == null) {
            cachedKmzs.clear();
            return;
        }
        DocFile[] files = folder.listFiles();

        //Remove deleted files from memory cache
        for (int i = cachedKmzs.size() - 1; i >= 0; i--) {
            // The outer loop runs backwards so that remove(i) shifts only entries that were
            // already checked.
            String fileName = cachedKmzs.get(i).getFileName() + ".bin";
            boolean found = false;
            for (int j = 0; j < files.length; j++) {
                if (fileName.equals(files[j].getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                cachedKmzs.remove(i);
            }
        }

        //Add new files to memory cache
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();

            //Skip if already in memory cache
            boolean found = false;
            for (int j = 0; j < cachedKmzs.size(); j++) {
                if (fileName.equals(cachedKmzs.get(j).getFileName() + ".bin")) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }

            //Read in file
            byte[] fileBytes = new byte[(int) files[i].length()];
            // The buffer is sized from the file length, and read is looped because one call may
            // return fewer bytes; an early end of stream stops the loop and leaves the rest of the
            // buffer zero.
            try {
                InputStream inputStream = StaticApp.openInputStream(files[i]);
                try {
                    int offset = 0;
                    while (offset < fileBytes.length) {
                        int n = inputStream.read(fileBytes, offset, fileBytes.length - offset);
                        if (n < 0) {
                            break;
                        }
                        offset += n;
                    }
                } finally {
                    inputStream.close();
                }
                Kmz kmz = Kmz.fromBinaryBytes(fileBytes);
                kmz.setIconScale(iconScaleMultiplier);
                cachedKmzs.add(kmz);
            } catch (Exception e) {
                // Every file in the folder is tried, not only .bin ones; a file that fails to
                // open, read or decode is deleted so later loads don't retry it.
                Log.e("KmzCache", "Error reading file: " + files[i].getName() + " :\n" + e.toString());
                //Error with cache file, delete it.
                files[i].delete();
            }
        }
    }
}
