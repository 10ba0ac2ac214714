package com.talvedor.omnishotservice.multistageShotDetector;

import com.example.multistageshotdetector.ValidationStatus;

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
    private final LinkedList<Long> _pending = new LinkedList<>();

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
     * buffered yet.
     */
    public long Detect(long startLatency) {
        _pending.addAll(_detector.Detect());
        while (!_pending.isEmpty()) {
            long peak = _pending.getFirst();
            boolean disqualified = false;
            for (FreqDomainDisqualfier validator : _validators) {
                ValidationStatus status = validator.ValidatePeak(peak);
                if (status == ValidationStatus.InsufficientData && peak >= startLatency) {
                    return -1;
                }
                disqualified |= status == ValidationStatus.Invalid;
            }
            _pending.removeFirst();
            if (peak >= startLatency && !disqualified) {
                return peak;
            }
        }
        return -1;
    }
}
