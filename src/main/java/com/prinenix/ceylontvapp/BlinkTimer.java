/*
 * Repeats a task every INTERVAL_MS by re-posting one Runnable, tick, to a main-looper Handler
 * while the running flag is set. Both start() and stop() first remove any pending tick, so at most
 * one chain of ticks is ever queued.
 */
package com.prinenix.ceylontvapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task about every 500 ms on the main thread between start() and stop(). The screens use it
 * to blink the elapsed time while playback is paused.
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    /**
     * Checked both before and after the task runs, so a tick that has already been dequeued after
     * stop() neither runs the task nor re-posts itself.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                task.run();
                // The task may have stopped the timer.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        }
    };

    /**
     * @param task run on the main thread once per interval
     */
    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the repeats; the first run comes one interval from now. Starting a running timer
     * restarts its interval instead of adding a second chain.
     */
    public void start() {
        running = true;
        // Without this removal a second start() would leave two ticks queued, and the task would
        // run twice per interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops the repeats. Stopping a stopped timer does nothing.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
