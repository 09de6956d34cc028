/*
 * Repeats task() on StaticApp's handler: start runs it at once, and each run posts itself again
 * after delay while running is true. stop clears the flag and removes any pending run.
 */
package com.garleno.sharedlibrary;

public abstract class Task {
    long delay = 0;
    boolean running = false;
    protected abstract void task();
    Runnable mRunnableTask = new Runnable() {
        @Override
        public void run() {
            task();
            // Checked after task(), so a stop() called inside task() prevents the repost.
            if ( running ) StaticApp.getHandler().postDelayed(this, delay);
        }
    };

    public Task(long delay) {
        this.delay = delay;
    }
    public void stop() {
        running = false;
        StaticApp.getHandler().removeCallbacks(mRunnableTask);
    }
    public void start() {
        if ( !running ) {
            running = true;
            StaticApp.getHandler().post(mRunnableTask);
        }
    }
}
