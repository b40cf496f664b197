/*
 * Runs a task repeatedly on a Handler, every intervalMillis, from start() until stop(). Each tick
 * runs the task and then posts itself again, so the loop continues until stop() removes the
 * pending tick. The Handler is bound to the looper of the thread that constructs the Blinker, so
 * ticks run there.
 */
package com.mivorio.dev720744.app832398;

import android.os.Handler;

public final class Blinker {
    private boolean running;
    int intervalMillis = 500;
    Runnable task;
    Runnable tickRunnable;
    Handler handler;

    public Blinker(Runnable task) {
        this.task = task;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // A null task ends the loop, because the tick is not reposted.
                if (Blinker.this.task == null) {
                    return;
                }
                Blinker.this.task.run();
                handler.postDelayed(tickRunnable, intervalMillis);
            }
        };
        handler = new Handler();
    }

    public void start() {
        // The running flag keeps a second start() from posting a second chain of ticks.
        if (running) {
            return;
        }
        handler.postDelayed(tickRunnable, intervalMillis);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }
}
