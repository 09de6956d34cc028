/*
 * Holds the progress of one elevation map download. The download thread writes it and other
 * threads read it through synchronized accessors, so each value, including the 64-bit counters, is
 * seen whole.
 */
package com.garleno.sharedlibrary.elevation_map;

@SuppressWarnings("CanBeFinal")
public class ElevationMapDownload {

    /**
     * Final, so it can be read without locking.
     */
    public final String filename;
    // These should be accessed in synchronized block
    private String failureMessage;
    private long downloadedBytes;
    private long totalBytes;

    ElevationMapDownload(String filename) {
        this.filename = filename;
        this.failureMessage = null;
        this.downloadedBytes = 0;
        this.totalBytes = 0;
    }

    public synchronized String getFailureMessage() {
        return failureMessage;
    }

    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    synchronized void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    synchronized void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    synchronized void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
}
