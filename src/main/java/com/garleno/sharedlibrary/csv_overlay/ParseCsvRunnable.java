/*
 * Validates a DocFile and parses it into a CsvOverlay on whatever thread runs it. Every report to
 * the caller's ProgressCallback is posted through StaticApp's handler, so the callback methods run
 * on that handler's thread instead. Progress and errors from CsvOverlay.readCsv are relayed one to
 * one. readCsv's own onSuccess is ignored, and success is posted only when readCsv returns a
 * non-null overlay.
 */
package com.garleno.sharedlibrary.csv_overlay;

import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

public class ParseCsvRunnable implements Runnable {

    DocFile file;
    ProgressCallback callback;

    ParseCsvRunnable(DocFile file, ProgressCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    private void reportError(final String error) {
        // The anonymous Runnable copies the value into its own field through initialize, which
        // returns this so the Runnable can be posted in the same expression; the two progress
        // reporters below use the same pattern.
        StaticApp.getHandler().post(new Runnable() {
            String error;
            @Override
            public void run() {
                callback.onError(error);
            }
            Runnable initialize(String error) {
                this.error = error;
                return this;
            }
        }.initialize(error));
    }

    private void reportProgress(final String message, final int progress, final int max) {
        StaticApp.getHandler().post(new Runnable() {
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
        }.initialize(message, progress, max));
    }

    private void reportIndeterminateProgress(final String message) {
        StaticApp.getHandler().post(new Runnable() {
            String message;
            @Override
            public void run() {
                callback.onIndeterminateProgressUpdate(message);
            }
            Runnable initialize(String message) {
                this.message = message;
                return this;
            }
        }.initialize(message));
    }

    @Override
    public void run() {

        // The checks run in this order, and each posts exactly one error and stops; a null file
        // and a missing file share one message.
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

        // readCsv is called synchronously on this thread, and the callback below only re-posts
        // what it receives to the handler.
        CsvOverlay overlay = CsvOverlay.readCsv(file, new ProgressCallback() {
            @Override
            public void onProgressUpdate(String message, int progress, int max) {
                reportProgress(message, progress, max);
            }

            @Override
            public void onIndeterminateProgressUpdate(String message) {
                reportIndeterminateProgress(message);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String error) {
                reportError(error);
            }
        });
        // A null overlay posts nothing more here, so the caller gets no onSuccess. The parsed
        // overlay is neither stored nor passed on by this class.
        if (overlay == null) { return; }
        StaticApp.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
