/*
 * Checks in the time domain a shot candidate whose crack time was estimated by an earlier stage.
 * It finds the crack peak near that time, then the biggest thump peak in a window after the crack,
 * and, if enabled, requires enough below-threshold samples between the two. Thresholds and windows
 * are read once from SharedPreferences when the object is built. Samples come from the shared
 * AudioBuffer3 through ShotDetectionHelper, and amplitudes, times and failure reasons are written
 * into the caller's report.
 */
package com.talvedor.omnishotservice;

import android.content.SharedPreferences;
import android.util.Log;

import com.talvedor.omnishotservice.multistageShotDetector.Domain;
import com.talvedor.omnishotservice.multistageShotDetector.ScaleConverter;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionHelper;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;
import com.example.multistageshotdetector.ShotDetectorStatus;
import com.example.multistageshotdetector.ValidationStatus;

public class TDValidatorOMG2 {
    private int _TDcrackThreshold;
    private double _TDthumpThreshold;
    private double _TDrelativeTroughThreshold;
    private int _TDminCrackThumpSamples;
    private int _TDmaxCrackThumpSamples;
    private int _TDminTroughSamples;
    private Boolean _TDenableTroughDetection;

    ShotDetectorStatus _status = ShotDetectorStatus.SearchingForCrack;
    private static String TAGNAME = "Shot_Detection_TD_VALIDATOR";

    public TDValidatorOMG2(SharedPreferences sharedPreferences) {
        setSettings(sharedPreferences);
    }

    /**
     * Each setting falls back to a default when absent. The crack threshold is converted from dB
     * by ScaleConverter and the three intervals from milliseconds to sample counts, while the
     * thump and relative trough thresholds are kept as stored.
     */
    private void setSettings(SharedPreferences sharedPreferences) {
        float TDcrackThresholdDB = sharedPreferences.getFloat("pD_TDCrackThreshold", 125);
        _TDcrackThreshold = ScaleConverter.DBToADTime(TDcrackThresholdDB);

        _TDthumpThreshold = sharedPreferences.getFloat("pD_TDThumpThreshold", 125);
        _TDrelativeTroughThreshold = sharedPreferences.getFloat("pD_TDTroughThreshold", 1);

        float TDminCrackThumpInterval = sharedPreferences.getFloat("pD_TDMinCrackThumpInterval", 1);
        _TDminCrackThumpSamples =  ScaleConverter.MillisecondsToSamples(TDminCrackThumpInterval);

        float TDmaxCrackThumpInterval = sharedPreferences.getFloat("pD_TDMaxCrackThumpInterval", 1);
        _TDmaxCrackThumpSamples = ScaleConverter.MillisecondsToSamples(TDmaxCrackThumpInterval);

        float TDminTroughDuration = sharedPreferences.getFloat("pD_TDMinTroughDuration", 1);
        _TDminTroughSamples = ScaleConverter.MillisecondsToSamples(TDminTroughDuration);

        _TDenableTroughDetection = sharedPreferences.getBoolean("pD_TDEnableTroughDetection", true);
    }

    /**
     * Returns Invalid at the first failed check, after adding one failure reason to the report.
     * The crack amplitude and time are written before the thump search, so a report can hold crack
     * values even when validation fails.
     */
    public ValidationStatus Validate(long PDcrackTime, ShotDetectionReport report) {
        //find the exact latency as the first peak of the PDCrack conditions over threshold, searching from the value found in PD
        long expectedCrackTime = PDcrackTime - ScaleConverter.MillisecondsToSamples(2.0);
        long crackLatency = ShotDetectionHelper.FindFirstPeak(Domain.Time, expectedCrackTime, _TDcrackThreshold);
        // A latency of -1 means no peak reached the crack threshold.
        if (crackLatency == -1) {
            Log.v(TAGNAME, "No Crack Found");
            report.AddFailureReason("PDTD no crack");
            return ValidationStatus.Invalid;
        }

        double crackAmp = AudioBuffer3.getInstance().getValueAtLatency(Domain.Time, crackLatency);
        report._PDTDCrackAmp = crackAmp;
        report._PDTDCrackTime = crackLatency;
        Log.v(TAGNAME, String.format("Crack Found, Latency = %d, Amp = %f", crackLatency, crackAmp));

        //The actual threshold that is used is absolute-relative: the crack amplitude minus the relative trough threshold.
        double troughThreshold = crackAmp - _TDrelativeTroughThreshold;

        //look for thump a fixed range from the crack, pick the biggest peak
        long searchWindowEnd = (crackLatency + _TDmaxCrackThumpSamples);
        long thumpLatency;
        // The window opens one sample past the minimum gap and closes at the maximum gap, so with
        // the crack at 1000 and gaps of 44 and 441 samples it spans 1045 to 1441.
        thumpLatency = ShotDetectionHelper.FindBiggestPeak(Domain.Time, crackLatency + _TDminCrackThumpSamples + 1, searchWindowEnd, _TDthumpThreshold);

        if (thumpLatency == -1) {
            Log.v(TAGNAME, "No Thump Found");
            report.AddFailureReason("PDTD no thump");
            return ValidationStatus.Invalid;
        }

        double thumpAmp = AudioBuffer3.getInstance().getValueAtLatency(Domain.Time, thumpLatency);
        Log.v(TAGNAME, String.format("Thump Found, Latency = %d, Amp = %f", thumpLatency, thumpAmp));

        report._PDTDThumpAmp = thumpAmp;
        report._PDTDThumpTime = thumpLatency;

        //count the sub-threshold samples between crack and thump and compare them to the required trough length
        if (_TDenableTroughDetection) {

            // The trough threshold sits below the crack amplitude by the relative setting, so a
            // crack of 130 and a setting of 1 give 129.
            Log.v(TAGNAME, String.format("PDTD thump relative threshold: %f", troughThreshold));
            // Counts the samples between crack and thump that fall below the trough threshold.
            int troughPoints = ShotDetectionHelper.FindSubThresholdCount(Domain.Time, crackLatency, thumpLatency, troughThreshold);
            Log.v(TAGNAME, String.format("found %d trough points, needed %d", troughPoints, _TDminTroughSamples));

            // Exactly the minimum passes, while 3 points against a minimum of 5 fail with the
            // reason PDTD trough 3 of 5.
            if (troughPoints < _TDminTroughSamples) {
                Log.v(TAGNAME, "Invalid trough");
                report.AddFailureReason(String.format("PDTD trough %d of %d", troughPoints, _TDminTroughSamples));
                return ValidationStatus.Invalid;
            } else
                Log.v(TAGNAME,"valid trough");
        }

        // Reached only when crack and thump were both found and the trough check passed or is
        // switched off.
        return ValidationStatus.Valid;
    }
}
