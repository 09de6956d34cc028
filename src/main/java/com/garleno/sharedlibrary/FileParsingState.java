/*
 * Records the latest report from parsing one file, so other code can poll message, progress and
 * state. State is 0 while running, -1 after onError and 1 after onSuccess.
 */
package com.garleno.sharedlibrary;

public class FileParsingState extends ProgressCallback
{
    public String filename;
    public String message;
    public int progress, maxProgress;
    public int state;
    public FileParsingState(String filename)
    {
        this.filename = filename;
        this.message = "Parsing...";
        this.state = 0;
        this.progress = 0;
        this.maxProgress = 0;
    }

    @Override
    public void onProgressUpdate(String message, int progress, int maxProgress)
    {
        this.message = message;
        this.progress = progress;
        this.maxProgress = maxProgress;
        this.state = 0; // still in progress.
    }

    @Override
    public void onIndeterminateProgressUpdate(String message)
    {
        this.message = message;
        this.progress = 0;
        this.maxProgress = 0;
        this.state = 0; // still in progress.
    }

    @Override
    public void onError(String message)
    {
        this.message = message;
        this.state = -1;
    }

    @Override
    public void onSuccess()
    {
        this.message = "Successfully parsed";
        this.state = 1; // success
    }
}
