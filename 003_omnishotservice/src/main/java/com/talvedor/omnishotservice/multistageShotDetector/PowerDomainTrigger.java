/*
 * Finds power-domain peaks and applies frequency checks to them. setThreshold must run before
 * Detect, because it builds the PeakDetector. Peaks from PeakDetector wait in _pending, and each
 * Detect walks that queue, dropping peaks that come before the start or that a validator rejects.
 * _resumeFrom and _resumeAt remember a search that found nothing, so a retry starting just past
 * the newest sample keeps the older start.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import com.example.multistageshotdetector.ValidationStatus;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Power-domain peaks over a threshold (through a PeakDetector), less those that a frequency
 * disqualifier rejects.
 */
public class PowerDomainTrigger {
    private final String _name;
    private PeakDetector _detector;
    private final List<FreqDomainDisqualfier> _validators = new ArrayList<>();
    /**
     * Peaks returned by PeakDetector but not yet dropped, oldest first.
     */
    private final LinkedList<Long> _pending = new LinkedList<>();
    private long _resumeFrom;
    /**
     * Long.MIN_VALUE means there is no search to resume.
     */
    private long _resumeAt = Long.MIN_VALUE;

    public PowerDomainTrigger(String name) {
        _name = name;
    }

    public void setThreshold(double threshold) {
        _detector = new PeakDetector(Domain.Power, threshold, 1.0, _name);
    }

    public void AddFrequencyValidator(String name, double ampThreshold, double minFreq, double maxFreq) {
        _validators.add(new FreqDomainDisqualfier(name, minFreq, maxFreq, ampThreshold, ScaleConverter.SAMPLE_RATE));
    }

    /**
     * The latency of the next qualifying peak at or after startLatency, or -1 when none is
     * buffered yet. The peak stays available to a later call until one starts past it. A caller
     * that answers -1 by moving its start past the newest sample continues the same search, so a
     * peak still in progress then is judged against the earlier start.
     */
    public long Detect(long startLatency) {
        // For example, a search from 500 fails while the newest latency is 999, so _resumeAt
        // becomes 1000. A next call with 1000 then searches again from 500.
        if (startLatency == _resumeAt) {
            startLatency = _resumeFrom;
        }
        _resumeFrom = startLatency;
        _resumeAt = AudioBuffer3.getInstance().getNewestLatency() + 1;
        _pending.addAll(_detector.Detect());
        while (!_pending.isEmpty()) {
            long peak = _pending.getFirst();
            boolean disqualified = false;
            for (FreqDomainDisqualfier validator : _validators) {
                ValidationStatus status = validator.ValidatePeak(peak);
                // A candidate whose frequency data isn't buffered yet ends the call and stays
                // queued for the next one. Peaks before the start are dropped whatever their
                // status.
                if (status == ValidationStatus.InsufficientData && peak >= startLatency) {
                    return -1;
                }
                // Every validator is consulted, and any single Invalid disqualifies the peak.
                disqualified |= status == ValidationStatus.Invalid;
            }
            if (peak >= startLatency && !disqualified) {
                // On a find, the next call starts a new search. The peak stays at the head of the
                // queue, so a call with the same start finds it again.
                _resumeAt = Long.MIN_VALUE;
                return peak;
            }
            // Reached for a peak that comes before the start or that was disqualified.
            _pending.removeFirst();
        }
        return -1;
    }
}
