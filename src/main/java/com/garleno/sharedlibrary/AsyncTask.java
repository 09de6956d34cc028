package com.garleno.sharedlibrary;

import java.util.concurrent.TimeUnit;

public abstract class AsyncTask extends Task {

    public AsyncTask(long delay) {
        super(delay);
    }

    @Override
    public void start() {
        // The guard stops a second start() from queueing a second chain of repeating runs,
        // including when a chain from an earlier start() is still pending.
        synchronized (mChainLock) {
            if (!running) {
                running = true;
                if (!mChainActive) {
                    mChainActive = true;
                    StaticApp.getInstance().executorService.execute(mRunnableTask);
                }
            }
        }
    }

    private final Object mChainLock = new Object();
    private boolean mChainActive;

    private Runnable mRunnableTask = new Runnable() {
        @Override
        public void run() {
            try {
                task();
            } catch (Exception e) {
                StaticApp.getInstance().generateCrashReport(e);
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (int i = 0; i < stackTrace.length; i++) StaticApp.toast(stackTrace[i].toString());
            }
            // It reschedules itself only while running is still set. A task() that throws is
            // reported and still repeats every delay milliseconds.
            synchronized (mChainLock) {
                if (running) StaticApp.getInstance().executorService.schedule(this, delay, TimeUnit.MILLISECONDS);
                else mChainActive = false;
            }
        }
    };

    @Override
    protected abstract void task();

}
