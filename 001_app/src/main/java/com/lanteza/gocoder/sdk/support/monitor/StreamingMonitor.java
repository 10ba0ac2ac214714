package com.lanteza.gocoder.sdk.support.monitor;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcast;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Utility class used for collecting broadcast streaming statistics
 */
public class StreamingMonitor
{
    public static final String TAG = StreamingMonitor.class.getSimpleName();

    public static final int DEFAULT_SAMPLE_INTERVAL = 3;
    public static final int MIN_SAMPLE_THRESHOLD = 3;

    /**
     * Flag indicating that a video frame was dropped
     */
    public static final int VIDEO_FRAME_TYPE_DROPPED = 3;

    /**
     * Flag indicating that the video frame was transmitted over the wire
     */
    public static final int VIDEO_FRAME_TYPE_TRANSMITTED = 2;

    /**
     * Flag indicating that the video frame was successfully encoded
     */
    public static final int VIDEO_FRAME_TYPE_ENCODED = 1;

    /**
     * Flag indicating that a valid video frame was captured at the source
     */
    public static final int VIDEO_FRAME_TYPE_CAPTURED = 0;

    /**
     * Flag indicating that the packet being added/removed is a video packet
     */
    public static final int PACKET_TYPE_VIDEO = 0;

    /**
     * Flag indicating that the packet being added/removed is an audio packet
     */
    public static final int PACKET_TYPE_AUDIO = 1;

    /**
     * Flag indicating that the packet being added/removed is neither audio nor video
     */
    public static final int PACKET_TYPE_OTHER = 2;

    /**
     * Flag indicating the tally across all packet types
     */
    public static final int PACKET_TYPE_ALL = 3;

    public final Object sampleLock = new Object();
    public ArrayList<Integer[]> mBytesTransmittedSamples;              // 0 : packet type / 1 : bytes transmitted
    public ArrayList<Integer> mVideoFrameSizeSamples;
    public ArrayList<Long> mVideoFrameLatencySamples;
    public ArrayList<WOWZStreamingStat> mBroadcastStats;
    public ArrayList<MonitorCallback> mMonitorCallbacks;
    public long mMonitoringStarted;
    public boolean mMonitoring;
    public int mSampleInterval;
    public Thread mMonitorThread;
    public volatile boolean mSleeping;
    /**
     * Sized one past the highest frame-type constant, so each type 0..3 indexes its own slot.
     */
    public int[] mVideoFrameCounters = new int[VIDEO_FRAME_TYPE_DROPPED + 1];
    /**
     * Sized one past PACKET_TYPE_ALL. Slot 3 holds the tally across all packet types.
     */
    public int[] mSessionBytesPending = new int[PACKET_TYPE_ALL + 1];
    public int[] mSessionByteTotals = new int[PACKET_TYPE_ALL + 1];

    /**
     * The {@code StreamingMonitor} is used to collect broadcast streaming statistics data
     */
    public StreamingMonitor() {
        this(DEFAULT_SAMPLE_INTERVAL);
    }

    /**
     * The {@code StreamingMonitor} is used to collect broadcast streaming statistics data
     * @param sampleInterval the interval between samples, in seconds
     */
    public StreamingMonitor(int sampleInterval) {
        mSampleInterval = sampleInterval;
        mBroadcastStats = new ArrayList<WOWZStreamingStat>();
        mBytesTransmittedSamples = new ArrayList<Integer[]>();
        mVideoFrameSizeSamples = new ArrayList<Integer>();
        mVideoFrameLatencySamples = new ArrayList<Long>();
        mMonitorCallbacks = new ArrayList<MonitorCallback>();
        mMonitoringStarted = 0;
        mMonitoring = false;
        mSleeping = false;
    }

    /**
     * The {@code MonitorCallback} interface must be implemented for receiving broadcast statistics
     */
    public interface MonitorCallback {
        /**
         * Event handler for when sampling data is collected
         * @param stat the {@code WOWZStreamingStat} instance containing the calculated sample interval values
         */
        void onWZSampleCollected(WOWZStreamingStat stat);
    }

