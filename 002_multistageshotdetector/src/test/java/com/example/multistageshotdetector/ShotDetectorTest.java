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
import org.robolectric.shadows.ShadowLog;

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
        prefs.edit().putFloat("crackThreshold", 120.5f).commit();
        List<String> log = Signals.feed(new ShotDetector(Signals.RATE, prefs), Signals.shot(true, 441, 0));
        assertTrue(log.stream().noneMatch(m -> m.startsWith("Crack, Time Domain Threshold reached")));
    }

    @Test
    public void aShotCutInsideItsThumpIsStillAShot() {
        ShotDetector detector = new ShotDetector(Signals.RATE);
        short[] shot = Signals.shot(true, 441, 0);
        // the first chunk ends inside the thump's crest
        int cut = 1000 + 64 + 441 + 200;
        ShadowLog.clear();
        detector.AddData(java.util.Arrays.copyOfRange(shot, 0, cut), cut);
        detector.AddData(java.util.Arrays.copyOfRange(shot, cut, shot.length), shot.length - cut);
        assertTrue(ShadowLog.getLogsForTag("Shot_Detection").stream().anyMatch(l -> l.msg.equals("Shot Detected")));
    }

    @Test
    public void validatorAcceptsOnlyItsBand() {
        AudioBuffer buffer = new AudioBuffer(4096);
        short[] tone = Signals.tone(300, 32000, 4096);
        buffer.AddData(tone, tone.length);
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
        assertEquals(1000, stft.maxAmpFreq, 44100.0 / 1024);
        assertEquals(-6, stft.maxAmpDB, 2);
        stft.calculatePeak(5000, 8000);
        assertTrue(stft.maxAmpDB < -60);

        STFT slow = new STFT(8000);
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
        AudioBuffer window = buffer.GetSubBuffer(10, 19);
        assertEquals(10, window.GetCircularArray().size());
        assertEquals(10.0, window.GetCircularArray().get(0).Amplitude, 0);
        assertNull(buffer.GetSubBuffer(90, 120));
        assertNull(buffer.GetSubBuffer(-5, 19));
        assertEquals(-1, buffer.FindIndexByLatency(100));
    }
}
