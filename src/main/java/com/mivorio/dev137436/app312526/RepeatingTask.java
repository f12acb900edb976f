/*
 * Keeps a main-thread Handler loop going by reposting one Runnable, with running acting as the
 * stop flag.
 */
package com.mivorio.dev137436.app312526;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a body on the main thread every {@link #interval} ms while {@link #running} is set.
 * The owner starts it with {@code handler.postDelayed(runnable, interval)} and sets running,
 * and stops it with {@code handler.removeCallbacks(runnable)} and clears running.
 */
public class RepeatingTask {

    /**
     * The blink period of the paused time, in milliseconds.
     */
    static final long DEFAULT_INTERVAL = 500L;

    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read at each repost, so a change applies from the next scheduling onward.
     */
    long interval = DEFAULT_INTERVAL;

    boolean running;

    /**
     * Runs the body, then posts itself again after interval while running is still set.
     */
    final Runnable runnable;

    public RepeatingTask(final Runnable body) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Checked first because a post already in the queue can still fire after running
                // was cleared.
                if (!running) {
                    return;
                }
                body.run();
                // Checked again so that a body which clears running ends the loop without posting
                // once more.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
