/*
 * Checks, for each enabled stage, that the power at a latency stands high enough above the average
 * power of the window before it. Settings are read once in the constructor, so later preference
 * changes need a new instance. Validate runs every enabled check and records each failure, so one
 * report can carry several reasons.
 */
package com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG;

import android.content.SharedPreferences;

import com.talvedor.omnishotservice.multistageShotDetector.AudioSample;
import com.talvedor.omnishotservice.multistageShotDetector.Domain;
import com.talvedor.omnishotservice.multistageShotDetector.ScaleConverter;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;

/**
 * A peak must stand the set number of dB above the average power over the time before it: the
 * crack, the thump and the epoch (the candidate's start, with the general avgValidator settings),
 * each as enabled.
 */
public class AverageValidator {
    private final boolean _crackEnabled, _thumpEnabled, _epochEnabled;
    private final double _crackThreshold, _thumpThreshold, _epochThreshold;
    private final double _crackSampleMs, _thumpSampleMs, _epochSampleMs;

    public AverageValidator(SharedPreferences prefs) {
        // By default only the crack check is on, and every check uses 10 dB over a 100 ms window.
        _epochEnabled = prefs.getBoolean("enableAverageValidatorEpoch", false);
        _crackEnabled = prefs.getBoolean("enableAverageValidatorCrack", true);
        _thumpEnabled = prefs.getBoolean("enableAverageValidatorThump", false);
        _epochThreshold = prefs.getFloat("avgValidatorThresholddB", 10);
        _epochSampleMs = prefs.getFloat("avgValidatorSampleTimeMs", 100);
        _crackThreshold = prefs.getFloat("avgValidatorCrackThresholddB", 10);
        _crackSampleMs = prefs.getFloat("avgValidatorCrackSampleTimeMs", 100);
        _thumpThreshold = prefs.getFloat("avgValidatorThumpThresholddB", 10);
        _thumpSampleMs = prefs.getFloat("avgValidatorThumpSampleTimeMs", 100);
    }

    /** False, with a failure reason in the report for each check that fails. */
    public boolean Validate(long crackTime, long thumpTime, ShotDetectionReport report) {
        boolean valid = true;
        // &= rather than && lets every enabled check run and add its own reason.
        if (_crackEnabled) {
            valid &= check("crack", crackTime, _crackThreshold, _crackSampleMs, report);
        }
        if (_thumpEnabled) {
            valid &= check("thump", thumpTime, _thumpThreshold, _thumpSampleMs, report);
        }
        if (_epochEnabled) {
            // The epoch check also uses the crack latency, but with its own threshold and window.
            valid &= check("epoch", crackTime, _epochThreshold, _epochSampleMs, report);
        }
        return valid;
    }

    private static boolean check(String name, long latency, double thresholdDB, double sampleMs, ShotDetectionReport report) {
        AudioBuffer3 buffer = AudioBuffer3.getInstance();
        // The window ends just before the latency. For example, 100 ms at crack latency 20000
        // covers 15590–19999. Near the start the window is clamped to 0. A latency of 0, or a
        // window that has left the ring, gives null.
        AudioSample[] before = buffer.GetSubBuffer(Math.max(0, latency - ScaleConverter.MillisecondsToSamples(sampleMs)), latency - 1);
        if (before == null) {
            report.AddFailureReason("AVG " + name + " has no history");
            return false;
        }
        double sum = 0;
        for (AudioSample sample : before) {
            // Averages linear power rather than dB, so loud readings weigh more. For example,
            // readings of 60 and 80 dB average to about 77 dB, not 70.
            sum += Math.pow(10, sample.Power / 10);
        }
        double average = 10 * Math.log10(sum / before.length);
        // The reading at the latency itself, which is 0 once it has left the ring.
        double over = buffer.getValueAtLatency(Domain.Power, latency) - average;
        if (over < thresholdDB) {
            // Locale.US keeps the decimal separator a dot.
            report.AddFailureReason(String.format(java.util.Locale.US, "AVG %s %.1f dB over average, needed %.1f", name, over, thresholdDB));
            return false;
        }
        return true;
    }
}
