/*
 * Repeats a caller-supplied Runnable on the main looper until stopped. The loop runnable runs the
 * tick and then reposts itself, so removing that single runnable ends the whole chain.
 */
package com.dorvezo.cazzu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop. The screens' ticks flip the
 * elapsed-time view between visible and invisible while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again while running restarts the interval rather than adding a second loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one full interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