    /**
     * Add packet bytes transmitted into the stats collector.  This value is used as part of the
     * bandwidth and bitrate calculations.
     * @param packetType Constant flag indicating the type of packet being added: {@link #PACKET_TYPE_AUDIO}, {@link #PACKET_TYPE_VIDEO}, {@link #PACKET_TYPE_OTHER}
     * @param bytesTransmitted The number of bytes that were transmitted in the packet that should be added to the current tally.
     */
    public void addBytesTransmittedSample(int packetType, int bytesTransmitted) {
        // Accepts types 0 through 3, including PACKET_TYPE_ALL. Anything else throws before the
        // lock is taken.
        if (!validatePacketType(packetType))
            throw new IllegalArgumentException("Invalid packet type specified");

        synchronized (sampleLock) {
            if (mMonitoring) {
                mSessionByteTotals[packetType] += bytesTransmitted;
                mSessionByteTotals[PACKET_TYPE_ALL] += bytesTransmitted;
                // Pending bytes are raised by incrementBytesPending and lowered here as they go
                // out, so the running difference is what is still buffered. It may dip below zero,
                // so readers clamp it at zero.
                mSessionBytesPending[packetType] -= bytesTransmitted;
                mSessionBytesPending[PACKET_TYPE_ALL] -= bytesTransmitted;
                // Newest samples go to index 0. Every sample in the list belongs to the interval
                // that has not been reported yet.
                mBytesTransmittedSamples.add(0, new Integer[]{packetType, bytesTransmitted});
            }
        }
    }

    /**
     * Add the video encoded frame size to the stats collector.
     * @param videoFrameSize The size of the new encoded sample to add to the stats collector.
     */
    public void addVideoEncodedFrameSizeSample(int videoFrameSize) {
        synchronized (sampleLock) {
            if (mMonitoring) {
                mVideoFrameSizeSamples.add(0, videoFrameSize);
            }
        }
    }

    /**
     * Add the video frame latency to the stats collector; negative values are clamped to zero.
     * @param videoFrameLatency The timing data to add to the stats collector.
     */
    public void addVideoFrameLatencySample(long videoFrameLatency) {
        synchronized (sampleLock) {
            if (mMonitoring) {
                mVideoFrameLatencySamples.add(0, Math.max(videoFrameLatency, 0));
            }
        }
    }

