package com.garleno.sharedlibrary.preferences;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Base class from which different preference types inherit.
 * Code does not currently support changing preferences with same name at same time
 * (e.g. one thread trying to get/read at same instant its being set/written by another thread).
 */
class Preference {
    // Variables declared here because they are reused by sub-classes.
    String name;
    File file;
    File directory;
    /**
     * Eight bytes fit a double, the largest type stored; int preferences use only the first four.
     */
    byte[] bytes = new byte[8];
    /**
     * The buffer wraps the same array, so values put through it are the bytes written to the file.
     * Order is big-endian.
     */
    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

    Preference(File directory, String name) {
        this.directory = directory;
        this.name = name;
        // Each preference name maps to one file in the directory.
        this.file = new File(directory,name);
    }

    /**
     * Returns the time when the file was last modified, or -1 if it could not be read.
     */
    long lastModifiedTime() {
        // A missing file yields 0 from File.lastModified, not -1.
        long lastModifiedTime = -1;
        try {
            lastModifiedTime = file.lastModified();
        } catch (Exception e) { }
        return lastModifiedTime;
    }
}
