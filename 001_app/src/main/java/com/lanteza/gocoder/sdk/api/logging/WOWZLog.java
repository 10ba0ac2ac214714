/*
 * Thin static wrappers over android.util.Log debug and error. The overloads without a tag use TAG,
 * and the Throwable forms pass the stack trace through to the platform log.
 */
package com.lanteza.gocoder.sdk.api.logging;

import android.util.Log;

/**
 * The streaming client's log, written to the platform log under the tag "WOWZ" unless one is given.
 */
public final class WOWZLog {
    public static final String TAG = "WOWZ";

    private WOWZLog() {}

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * The tag is used exactly as given; no prefix is added.
     */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