    /**
     * Calculate the bandwidth and bitrate stats based on the time elapsed and bytes transmitted.
     */
    private WOWZStreamingStat collectBandwidthStat(long timeLastSample, int framesTransmittedAtLastSample, long timeElapsed) {
        long sampleInterval = System.currentTimeMillis() - timeLastSample;
        WOWZStreamingStat stat = null;
        // Returns null when no time has passed or nothing was transmitted, so the caller never
        // divides by zero.
        if (sampleInterval > 0 && mBytesTransmittedSamples.size() > 0) {
            stat = new WOWZStreamingStat();
            stat.timeElapsed = timeElapsed;
            stat.sampleInterval = sampleInterval;
            // Converts the elapsed milliseconds to seconds so bps is bits per real second. For
            // example, 30000 bytes over 3000 ms gives 30000 * 8 / 3.0 = 80000 bps.
            float precisionMod = sampleInterval / 1000.0f;
            for (Integer[] sample : mBytesTransmittedSamples) {
                switch (sample[0]) {
                    case PACKET_TYPE_VIDEO:
                        stat.videoBytesTransmitted += sample[1];
                        break;
                    case PACKET_TYPE_AUDIO:
                        stat.audioBytesTransmitted += sample[1];
                        break;
                    case PACKET_TYPE_OTHER:
                        break;
                }
                stat.bytesTransmitted += sample[1];
            }

            // calculate the bits-per-second as a float to preserve precision when sampling is low
            stat.bps = Math.round((((float) stat.bytesTransmitted * 8.0f ) / precisionMod));
            // Integer division happens before the rounding, so the fraction is dropped. For
            // example, 1000 bytes over 3 samples gives 333.
            stat.avgChunkSize = Math.round(stat.bytesTransmitted / mBytesTransmittedSamples.size());
            stat.totalVideoBytesTransmitted = mSessionByteTotals[PACKET_TYPE_VIDEO];
            stat.totalAudioBytesTransmitted = mSessionByteTotals[PACKET_TYPE_AUDIO];
            stat.totalBytesTransmitted = mSessionByteTotals[PACKET_TYPE_ALL];
            // Pending counts can go negative when more bytes are reported sent than were reported
            // pending. Negative values are reported as zero.
            stat.videoBytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_VIDEO], 0);
            stat.audioBytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_AUDIO], 0);
            stat.bytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_ALL], 0);
            // Frames that were encoded but not yet transmitted, counted across the whole session.
            stat.videoFramesBuffered = mVideoFrameCounters[VIDEO_FRAME_TYPE_ENCODED] - mVideoFrameCounters[VIDEO_FRAME_TYPE_TRANSMITTED];
            // Frames transmitted since the previous stat, not since the session started.
            stat.videoFramesTransmitted = getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED) - framesTransmittedAtLastSample;

            if (mVideoFrameSizeSamples.size() > 0) {
                long videoFrameSizeSum = 0;
                for (Integer frameSize : mVideoFrameSizeSamples)
                    videoFrameSizeSum += frameSize;

                // The average is truncated toward zero, like the chunk-size average.
                stat.avgEncodedVideoFrameSize = Math.round(videoFrameSizeSum / mVideoFrameSizeSamples.size());
            }

            if (mVideoFrameLatencySamples.size() > 0) {
                long videoFrameLatencySum = 0;
                for (Long frameCaptureLatency : mVideoFrameLatencySamples)
                    videoFrameLatencySum += frameCaptureLatency;

                stat.avgVideoFrameLatency = Math.round(videoFrameLatencySum / mVideoFrameLatencySamples.size());
            }
        }
        return stat;
    }

    private void dumpBandwidthStats() {
        StringBuilder statDump = new StringBuilder();
        statDump.append(WOWZStreamingStat.getStatHeader());
        for (int i = 0; i < mBroadcastStats.size(); i++) {
            statDump.append(mBroadcastStats.get(i).toRow(false) + "\n");
        }
        statDump.append(WOWZStreamingStat.getStatSeparator());

        if (mBroadcastStats.size() > 0) {
            statDump.append("\n" + dumpTotals(mBroadcastStats.get(0)));
        }
        WOWZLog.debug(TAG, statDump.toString());
    }

    /**
     * Break down the total session uptime, bytes uploaded, and video frames sent over the wire
     */
    private String dumpTotals(WOWZStreamingStat stat) {
        String totalStatsHeading = getTotalStatHeader();
        // Each column is at least 9 characters wide so the values line up under
        // getTotalStatHeader.
        String row = String.format(Locale.US, "%s | %9d | %9d | %9d | %9d ",
                formatMs(stat.timeElapsed), stat.totalVideoBytesTransmitted, stat.totalAudioBytesTransmitted, stat.totalBytesTransmitted, getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED));
        row += "\n"+getTotalStatSeparator();
        return totalStatsHeading + row;
    }

    /**
     * Utility method for formatting timestamp
     * @param ms     a {@code long} representing time in milliseconds
     */
    public static String formatMs(long ms) {
        // Minutes are not wrapped at 60. For example, 65432 ms formats as "01m 05s 432ms" and
        // 3700000 ms as "61m 40s 000ms".
        long s = ms / 1000 % 60;
        long m = ms / 1000 / 60;
        return String.format(Locale.US, "%02dm %02ds %03dms", m, s, ms % 1000);
    }

    public static String getTotalStatHeader() {
        return "\n" +
                getTotalStatSeparator() +
                "   Elapsed             Session Byte Totals                Video\n" +
                "    Time          Video       Audio       Total     Frames Transmitted\n" +
                getTotalStatSeparator();
    }

    public static String getTotalStatSeparator() {
        return "------------------------------------------------------------------------\n";
    }

    /**
     * Add bytes pending transmission to the stats collector.
     */
    public void incrementBytesPending(int packetType, int bytesPending) {
        if (!validatePacketType(packetType))
            throw new IllegalArgumentException("Invalid packet type specified");

        synchronized (sampleLock) {
            if (mMonitoring) {
                mSessionBytesPending[packetType] += bytesPending;
                mSessionBytesPending[PACKET_TYPE_ALL] += bytesPending;
            }
        }
    }

    private boolean validatePacketType(int packetType) {
        return packetType >= PACKET_TYPE_VIDEO && packetType <= PACKET_TYPE_ALL;
    }

    private boolean validateVideoFrameType(int videoFrameType) {
        return videoFrameType >= VIDEO_FRAME_TYPE_CAPTURED && videoFrameType <= VIDEO_FRAME_TYPE_DROPPED;
    }

    public void incrementVideoFrameCounter(int videoFrameType) {
        if (!validateVideoFrameType(videoFrameType)) {
            throw new IllegalArgumentException("Invalid frame type specified");
        }
        synchronized (sampleLock) {
            if (mMonitoring) {
                mVideoFrameCounters[videoFrameType]++;
            }
        }
    }

    /**
     * Collect bandwidth statistics and notify any
     * assigned event listeners when monitoring starts
     */
    public void startMonitoring() {
        if (!mMonitoring) {
            // Old stats stay readable after stop and are discarded only when monitoring starts
            // again.
            mBroadcastStats.clear();

            mMonitoringStarted = System.currentTimeMillis();
            mMonitoring = true;
            mMonitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts at 0 to match the transmitted-frame counter, which is reset just
                    // below.
                    int framesTransmittedAtLastSample = 0;
                    long timeLastSample;
                    // The sample lists and counters are reset here on the monitor thread, not in
                    // startMonitoring. Any sample added after mMonitoring became true but before
                    // this block runs is discarded.
                    synchronized (sampleLock) {
                        mBytesTransmittedSamples.clear();
                        mVideoFrameSizeSamples.clear();
                        mVideoFrameLatencySamples.clear();

                        for (int i=0;i<mVideoFrameCounters.length;i++) {
                            mVideoFrameCounters[i] = 0;
                        }

                        for (int i=0;i<mSessionBytesPending.length;i++) {
                            mSessionBytesPending[i] = 0;
                        }

                        for (int i=0;i<mSessionByteTotals.length;i++) {
                            mSessionByteTotals[i] = 0;
                        }

                        timeLastSample = System.currentTimeMillis();
                    }
                    while (true) {
                        try {
                            mSleeping = true;
                            // The multiplication uses 1000L, so it runs in long and a large
                            // interval cannot overflow int.
                            Thread.sleep(mSampleInterval * 1000L);
                        } catch (InterruptedException e) {
                            synchronized (sampleLock) {
                                mMonitoring = false;
                            }
                        } finally {
                            mSleeping = false;
                        }
                        synchronized (sampleLock) {
                            // While monitoring, every pass ends in continue. The break below is
                            // reached only after monitoring has stopped, so the summary and
                            // cleanup run exactly once.
                            if (mMonitoring) {
                                long timeElapsed = System.currentTimeMillis() - mMonitoringStarted;
                                // skip sampling until at least two sample intervals have elapsed
                                if (timeElapsed > mSampleInterval * 1000 * 2 && mBytesTransmittedSamples.size() > 0) {
                                    // calculate the bitrate and the average chunk size
                                    WOWZStreamingStat stat = collectBandwidthStat(timeLastSample, framesTransmittedAtLastSample, timeElapsed);

                                    if (stat != null) {
                                        if (WOWZBroadcast.LOG_STAT_SAMPLES) {
                                            WOWZLog.debug(TAG, stat.toRow(true));
                                        }
                                        // The newest stat sits at index 0. getLastStat and the
                                        // summary totals both read that entry.
                                        mBroadcastStats.add(0, stat);
                                        // Clearing the per-interval lists and moving the marks
                                        // forward makes each stat cover only the time since the
                                        // previous stat. Session totals and counters are kept.
                                        mBytesTransmittedSamples.clear();
                                        mVideoFrameSizeSamples.clear();
                                        mVideoFrameLatencySamples.clear();
                                        timeLastSample = System.currentTimeMillis();
                                        framesTransmittedAtLastSample = getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED);

                                        // Callbacks run on the monitor thread while sampleLock is
                                        // held. A callback that blocks also blocks every add and
                                        // increment call.
                                        for (MonitorCallback callback : mMonitorCallbacks) {
                                            callback.onWZSampleCollected(stat);
                                        }
                                    }
                                }
                                continue;
                            }
                        }

                        // don't allow logging or cleanup if we are still processing samples
                        break;
                    }
                    synchronized (sampleLock) {
                        if (WOWZBroadcast.LOG_STAT_SUMMARY) {
                            dumpBandwidthStats();
                        }
                        mBytesTransmittedSamples.clear();
                        mVideoFrameSizeSamples.clear();
                        mVideoFrameLatencySamples.clear();
                    }
                }
            }, TAG);
            mMonitorThread.start();
        }
    }

    /**
     * Stop collecting bandwidth statistics
     */
    public void stopMonitoring() {
        // The flag alone stops a thread that is busy sampling; it leaves at its next check. A
        // thread that is asleep is interrupted so it does not wait out the rest of its interval.
        if (mMonitoring) {
            synchronized (sampleLock) {
                mMonitoring = false;
            }
            if (mSleeping)
                mMonitorThread.interrupt();
        }
    }

    /**
     * Register an event listener for notifying
     * when monitor samples are collected
     * @param callback An object implementing the MonitorCallback interface
     */
    public void registerMonitorCallback(MonitorCallback callback) {
        // A callback that is already registered is ignored. The most recently registered callback
        // is notified first. The list changes under sampleLock, which the monitor thread holds
        // while it notifies.
        synchronized (sampleLock) {
            if (!mMonitorCallbacks.contains(callback))
                mMonitorCallbacks.add(0, callback);
        }
    }

    /**
     * Unregister a previously assigned event listener
     * @param callback The previously registered MonitorCallback to remove
     */
    public void unregisterMonitorCallback(MonitorCallback callback) {
        synchronized (sampleLock) {
            if (mMonitorCallbacks.contains(callback))
                mMonitorCallbacks.remove(callback);
        }
    }

    /**
     * Return the current monitoring status
     * @return a {@code boolean} value indicating
     * if the streaming monitor is actively sampling statistics data
     */
    public boolean isMonitoring() {
        synchronized (sampleLock) {
            return mMonitoring;
        }
    }

    /**
     * Return the video frame count for the specified frame type
     * @return an {@code int} value representing the number of frames counted for the given frame type
     */
    public int getVideoFrameCount(int videoFrameType) {
        if (!validateVideoFrameType(videoFrameType)) {
            throw new IllegalArgumentException("Invalid frame type specified");
        }
        // Read without taking sampleLock, so a call from another thread may see a count that is
        // slightly stale.
        return mVideoFrameCounters[videoFrameType];
    }

    /**
     * Return the current monitoring sample interval
     * @return an {@code int} value representing the interval between samples, in seconds
     */
    public int getSampleInterval() {
        return mSampleInterval;
    }

    /**
     * Sets the sampling interval for collecting broadcast statistics data
     * @param sampleInterval an {@code int} value representing the interval between samples, in seconds
     */
    public void setSampleInterval(int sampleInterval) {
        mSampleInterval = sampleInterval;
    }

    /**
     * Return the most recent broadcast statistics data
     * @return a copy of the most recently calculated {@code WOWZStreamingStat}, or null if none exists
     */
    public WOWZStreamingStat getLastStat() {
        if (mBroadcastStats.size() > 0) {
            WOWZStreamingStat lastStat = mBroadcastStats.get(0);
            // Returns a new instance built from the stored stat rather than the list entry itself.
            return new WOWZStreamingStat(lastStat);
        }
        return null;
    }
}
