package com.example.multistageshotdetector;

import android.support.v4.util.CircularArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine: wait for the magnitude to rise above the threshold, then for it to fall below,
 * take the largest sample between, then run the frequency validators. PeakConfirmed and
 * PeakRejected hold until ReArm; a PeakFound is checked again with each later chunk until the
 * validators' window around it is buffered.
 */
public class TimeDomainTrigger {
	
	private int _tdThreshold;
	private double _fdThreshold;
	private double _fdMinFreq;
	private double _fdMaxFreq;
	long posCrossingIndex;
	long negCrossingIndex;
	long _peakLatency = 0;
	protected boolean enabled = false;

	private static String Tag = "Shot_Detection";
	List<FreqDomainValidator> _validators;
	TimeDomainTriggerStatus _status = TimeDomainTriggerStatus.SearchingForPosThresholdCrossing;
	
	long _pointCounter = 0;
	String _name;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public TimeDomainTrigger(String name)
	{
		_validators = new ArrayList<FreqDomainValidator>(3);
		_name = name;
	}
	
	public void AddData(AudioBuffer largeBuffer, int startIndex)
	{
		// A disabled trigger ignores data and keeps its status.
		if (!this.enabled) return;
		switch (_status)
		{
			// Final states ignore new data until ReArm.
			case PeakConfirmed:
				break;
			case PeakRejected:
				break;
			// A rise seen in an earlier chunk continues here from startIndex.
			case SearchingForNegThresholdCrossing:
				FindNegCrossing(largeBuffer, startIndex);
				// falls through: a peak that ends here is validated as one found in a single chunk
			case PeakFound:
			case SearchingForPosThresholdCrossing:
				if (_status == TimeDomainTriggerStatus.SearchingForPosThresholdCrossing)
					FindPosCrossing(largeBuffer, startIndex);
				if (_status == TimeDomainTriggerStatus.PeakFound)
				{
					//now validate the peak in the frequency domain
					int validatorCount = _validators.size();
					// If no validator returns Valid and not all return Invalid (InsufficientData),
					// the peak stays found while the end of their window is still to come; when the
					// end is there but the start is not, it is dropped and the search starts over.
					_status = largeBuffer.LatestLatency() < _peakLatency + FreqDomainValidator.SAMPLES_AFTER_PEAK
							? TimeDomainTriggerStatus.PeakFound : TimeDomainTriggerStatus.SearchingForPosThresholdCrossing;
					if (validatorCount == 0)
					{
						_status = TimeDomainTriggerStatus.PeakConfirmed;
						Log.v(Tag, String.format("%s Peak Confirmed -  No Validators", _name));
					}else
					{
						int rejectionount = 0;
						for (int i =0; i < validatorCount; i++)
						{
							FreqDomainValidator validatior = _validators.get(i);
							ValidationStatus valStatus = validatior.ValidatePeak(largeBuffer, _peakLatency);
							// One Valid result is enough to confirm; the remaining validators
							// still run and log.
							if (valStatus == ValidationStatus.Valid)
							{
								//This one made it so we'll accept now
								_status = TimeDomainTriggerStatus.PeakConfirmed;
								Log.v(Tag, String.format("%s Peak Confirmed", _name));
							}else if (valStatus == ValidationStatus.Invalid)
							{
								rejectionount++;
							}
						}
						// Rejected only when every validator returned Invalid.
						if (_status != TimeDomainTriggerStatus.PeakConfirmed && rejectionount == validatorCount )
						{
							_status = TimeDomainTriggerStatus.PeakRejected;
							Log.v(Tag, String.format("%s Peak Rejected", _name));
						}
					}
				}
				break;
			default:
				break;
			
		}
	}
	private void FindPosCrossing(AudioBuffer largeBuffer, int startIndex)
	{
		if (_status != TimeDomainTriggerStatus.SearchingForPosThresholdCrossing)
		{
			throw new RuntimeException("Logic Error!");
		}
		CircularArray<AudioSample> lCircularArray = largeBuffer.GetCircularArray();
		
		for (int x = startIndex; x <  lCircularArray.size(); x++)
		{
			AudioSample newsample = lCircularArray.get(x);
			// Compared by magnitude, so negative swings trigger too.
			if (Math.abs(newsample.Amplitude) > _tdThreshold)
			{
				posCrossingIndex = newsample.Latency;
				
				Log.v(Tag, String.format("%s, Time Domain Threshold reached, value: %f, index: %d", _name, newsample.Amplitude, posCrossingIndex));
				_status = TimeDomainTriggerStatus.SearchingForNegThresholdCrossing;
				// The end search continues from the next sample in the same chunk.
				FindNegCrossing(largeBuffer, x+1);
				return;
			}
		}
		
	}
	private void FindNegCrossing(AudioBuffer largeBuffer, int startIndex)
	{
		if (_status != TimeDomainTriggerStatus.SearchingForNegThresholdCrossing)
		{
			throw new RuntimeException("Logic Error!");
		}
		CircularArray<AudioSample> lCircularArray = largeBuffer.GetCircularArray();
		
		for (int x = startIndex; x <  lCircularArray.size(); x++)
		{
			AudioSample newsample = lCircularArray.get(x);
			// If no sample drops below the threshold in this chunk, the status stays
			// SearchingForNegThresholdCrossing and the next AddData resumes from its own
			// startIndex.
			if (Math.abs(newsample.Amplitude) < _tdThreshold)
			{
				negCrossingIndex = newsample.Latency;
				
				Log.v(Tag, String.format("%s Peak end found, value: %f, index: %d", _name, newsample.Amplitude, negCrossingIndex));
				FindMaxPeak(largeBuffer);
				return;
			}
		}
	}
	/**
	 * Scans the whole buffer for the sample at posCrossingIndex, then keeps the largest signed
	 * amplitude up to negCrossingIndex. Comparison is by signed value, not magnitude.
	 */
	private void FindMaxPeak(AudioBuffer largeBuffer)
	{
		CircularArray<AudioSample> lCircularArray = largeBuffer.GetCircularArray();
		double maxAmp = 0.0;
		
		for (int x=0; x < lCircularArray.size();x++)
		{
			AudioSample newsample = lCircularArray.get(x);
			if (newsample.Latency == posCrossingIndex)
			{
				maxAmp = newsample.Amplitude;
				_peakLatency = newsample.Latency;
				
				while (newsample.Latency < negCrossingIndex && x < lCircularArray.size())
				{
					newsample = lCircularArray.get(x++);
					
					if (newsample.Amplitude > maxAmp)
					{
						maxAmp = newsample.Amplitude;
						_peakLatency = newsample.Latency;
					}
				}
			}
		}
		_status = TimeDomainTriggerStatus.PeakFound;	
		Log.v(Tag, String.format("%s Max Peak Found at %d", _name, _peakLatency) );
	}
	
