/*
 * Keeps one process-wide AudioPlayer holding two static MediaPlayers, one for ringtones and one
 * for other sounds, so the two kinds can play together. Each play call releases the previous
 * player of its kind, creates a new prepared one from a resource id or Uri and starts it. The
 * MediaController control methods delegate to the general player and log failures instead of
 * throwing.
 */
package com.talvedor.omnishotservice.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.MediaController;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    private AudioManager m_amAudioManager;

    /**
     * ringtonePlayer plays only ringtones and mediaPlayer all other audio; starting one does not stop
     * the other.
     */
    private static MediaPlayer ringtonePlayer;
    private static MediaPlayer mediaPlayer;

    private static AudioPlayer instance = null;
    private static final String TAG = "AudioPlayer";
    public AudioManager getAudioManager() {
        return m_amAudioManager;
    }

    /**
     * Created lazily on the first call; the constructor is private, so this is the only way to get
     * an instance.
     */
    public static AudioPlayer getInstance(){
        if(instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private AudioPlayer() {
    }

    /**
     * The earlier ringtone is stopped and released first, so only one ringtone player exists at a
     * time.
     */
    public void playRingtone(Context ctx, int id) {
        stopRingtone();
        // create returns a prepared player, so it is started at once. Looping is switched off
        // before starting, so the ringtone plays once.
        ringtonePlayer = MediaPlayer.create(ctx, id);
        ringtonePlayer.setLooping(false);
        ringtonePlayer.start();
        Log.d(TAG, "playing ringtone");
    }

    /**
     * stop is called only on a player that is playing or looping; reset and release follow in
     * either case, and the field is cleared so the next ringtone starts fresh. Errors are logged
     * at debug level and swallowed.
     */
    public void stopRingtone() {
        try {
            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying() || ringtonePlayer.isLooping()) {
                    ringtonePlayer.stop();
                }
                ringtonePlayer.reset();
                ringtonePlayer.release();
                ringtonePlayer = null;
                Log.d(TAG, "ringtone stopped");
            }
        } catch (Throwable t) {
            Log.d(TAG, "caught: " + t);
        }
    }

    /**
     * MediaPlayer.create returns null when it cannot create the player, so start is guarded; the
     * field then stays null until a later call succeeds.
     */
    public void playAudio(Context ctx, int id) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(ctx, id);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable t) {
            Log.e(TAG, "caught throwable: " + t, t);
        }
    }

    /**
     * Same as the resource version, but the sound comes from a Uri.
     */
    public void playAudio(Context ctx, Uri uri) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(ctx, uri);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    /**
     * The parameter hides the static field, so the player reported as prepared is the one started.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        try {
            mediaPlayer.start();
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    /**
     * The field keeps its reference after release until the next playAudio replaces it.
     */
    public void stopPlaying() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    /**
     * The MediaPlayerControl methods act only on mediaPlayer. Any failure, including having no player yet,
     * is logged and swallowed, and the getters then return 0 or false.
     */
    @Override
    public void start() {
        try {
            mediaPlayer.start();
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    @Override
    public void pause() {
        try {
            mediaPlayer.pause();
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    @Override
    public int getDuration() {
        int out = 0;
        try {
            out = mediaPlayer.getDuration();
        } catch (Throwable t) {
            Log.d(TAG, "caught: " + t, t);
        }
        return out;
    }

    @Override
    public int getCurrentPosition() {
        int out = 0;
        try {
            out = mediaPlayer.getCurrentPosition();
        } catch (Throwable t) {
            Log.d(TAG, "caught: " + t, t);
        }
        return out;
    }

    @Override
    public void seekTo(int pos) {
        try {
            mediaPlayer.seekTo(pos);
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    @Override
    public boolean isPlaying() {
        boolean out = false;
        try {
            out = mediaPlayer.isPlaying();
        } catch (Throwable t) {
            Log.d(TAG, "caught: " + t, t);
        }
        return out;
    }

    /**
     * No buffering is tracked, so this reports 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns 0 rather than the player's own session id.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
