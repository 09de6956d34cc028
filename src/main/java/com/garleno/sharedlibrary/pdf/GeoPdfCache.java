/*
 * Keeps the in-memory list of cached GeoPdf pages in step with the binary files in the cache
 * folder, using the PDF file name plus page number as the key. The constructor loads the folder at
 * once; the add methods replace entries with the same key, removeGeoPdfFromCache deletes the
 * backing file too, and parseGeoPdf records a parsing state and hands the file to the executor.
 */
package com.garleno.sharedlibrary.pdf;

import com.garleno.sharedlibrary.FileParsingState;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class GeoPdfCache {
    /**
     * Also used by GeoPdf to place and delete its cache files, so both classes share this folder.
     */
    static final String CACHE_FOLDER_NAME = ".pdf_overlay_cache";

    public ArrayList<GeoPdf> cachedGeoPdfs = new ArrayList<>();
    public ArrayList<FileParsingState> parsingGeoPdfs = new ArrayList<>();

    private ExecutorService executorService;

    public GeoPdfCache(ExecutorService executorService) {
        this.executorService = executorService;
        loadCache();
    }

    /**
     * Drops every cached entry whose file name and page match any incoming page, then appends all
     * incoming pages; duplicates inside geoPdfs are all kept.
     */
    public void addGeoPdfsToCache(ArrayList<GeoPdf> geoPdfs) {
        // Iterating backward lets remove(i) run without shifting indices not yet visited.
        for (int i = cachedGeoPdfs.size() - 1; i >= 0; i--) {
            GeoPdf dCG = cachedGeoPdfs.get(i);
            for (int j = 0; j < geoPdfs.size(); j++) {
                GeoPdf dO = geoPdfs.get(j);
                if (dCG.getFileName().equals(dO.getFileName()) && dCG.getPageNumber() == dO.getPageNumber()) {
                    cachedGeoPdfs.remove(i);
                    break;
                }
            }
        }

        cachedGeoPdfs.addAll(geoPdfs);
    }

    public void addGeoPdfToCache(GeoPdf geoPdf) {
        for (int i = cachedGeoPdfs.size() - 1; i >= 0; i--) {
            GeoPdf pdfCache = cachedGeoPdfs.get(i);
            if (pdfCache.getFileName().equals(geoPdf.getFileName()) && pdfCache.getPageNumber() == geoPdf.getPageNumber()) {
                cachedGeoPdfs.remove(i);
                // Only one matching entry is removed, since the list is meant to hold at most one
                // per key.
                break;
            }
        }

        cachedGeoPdfs.add(geoPdf);
    }

    public void parseGeoPdf(DocFile geoPdf) {
        FileParsingState fileParsingState = new FileParsingState(geoPdf.getName());
        // The state is registered before submission so callers see the pending parse immediately.
        parsingGeoPdfs.add(fileParsingState);
        executorService.submit(new ParseGeoPdfRunnable(geoPdf, fileParsingState));
    }

    public void removeGeoPdfFromCache(GeoPdf geoPdf) {
        geoPdf.deleteBinFile();
        cachedGeoPdfs.remove(geoPdf);
    }

    /**
     * Resynchronizes with the folder: first drops entries whose expected bin file no longer
     * exists, then loads every file not yet represented, deleting files fromFile cannot read. A
     * missing folder empties the list.
     */
    public void loadCache() {
        DocFile cacheDir = StaticApp.instance.getGarleNoSubFolder(CACHE_FOLDER_NAME);
        if (cacheDir != null) {
            DocFile[] cachedFiles = cacheDir.listFiles();
            // At construction the list is empty, so this pass matters only when loadCache is
            // called again later.
            for (int i = cachedGeoPdfs.size() - 1; i >= 0; i--) {
                String expectedFileName = cachedGeoPdfs.get(i).getFileName() + "_" + cachedGeoPdfs.get(i).getPageNumber() + ".bin";
                boolean foundMatchingFile = false;
                for (int j = 0; j < cachedFiles.length; j++) {
                    if (expectedFileName.equals(cachedFiles[j].getName())) {
                        foundMatchingFile = true;
                        break;
                    }
                }
                if (!foundMatchingFile) {
                    cachedGeoPdfs.remove(i);
                }
            }
            for (int i = 0; i < cachedFiles.length; i++) {
                String fileName = cachedFiles[i].getName();
                boolean foundMatch = false;
                for (int j = 0; j < cachedGeoPdfs.size(); j++) {
                    String expectedFileName = cachedGeoPdfs.get(j).getFileName() + "_" + cachedGeoPdfs.get(j).getPageNumber() + ".bin";
                    if (fileName.equals(expectedFileName)) {
                        foundMatch = true;
                        break;
                    }
                }

                // Any file in the folder without a matching entry is parsed, whatever its name.
                if (!foundMatch) {
                    GeoPdf geoPdf = GeoPdf.fromFile(cachedFiles[i]);
                    if (geoPdf == null) {
                        cachedFiles[i].delete();
                    } else {
                        cachedGeoPdfs.add(geoPdf);
                    }
                }
            }
        } else {
            cachedGeoPdfs.clear();
        }
    }
}
