/*
 * Checks the shot detector and its audio parts under Robolectric. detect() puts every sample into
 * the AudioBuffer3 singleton and calls Detect once, while listen() serves the samples through
 * Gunshots' microphone to an AudioController reader and waits until they run out. Both write the
 * same preferences and replace the static TriggerManager2.listener with a fresh list, and
 * latencies() turns the reports into strings so the two paths can be compared.
 */
package com.talvedor.omnishotservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvedor.omnishotservice.audio.AudioController;
import com.talvedor.omnishotservice.multistageShotDetector.AudioSample;
import com.talvedor.omnishotservice.multistageShotDetector.Domain;
import com.talvedor.omnishotservice.multistageShotDetector.ScaleConverter;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.TriggerManager2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShotServiceTest {

    /** The reports for the recording put into the buffer whole, with one Detect after it. */
    private List<ShotDetectionReport> detect(short[] samples) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Gunshots.settings(prefs);
        List<ShotDetectionReport> reports = new ArrayList<>();
        TriggerManager2.listener = reports::add;
        TriggerManager2 manager = new TriggerManager2(44100, prefs);
        // 20 s of room, far more than the 52920-sample shot, so no sample is overwritten before
        // Detect.
        AudioBuffer3.getInstance().Initialize(44100 * 20);
        for (short sample : samples) {
            AudioBuffer3.getInstance().put(sample);
        }
        manager.Detect();
        return reports;
    }

    /** The reports for the recording read from the microphone, at most readSamples a read. */
    private List<ShotDetectionReport> listen(short[] samples, int readSamples) throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Gunshots.settings(prefs);
        // Reports are added on the reading thread and read here afterwards, so the list must take
        // writes from another thread.
        List<ShotDetectionReport> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
        TriggerManager2.listener = reports::add;
        java.util.concurrent.CountDownLatch drained = Gunshots.microphone(samples, readSamples * 2);
        AudioController controller = new AudioController(RuntimeEnvironment.getApplication(), "test.wav", null, prefs);
        assertEquals("", controller.readAudio());
        // The latch opens once every sample has been read and the reader has come back for more; a
        // false result after 20 s fails the test.
        assertTrue(drained.await(20, java.util.concurrent.TimeUnit.SECONDS));
        controller.stopReading();
        return reports;
    }

    private static String latencies(List<ShotDetectionReport> reports) {
        // Gives the verdict and the crack and thump times of each report in order, so equal
        // strings mean both paths found the same candidates at the same places.
        return reports.stream().map(r -> (r.IsShot() ? "shot " : "rejected ") + r._crackTime + "-" + r._thumpTime)
                .collect(java.util.stream.Collectors.joining(", "));
    }

    @Test
    public void crackThenBiggerThumpIsAShotWhereverTheReadsEnd() throws Exception {
        short[] shot = Gunshots.shot(true, 0);
        List<ShotDetectionReport> whole = detect(shot);
        assertEquals(1, whole.size());
        ShotDetectionReport report = whole.get(0);
        assertEquals(String.join(";", report._failureReasons), true, report.IsShot());
        assertTrue(report._thumpAmp > report._crackAmp);
        // At 44 samples a millisecond, 44 * 5 = 220 is the length of the gap; the thump begins 264
        // samples after the crack starts.
        assertTrue(report._thumpTime - report._crackTime > 44 * 5);
        assertTrue(report._PDTDThumpTime > report._PDTDCrackTime);
        // 998 bytes; a phone's usual buffer; reads ending after the thump's start, inside its
        // power window and inside the crack; Robolectric's microphone buffer
        for (int read : new int[] {499, 5292, 9000, 9200, 8840, 33075}) {
            assertEquals("reads of " + read, latencies(whole), latencies(listen(shot, read)));
        }
    }

    @Test
    public void twoGunshotsAreTwoShots() throws Exception {
        short[] shot = Gunshots.shot(true, 0);
        // 48510 samples (1.1 s) plus one shot: the second copy lands at 48510, so the cracks fall
        // at 8820 and 57330. The copy only overwrites zeros, since the first shot ends by 9525.
        short[] two = java.util.Arrays.copyOf(shot, 44100 * 11 / 10 + shot.length);
        System.arraycopy(shot, 0, two, 44100 * 11 / 10, shot.length);
        List<ShotDetectionReport> reports = listen(two, 33075);
        assertEquals(latencies(reports), 2, reports.stream().filter(ShotDetectionReport::IsShot).count());
    }

    @Test
    public void crackAloneOrNoTroughIsRejectedWithItsReason() {
        List<ShotDetectionReport> reports = detect(Gunshots.shot(false, 0));
        assertEquals(List.of("PD no thump"), reports.get(0)._failureReasons);
        // the 5 ms gap is shorter than troughs of 10 ms
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("pdMinTroughDuration", 10).putFloat("pD_TDMinTroughDuration", 10).commit();
        reports = detect(Gunshots.shot(true, 0));
        assertTrue(reports.get(0)._failureReasons.contains("PD no trough"));
        // 220 is the gap in samples, and 441 is 10 ms at 44100 Hz.
        assertTrue(reports.get(0)._failureReasons.contains("PDTD trough 220 of 441"));
    }

    @Test
    public void scaleConversionsUndoEachOther() {
        for (int ad : new int[] {1, 100, 1466, 20000, 32767}) {
            assertEquals(ad, ScaleConverter.DBToADTime(ScaleConverter.ADToDBTime(ad)));
        }
        assertEquals(140.0, ScaleConverter.ADToDBTime(32767), 1e-9);
        // One millisecond is 44.1 samples, truncated to 44, while 750 ms is exactly 33075.
        assertEquals(44, ScaleConverter.MillisecondsToSamples(1));
        assertEquals(33075, ScaleConverter.MillisecondsToSamples(750));
    }

    @Test
    public void bufferKeepsTheNewestSamplesWithTheirLatencies() {
        AudioBuffer3 buffer = AudioBuffer3.getInstance();
        buffer.Initialize(100);
        assertEquals(-1, buffer.getNewestLatency());
        for (int i = 0; i < 150; i++) {
            buffer.put((short) (i < 140 ? 0 : 32767));
        }
        // Each put takes the next latency, so 150 puts end at 149, and a capacity of 100 keeps
        // latencies 50 to 149.
        assertEquals(149, buffer.getNewestLatency());
        // Ranges are inclusive. Latency 49 has been overwritten and 150 is not yet written, so a
        // range that reaches either one gives null.
        assertNull(buffer.GetSubBuffer(49, 60));
        AudioSample[] window = buffer.GetSubBuffer(50, 59);
        assertEquals(10, window.length);
        assertEquals(50, window[0].Latency);
        assertNull(buffer.GetSubBuffer(140, 150));
        assertEquals(140.0, buffer.getValueAtLatency(Domain.Time, 149), 1e-9);
        // ten full-scale samples in a 44-sample power window: 10/44 of the power
        assertEquals(140 + 10 * Math.log10(10 / 44.0), buffer.getValueAtLatency(Domain.Power, 149), 1e-9);
        // Latency 20 is older than the 100 kept samples and gives 0.0.
        assertEquals(0.0, buffer.getValueAtLatency(Domain.Power, 20), 0);
    }

    @Test
    public void recordingBecomesAWavFile() throws Exception {
        short[] samples = {1, -2, 3, -4, 5};
        Gunshots.microphone(samples);
        com.talvedor.omnishotservice.audio.AudioRecorder recorder =
                new com.talvedor.omnishotservice.audio.AudioRecorder(RuntimeEnvironment.getApplication(), "test.wav", null);
        recorder.createAudioRecord();
        // Writing runs on its own thread until stopRecording; the 200 ms pause gives it time to
        // read all five samples.
        Thread writing = new Thread(recorder::writeAudioDataToFile);
        writing.start();
        Thread.sleep(200);
        recorder.stopRecording();
        writing.join();
        assertTrue(recorder.copyWavFile());
        byte[] wav = java.nio.file.Files.readAllBytes(new java.io.File(recorder.getFilePath(), "test.wav").toPath());
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // This is the 44-byte PCM header. The RIFF size is 36 plus the 10 data bytes of five
        // 16-bit samples, and offsets 20, 22, 24 and 34 hold format 1, one channel, 44100 Hz and
        // 16 bits.
        assertEquals(36 + 10, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(10, header.getInt(40));
        // Samples are stored little-endian, so -2 (0xFFFE) becomes the bytes -2, -1.
        assertArrayEquals(new byte[] {1, 0, -2, -1, 3, 0, -4, -1, 5, 0}, java.util.Arrays.copyOfRange(wav, 44, 54));
    }

    @Test
    public void aRingtoneStartsOnceAndStops() {
        // A 300 ms clip with no preparation delay, so the player can start at once.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
        List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        com.talvedor.omnishotservice.audio.AudioPlayer.getInstance().playRingtone(RuntimeEnvironment.getApplication(), 7);
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        com.talvedor.omnishotservice.audio.AudioPlayer.getInstance().stopRingtone();
        // END is the MediaPlayer state after release, so stopping also freed the player.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
