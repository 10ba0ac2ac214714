/*
 * Detects a shot as two confirmed peaks in incoming audio, a crack followed by a thump, optionally
 * with a trough between them. AddData appends each chunk to one shared large buffer and then
 * drives a state machine: the crack trigger scans new samples until it confirms or rejects a peak,
 * the thump search starts a set delay after the crack and gives up after a timeout, and a
 * confirmed thump runs the trough detector, logs the outcome and rearms both triggers. Settings
 * come from defaults or SharedPreferences and are turned into trigger objects by build.
 */
package com.example.multistageshotdetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.CircularArray;
import android.util.Log;

public class ShotDetector
{
	TimeDomainTrigger _crackTrigger;
	TimeDomainTrigger _thumpTrigger;
	TroughDetector _troughDetetctor;
	AudioBuffer _largeBuffer;
	private int _sampleRate;

	/**
	 * Trigger thresholds are on a scale where 120 means full scale; setTimeThreshold turns 119.7
	 * into an amplitude of about 31654 out of 32767.
	 */
	private double _crackThreshold	= 119.7;
	private double _crackMinFreq1 = 0.0;
	private double _crackMaxFreq1 = 200.0;
	private double _crackFreqThreshold1 = 18.0;
	private double _crackMinFreq2 = 200.0;
	private double _crackMaxFreq2 = 400.0;
	private double _crackFreqThreshold2 = 18.0;
	private double _crackMinFreq3 = 400.0;
	private double _crackMaxFreq3 = 1000.0;
	private double _crackFreqThreshold3 = 18.0;
	private double _thumpThreshold = 119.7;
	private double _thumpMinFreq1 = 0.0;
	private double _thumpMaxFreq1 = 200.0;
	private double _thumpFreqThreshold1 = 18.0;
	private double _thumpMinFreq2 = 200.0;
	private double _thumpMaxFreq2 = 400.0;
	private double _thumpFreqThreshold2 = 18.0;
	private double _thumpMinFreq3 = 400.0;
	private double _thumpMaxFreq3 = 1000.0;
	private double _thumpFreqThreshold3 = 18.0;
	private double _troughThreshold = 119.0;
	/**
	 * These intervals are in milliseconds and are converted to sample counts in build.
	 */
	private int _minTroughDuration = 1;
	private boolean _enableTroughDetection = true;
	private int _minCrackThumpInterval = 1;
	long _delayToStartTroughSearch;
	private int _maxCrackThumpInterval = 500;
	long _pointsTillTimeout;
	
	private SharedPreferences prefs;
	
	/**
	 * Also the fixed cap inside AudioBuffer.AddData. At 44100 samples per second this is 20 s.
	 */
	static int BUFFER_SIZE = 882000;
	private static String Tag = "Shot_Detection";
	
	/**
	 * Persists across AddData calls, so one chunk can hold the end of a crack search and the start
	 * of a thump search.
	 */
	ShotDetectorStatus _status = ShotDetectorStatus.SearchingForCrack;
	
	public ShotDetector(int sampleRate)
	{
		_sampleRate = sampleRate;
		Log.v(Tag,"Shot Detector Created" );
		
		_largeBuffer = new AudioBuffer(BUFFER_SIZE);
		// Runs after _sampleRate is set because the sample-count intervals depend on it.
		build();
	}

	/**
	 * Builds the triggers, their validators and the trough detector from the current settings.
	 */
	private void build()
	{
		_crackTrigger = new TimeDomainTrigger("Crack");
		_crackTrigger.setEnabled(true);
		_crackTrigger.setTimeThreshold(_crackThreshold);
		_crackTrigger.AddFrequencyValidator("crack Bin 1", _crackFreqThreshold1, _crackMinFreq1, _crackMaxFreq1);
		_crackTrigger.AddFrequencyValidator("crack Bin 2", _crackFreqThreshold2, _crackMinFreq2, _crackMaxFreq2);
		_crackTrigger.AddFrequencyValidator("crack Bin 3", _crackFreqThreshold3, _crackMinFreq3, _crackMaxFreq3);
		
		_thumpTrigger = new TimeDomainTrigger("Thump");
		_thumpTrigger.setEnabled(true);
		_thumpTrigger.setTimeThreshold(_thumpThreshold);
		_thumpTrigger.AddFrequencyValidator("trough Bin 1", _thumpFreqThreshold1, _thumpMinFreq1, _thumpMaxFreq1);
		_thumpTrigger.AddFrequencyValidator("trough Bin 2", _thumpFreqThreshold2, _thumpMinFreq2, _thumpMaxFreq2);
		_thumpTrigger.AddFrequencyValidator("trough Bin 3", _thumpFreqThreshold3, _thumpMinFreq3, _thumpMaxFreq3);
		
		// At 44100 Hz the default 1 ms delay is 44.1, truncated to 44 samples, and the 500 ms
		// timeout is 22050 samples.
		_delayToStartTroughSearch = (long)((_minCrackThumpInterval/1000.0)*_sampleRate);
		_pointsTillTimeout = (long)((_maxCrackThumpInterval/1000.0)*_sampleRate);
		_troughDetetctor = new TroughDetector(_troughThreshold, _minTroughDuration, _sampleRate);
	}
	
