/*
 * Callbacks through which a task reports staged or indeterminate progress, then success or an
 * error message.
 */
package com.garleno.sharedlibrary;

public abstract class ProgressCallback {
	public abstract void onProgressUpdate(String s, int stageCounter, int numStages);
	public abstract void onIndeterminateProgressUpdate(String s);
	public abstract void onSuccess();
	public abstract void onError(String s);
}
