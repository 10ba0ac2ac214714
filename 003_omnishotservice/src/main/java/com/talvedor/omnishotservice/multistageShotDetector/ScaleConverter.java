/*
 * Shared conversions between sample values and dB, and between milliseconds and samples, so the
 * buffer, detectors and validators all use one scale.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

/**
 * The detector's scales: 16-bit sample values (AD) and decibels, where full scale (32767) is
 * 140 dB, and milliseconds as sample counts at 44100 Hz.
 */
public final class ScaleConverter {
    public static final int SAMPLE_RATE = 44100;
    public static final double FULL_SCALE_DB = 140;
    public static final double FULL_SCALE_AD = 32767;

    private ScaleConverter() {}

    /** 0 for a value of 0 or less. */
    public static double ADToDBTime(int ad) {
        // For example, 32767 maps to 140 dB and 3277 to about 120 dB. Each halving of the value
        // lowers the result by about 6 dB.
        return ad <= 0 ? 0 : FULL_SCALE_DB + 20 * Math.log10(ad / FULL_SCALE_AD);
    }

    public static int DBToADTime(double db) {
        // The rounded inverse of ADToDBTime; for example, 120 dB maps to 3277.
        return (int) Math.round(FULL_SCALE_AD * Math.pow(10, (db - FULL_SCALE_DB) / 20));
    }

    public static int MillisecondsToSamples(double milliseconds) {
        // 1 ms gives 44 samples (44.1 rounded), and 100 ms gives 4410.
        return (int) Math.round(milliseconds * SAMPLE_RATE / 1000.0);
    }
}
