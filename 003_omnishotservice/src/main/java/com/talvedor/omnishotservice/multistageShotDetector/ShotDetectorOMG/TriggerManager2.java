/*
 * Detect returns at once while enablePowerDomainSettings is off. Otherwise it runs the detector
 * over the new samples, records the newest latency scanned, and asks for a finished candidate,
 * which it numbers and stamps before passing it to the static listener. A change to a detector key
 * only sets a flag, and the rebuild happens on the thread that next calls Detect.
 */
package com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG;

import android.content.SharedPreferences;

import com.talvedor.omnishotservice.multistageShotDetector.PowerDomainShotDetector;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;

/**
 * Runs the power-domain detector after each read while enablePowerDomainSettings is on, and
 * hands each finished candidate to the listener. After a change of the detector's settings, the
 * next run builds the detector anew and starts the buffer again with the samples it has not seen.
 */
public class TriggerManager2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    public interface ReportListener {
        void onReport(ShotDetectionReport report);
    }

    /** Set by whoever reports the candidates (the shot detection service). */
    public static ReportListener listener;

    private final int _sampleRate;
    private final SharedPreferences _prefs;
    private PowerDomainShotDetector _powerDomainDetector;
    /**
     * The count of reported candidates, so the first candidate gets ID 1.
     */
    private long _candidates;
    /**
     * The newest latency the detector has run over. It starts at -1, so a restart before the first
     * run keeps everything.
     */
    private long _scanned = -1;
    /**
     * volatile because it is set where preference changes are delivered and read in Detect.
     */
    private volatile boolean _settingsChanged;

    public TriggerManager2(int sampleRate, SharedPreferences prefs) {
        _sampleRate = sampleRate;
        _prefs = prefs;
        _powerDomainDetector = new PowerDomainShotDetector(sampleRate, prefs);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /** The keys that the detector and its validators read. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Matches keys by prefix. Other keys, and a null key, are ignored.
        if (key != null && (key.startsWith("pd") || key.startsWith("pD_TD")
                || key.startsWith("avgValidator") || key.startsWith("enableAverageValidator"))) {
            _settingsChanged = true;
        }
    }

    public void Detect() {
        if (!_prefs.getBoolean("enablePowerDomainSettings", false)) {
            return;
        }
        if (_settingsChanged) {
            // a new detector scans from latency 0, like the one built with the buffer
            _settingsChanged = false;
            // Keeps only samples the old detector hasn't scanned. With _scanned at 9999, latencies
            // from 10000 on are kept and renumbered from 0, or the buffer restarts empty if
            // everything was scanned. Whatever the old detector held is discarded.
            AudioBuffer3.getInstance().Restart(_scanned + 1);
            _powerDomainDetector = new PowerDomainShotDetector(_sampleRate, _prefs);
        }
        _powerDomainDetector.Detect();
        // Recorded so that a restart resumes after the samples this detector has seen.
        _scanned = AudioBuffer3.getInstance().getNewestLatency();
        ShotDetectionReport report = _powerDomainDetector.FinishCandidate();
        if (report != null) {
            // Numbered per instance, so rebuilding the detector doesn't reset the count.
            report._candidateID = ++_candidates;
            report._sampleRate = _sampleRate;
            // The start time of the current buffer, which Restart resets to the moment of the
            // restart.
            report._startOfRecordingTime = AudioBuffer3.getInstance().getStartTime();
            if (listener != null) {
                listener.onReport(report);
            }
        }
    }
}
