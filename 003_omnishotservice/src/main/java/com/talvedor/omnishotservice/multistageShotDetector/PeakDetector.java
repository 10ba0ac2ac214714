/*
 * Finds peaks step by step in the shared audio buffer with a two-state threshold machine. It first
 * looks for a reading above the threshold, then for the first reading back below it, and takes the
 * loudest sample between the two as the peak. Readings always come from AudioSample.getValue in
 * the configured domain, in dB form. The status, crossing latency and resume position persist
 * across Detect calls, so a peak that spans buffer arrivals is completed later. Each call returns
 * only the peaks finished during that call, and a refractory gap is skipped after each one.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import android.util.Log;

import com.example.multistageshotdetector.TimeDomainTriggerStatus;

import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;

import java.util.ArrayList;
import java.util.List;

public class PeakDetector {
    private long _posCrossingLatency;
    private long _peakLatency;
    /**
     * Latency where the next search starts; it persists across Detect calls so scanned samples are
     * not scanned again.
     */
    private long _nextSampleToProcess = 0;
    private Domain _domain;
    private double  _threshold;
    private String TAGNAME = "Shot_Detection_";
    TimeDomainTriggerStatus _status = TimeDomainTriggerStatus.SearchingForPosThresholdCrossing;
    String _name;
    /**
     * Refractory gap in samples, converted from milliseconds in the constructor and added after
     * each peak's end crossing.
     */
    private final int _refrectoryPeriod;
    /**
     * Reused list: Detect clears and refills it, so a list returned earlier changes on the next
     * call.
     */
    List<Long> _peakTimes;

    public PeakDetector(Domain domain, double threshold, double refrectoryPeriod, String name)
    {
        _domain = domain;
        _threshold = threshold;
        _refrectoryPeriod = ScaleConverter.MillisecondsToSamples(refrectoryPeriod);
        _name = name;
        TAGNAME = TAGNAME + name;
        _peakTimes = new ArrayList<>();
    }


    /**
     * Returns the latency of the first non-null sample from startLatency on whose reading is
     * strictly above the threshold, or -1 when there is none or no sub-buffer.
     */
    private long FindPosCrossing(long startLatency)
    {
        AudioSample[] sampleArray = AudioBuffer3.getInstance().GetSubBuffer(startLatency);

        if(sampleArray == null)
            return -1;

        for(int i =0; i < sampleArray.length; i++)
        {
            AudioSample sample = sampleArray[i];
            if(sample == null)
                continue;

            double sampleReading = sample.getValue(_domain, true);

            if(sampleReading > _threshold)
            {
                Log.v(TAGNAME, String.format("%s, Threshold reached, value: %f, Latency: %d", _name, sampleReading, sample.Latency)  );
                return sample.Latency;
            }
        }
        return -1;
    }

    /**
     * Looks for the end of a peak: the first reading strictly below the threshold, so a reading
     * equal to the threshold keeps the peak open; returns -1 when none is buffered yet.
     */
    private long FindNegCrossing(long startLatency)
    {
        AudioSample[] powerArray = AudioBuffer3.getInstance().GetSubBuffer(startLatency);

        if(powerArray == null)
            return -1;

        for(int i = 0;  i < powerArray.length; i++)
        {
            AudioSample sample = powerArray[i];
            double sampleReading = sample.getValue(_domain, true);

            // Search for dropping back below the threshold.
            if(sampleReading < _threshold)
            {
                Log.v(TAGNAME, String.format("%s Peak end found, value: %f, latency: %d",_name, sampleReading, sample.Latency)  );

                return sample.Latency;
            }
        }
        return -1;
    }

    /**
     * Scans the range and keeps the first maximum, since the comparison is strict, so equal
     * readings keep the earlier latency; the seed comes from element 0, so the range must not be
     * empty.
     */
    private long FindMaxPeak(long startLatency, long endLatency)
    {
        long peakLatency = -1;
        AudioSample[] powerArray = AudioBuffer3.getInstance().GetSubBuffer(startLatency, endLatency);

        if(powerArray == null)
            return -1;

        double maxAmp = 0;
        AudioSample sample = powerArray[0];
        double sampleReading = sample.getValue(_domain,true);
        maxAmp = sampleReading;
        peakLatency = sample.Latency;
        for(int x = 1; x < powerArray.length; x++)
        {
            sample = powerArray[x];
            sampleReading = sample.getValue(_domain, true);
            if(sampleReading > maxAmp)
            {
                peakLatency = sample.Latency;
                maxAmp = sampleReading;
            }
        }

        Log.v(TAGNAME, String.format("%s Max Peak Found %f at %d",_name, maxAmp, peakLatency)  );

        return peakLatency;

    }

    /**
     * Runs until the resume point reaches the newest latency. A missing crossing stores the newest
     * latency+1 and breaks, while _status is kept, so the next call continues the same stage.
     */
    public List<Long> Detect()
    {
        _peakTimes.clear();

        long lastAvailableLatency = AudioBuffer3.getInstance().getNewestLatency();

        Log.v("BUG",String.format("%d", _nextSampleToProcess));

        while(_nextSampleToProcess < lastAvailableLatency )
        {
            if(_status == TimeDomainTriggerStatus.SearchingForPosThresholdCrossing)
            {
                // Search for threshold crossing in AudioBuffer.
                _posCrossingLatency = FindPosCrossing(_nextSampleToProcess);
                if(_posCrossingLatency == -1)
                {
                    // Wait for more buffers.
                    // record where we need to start next search.
                    _nextSampleToProcess = AudioBuffer3.getInstance().getNewestLatency() + 1;
                    break;
                }
                _nextSampleToProcess = _posCrossingLatency + 1;
                _status = TimeDomainTriggerStatus.SearchingForNegThresholdCrossing;

            }
            // Not an else: once a rising crossing is found, the falling search runs in the same
            // pass, starting just after it.
            if(_status == TimeDomainTriggerStatus.SearchingForNegThresholdCrossing)
            {
                long negCrossingLatency = FindNegCrossing(_nextSampleToProcess);
                if(negCrossingLatency == -1)
                {
                    // Wait for more buffers.
                    // record where we need to start next search.
                    _nextSampleToProcess = AudioBuffer3.getInstance().getNewestLatency() + 1;
                    break;

                }
                // Else, we found -ve crossing.

                // Search for the peak amp between our pos and neg crossing time.
                _peakLatency = FindMaxPeak(_posCrossingLatency, negCrossingLatency);

                // Update the next search location to our neg crossing point plus the refractory period.
                _nextSampleToProcess = negCrossingLatency + _refrectoryPeriod + 1;
                // For example, a falling crossing at 5000 with a 100-sample refractory period
                // resumes the search at 5101.
                _status = TimeDomainTriggerStatus.SearchingForPosThresholdCrossing;
                _peakTimes.add(_peakLatency);
            }
        }

        return _peakTimes;
    }
}
