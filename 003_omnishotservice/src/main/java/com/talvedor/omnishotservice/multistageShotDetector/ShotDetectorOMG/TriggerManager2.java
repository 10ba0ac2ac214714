package com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG;

import android.content.SharedPreferences;

import com.talvedor.omnishotservice.multistageShotDetector.PowerDomainShotDetector;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;

/**
 * Runs the power-domain detector after each read while enablePowerDomainSettings is on, and
 * hands each finished candidate to the listener.
 */
public class TriggerManager2 {
    public interface ReportListener {
        void onReport(ShotDetectionReport report);
    }

    /** Set by whoever reports the candidates (the shot detection service). */
    public static ReportListener listener;

    private final int _sampleRate;
    private final SharedPreferences _prefs;
    private final PowerDomainShotDetector _powerDomainDetector;
    private long _candidates;

    public TriggerManager2(int sampleRate, SharedPreferences prefs) {
        _sampleRate = sampleRate;
        _prefs = prefs;
        _powerDomainDetector = new PowerDomainShotDetector(sampleRate, prefs);
    }

    public void Detect() {
        if (!_prefs.getBoolean("enablePowerDomainSettings", false)) {
            return;
        }
        _powerDomainDetector.Detect();
        ShotDetectionReport report = _powerDomainDetector.FinishCandidate();
        if (report != null) {
            report._candidateID = ++_candidates;
            report._sampleRate = _sampleRate;
            report._startOfRecordingTime = AudioBuffer3.getInstance().getStartTime();
            if (listener != null) {
                listener.onReport(report);
            }
        }
    }
}
