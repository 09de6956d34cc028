/*
 * Parses a KML file on a worker thread and relays progress, errors and success to a
 * ProgressCallback by posting each call to StaticApp's handler. run checks the file, loads all of
 * its bytes and hands them to Kmz.readKml, passing a callback that forwards every report through
 * the helper methods. onSuccess is posted only when a Kmz comes back.
 */
package com.garleno.sharedlibrary.kmz;

import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.InputStream;

class ParseKmlRunnable implements Runnable {
    DocFile file;
    ProgressCallback callback;

    ParseKmlRunnable(DocFile file, ProgressCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    /**
     * Each report helper wraps the call in a Runnable whose initialize copies the arguments into
     * fields and returns it. The callback then runs later on the handler's thread with the values
     * from this moment.
     */
    private void reportError(final String error) {
        Runnable runnable = new Runnable() {
            String error;

            @Override
            public void run() {
                callback.onError(error);
            }

            Runnable initialize(String error) {
                this.error = error;
                return this;
            }
        }.initialize(error);
        StaticApp.getHandler().post(runnable);
    }

    private void reportProgress(final String message, final int currentProgress, final int totalProgress) {
        Runnable runnable = new Runnable() {
            String message;
            int progress;
            int maxProgress;

            @Override
            public void run() {
                callback.onProgressUpdate(message, progress, maxProgress);
            }

            Runnable initialize(String message, int progress, int maxProgress) {
                this.message = message;
                this.progress = progress;
                this.maxProgress = maxProgress;
                return this;
            }
        }.initialize(message, currentProgress, totalProgress);
        StaticApp.getHandler().post(runnable);
    }

    private void reportIndeterminateProgress(final String message) {
        Runnable runnable = new Runnable() {
            String message;

            @Override
            public void run() {
                callback.onIndeterminateProgressUpdate(message);
            }

            Runnable initialize(String message) {
                this.message = message;
                return this;
            }
        }.initialize(message);
        StaticApp.getHandler().post(runnable);
    }

    @Override
    public void run() {
        // The checks run in order, and each failure posts one error and stops; a null file and a
        // missing file share the same message.
        if (file == null) {
            reportError(StaticApp.getStr(R.string.file_does_not_exist));
            return;
        }
        if (!file.exists()) {
            reportError(StaticApp.getStr(R.string.file_does_not_exist));
            return;
        }
        if (file.isDirectory()) {
            reportError(StaticApp.getStr(R.string.file_is_a_directory));
            return;
        }
        if (!file.isFile()) {
            reportError(StaticApp.getStr(R.string.file_is_not_a_normal_file));
            return;
        }

        long lastModedMillis = file.lastModified();

        // The whole file is read into one array sized from its length; read is looped because one
        // call may return fewer bytes, and an early end of stream stops the loop.
        byte[] fileBytes = new byte[(int) file.length()];
        try {
            InputStream input = StaticApp.openInputStream(file);
            try {
                int offset = 0;
                while (offset < fileBytes.length) {
                    int count = input.read(fileBytes, offset, fileBytes.length - offset);
                    if (count < 0) {
                        break;
                    }
                    offset += count;
                }
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // A failure to open, read or close the file becomes the error message, and parsing is
            // skipped.
            reportError(e.toString());
            return;
        }
        // Null is passed as the second argument, and the file name and modification time go last.
        // The forwarding callback's onSuccess does nothing, so success is posted only below.
        Kmz kmz = Kmz.readKml(fileBytes, null, new ProgressCallback() {
            @Override
            public void onProgressUpdate(String message, int currentProgress, int totalProgress) {
                reportProgress(message, currentProgress, totalProgress);
            }

            @Override
            public void onIndeterminateProgressUpdate(String message) {
                reportIndeterminateProgress(message);
            }

            @Override
            public void onError(String error) {
                reportError(error);
            }

            @Override
            public void onSuccess() {

            }
        }, file.getName(), lastModedMillis);
        // A null result ends the run without a success call.
        if (kmz == null) {
            return;
        }


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        };
        StaticApp.getHandler().post(runnable);
    }
}
