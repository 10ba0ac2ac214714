/*
 * Runs the shot service once from end to end under Robolectric. The synthetic shot is read and
 * judged, and each report is printed. The same signal is then recorded to a WAV file, played on
 * the shadow media player and deleted. Every outcome is printed through the report listener and
 * the AudioListener callbacks, not asserted.
 */
package com.talvedor.omnishotservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talvedor.omnishotservice.audio.AudioController;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.TriggerManager2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's example: a synthetic gunshot through the microphone into the detector, then a
 * recording of the fed signal to a WAV file and its playback. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShotServiceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Gunshots.settings(prefs);
        TriggerManager2.listener = report -> System.out.println("candidate " + report._candidateID + ": "
                + (report.IsShot() ? "shot" : "rejected " + report._failureReasons) + "; " + report._logs.toString().trim());
        AudioController.AudioListener listener = new AudioController.AudioListener() {
            @Override public void recordingLimitHit() { System.out.println("recording limit hit"); }
            @Override public void recordingComplete(boolean success) { System.out.println("recording complete, wav written: " + success); }
            @Override public void playbackFinished() { System.out.println("playback finished"); }
        };
        Gunshots.microphone(Gunshots.shot(true, 0));
        AudioController controller = new AudioController(app, "example.wav", listener, prefs);
        controller.readAudio();
        // 1.5 s covers the 1.2 s of samples; after them the microphone only gives empty reads.
        Thread.sleep(1500);
        controller.stopReading();

        // The first pass used up the microphone's bytes, so recording needs the samples installed
        // again.
        Gunshots.microphone(Gunshots.shot(true, 0));
        controller.record(false);
        Thread.sleep(500);
        controller.stopRecording();
        System.out.println("wav file: " + controller.getFile() + ", " + controller.getFile().length() + " bytes");
        // A 1200 ms clip with no preparation delay, so preparing completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        controller.setup();
        System.out.println("length " + controller.getHms());
        controller.play();
        // The shadow player only advances on the main looper; 2 s passes the end of the 1200 ms
        // clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.delete();
        System.out.println("deleted: " + !controller.getFile().exists());
    }
}
