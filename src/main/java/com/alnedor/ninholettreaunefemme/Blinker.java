package com.alnedor.ninholettreaunefemme;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every 500 ms between start() and stop(), e.g. to blink a view.
 */
public class Blinker {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
