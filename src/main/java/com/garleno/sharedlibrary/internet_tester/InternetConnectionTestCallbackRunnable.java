/*
 * Pairs a callback with a fixed result so it can be given to Handler.post, which makes onResult
 * run on that handler's thread.
 */
package com.garleno.sharedlibrary.internet_tester;

class InternetConnectionTestCallbackRunnable implements Runnable
{
    InternetConnectionTestCallback resultCallback;
    boolean result;

    InternetConnectionTestCallbackRunnable(InternetConnectionTestCallback resultCallback, boolean result)
    {
        this.resultCallback = resultCallback;
        this.result = result;
    }

    @Override
    public void run()
    {
        resultCallback.onResult(result);
    }
}
