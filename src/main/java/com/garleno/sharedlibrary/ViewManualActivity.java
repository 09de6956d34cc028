/*
 * Shows a PDF manual through PdfView and keeps the local copy fresh. The caller sets the static
 * urlPath and filename before starting the activity. Any earlier copy in the files directory is
 * shown at once, while a download on the shared executor writes to a separate ".download" file.
 * That file is renamed over the manual only once it is complete, so a failed download never
 * replaces a good copy. The new copy is then shown through the main-thread handler, and errors are
 * logged, cleaned up and shown as a toast.
 */
package com.garleno.sharedlibrary;

import android.os.Bundle;
import android.util.Log;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the manual urlPath + filename into the app's files and shows it. A manual downloaded
 * before is shown at once and downloaded again in the background.
 */
public class ViewManualActivity extends BackwardsCompatibilityActivity {
    /**
     * Set by the caller before starting; it is concatenated directly with filename, so it must end
     * with its own path separator.
     */
    public static String urlPath;
    public static String filename;
    PdfView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, the manual named by the caller is gone
        if (filename == null) {
            finish();
            return;
        }
        pdfView = new PdfView(this, null);
        setContentView(pdfView);
        final File file = new File(getFilesDir(), filename);
        // When no earlier copy exists the view stays empty until the download finishes.
        if (file.exists()) {
            pdfView.setPdfFile(DocFile.fromFile(file));
        }
        final String url = urlPath + filename;
        StaticApp.getInstance().executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Downloading into a separate file keeps the shown copy whole while the new one is
                // still arriving.
                File partial = new File(getFilesDir(), filename + ".download");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                        // Copies in 64 KiB chunks; read returns -1 at the end of the stream, which
                        // stops the loop.
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    } finally {
                        connection.disconnect();
                    }
                    // Failing to rename is turned into an exception so that the catch below
                    // deletes the partial file and tells the user.
                    if (!partial.renameTo(file)) throw new java.io.IOException("cannot keep " + file);
                    // pdfView is a view, so the swap to the new file is posted to the main thread.
                    StaticApp.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            pdfView.setPdfFile(DocFile.fromFile(file));
                        }
                    });
                } catch (Exception e) {
                    Log.e("ViewManual", "downloading " + url, e);
                    // Only the partial file is deleted; a previously downloaded manual stays in
                    // place.
                    partial.delete();
                    StaticApp.toast(e.getLocalizedMessage());
                }
            }
        });
    }
}