	public void setTimeThreshold(double aThreshold)
	{
		// Converts dB to amplitude: 120 is full scale 32767, and every 20 dB lower divides by 10.
		// For example, 119.7 gives 31654 and 100 gives 3276.
		_tdThreshold =  (int) (Math.pow(10.0, (aThreshold - 120.0)/20.0)  * 32767);
	}
	
	public void AddFrequencyValidator(String name, double ampThesh, double minFreq, double maxFreq)
	{
		// The threshold is passed last to the validator constructor, unlike the order of this
		// method's parameters.
		_validators.add(new FreqDomainValidator(name, minFreq, maxFreq, ampThesh));
	}
	
	public TimeDomainTriggerStatus getTriggerStatus()
	{
		return _status;
	}

	/**
	 * Returns -1 in any other state.
	 */
	public long TriggerTime() {
		if (_status == TimeDomainTriggerStatus.PeakFound || _status == TimeDomainTriggerStatus.PeakConfirmed)
			return _peakLatency;
		else
			return -1;
	}

	/**
	 * Resets only the status. The crossing indices and _peakLatency keep their values until
	 * overwritten.
	 */
	public void ReArm()  
	{
		_status = TimeDomainTriggerStatus.SearchingForPosThresholdCrossing;
		Log.v(Tag, String.format("%s Trigger Rearmed", _name));
	}

	private double _noiseLevel;
	public void SetAGC(double noiseLevel) {
		_noiseLevel = noiseLevel;
		
	}
	


}
