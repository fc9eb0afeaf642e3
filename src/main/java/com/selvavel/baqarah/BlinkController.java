/*
 * Repeats the given runnable every 500 ms on a Handler bound to the creating thread's Looper.
 * running must be true before blinkRunnable is posted, and clearing it stops the loop after at
 * most one more tick even if the callback is never removed.
 */
package com.selvavel.baqarah;

import android.os.Handler;

/**
 * Runs a runnable every interval while running is set. The owner posts blinkRunnable to start it
 * and removes it from handler to stop it.
 */
public class BlinkController {
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable blinkRunnable;

    public BlinkController(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
