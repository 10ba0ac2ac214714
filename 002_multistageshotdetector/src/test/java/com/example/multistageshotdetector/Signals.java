/*
 * Builds synthetic 16-bit recordings and feeds them to a ShotDetector in chunks, then collects
 * what it logged under the Shot_Detection tag. shot lays out a crack, a gap and an optional thump
 * with crest, and tone makes a plain sine. feed clears ShadowLog before it feeds, so the list it
 * returns holds only the logs of one recording.
 */
package com.example.multistageshotdetector;

import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Synthetic recordings at 44100 Hz for the example and the tests, and a way to feed them.
 */
final class Signals {
    static final int RATE = 44100;

    /**
     * A sharp crack (a 64-sample crest) at sample 1000, then gapSamples of a square wave of
     * gapAmplitude, then, when thump is set, a louder low thump (a 400-sample crest), then 600 ms
     * of silence.
     */
    static short[] shot(boolean thump, int gapSamples, int gapAmplitude) {
        // The total is 1000 lead-in, 64 crack, the gap, 400 slots for the thump (left zero when
        // thump is off) and 26460 samples (600 ms) of silence.
        short[] out = new short[1000 + 64 + gapSamples + 400 + RATE * 6 / 10];
        int at = 1000;
        at = crest(out, at, 64);
        for (int i = 0; i < gapSamples; i++) {
            // Alternating signs give a square wave at half the sample rate. A gapAmplitude of 0
            // makes the gap silent.
            out[at++] = (short) (i % 2 == 0 ? gapAmplitude : -gapAmplitude);
        }
        if (thump) {
            crest(out, at, 400);
        }
        return out;
    }

    private static int crest(short[] out, int at, int length) {
        for (int i = 0; i < length; i++) {
            // Half a sine period spread over length samples, shifted by half a sample so that
            // neither end is zero. The peak lies near the middle, just under 32700.
            out[at + i] = (short) (32700 * Math.sin(Math.PI * (i + 0.5) / length));
        }
        return at + length;
    }

    static short[] tone(double hz, double amplitude, int length) {
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            out[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        return out;
    }

    /** Feeds the recording in 100 ms chunks and returns what the detector logged. */
    static List<String> feed(ShotDetector detector, short[] recording) {
        return feed(detector, recording, RATE / 10);
    }

    static List<String> feed(ShotDetector detector, short[] recording, int chunkLength) {
        ShadowLog.clear();
        for (int at = 0; at < recording.length; at += chunkLength) {
            // The last chunk may be shorter. For example, 30000 samples in 4410-sample chunks give
            // six full chunks and one of 3540.
            short[] chunk = Arrays.copyOfRange(recording, at, Math.min(recording.length, at + chunkLength));
            detector.AddData(chunk, chunk.length);
        }
        return ShadowLog.getLogsForTag("Shot_Detection").stream().map(l -> l.msg).toList();
    }
}
