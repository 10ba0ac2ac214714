/*
 * Keeps the microphone reading into the detector only while both signedin and
 * enablePowerDomainSettings are true, and rechecks whenever either key changes. Each finished
 * candidate report is broadcast to receivers in this app's own package. onCreate registers the
 * preference listener, points TriggerManager2.listener at report, builds the AudioController, and
 * then runs update once. onDestroy unregisters and stops any reading. The reading field mirrors
 * whether the controller is reading, so update starts or stops only when the wanted state differs.
 */
package com.talvedor.omnishotservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvedor.omnishotservice.audio.AudioController;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectionReport;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.TriggerManager2;

/**
 * Reads the microphone into the shot detector while the preferences signedin and
 * enablePowerDomainSettings are both on, and sends each finished candidate to the app as
 * OMNI_EVENT OMNI_SHOT_DETECTION (status true for a shot).
 */
public class ShotDetectionService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener, AudioController.AudioListener {
    private static final String TAG = "ShotDetectionService";

    public AudioController controller;
    public boolean reading;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // This is a static hook, so report runs on whichever thread calls TriggerManager2.Detect,
        // and a later service instance replaces it.
        TriggerManager2.listener = this::report;
        controller = new AudioController(this, "shot_recording.wav", this, prefs);
        // Applies the current preferences at once, because the change listener fires only on later
        // changes.
        update(prefs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. That passes
        // through onCreate again and rereads the preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // The guard ensures stopReading is called only on a controller that was started.
        if (reading) {
            controller.stopReading();
            reading = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("signedin".equals(key) || "enablePowerDomainSettings".equals(key)) {
            update(prefs);
        }
    }

    private void update(SharedPreferences prefs) {
        // Missing keys count as false, so nothing is read until both keys have been set to true.
        boolean on = prefs.getBoolean("signedin", false) && prefs.getBoolean("enablePowerDomainSettings", false);
        if (on && !reading) {
            // An empty answer means success. Any other text is logged as the error, and reading
            // stays false, so the next change of either key tries again.
            String error = controller.readAudio();
            reading = error.isEmpty();
            Log.d(TAG, reading ? "reading the microphone" : error);
        } else if (!on && reading) {
            controller.stopReading();
            reading = false;
        }
    }

    public void report(ShotDetectionReport report) {
        Intent event = new Intent("com.HDWB.Intent.action.OMNI_EVENT");
        // setPackage limits delivery to receivers inside this app.
        event.setPackage(getPackageName());
        event.putExtra("event_name", "OMNI_SHOT_DETECTION");
        // status is true only when the report carries no failure reasons.
        event.putExtra("status", report.IsShot());
        // This is the sending time. startOfRecordingTime below is the wall-clock time of the
        // buffer's latency 0.
        event.putExtra("timestamp", System.currentTimeMillis());
        event.putExtra("CrackAmp", report._crackAmp);
        event.putExtra("ThumpAmp", report._thumpAmp);
        event.putExtra("CrackTime", report._crackTime);
        event.putExtra("ThumpTime", report._thumpTime);
        event.putExtra("PDTDCrackAmp", report._PDTDCrackAmp);
        event.putExtra("PDTDThumpAmp", report._PDTDThumpAmp);
        event.putExtra("PDTDCrackTime", report._PDTDCrackTime);
        event.putExtra("PDTDThumpTime", report._PDTDThumpTime);
        event.putExtra("sampleRate", report._sampleRate);
        event.putExtra("startOfRecordingTime", report._startOfRecordingTime);
        // The reasons are joined with "; ", which gives an empty string for a shot.
        event.putExtra("failureReasons", String.join("; ", report._failureReasons));
        event.putExtra("logs", report._logs.toString());
        event.putExtra("candidateID", report._candidateID);
        sendBroadcast(event);
    }

    /**
     * The AudioListener callbacks do nothing but log.
     */
    @Override
    public void recordingLimitHit() {
        Log.d(TAG, "recording limit hit");
    }

    @Override
    public void recordingComplete(boolean success) {
        Log.d(TAG, "recording complete: " + success);
    }

    @Override
    public void playbackFinished() {
        Log.d(TAG, "playback finished");
    }
}
