/*
 * Checks a detected peak in the frequency domain. It takes a window of samples around the peak
 * latency from the shared audio buffer, runs an STFT over their amplitudes and finds the peak
 * inside the configured frequency band. The peak's dB magnitude is then compared with a threshold
 * to give Valid or Invalid.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

import com.example.multistageshotdetector.ValidationStatus;
import com.talvedor.omnishotservice.multistageShotDetector.Frequency.STFT;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;

public class FreqDomainDisqualfier {
    private final String _name;
    double _minFreq;
    double _maxFreq;
    double _ampThreshold;
    private int _sampleRate;

    public FreqDomainDisqualfier(String name, double minFreq, double maxFreq, double ampThreshold, int sampleRate)
    {
        _sampleRate = sampleRate;
        _name = name;
        _minFreq = minFreq;
        _maxFreq = maxFreq;
        _ampThreshold = ampThreshold;
    }

    public ValidationStatus ValidatePeak(long latency)
    {
        // Get The sample Buffer, a 1024 sample window centred on the peak
        long startLatency = latency - 512;
        // From latency-512 to latency+511 there are 1024 positions counting both ends, which
        // matches the 1024-entry short buffer below.
        long endLatency = latency + 511;


        AudioSample[] sampleArray = AudioBuffer3.getInstance().GetSubBuffer(startLatency,endLatency);

        // A null sub-buffer gives InsufficientData rather than Invalid.
        if(sampleArray == null)
            return ValidationStatus.InsufficientData;

        // Copy to a short[]
        short[] shortBuffer = new short[1024];
        // Amplitudes are truncated to short, and the loop runs over the returned array, so a
        // shorter sub-buffer leaves the rest of shortBuffer as zeros.
        for(int i = 0; i < sampleArray.length; i++)
            shortBuffer[i] = (short) sampleArray[i].Amplitude;

        // perform STFT
        STFT stft = new STFT(_sampleRate);
        stft.feedData(shortBuffer);

        // Look for Peak.
        stft.calculatePeak(_minFreq, _maxFreq);

        // Validate
        if(Math.abs(stft.maxAmpDB)  < _ampThreshold)
        {
            // Only the magnitude of maxAmpDB counts: with a threshold of 30, a peak of -25 dB is
            // Invalid and a peak of -40 dB is Valid.
            return ValidationStatus.Invalid;
        }

        return ValidationStatus.Valid;
    }
}
