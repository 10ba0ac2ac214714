/*
 * Checks one frequency band of the audio around a time-domain peak. It copies 1024 samples around
 * the peak from the shared buffer, runs an STFT limited to the band, and accepts the peak when the
 * reported amplitude is small enough. TimeDomainTrigger holds several of these and calls
 * ValidatePeak again on later chunks until the window is buffered.
 */
package com.example.multistageshotdetector;

import com.talvedor.omnishotservice.multistageShotDetector.Frequency.STFT;

import android.support.v4.util.CircularArray;
import android.util.Log;

public class FreqDomainValidator {
	
	double _minFreq;
	double _maxFreq;
	double _ampThreshold;
	private final String _name;
	private static String Tag = "Shot_Detection";
	/** How far the window reaches past the peak; it is complete once that sample is buffered. */
	static final int SAMPLES_AFTER_PEAK = 511;

	
	public FreqDomainValidator(String name, double minFreq, double maxFreq, double ampThreshold)
	{
		_name = name;
		_minFreq = minFreq;
		_maxFreq = maxFreq;
		_ampThreshold = ampThreshold;
	}

	public ValidationStatus ValidatePeak(AudioBuffer largeBuffer, long peakLatency)
	{
		// 512 before, the peak itself and 511 after give exactly the 1024 samples that fill
		// lArray.
		long startLatency = (peakLatency - 512);
		long endLatency = (peakLatency + SAMPLES_AFTER_PEAK);
		AudioBuffer lAudioBuffer = largeBuffer.GetSubBuffer(startLatency, endLatency);
		if (lAudioBuffer == null)
		{
			return ValidationStatus.InsufficientData;
		}
		
		CircularArray<AudioSample> lCircularArray = lAudioBuffer.GetCircularArray();
		
		short[] lArray = new short[1024];
		for (int x = 0; x < lCircularArray.size();x++)
		{
			lArray[x] = (short) lCircularArray.get(x).Amplitude;
		}
		STFT lSTFT = new STFT();
		lSTFT.feedData(lArray);
		lSTFT.calculatePeak(_minFreq, _maxFreq);
		
		String logString  = String.format("%s Frequency analysis : Max Amp %f: Max Freq: %f", _name ,lSTFT.maxAmpDB, lSTFT.maxAmpFreq);
		Log.v(Tag, logString);		
		
		// The magnitude is compared, so with a threshold of 18 a result of -12 or 12 is Valid and
		// -20 is Invalid.
		if (Math.abs(lSTFT.maxAmpDB) < _ampThreshold)
		{
			Log.v(Tag, String.format("%s Max amp meets threshold (%f)", _name, _ampThreshold));
			return ValidationStatus.Valid;
		}else
		{
			Log.v(Tag, String.format("%s Max amp below threshold (%f)",_name,_ampThreshold));
			return ValidationStatus.Invalid;
		}
	}
	
}
