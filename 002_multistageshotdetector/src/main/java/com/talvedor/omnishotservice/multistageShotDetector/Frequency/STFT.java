/*
 * Turns one frame of samples into a magnitude spectrum, then reports the strongest bin inside a
 * band. feedData applies the window, runs an in-place iterative FFT and keeps the magnitudes of
 * bins 0 to n/2, along with a full-scale reference for that window. calculatePeak scans those bins
 * and converts the best one to dB. Each feedData replaces the previous spectrum, so a peak always
 * refers to the last frame fed.
 */
package com.talvedor.omnishotservice.multistageShotDetector.Frequency;

/**
 * Spectrum of one frame of 16-bit samples (Hann window, radix-2 FFT) and its strongest bin in a
 * frequency band. Levels are in dB relative to a full-scale sine, so they are 0 or below and a
 * louder band has a smaller |maxAmpDB|.
 */
public class STFT {

    private final int fs;
    /**
     * Before the first frame there are no bins: calculatePeak then gives maxAmpFreq 0 and maxAmpDB
     * of 20·log10(1e-9) = -180.
     */
    private double[] magnitude = new double[0];
    private double fullScale = 1;

    public double maxAmpDB;
    public double maxAmpFreq;

    public STFT() {
        this(44100);
    }

    public STFT(int fs) {
        this.fs = fs;
    }

    /** Takes one frame; its length must be a power of two (the callers give 1024). */
    public void feedData(short[] data) {
        int n = data.length;
        double[] re = new double[n];
        double[] im = new double[n];
        double windowSum = 0;
        for (int i = 0; i < n; i++) {
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n);
            windowSum += w;
            re[i] = data[i] * w;
        }
        fft(re, im);
        // A real input has a mirrored spectrum, so only bins 0 to n/2 are kept; a frame of 1024
        // gives 513 bins.
        magnitude = new double[n / 2 + 1];
        for (int k = 0; k < magnitude.length; k++) {
            magnitude[k] = Math.hypot(re[k], im[k]);
        }
        // A full-scale sine of amplitude 32768 peaks near 32768·Σw/2, so it reads as 0 dB; a tone
        // of 16384 reads as about -6 dB.
        fullScale = 32768.0 * windowSum / 2;
    }

    /** Sets maxAmpDB and maxAmpFreq from the strongest bin whose frequency lies in [minHz, maxHz]. */
    public void calculatePeak(double minHz, double maxHz) {
        int n = (magnitude.length - 1) * 2;
        double best = 0;
        maxAmpFreq = 0;
        for (int k = 0; k < magnitude.length; k++) {
            // For example, bin 23 of a 1024 frame at 44100 Hz is 23·44100/1024 ≈ 990.5 Hz.
            double freq = (double) k * fs / n;
            if (freq >= minHz && freq <= maxHz && magnitude[k] >= best) {
                best = magnitude[k];
                maxAmpFreq = freq;
            }
        }
        // The 1e-9 floor keeps log10 away from zero. An empty band leaves best at 0 and maxAmpFreq
        // at 0.
        maxAmpDB = 20 * Math.log10(Math.max(best, 1e-9) / fullScale);
    }

    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reordering: j is i with its bits reversed, so for n = 8, i = 1 pairs with j
        // = 4, and each pair is swapped once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly stages double len from 2 to n, each combining halves with the twiddle factor
        // e^(-2πik/len).
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double cos = Math.cos(angle * k), sin = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double bRe = re[b] * cos - im[b] * sin;
                    double bIm = re[b] * sin + im[b] * cos;
                    re[b] = re[a] - bRe; im[b] = im[a] - bIm;
                    re[a] += bRe; im[a] += bIm;
                }
            }
        }
    }
}
