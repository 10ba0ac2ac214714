/*
 * Counts power readings under thresholdDB between crack and thump, and compares the count with the
 * minimum duration in samples. For example, 2 ms gives 88 samples.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

/**
 * A trough: enough power readings under a threshold between crack and thump.
 */
public class PowerDomainTroughDetector {
    private final int _minTroughSamples;

    public PowerDomainTroughDetector(double minTroughDurationMs) {
        _minTroughSamples = ScaleConverter.MillisecondsToSamples(minTroughDurationMs);
    }

    public boolean FindTrough(long crackTime, long thumpTime, double thresholdDB) {
        // FindSubThresholdCount answers -1 for an unbuffered span, which always fails this test.
        return ShotDetectionHelper.FindSubThresholdCount(Domain.Power, crackTime, thumpTime, thresholdDB) >= _minTroughSamples;
    }
}
