/*
 * Decides whether the audio between two latencies holds a quiet stretch long enough to count as a
 * trough. The constructor turns a dB threshold and a millisecond duration into an amplitude and a
 * sample count. FindTrough then scans the sub-buffer for consecutive samples below that amplitude.
 */
package com.example.multistageshotdetector;

import android.support.v4.util.CircularArray;
import android.util.Log;

public class TroughDetector
{
    private static String Tag = "Shot_Detection";

    private double _troughThreshold;
    private int _minTroughDuration;
    private double _noiseLevel;

    /**
     * For example, 60 dB gives 32767 × 10^-3 ≈ 32.8, and 5 ms at 44100 Hz truncates to 220
     * samples.
     */
    public TroughDetector(double troughThreshold, int minTroughDurationMs, int sampleFreqHz)
    {
        // dB to amplitude, as TimeDomainTrigger.setTimeThreshold: 120 is full scale 32767
        _troughThreshold = Math.pow(10.0, (troughThreshold - 120.0) / 20.0) * 32767;
        _minTroughDuration = minTroughDurationMs;

        // convert the minimum duration from milliseconds to a sample count
        _minTroughDuration = (int)(minTroughDurationMs/1000.0*sampleFreqHz);
    }

    public boolean FindTrough(AudioBuffer largeBuffer, long crackLatency, long troughLatency)
    {
        AudioBuffer interPeakBuffer = largeBuffer.GetSubBuffer(crackLatency, troughLatency);
        // A null sub-buffer is logged and treated as no trough.
        if (interPeakBuffer == null)
        {
            Log.e(Tag, "Logic error in troughDetection");
            return false;
        }

        CircularArray<AudioSample>  troughsamples = interPeakBuffer.GetCircularArray();
        int sub_threshold_count = 0;
        int maxSubTroughsamples = 0;
        for (int i = 0; i < troughsamples.size(); i++)
        {
            AudioSample sample = troughsamples.get(i);
            if (Math.abs(sample.Amplitude) < _troughThreshold)
            {
                sub_threshold_count++;
                // Returns as soon as the run reaches the minimum, so a zero minimum accepts the
                // first quiet sample while an empty buffer still returns false.
                if (sub_threshold_count >= _minTroughDuration)
                {
                    return true;
                }
                if (sub_threshold_count > maxSubTroughsamples)
                {
                    maxSubTroughsamples = sub_threshold_count;
                }
             }
            else
            {
                // A loud sample resets the run, so the quiet samples must be consecutive.
                sub_threshold_count = 0;
            }
        }
        Log.e(Tag, String.format("Trough Detector Found %d sub-threshold samples, needed %s", maxSubTroughsamples,  _minTroughDuration));

        return false;
    }

    public void SetACG(double avgLevel)
    {
        _noiseLevel = avgLevel;
    }
}
