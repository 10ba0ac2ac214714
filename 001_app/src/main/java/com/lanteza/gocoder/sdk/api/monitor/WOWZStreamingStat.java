/*
 * A plain record of one sample's counters plus running totals. The copy constructor duplicates
 * every field, so a snapshot survives later changes to the original. toRow formats nine of the
 * fields as a fixed-width row that lines up under getStatHeader.
 */
package com.lanteza.gocoder.sdk.api.monitor;

import java.util.Locale;

/** One sample interval's streaming statistics, as StreamingMonitor collects them. */
public class WOWZStreamingStat {
    public long timeElapsed;
    public long sampleInterval;
    public long bytesTransmitted;
    public long videoBytesTransmitted;
    public long audioBytesTransmitted;
    public long bps;
    public long avgChunkSize;
    public long totalBytesTransmitted;
    public long totalVideoBytesTransmitted;
    public long totalAudioBytesTransmitted;
    public long bytesBuffered;
    public long videoBytesBuffered;
    public long audioBytesBuffered;
    public long videoFramesBuffered;
    public long videoFramesTransmitted;
    public long avgEncodedVideoFrameSize;
    public long avgVideoFrameLatency;

    public WOWZStreamingStat() {}

    /**
     * A field added to the class must also be copied here, or snapshots silently hold 0 for it.
     */
    public WOWZStreamingStat(WOWZStreamingStat other) {
        timeElapsed = other.timeElapsed;
        sampleInterval = other.sampleInterval;
        bytesTransmitted = other.bytesTransmitted;
        videoBytesTransmitted = other.videoBytesTransmitted;
        audioBytesTransmitted = other.audioBytesTransmitted;
        bps = other.bps;
        avgChunkSize = other.avgChunkSize;
        totalBytesTransmitted = other.totalBytesTransmitted;
        totalVideoBytesTransmitted = other.totalVideoBytesTransmitted;
        totalAudioBytesTransmitted = other.totalAudioBytesTransmitted;
        bytesBuffered = other.bytesBuffered;
        videoBytesBuffered = other.videoBytesBuffered;
        audioBytesBuffered = other.audioBytesBuffered;
        videoFramesBuffered = other.videoFramesBuffered;
        videoFramesTransmitted = other.videoFramesTransmitted;
        avgEncodedVideoFrameSize = other.avgEncodedVideoFrameSize;
        avgVideoFrameLatency = other.avgVideoFrameLatency;
    }

    /**
     * The header labels use the same widths as the numbers in toRow, and the separator follows a
     * line break, so header and separator form two lines.
     */
    public static String getStatHeader() {
        return String.format(Locale.US, "%10s | %8s | %10s | %10s | %10s | %9s | %9s | %7s | %7s%n",
                "elapsed ms", "interval", "bytes", "video", "audio", "bps", "buffered", "frames", "latency")
                + getStatSeparator();
    }

    public static String getStatSeparator() {
        // The first dash run is 11, the 10-wide column plus its trailing space; each inner run is
        // its column width plus a space on each side, e.g. 8+2 = 10 for interval.
        return "-----------+----------+------------+------------+------------+-----------+-----------+---------+---------\n";
    }

    /** One table row; with withHeader the header comes first. */
    public String toRow(boolean withHeader) {
        // The row has no trailing newline, so callers add line breaks between rows. The totals and
        // the buffered audio and video splits are not shown. A value wider than its column, e.g.
        // 12 digits under bytes, prints whole and shifts the rest of the row.
        return (withHeader ? getStatHeader() : "") + String.format(Locale.US, "%10d | %8d | %10d | %10d | %10d | %9d | %9d | %7d | %7d",
                timeElapsed, sampleInterval, bytesTransmitted, videoBytesTransmitted, audioBytesTransmitted, bps,
                bytesBuffered, videoFramesTransmitted, avgVideoFrameLatency);
    }
}