	public ShotDetector(Context ctx, int sampleRate)
	{
		this(sampleRate);
		// Only stores the preferences; call setSettings to use them.
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	/**
	 * Builds once with defaults and again with the stored values.
	 */
	public ShotDetector(int sampleRate, SharedPreferences shared)
	{
		this(sampleRate);
		setSettings(shared);
	}
	
	/**
	 * Stream position of the last confirmed crack peak, read by the Waiting and thump states on
	 * later calls.
	 */
	long crackTime = 0;
	public void AddData(short[] data, int count)
	{
		int sampleIndex;

		_largeBuffer.AddData(data, count);
		
		CircularArray<AudioSample> lCircularArray = _largeBuffer.GetCircularArray();
		
		// Index of the first sample of this chunk; it stays right after trimming because new
		// samples always sit at the end, provided count is no larger than BUFFER_SIZE.
		sampleIndex = lCircularArray.size() - count;

		if (_status == ShotDetectorStatus.SearchingForCrack)
		{
			_crackTrigger.AddData(_largeBuffer, sampleIndex);
			TimeDomainTriggerStatus status = _crackTrigger.getTriggerStatus();
			
			if (status == TimeDomainTriggerStatus.PeakRejected)
			{
				// A rejected crack is rearmed at once, and the rest of this chunk is not scanned
				// again.
				_crackTrigger.ReArm();
				_status = ShotDetectorStatus.SearchingForCrack;
			}else if (status == TimeDomainTriggerStatus.PeakConfirmed)
			{
				crackTime = _crackTrigger.TriggerTime();
				// Gives -1 until the sample that many positions after the crack has arrived, in
				// which case the detector waits for later chunks.
				sampleIndex = _largeBuffer.FindIndexByLatency(crackTime + _delayToStartTroughSearch);
				
				if (sampleIndex != -1)
				{
					// the thump block below searches from sampleIndex in this same call
					_status = ShotDetectorStatus.SearchingForThump;
				}else
				{
					_status = ShotDetectorStatus.Waiting;
				}
			}
		}else if (_status == ShotDetectorStatus.Waiting)
		{
			// Retried on each chunk until the delayed start position is buffered.
			sampleIndex = _largeBuffer.FindIndexByLatency(crackTime + _delayToStartTroughSearch);
			if (sampleIndex != -1)
			{
				_status = ShotDetectorStatus.SearchingForThump;
			}
			
		}
		
		if (_status == ShotDetectorStatus.SearchingForThump)
		{			
			// On entry from the crack state this starts at the delayed position; on later calls it
			// starts at the new chunk.
			_thumpTrigger.AddData(_largeBuffer, sampleIndex);
			
			TimeDomainTriggerStatus status = _thumpTrigger.getTriggerStatus();
			if (status == TimeDomainTriggerStatus.PeakConfirmed)
			{
				long thumpTime = _thumpTrigger.TriggerTime();
				boolean foundTrough = true;
				// With trough detection off, a confirmed thump always counts as a shot.
				if (_enableTroughDetection)
				{
					foundTrough = _troughDetetctor.FindTrough(_largeBuffer, crackTime, thumpTime);
				}
				// Both outcomes rearm both triggers, so a new crack is sought from the next chunk.
				_crackTrigger.ReArm();
				_thumpTrigger.ReArm();
				_status = ShotDetectorStatus.SearchingForCrack;
				if (foundTrough)
				{
					Log.e(Tag, "Shot Detected");
				}else
				{
					Log.e(Tag, "No Trough Found");
				}
			}else if (status == TimeDomainTriggerStatus.PeakRejected)
			{
				_crackTrigger.ReArm();
				_thumpTrigger.ReArm();
				_status = ShotDetectorStatus.SearchingForCrack;
			}
			
			// Timed from the crack, not from when the thump search began, e.g. 22050 samples with
			// the defaults at 44100 Hz.
			if (_largeBuffer.LatestLatency() > (crackTime + _pointsTillTimeout))
			{
				_crackTrigger.ReArm();
				_thumpTrigger.ReArm();
				_status = ShotDetectorStatus.SearchingForCrack;
				Log.v(Tag, "Timed out searching for thump");
			}
		}
	}
	
	public void setSettings(SharedPreferences shared)
	{
		// Preferences hold floats, so defaults are narrowed and values come back at float
		// precision. A missing key keeps the current value. The detector is then rebuilt with them.
		_crackThreshold = shared.getFloat("crackThreshold", (float) _crackThreshold);
		_crackMinFreq1 = shared.getFloat("crackMinFreq1", (float) _crackMinFreq1);
		_crackMaxFreq1 = shared.getFloat("crackMaxFreq1", (float) _crackMaxFreq1);
		_crackFreqThreshold1 = shared.getFloat("crackFreqThreshold1", (float) _crackFreqThreshold1);
		_crackMinFreq2 = shared.getFloat("crackMinFreq2", (float) _crackMinFreq2);
		_crackMaxFreq2 = shared.getFloat("crackMaxFreq2", (float) _crackMaxFreq2);
		_crackFreqThreshold2 = shared.getFloat("crackFreqThreshold2", (float) _crackFreqThreshold2);
		_crackMinFreq3 = shared.getFloat("crackMinFreq3", (float) _crackMinFreq3);
		_crackMaxFreq3 = shared.getFloat("crackMaxFreq3", (float) _crackMaxFreq3);
		_crackFreqThreshold3 = shared.getFloat("crackFreqThreshold3", (float) _crackFreqThreshold3);
		_thumpThreshold = shared.getFloat("thumpThreshold", (float) _thumpThreshold);
		_thumpMinFreq1 = shared.getFloat("thumpMinFreq1", (float) _thumpMinFreq1);
		_thumpMaxFreq1= shared.getFloat("thumpMaxFreq1", (float) _thumpMaxFreq1);
		_thumpFreqThreshold1= shared.getFloat("thumpFreqThreshold1", (float) _thumpFreqThreshold1);
		_thumpMinFreq2 = shared.getFloat("thumpMinFreq2", (float) _thumpMinFreq2);
		_thumpMaxFreq2 = shared.getFloat("thumpMaxFreq2", (float) _thumpMaxFreq2);
		_thumpFreqThreshold2 = shared.getFloat("thumpFreqThreshold2", (float) _thumpFreqThreshold2);
		_thumpMinFreq3 = shared.getFloat("thumpMinFreq3", (float) _thumpMinFreq3);
		_thumpMaxFreq3 = shared.getFloat("thumpMaxFreq3", (float) _thumpMaxFreq3);
		_thumpFreqThreshold3= shared.getFloat("thumpFreqThreshold3", (float) _thumpFreqThreshold3);
		_troughThreshold = shared.getFloat("troughThreshold", (float) _troughThreshold);
		_minTroughDuration = shared.getInt("minTroughDuration", _minTroughDuration);
		_enableTroughDetection = shared.getBoolean("enableTroughDetection", _enableTroughDetection);
		_minCrackThumpInterval = shared.getInt("minCrackThumpInterval", _minCrackThumpInterval);
		_maxCrackThumpInterval = shared.getInt("maxCrackThumpInterval", _maxCrackThumpInterval);
		// Replaces the trigger and trough detector objects, so their in-progress state and any
		// noise level passed to setACG are not kept; _status and crackTime are left as they were.
		build();
	}
	
	public void setACG(double noiseLevel)
	{
		_crackTrigger.SetAGC(noiseLevel);
		_thumpTrigger.SetAGC(noiseLevel);
		_troughDetetctor.SetACG(noiseLevel);
	}
}
