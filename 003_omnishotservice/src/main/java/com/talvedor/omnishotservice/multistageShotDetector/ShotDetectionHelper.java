/*
 * Stateless searches over AudioBuffer3 samples by latency. FindFirstPeak compares raw values with
 * a sample threshold, while the other two compare dB readings.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;

/**
 * Searches of the shared AudioBuffer3; each answers -1 when the samples are not buffered or
 * nothing qualifies.
 */
public final class ShotDetectionHelper {
    private ShotDetectionHelper() {}

    /**
     * The first peak from startLatency on whose magnitude goes over thresholdAD (a sample value):
     * the largest sample before the signal falls back under the threshold.
     */
    public static long FindFirstPeak(Domain domain, long startLatency, int thresholdAD) {
        // Negative starts are clamped to 0. The answer is still null once the start has left the
        // ring or lies past the newest sample.
        AudioSample[] samples = AudioBuffer3.getInstance().GetSubBuffer(Math.max(0, startLatency));
        if (samples == null) {
            return -1;
        }
        long peak = -1;
        // Starting at the threshold means only values strictly above it can count.
        double peakValue = thresholdAD;
        for (AudioSample sample : samples) {
            double value = sample.getValue(domain, false);
            if (value > peakValue) {
                peak = sample.Latency;
                peakValue = value;
            } else if (peak != -1 && value <= thresholdAD) {
                break;
            }
        }
        return peak;
    }

    /** The largest reading in dB over thresholdDB between the two latencies. */
    public static long FindBiggestPeak(Domain domain, long startLatency, long endLatency, double thresholdDB) {
        AudioSample[] samples = AudioBuffer3.getInstance().GetSubBuffer(startLatency, endLatency);
        if (samples == null) {
            return -1;
        }
        // Only a strictly larger value replaces the peak, so ties keep the earliest latency.
        long peak = -1;
        double peakValue = thresholdDB;
        for (AudioSample sample : samples) {
            double value = sample.getValue(domain, true);
            if (value > peakValue) {
                peak = sample.Latency;
                peakValue = value;
            }
        }
        return peak;
    }

    /** How many readings between the two latencies are under thresholdDB. */
    public static int FindSubThresholdCount(Domain domain, long startLatency, long endLatency, double thresholdDB) {
        AudioSample[] samples = AudioBuffer3.getInstance().GetSubBuffer(startLatency, endLatency);
        if (samples == null) {
            // Answers -1 rather than 0, so an unbuffered span is told apart from a span with no
            // quiet readings.
            return -1;
        }
        int count = 0;
        for (AudioSample sample : samples) {
            if (sample.getValue(domain, true) < thresholdDB) {
                count++;
            }
        }
        return count;
    }
}
