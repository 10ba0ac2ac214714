/*
 * Collects one candidate's results. Detectors fill the public fields directly and add reasons
 * through AddFailureReason, which also appends each reason as a line of _logs. TriggerManager2
 * sets the ID, sample rate and start time before passing the report on.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * What one shot candidate gave: its power-domain crack and thump, the time-domain check's values,
 * and why it was rejected (no reasons: a shot).
 */
public class ShotDetectionReport {
    public long _candidateID;
    public long _crackTime;
    public double _crackAmp;
    public long _thumpTime;
    public double _thumpAmp;
    public double _PDTDCrackAmp;
    public long _PDTDCrackTime;
    public double _PDTDThumpAmp;
    public long _PDTDThumpTime;
    public long _startOfRecordingTime;
    public long _sampleRate;
    public final List<String> _failureReasons = new ArrayList<>();
    public final StringBuilder _logs = new StringBuilder();

    public void AddFailureReason(String reason) {
        _failureReasons.add(reason);
        _logs.append(reason).append('\n');
    }

    /**
     * Any single reason marks the candidate as not a shot.
     */
    public boolean IsShot() {
        return _failureReasons.isEmpty();
    }
}
