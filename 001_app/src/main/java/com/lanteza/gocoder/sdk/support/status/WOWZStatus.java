/*
 * A holder of a state code and the last error in which every accessor is synchronized on the
 * instance. Only IDLE and RUNNING have constants, and isRunning matches RUNNING alone, so paused
 * or buffering states read as not running.
 */
package com.lanteza.gocoder.sdk.support.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * An internal state code (0 idle, 1 connecting, 20 ready, 21 running, 22 paused, 23 stopping,
 * 24 and 25 buffering) with the last error.
 */
public class WOWZStatus {
    public static final int IDLE = 0;
    public static final int RUNNING = 21;

    private int mState;
    private WOWZError mLastError;

    public WOWZStatus(int state) {
        mState = state;
    }

    public synchronized int getState() { return mState; }
    public synchronized void setState(int state) { mState = state; }
    public synchronized boolean isRunning() { return mState == RUNNING; }
    public synchronized WOWZError getLastError() { return mLastError; }
    public synchronized void setError(WOWZError error) { mLastError = error; }

    /**
     * Copies the state and the error from other, which must not be null; the error object is
     * shared, not cloned.
     */
    public synchronized void set(WOWZStatus other) {
        mState = other.getState();
        mLastError = other.getLastError();
    }

    @Override
    public String toString() {
        // With no error this gives e.g. "state 21"; with one, "state 21, Error 3: The stream
        // failed".
        return "state " + mState + (mLastError == null ? "" : ", " + mLastError);
    }
}
