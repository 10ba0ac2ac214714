/*
 * Two mutable static flags shared by every caller; the private constructor means the class holds
 * nothing but these switches.
 */
package com.lanteza.gocoder.sdk.api.broadcast;

/** What StreamingMonitor logs: each sample's statistics, and the totals at the end. */
public final class WOWZBroadcast {
    public static boolean LOG_STAT_SAMPLES = false;
    public static boolean LOG_STAT_SUMMARY = true;

    private WOWZBroadcast() {}
}
