/*
 * Unpacks a whole archive, read through the content resolver, into a list of name and byte-array
 * pairs held in memory. Each entry is therefore as large on the heap as its uncompressed contents.
 * Entry names are kept exactly as the archive stores them, folder prefixes included, and it is up
 * to the caller to interpret them.
 */
package com.garleno.sharedlibrary;

import android.util.Log;

import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One entry of a zip archive, read whole into memory.
 */
public class ZipFile {
    public String name;
    public byte[] bytes;

    /**
     * Every file entry of the archive; empty when it cannot be read.
     */
    public static ArrayList<ZipFile> unzip(DocFile file) {
        ArrayList<ZipFile> entries = new ArrayList<>();
        try (InputStream in = StaticApp.openInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[65536];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries hold no data, so they are skipped; files inside them still
                // appear under their full names.
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
                ZipFile zipFile = new ZipFile();
                zipFile.name = entry.getName();
                zipFile.bytes = out.toByteArray();
                entries.add(zipFile);
            }
        } catch (Exception e) {
            Log.e("ZipFile", "unzipping " + file.getName(), e);
            // A failure part way through discards entries that were already read, so the caller
            // gets all entries or none.
            entries.clear();
        }
        return entries;
    }
}
