/*
 * Detects shots as a crack followed by a thump in the power-domain signal of the shared audio
 * buffer. Detect advances a state machine: it finds a crack crossing, waits a minimum interval,
 * finds a thump crossing, then keeps any louder thump crossing inside the crack-to-thump window.
 * FinishCandidate runs once the buffer has passed that window, builds a report from the stored
 * crack and thump, runs the enabled trough, time-domain and average checks, and restarts the
 * search after the window. Settings must be read before Start turns them into triggers and sample
 * counts, which is the order the constructor uses.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import android.content.SharedPreferences;

import com.example.multistageshotdetector.ShotDetectorStatus;

import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;
import com.talvedor.omnishotservice.TDValidatorOMG2;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AverageValidator;

public class PowerDomainShotDetector extends ShotDetectorBase {

    private static String TAGNAME = "Shot_Detection_POWER";
    TDValidatorOMG2 _TDValidator;
    AverageValidator _AVGValidator;
    PowerDomainTroughDetector _troughDetetctor;
    /**
     * These defaults apply only when a preference key is absent; setSettings overwrites them.
     */
    private double  _crackThreshold = 113;
    private double _thumpThreshold = 108;
    /**
     * Milliseconds; Start converts this into the delay after a crack before the thump search
     * begins.
     */
    private double _minCrackThumpInterval = 0.25;
    /**
     * Milliseconds; Start converts this to _pointsTillTimeout, the length of the crack-to-thump
     * window in samples.
     */
    private int _maxCrackThumpInterval = 750;
    private double _minTroughDuration = 0.2;
    private boolean _enableTroughDetection = true;
    private double _TDCrackThreshold = 115;
    private double _TDThumpThreshold = 100;
    private double _TDTroughThreshold = 100;

    /**
     * Subtracted from the crack amplitude to give the trough level, so a crack of 115 with 3 gives
     * 112.
     */
    private double _troughRelativeThreshold = 3;

    /**
     * Each trigger has up to three frequency validators; Start attaches only the enabled ones.
     */
    private boolean _crackValidatorEnable1 = false;
    private double _crackMinFreq1 = 0;
    private double _crackMaxFreq1 = 100;
    private double _crackFreqThreshold1 = 30;


    private boolean _crackValidatorEnable2 = false;
    private double _crackMinFreq2 = 0;
    private double _crackMaxFreq2 = 100;
    private double _crackFreqThreshold2 = 30;

    private boolean _crackValidatorEnable3 = false;
    private double _crackMinFreq3 = 0;
    private double _crackMaxFreq3 = 100;
    private double _crackFreqThreshold3 = 30;


    private boolean _thumpValidatorEnable1 = false;
    private double _thumpMinFreq1 = 0;
    private double _thumpMaxFreq1 = 100;
    private double _thumpFreqThreshold1 = 30;

    private boolean _thumpValidatorEnable2 = false;
    private double _thumpMinFreq2 = 0;
    private double _thumpMaxFreq2 = 100;
    private double _thumpFreqThreshold2 = 30;

    private boolean _thumpValidatorEnable3 = false;
    private double _thumpMinFreq3 = 0;
    private double _thumpMaxFreq3 = 100;
    private double _thumpFreqThreshold3 = 30;

    private boolean _enableTDValidation = true;
    private boolean _enableAverageValidor = true;

    PowerDomainTrigger _crackTrigger;
    PowerDomainTrigger _thumpTrigger;
    /**
     * Latency of the current crack; together with _pointsTillTimeout it bounds the thump window
     * and the readiness check in FinishCandidate.
     */
    long _crackTime = 0;
    double _crackAmp = 0;

    double _pdtd_crackAmp = 0;
    /**
     * Both are in samples and are set in Start.
     */
    long _delayToStartTroughSearch;
    long _pointsTillTimeout;

    long _thumpTime = 0;
    double _thumpAmp = 0;
    double _pdtd_thumpAmp = 0;

    double _averageAmp;

    private int _sampleRate ;
    /**
     * Where the next trigger scan starts; it moves past each crossing, or to newest latency+1 when
     * nothing is found.
     */
    private long _nextScanLatency = 0;
    private SharedPreferences prefs;

    /**
     * Moves from SearchingForCrack to SearchingForThump to SearchingForBiggerThump, and
     * FinishCandidate sets it back to SearchingForCrack.
     */
    ShotDetectorStatus _status = ShotDetectorStatus.SearchingForCrack;
    /**
     * Order matters: setSettings must run before Start, because Start reads the thresholds,
     * validator flags and intervals.
     */
    public PowerDomainShotDetector(int sampleRate, SharedPreferences prefs){
        _sampleRate = sampleRate;
        setSettings(prefs);
        _TDValidator = new TDValidatorOMG2(prefs);
        _AVGValidator = new AverageValidator(prefs);
        Start();
    }

    /**
     * Each key falls back to the current field value. New values reach the triggers and sample
     * counts only when Start runs again. The maximum interval is rounded up, so 750.2 becomes 751.
     */
    public void setSettings(SharedPreferences prefs)
    {
        _crackThreshold = prefs.getFloat("pdCrackThreshold", (float) _crackThreshold);
        _thumpThreshold = prefs.getFloat("pdThumpThreshold", (float) _thumpThreshold);
        _troughRelativeThreshold = prefs.getFloat("pdTroughRelativeThreshold", (float) _troughRelativeThreshold);
        _minCrackThumpInterval = prefs.getFloat("pdMinCrackThumpInterval", (float) _minCrackThumpInterval);
        _maxCrackThumpInterval = (int)Math.ceil(prefs.getFloat("pdMaxCrackThumpInterval", _maxCrackThumpInterval));

        _minTroughDuration = prefs.getFloat("pdMinTroughDuration", (float) _minTroughDuration);
        _enableTroughDetection  = prefs.getBoolean("pdEnableTroughDetection", _enableTroughDetection);
        _TDCrackThreshold = prefs.getFloat("pD_TDCrackThreshold", (float) _TDCrackThreshold);
        _TDThumpThreshold = prefs.getFloat("pD_TDThumpThreshold", (float) _TDThumpThreshold);
        _TDTroughThreshold = prefs.getFloat("pD_TDTroughThreshold", (float) _TDTroughThreshold);

        _crackValidatorEnable1 = prefs.getBoolean("pdCrackValidatorEnable1", _crackValidatorEnable1);
        _crackMinFreq1 = prefs.getFloat("pdCrackMinFreq1", (float) _crackMinFreq1);
        _crackMaxFreq1 = prefs.getFloat("pdCrackMaxFreq1", (float) _crackMaxFreq1);
        _crackFreqThreshold1 = prefs.getFloat("pdCrackFreqThreshold1", (float) _crackFreqThreshold1);

        _crackValidatorEnable2 = prefs.getBoolean("pdCrackValidatorEnable2", _crackValidatorEnable2);
        _crackMinFreq2 = prefs.getFloat("pdCrackMinFreq2", (float) _crackMinFreq2);
        _crackMaxFreq2 = prefs.getFloat("pdCrackMaxFreq2", (float) _crackMaxFreq2);
        _crackFreqThreshold2 = prefs.getFloat("pdCrackFreqThreshold2", (float) _crackFreqThreshold2);

        _crackValidatorEnable3 = prefs.getBoolean("pdCrackValidatorEnable3", _crackValidatorEnable3);
        _crackMinFreq3 = prefs.getFloat("pdCrackMinFreq3", (float) _crackMinFreq3);
        _crackMaxFreq3 = prefs.getFloat("pdCrackMaxFreq3", (float) _crackMaxFreq3);
        _crackFreqThreshold3 = prefs.getFloat("pdCrackFreqThreshold3", (float) _crackFreqThreshold3);

        _thumpValidatorEnable1 = prefs.getBoolean("pdThumpValidatorEnable1", _thumpValidatorEnable1);
        _thumpMinFreq1 = prefs.getFloat("pdThumpMinFreq1", (float) _thumpMinFreq1);
        _thumpMaxFreq1 = prefs.getFloat("pdThumpMaxFreq1", (float) _thumpMaxFreq1);
        _thumpFreqThreshold1 = prefs.getFloat("pdThumpFreqThreshold1", (float) _thumpFreqThreshold1);

        _thumpValidatorEnable2 = prefs.getBoolean("pdThumpValidatorEnable2", _thumpValidatorEnable2);
        _thumpMinFreq2 = prefs.getFloat("pdThumpMinFreq2", (float) _thumpMinFreq2);
        _thumpMaxFreq2 = prefs.getFloat("pdThumpMaxFreq2", (float) _thumpMaxFreq2);
        _thumpFreqThreshold2 = prefs.getFloat("pdThumpFreqThreshold2", (float) _thumpFreqThreshold2);

        _thumpValidatorEnable3 = prefs.getBoolean("pdThumpValidatorEnable3", _thumpValidatorEnable3);
        _thumpMinFreq3 = prefs.getFloat("pdThumpMinFreq3", (float) _thumpMinFreq3);
        _thumpMaxFreq3 = prefs.getFloat("pdThumpMaxFreq3", (float) _thumpMaxFreq3);
        _thumpFreqThreshold3 = prefs.getFloat("pdThumpFreqThreshold3", (float) _thumpFreqThreshold3);

        _enableTDValidation = prefs.getBoolean("pD_TDEnableValidator", _enableTDValidation);
        _enableAverageValidor = prefs.getBoolean("avgValidatorEnable", _enableAverageValidor);
    }

    /**
     * Verdict of the last finished candidate; it stays the same until FinishCandidate returns
     * another report.
     */
    public boolean IsShotFound() {
        return _shotFound;
    }

    boolean _shotFound = false;

    /**
     * Once the newest sample lies past a candidate's crack-to-thump window, checks it (thump found,
     * trough, time-domain and average checks, as enabled), returns its report and searches for
     * the next crack after the window. Null while no candidate is finished.
     */
    public ShotDetectionReport FinishCandidate() {
        // Not ready while still looking for a crack or while the newest sample is inside the
        // window; a crack at 10000 with _pointsTillTimeout of 36000 waits until the newest latency
        // is above 46000.
        if (_status == ShotDetectorStatus.SearchingForCrack
                || AudioBuffer3.getInstance().getNewestLatency() <= _crackTime + _pointsTillTimeout) {
            return null;
        }
        ShotDetectionReport report = new ShotDetectionReport();
        report._crackTime = _crackTime;
        report._crackAmp = _crackAmp;
        // Still being in SearchingForThump means no thump crossing was found; a stored thump past
        // the window also counts as missing.
        if (_status == ShotDetectorStatus.SearchingForThump || _thumpTime > _crackTime + _pointsTillTimeout) {
            report.AddFailureReason("PD no thump");
        } else {
            report._thumpTime = _thumpTime;
            report._thumpAmp = _thumpAmp;
            // The trough is searched between crack and thump, below the crack amplitude minus the
            // relative threshold.
            if (_enableTroughDetection && !_troughDetetctor.FindTrough(_crackTime, _thumpTime, _crackAmp - _troughRelativeThreshold)) {
                report.AddFailureReason("PD no trough");
            }
            if (_enableTDValidation) {
                // a failed check adds its reason to the report
                _TDValidator.Validate(_crackTime, report);
            }
            if (_enableAverageValidor) {
                _AVGValidator.Validate(_crackTime, _thumpTime, report);
            }
        }
        _shotFound = report.IsShot();
        // Puts a summary line ahead of any log text the checks added.
        report._logs.insert(0, String.format(java.util.Locale.US, "crack %.1f dB at %d, thump %.1f dB at %d%n",
                _crackAmp, _crackTime, report._thumpAmp, report._thumpTime));
        _status = ShotDetectorStatus.SearchingForCrack;
        // The next crack search starts just after the window, so no crossing inside it, later
        // thumps included, ever starts a new candidate.
        _nextScanLatency = _crackTime + _pointsTillTimeout + 1;
        return report;
    }

    /**
     * Rebuilds both triggers and the trough detector from the current settings and resets scanning
     * to latency 0.
     */
    protected void Start() {
        _nextScanLatency = 0;
        _crackTrigger = new PowerDomainTrigger("Crack");
        _crackTrigger.setThreshold(_crackThreshold);
        if(_crackValidatorEnable1)
            _crackTrigger.AddFrequencyValidator("crack Bin 1", _crackFreqThreshold1, _crackMinFreq1, _crackMaxFreq1);
        if(_crackValidatorEnable2)
            _crackTrigger.AddFrequencyValidator("crack Bin 2", _crackFreqThreshold2, _crackMinFreq2, _crackMaxFreq2);
        if(_crackValidatorEnable3)
            _crackTrigger.AddFrequencyValidator("crack Bin 3", _crackFreqThreshold3, _crackMinFreq3, _crackMaxFreq3);

        _thumpTrigger = new PowerDomainTrigger("Thump");
        _thumpTrigger.setThreshold(_thumpThreshold);
        if(_thumpValidatorEnable1)
            _thumpTrigger.AddFrequencyValidator("thump Bin 1", _thumpFreqThreshold1, _thumpMinFreq1, _thumpMaxFreq1);
        if(_thumpValidatorEnable2)
            _thumpTrigger.AddFrequencyValidator("thump Bin 2", _thumpFreqThreshold2, _thumpMinFreq2, _thumpMaxFreq2);
        if(_thumpValidatorEnable3)
            _thumpTrigger.AddFrequencyValidator("thump Bin 3", _thumpFreqThreshold3, _thumpMinFreq3, _thumpMaxFreq3);


        // Both intervals are turned into sample counts here, so setSettings alone does not change
        // them.
        _delayToStartTroughSearch = ScaleConverter.MillisecondsToSamples(_minCrackThumpInterval);
        _pointsTillTimeout = ScaleConverter.MillisecondsToSamples(_maxCrackThumpInterval);
        // The trough detector keeps only the minimum duration; range and level are passed on each
        // FindTrough call.
        _troughDetetctor = new PowerDomainTroughDetector(_minTroughDuration);
    }


    /**
     * Can pass through several states in one call. A state that finds nothing stores newest
     * latency+1 and returns, so the next call resumes without scanning again.
     */
    @Override
    public void Detect() {
        if(_status == ShotDetectorStatus.SearchingForCrack)
        {
            // Search for the next Crack Threshold Crossing!
            _crackTime = _crackTrigger.Detect(_nextScanLatency);
            if (_crackTime == -1) {
                _nextScanLatency = AudioBuffer3.getInstance().getNewestLatency() + 1;
                return;
            }

            // Cache the amp value.
            _crackAmp = AudioBuffer3.getInstance().getValueAtLatency(Domain.Power, _crackTime);

            // Update out next scan start position to the point in time after where the threshold crossing occured PLUS the delay
            // before we start looking for the thump.
            _nextScanLatency = _crackTime + _delayToStartTroughSearch;
            _status = ShotDetectorStatus.SearchingForThump;
        }

        if(_status == ShotDetectorStatus.SearchingForThump)
        {
            // Search for the next Thump Threshold Crossing!
            _thumpTime = _thumpTrigger.Detect(_nextScanLatency);
            if (_thumpTime == -1) {
                _nextScanLatency = AudioBuffer3.getInstance().getNewestLatency() + 1;
                return;
            }
            // Cache the amp value.
            _thumpAmp = AudioBuffer3.getInstance().getValueAtLatency(Domain.Power, _thumpTime);

            // Update out next scan start position to the point in time after where the threshold crossing occured
            // We do not wait for a delay here, as we are searching for a "BIGGER" threshold crossing after the thump crossing.
            // See: Next State.
            _nextScanLatency = _thumpTime + 1;
            _status = ShotDetectorStatus.SearchingForBiggerThump;
        }

        // Each pass keeps the loudest thump found so far. The loop leaves only through the return
        // when no further crossing is available inside the crack-to-thump window.
        while(_status == ShotDetectorStatus.SearchingForBiggerThump)
        {
            // Search for the next Thump Threshold Crossing, this one must be _Bigger_ than the last One!
            long candidtateTime = _thumpTrigger.Detect(_nextScanLatency);
            // a peak past the crack-to-thump window is left for the next candidate
            if (candidtateTime == -1 || candidtateTime > _crackTime + _pointsTillTimeout) {
                // Status stays SearchingForBiggerThump, so later calls keep looking for louder
                // crossings until FinishCandidate closes the candidate.
                _nextScanLatency = AudioBuffer3.getInstance().getNewestLatency() + 1;
                return;
            }

            double amp = AudioBuffer3.getInstance().getValueAtLatency(Domain.Power, candidtateTime);
            // A later crossing only replaces the stored thump when it is strictly louder; an equal
            // one keeps the earlier time.
            if(amp > _thumpAmp)
            {
                // Only if the new Thump is Bigger do we update the stored values.
                _thumpAmp = amp;
                _thumpTime = candidtateTime;
            }

            // Update out next scan start position to the point in time after where the threshold crossing occured
            _nextScanLatency = candidtateTime + 1;
        }

    }

}
