/*
 * Downloads one zipped elevation map over HTTPS with a Basic Authorization header. It streams the
 * body into a temporary file in the elevation maps folder and updates the shared
 * ElevationMapDownload with byte counts or a failure message as it goes. The temporary file
 * carries the suffix .download.zip and is renamed to the plain filename only after the whole body
 * is written, so a partial download never has the final name. run always hands the download to the
 * manager's finishDownload afterwards, whether or not a failure was recorded.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.util.Base64;
import android.util.Log;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadElevationMapRunnable implements Runnable {

    private ElevationMapDownload download;

    DownloadElevationMapRunnable(ElevationMapDownload download) {
        this.download = download;
    }

    private void downloadUrl() {
        try {
            DocFile zipFile = StaticApp.getInstance().openFileWithinGarleNoFolder(StaticApp.getStr(R.string.elevation_maps_directory), null, download.filename + ".download.zip", "application/zip", true);
            if (zipFile == null) {
                download.setFailureMessage("Unable to create file on filesystem");
                return;
            }
            URL url = null;
            // The character at index 4 of the filename picks the east or west server folder. Any
            // other character leaves url null, so openConnection throws and the outer catch
            // records the failure.
            if (download.filename.charAt(4) == 'e') {
                url = new URL("https://elevation.example/elevation_maps/srtm/east/" + download.filename);
            } else if (download.filename.charAt(4) == 'w') {
                url = new URL("https://elevation.example/elevation_maps/srtm/west/" + download.filename);
            }
            HttpURLConnection connection;
            connection = (HttpURLConnection)url.openConnection();
            String authString = "USERNAME:PASSWORD";
            // NO_WRAP keeps the Base64 value on one line, since a line break inside a header value
            // would corrupt the header.
            String basicAuth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", basicAuth);
            connection.connect();
            Log.d("Elevation","Got Http Response " + connection.getResponseCode());
            // Any status other than 200, including redirects, is reported as a failure with the
            // code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                download.setFailureMessage(StaticApp.getStr(R.string.got_http_response, connection.getResponseCode()));
                connection.disconnect();
                return;
            }
            // Save the file
            try {
                // getContentLength returns -1 when the server sends no length, and that value is
                // stored as the total unchanged.
                int totalSize = connection.getContentLength();
                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = StaticApp.openOutputStream(zipFile);
                try {
                    long downloadedBytes = 0;
                    long bytesRead;
                    byte[] buffer = new byte[4096];
                    download.setTotalBytes(totalSize);
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        downloadedBytes += bytesRead;
                        // Updated after every read, so another thread polling the download sees a
                        // running total.
                        download.setDownloadedBytes(downloadedBytes);
                        outputStream.write(buffer, 0, (int)bytesRead);
                    }
                } finally {
                    // Closing in finally releases the output file even when a read or write
                    // throws, before the catch below deletes it.
                    outputStream.close();
                }
                zipFile.renameTo(download.filename);

            } catch (Exception e) {
                // Some exceptions carry no message, so toString, which includes the class name, is
                // used instead.
                if (e.getMessage() == null) { download.setFailureMessage(e.toString()); }
                else { download.setFailureMessage(e.getMessage()); }
                Log.d("Elevation","Exception when downloading " + download.filename, e);
                zipFile.delete();
            }

            connection.disconnect();
        } catch (Exception e) {
            if (e.getMessage() == null) { download.setFailureMessage(e.toString()); }
            else { download.setFailureMessage(e.getMessage()); }
            Log.d("Elevation","Exception when connecting " + download.filename, e);
        }
    }

    @Override
    public void run() {
        downloadUrl();
        StaticApp.getInstance().elevationMapManager.finishDownload(download);
    }
}
