/*
 * Turns incoming alert commands into user feedback: a toast, and, depending on the feedback mode,
 * a sound with vibration played once or repeated. onStartCommand stores the sound of the latest
 * alert in pendingSoundResId and shows a toast unless the mode is 4. Mode 1 plays that sound at
 * once. A timer started in the constructor fires every 2 seconds and replays the pending sound
 * with vibration while high-alert mode is on and the mode is 3. The preference listener registered
 * in onCreate keeps highAlertActive and feedbackMode current. When high alert ends it clears the
 * pending sound, which stops the repeats.
 */
package com.tordaro.pandemic.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.tordaro.pandemic.R;

import java.util.Timer;
import java.util.TimerTask;

public class OmniFeedbackService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Raw resource id of the latest alert's sound. 0 means there is nothing to play, and both the
     * timer task and playAlertSound skip on 0. It is written on the main thread and read on the
     * timer thread.
     */
    public int pendingSoundResId = 0;
    public Context appContext = this;
    public Timer timer;
    public TimerTask timerTask;
    public boolean highAlertActive;
    /**
     * As the code uses it, 1 plays the sound once at once, 3 repeats it during high alert, and 4
     * suppresses toasts. The preference default "2" gives toasts only.
     */
    public int feedbackMode;

    public OmniFeedbackService()
    {
        // The timer thread starts here, before onCreate loads preferences. Early ticks therefore
        // see highAlertActive false and feedbackMode 0, and play nothing.
        startTimer(2000L);
    }

    /**
     * Each call creates a new Timer, so calling it again without stopTimer leaves the earlier
     * timer running.
     */
    public void startTimer(long timeMs) {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initTimerTask();

        //schedule the timer, the TimerTask runs right away and then every timeMs milliseconds
        timer.schedule(timerTask, 0, timeMs);
    }

    public void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // All three conditions must hold. For example, with high alert on, mode 3 and a
                // panic as the last alert, the panic sound and a vibration repeat every 2 seconds.
                if((pendingSoundResId != 0) && (highAlertActive) && (feedbackMode == 3))
                {
                    MediaPlayer mp = MediaPlayer.create(appContext, pendingSoundResId);
                    // Every tick creates a new player, so each one releases itself when playback
                    // ends.
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(400);
                }
            }
        };
    }

    /**
     * "Stops" the timer.
     */
    public void stopTimer()
    {
        //stop the timer, if it's not already null
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
            // must build a new one.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        this.highAlertActive  = prefs.getBoolean("high_alert_mode_active", false);

        // The mode is stored as a string, and parseInt throws on a value that is not numeric.
        this.feedbackMode = Integer.parseInt(prefs.getString("feedbackMode", "2"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling the timer ends the repeated replay.
        stopTimer();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key.equals("high_alert_mode_active"))
        {
            highAlertActive = prefs.getBoolean("high_alert_mode_active", false);
            if(!highAlertActive) {
                // Clearing the sound stops the timer's repeats, and turning high alert on again
                // does not replay the old alert.
                pendingSoundResId = 0;
            }
        }

        if(key.equals("feedbackMode"))
        {
            feedbackMode = Integer.parseInt(prefs.getString("feedbackMode", "2"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, and the restart carries no
        // command.
        if (intent == null) return START_STICKY;

        String broadcastName = intent.getAction();
        if(broadcastName == null) return Service.START_STICKY;

        // A missing "status" extra reads as false, so man-down and shot-detection commands without
        // it are ignored below.
        boolean status = intent.getBooleanExtra("status", false);
        switch(broadcastName) {
            case "OMNI_MANDOWN":
                if(!status) return START_STICKY;
                pendingSoundResId = R.raw.man_down;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Man Down", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            case "OMNI_IMPACT":
                pendingSoundResId = R.raw.impact;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Impact", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            case "OMNI_PANIC":
                pendingSoundResId = R.raw.panic;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Panic", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            case "OMNI_SHOT_DETECTION":
                // a rejected candidate shows nothing; a detected shot as shots fired
                if(!status) return START_STICKY;
            // A shot-detection command with status true falls through to here and is handled as
            // shots fired.
            case "OMNI_SHOTS_FIRED":
                pendingSoundResId = R.raw.shots_fired;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Shots Fired", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            case "OMNI_FIRE":
                pendingSoundResId = R.raw.fire;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Fire Request Sent", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            case "OMNI_EMS":
                pendingSoundResId = R.raw.ems;
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "EMS Request Sent", Toast.LENGTH_LONG).show();
                }
                if(feedbackMode == 1) {
                    playAlertSound();
                }
                break;

            // Check-in sets no sound, so the previous pending sound stays and the timer can keep
            // replaying it.
            case "OMNI_CHECKIN":
                if(feedbackMode != 4) {
                    Toast.makeText(OmniFeedbackService.this, "Check In", Toast.LENGTH_LONG).show();
                }
                break;
        }

        return Service.START_STICKY;
    }

    /**
     * Plays whatever pendingSoundResId holds, so callers set it first, and does nothing when it is
     * 0.
     */
    public final void playAlertSound()
    {
        if(pendingSoundResId == 0) return;
        MediaPlayer mp = MediaPlayer.create(appContext, pendingSoundResId);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(400);
    }
}
