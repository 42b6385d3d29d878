/*
 * Repeats action every 500 ms on the main looper. tick runs the action and reposts itself only
 * while running is true, so a tick still queued after running is cleared simply ends the chain.
 */
package com.beldemex.jefactorymp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting tick and clears running after removing tick.
 */
final class BlinkController
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;

    final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                action.run();
                handler.postDelayed(this, interval);
            }
        }
    };

    private final Runnable action;

    BlinkController(Runnable action)
    {
        this.action = action;
    }
}
