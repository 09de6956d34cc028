/*
 * Plain mutable snapshot of download state, with public fields and no locking of its own.
 */
package com.garleno.sharedlibrary.elevation_map;

public class ElevationMapDownloadStatus {
    public boolean downloading = false;
    public String status = null;
    public boolean indeterminate = false;
    public long totalBytes = 0;
    public long downloadedBytes = 0;
}
