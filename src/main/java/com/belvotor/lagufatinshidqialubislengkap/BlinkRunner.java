/*
 * Repeats a task on a Handler every 500 ms while running is true, until stop clears the flag and
 * removes the pending tick.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.os.Handler;

// Runs a task every intervalMillis until stopped. The owner starts it by posting blinkTask on
// handler and setting running.
public class BlinkRunner {

    public boolean running;
    /**
     * The Handler binds to the looper of the thread that builds this object, so the task runs on
     * that thread.
     */
    public final Handler handler = new Handler();
    public final long intervalMillis = 500L;
    public final Runnable blinkTask;

    public BlinkRunner(final Runnable task) {
        blinkTask = new Runnable() {
            @Override
            public void run() {
                // Checking running before each run makes a tick that is already posted do nothing
                // after stop. The task reposts itself only after it has run.
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blinkTask);
    }
}
