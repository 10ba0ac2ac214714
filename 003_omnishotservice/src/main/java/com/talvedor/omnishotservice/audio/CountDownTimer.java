/*
 * Posts one delayed call to the listener's timesUp on the main looper. Each start posts another
 * call, so starting twice fires twice, and a posted call is never cancelled.
 */
package com.talvedor.omnishotservice.audio;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener once, on the main thread, that its time is up, with the id it was given.
 */
public class CountDownTimer {
    public interface TimerListener {
        void timesUp(int id);
    }

    private final int id;
    private final long milliseconds;
    private final TimerListener listener;

    public CountDownTimer(int id, long milliseconds, TimerListener listener) {
        this.id = id;
        this.milliseconds = milliseconds;
        this.listener = listener;
    }

    /**
     * The delay counts from this call, not from construction.
     */
    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.timesUp(id), milliseconds);
    }
}
