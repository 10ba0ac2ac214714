/*
 * Builds a 1.2 s burst of 16-bit samples shaped like a gunshot and installs it as Robolectric's
 * microphone, so code under test reads it through AudioRecord. shot() makes the samples,
 * settings() writes the preferences the detector tests share, and microphone() replaces the one
 * static source before the reading starts.
 */
package com.talvedor.omnishotservice;

import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Synthetic microphone input at 44100 Hz for the tests and the example: 200 ms of silence, a
 * 1 ms crack, a 5 ms gap, a bigger 10 ms thump, then silence to past the crack-thump window.
 */
public final class Gunshots {
    public static short[] shot(boolean thump, int gapAmplitude) {
        // 44100 * 6 / 5 = 52920 samples (1.2 s). The signal starts at 8820 (200 ms), the crack
        // takes 44 samples, the gap 220 and the thump 441, so it ends by sample 9525 and the rest
        // stays zero.
        short[] out = new short[44100 * 6 / 5];
        int at = 8820;
        for (int i = 0; i < 44; i++) {
            out[at++] = (short) (i % 2 == 0 ? 20000 : -20000);
        }
        for (int i = 0; i < 220; i++) {
            // With gapAmplitude 0 the gap is silence; values outside the short range wrap in the
            // cast.
            out[at++] = (short) (i % 2 == 0 ? gapAmplitude : -gapAmplitude);
        }
        for (int i = 0; thump && i < 441; i++) {
            out[at++] = (short) (i % 2 == 0 ? 30000 : -30000);
        }
        return out;
    }

    /** Settings that let the time-domain check look for the thump 1 to 50 ms after the crack. */
    public static void settings(SharedPreferences prefs) {
        prefs.edit().putBoolean("signedin", true).putBoolean("enablePowerDomainSettings", true)
                .putFloat("pD_TDMinCrackThumpInterval", 1).putFloat("pD_TDMaxCrackThumpInterval", 50).commit();
    }

    /** The microphone gives the samples once, then nothing. */
    public static void microphone(short[] samples) {
        microphone(samples, Integer.MAX_VALUE);
    }

    /**
     * The microphone gives the samples once, at most readBytes a read, then nothing; the latch
     * opens at the first read that finds nothing left, once the reader has handled the rest.
     */
    public static CountDownLatch microphone(short[] samples, int readBytes) {
        CountDownLatch drained = new CountDownLatch(1);
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view writes through to the bytes without moving their position, so every byte
        // is still left to read.
        bytes.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Clearing the low bit keeps each read to whole samples, so size 997 gives 996
                // bytes; a readBytes of 1 always gives 0, which opens the latch with nothing read.
                int n = Math.min(Math.min(size, readBytes), bytes.remaining()) & ~1;
                if (n == 0) {
                    drained.countDown();
                    try {
                        // Pausing stops a reader that loops on empty reads from spinning.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                bytes.get(data, offset, n);
                return n;
            }
        });
        return drained;
    }
}
