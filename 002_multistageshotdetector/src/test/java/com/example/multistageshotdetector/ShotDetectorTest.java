/*
 * Robolectric tests of the multistage shot detector and its parts. Most tests build a recording
 * with Signals, push it through a fresh ShotDetector with Signals.feed, and assert on the logged
 * messages. The last three tests exercise FreqDomainValidator, STFT and AudioBuffer directly.
 * Detectors given prefs read their settings from the default shared preferences that each test
 * writes.
 */
package com.example.multistageshotdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvedor.omnishotservice.multistageShotDetector.Frequency.STFT;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShotDetectorTest {

    @Test
    public void crackThenThumpIsAShot() {
        List<String> log = Signals.feed(new ShotDetector(Signals.RATE), Signals.shot(true, 441, 0));
        assertTrue(log.contains("Shot Detected"));
        assertFalse(log.contains("Timed out searching for thump"));
    }

    @Test
    public void crackAloneTimesOutAndQuietNoiseFindsNothing() {
        List<String> log = Signals.feed(new ShotDetector(Signals.RATE), Signals.shot(false, 441, 0));
        assertTrue(log.contains("Timed out searching for thump"));
        assertFalse(log.contains("Shot Detected"));

        // One second of Gaussian noise with a standard deviation of 3000 and a fixed seed, so
        // every run sees the same samples; it must reach no threshold.
        short[] noise = new short[Signals.RATE];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (random.nextGaussian() * 3000);
        }
        log = Signals.feed(new ShotDetector(Signals.RATE), noise);
        assertTrue(log.stream().noneMatch(m -> m.contains("Threshold reached")));
    }

    @Test
    public void troughThresholdIsInDecibels() {
        // 5 ms under 119 dB (29204): a gap at 5000 is a trough, one at 31000 is none
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("minTroughDuration", 5).commit();
        assertTrue(Signals.feed(new ShotDetector(Signals.RATE, prefs), Signals.shot(true, 441, 5000)).contains("Shot Detected"));
        assertTrue(Signals.feed(new ShotDetector(Signals.RATE, prefs), Signals.shot(true, 441, 31000)).contains("No Trough Found"));
    }

    @Test
    public void storedSettingsTakeEffect() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A crack threshold of 120.5 must keep the synthetic crack from passing the time-domain
        // stage.
        prefs.edit().putFloat("crackThreshold", 120.5f).commit();
        List<String> log = Signals.feed(new ShotDetector(Signals.RATE, prefs), Signals.shot(true, 441, 0));
        assertTrue(log.stream().noneMatch(m -> m.startsWith("Crack, Time Domain Threshold reached")));
    }

    @Test
    public void aShotIsFoundWhereverTheChunksEnd() {
        short[] shot = Signals.shot(true, 441, 0);
        // The sizes include one that is not a power of two and the whole recording; the peaks must
        // land on the same samples, 1031 and 1704, whatever the chunking.
        for (int chunk : new int[] {512, 1024, 2048, 4410, shot.length}) {
            List<String> log = Signals.feed(new ShotDetector(Signals.RATE), shot, chunk);
            assertTrue(chunk + ": " + log, log.contains("Shot Detected"));
            assertTrue(log.contains("Crack Max Peak Found at 1031"));
            assertTrue(log.contains("Thump Max Peak Found at 1704"));
        }
        // a peak too near the start for the validators' window is dropped, and the search goes on
        short[] early = new short[2000 + shot.length];
        // The first 64 samples of early are copied from around the crack peak, and the full shot
        // starts at sample 2000.
        System.arraycopy(shot, 1000, early, 0, 64);
        System.arraycopy(shot, 0, early, 2000, shot.length);
        assertTrue(Signals.feed(new ShotDetector(Signals.RATE), early, 512).contains("Shot Detected"));
        // a crack of 22 kHz, which the validators reject, is no crack when the chunk ends before
        // their window does either
        java.util.Arrays.fill(shot, 1000, 1064, (short) 0);
        // Samples alternating between +32700 and -32700 repeat every 2 samples, which at 44100 Hz
        // is 22050 Hz.
        for (int i = 1000; i < 1032; i++) {
            shot[i] = (short) (i % 2 == 0 ? 32700 : -32700);
        }
        for (int chunk : new int[] {1200, shot.length}) {
            assertFalse(Signals.feed(new ShotDetector(Signals.RATE), shot, chunk).contains("Shot Detected"));
        }
    }

    @Test
    public void validatorAcceptsOnlyItsBand() {
        AudioBuffer buffer = new AudioBuffer(4096);
        short[] tone = Signals.tone(300, 32000, 4096);
        buffer.AddData(tone, tone.length);
        // A 300 Hz tone lies inside 200–400 Hz and outside 2000–4000 Hz. A peak at 4000 in a
        // 4096-sample buffer leaves too little after it for the window.
        assertEquals(ValidationStatus.Valid, new FreqDomainValidator("low", 200, 400, 18).ValidatePeak(buffer, 2000));
        assertEquals(ValidationStatus.Invalid, new FreqDomainValidator("high", 2000, 4000, 18).ValidatePeak(buffer, 2000));
        assertEquals(ValidationStatus.InsufficientData, new FreqDomainValidator("late", 200, 400, 18).ValidatePeak(buffer, 4000));
        assertEquals("Insufficient Data", ValidationStatus.InsufficientData.toString());
    }

    @Test
    public void stftFindsAToneInsideItsBandOnly() {
        STFT stft = new STFT();
        stft.feedData(Signals.tone(1000, 16384, 1024));
        stft.calculatePeak(500, 2000);
        // The tolerance is one bin, 44100/1024 ≈ 43 Hz; amplitude 16384 is half of full scale, so
        // 20·log10(0.5) ≈ -6 dB.
        assertEquals(1000, stft.maxAmpFreq, 44100.0 / 1024);
        assertEquals(-6, stft.maxAmpDB, 2);
        stft.calculatePeak(5000, 8000);
        // Outside the band only window leakage remains, well under -60 dB.
        assertTrue(stft.maxAmpDB < -60);

        STFT slow = new STFT(8000);
        // Scaling the frequency by 44100/8000 (to 5512.5) gives 8 samples per cycle, which at 8000
        // Hz is 1000 Hz; the tolerance is one bin, about 7.8 Hz.
        slow.feedData(Signals.tone(1000 * 44100.0 / 8000, 16384, 1024));
        slow.calculatePeak(500, 2000);
        assertEquals(1000, slow.maxAmpFreq, 8000.0 / 1024);
    }

    @Test
    public void subBufferNeedsBothEndsBuffered() {
        AudioBuffer buffer = new AudioBuffer(100);
        short[] ramp = new short[100];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (short) i;
        }
        buffer.AddData(ramp, ramp.length);
        // Both ends are included, so 10 to 19 gives 10 samples starting at value 10. A range past
        // the end or before the start gives null, and so does a latency of 100 on a buffer of 100,
        // which gives -1.
        AudioBuffer window = buffer.GetSubBuffer(10, 19);
        assertEquals(10, window.GetCircularArray().size());
        assertEquals(10.0, window.GetCircularArray().get(0).Amplitude, 0);
        assertNull(buffer.GetSubBuffer(90, 120));
        assertNull(buffer.GetSubBuffer(-5, 19));
        assertEquals(-1, buffer.FindIndexByLatency(100));
    }
}
