/*
 * One shared ring buffer that every detector reads by latency. put appends a sample and computes
 * its power from a running sum of squares over POWER_WINDOW samples. GetSubBuffer copies windows
 * out and answers null for anything no longer buffered or not yet buffered. Every public method
 * synchronizes on the single instance, so puts and reads from different threads don't interleave.
 * Initialize must run before put, because the ring starts with length 0.
 */
package com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG;

import com.talvedor.omnishotservice.multistageShotDetector.AudioSample;
import com.talvedor.omnishotservice.multistageShotDetector.Domain;
import com.talvedor.omnishotservice.multistageShotDetector.ScaleConverter;

/**
 * The shared sample buffer: the newest samples in a ring, each with its running latency (its
 * number since the buffer was initialized), its amplitude and its power, the mean square over
 * the last millisecond in dB on ScaleConverter's scale.
 */
public class AudioBuffer3 {
    /**
     * 1 ms at 44100 Hz rounds to 44 samples.
     */
    private static final int POWER_WINDOW = ScaleConverter.MillisecondsToSamples(1);
    private static final AudioBuffer3 instance = new AudioBuffer3();

    private AudioSample[] _samples = new AudioSample[0];
    /**
     * Samples put since the last Initialize; the newest latency is _count - 1.
     */
    private long _count;
    /**
     * The last POWER_WINDOW squares, indexed by latency modulo the window, so each new square
     * replaces the one from 44 samples earlier.
     */
    private final double[] _squares = new double[POWER_WINDOW];
    private double _sumOfSquares;
    private long _startTime;

    public static AudioBuffer3 getInstance() {
        return instance;
    }

    /** Empties the buffer and keeps the newest size samples from now on. */
    public synchronized void Initialize(int size) {
        _samples = new AudioSample[size];
        _count = 0;
        _sumOfSquares = 0;
        java.util.Arrays.fill(_squares, 0);
        _startTime = System.currentTimeMillis();
    }

    /** Empties the buffer as Initialize does, then puts back the samples from fromLatency on. */
    public synchronized void Restart(long fromLatency) {
        // With a 4410-sample ring and 10000 samples put, the oldest latency is 5590. Restart(8000)
        // keeps 8000–9999 and renumbers them 0–1999, while Restart(0) keeps everything from 5590.
        // A fromLatency past the newest sample yields null, and the buffer ends empty.
        AudioSample[] kept = GetSubBuffer(Math.max(fromLatency, oldestLatency()));
        Initialize(_samples.length);
        for (int i = 0; kept != null && i < kept.length; i++) {
            // Putting the samples back recomputes every power from a fresh window, so the first 43
            // readings can differ from before.
            put((short) kept[i].Amplitude);
        }
    }

    /** Wall-clock time of latency 0, in milliseconds. */
    public synchronized long getStartTime() {
        return _startTime;
    }

    public synchronized void put(short value) {
        int slot = (int) (_count % POWER_WINDOW);
        double square = (double) value * value;
        // Adds the new square and subtracts the one it overwrites, which keeps the sum current
        // without re-summing.
        _sumOfSquares += square - _squares[slot];
        _squares[slot] = square;
        // The sum is clamped at 0 against rounding. Until 44 samples exist, the divisor is the
        // count so far; for example, after 10 samples it is 10.
        double meanSquare = Math.max(0, _sumOfSquares) / Math.min(_count + 1, POWER_WINDOW);
        // A full-scale mean square gives 140 dB, and a constant value of 3277 gives about 120 dB.
        // Silence gives 0 rather than negative infinity.
        double power = meanSquare <= 0 ? 0
                : ScaleConverter.FULL_SCALE_DB + 10 * Math.log10(meanSquare / (ScaleConverter.FULL_SCALE_AD * ScaleConverter.FULL_SCALE_AD));
        // Once the ring is full, this overwrites the oldest slot.
        _samples[(int) (_count % _samples.length)] = new AudioSample(_count, value, power);
        _count++;
    }

    /** -1 while the buffer is empty. */
    public synchronized long getNewestLatency() {
        return _count - 1;
    }

    private long oldestLatency() {
        // The oldest latency still in the ring, which stays 0 until the ring fills.
        return Math.max(0, _count - _samples.length);
    }

    /** From startLatency to the newest sample; null when startLatency is not buffered. */
    public synchronized AudioSample[] GetSubBuffer(long startLatency) {
        return GetSubBuffer(startLatency, getNewestLatency());
    }

    /** From startLatency to endLatency inclusive; null unless both are buffered. */
    public synchronized AudioSample[] GetSubBuffer(long startLatency, long endLatency) {
        // Either end outside the ring, or a reversed range, gives null rather than a partial
        // window.
        if (startLatency < oldestLatency() || endLatency >= _count || startLatency > endLatency) {
            return null;
        }
        AudioSample[] window = new AudioSample[(int) (endLatency - startLatency + 1)];
        for (int i = 0; i < window.length; i++) {
            window[i] = _samples[(int) ((startLatency + i) % _samples.length)];
        }
        return window;
    }

    /** The reading at that latency (dB), 0 when it is not buffered. */
    public synchronized double getValueAtLatency(Domain domain, long latency) {
        if (latency < oldestLatency() || latency >= _count) {
            return 0;
        }
        // The reading in dB, as getValue(domain, true) gives it.
        return _samples[(int) (latency % _samples.length)].getValue(domain, true);
    }
}
