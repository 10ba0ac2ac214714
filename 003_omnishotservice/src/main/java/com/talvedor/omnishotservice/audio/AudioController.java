/*
 * Drives recording and playback of one audio file. Live reading goes through AudioReader and file
 * recording through AudioRecorder, each on a new thread started here, while a MediaPlayer plays
 * the saved file back. Every start of reading or recording bumps recordId, and a recording started
 * with a timeout also starts a CountDownTimer carrying that id, which timesUp acts on only while
 * the id still matches. pause saves a position that the next play resumes from, and outcomes go to
 * the AudioListener.
 */
package com.talvedor.omnishotservice.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

public class AudioController
        implements CountDownTimer.TimerListener, MediaPlayer.OnCompletionListener {
    private AudioListener listener;            // listener for recording and playback events
    private Context ctx;

    // Mic recorder for wav
    private AudioRecorder audioRecorder;
    private AudioReader audioReader;

    // How big to make the record
    public static int RECORDER_MAX_RECORD_LENGTH = 60500;

    // Recorder ID (differentiation for count down)
    private int recordId;

    /**
     * Released and replaced by setup and by play from the start, so at most one player is held at
     * a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Duration as mm:ss, set by setup, or 00:00 when the file is missing or cannot be loaded.
     */
    private String hms;
    /**
     * Position saved by pause; when above 0, play resumes from here instead of reloading the file.
     */
    private int position;
    private static final String TAG = "AudioController";

    public AudioController(Context ctx, String fileName, AudioListener listener, SharedPreferences sharedPreferences) {
        this.ctx = ctx;
        this.listener = listener;
        audioReader = new AudioReader(ctx, fileName, sharedPreferences);
        audioRecorder = new AudioRecorder(ctx, fileName, sharedPreferences);
        recordId = 0;
    }

    /**
     * Loads the saved file into a new player only to measure it. Minutes and seconds are each
     * taken modulo 60, so 75500 ms gives 01:15. Returns true on success; a missing file or any
     * error gives 00:00 and false.
     */
    public boolean setup() {
        if (audioRecorder.fileExists(audioRecorder.getFilePath(), audioRecorder.getFileName())) {
            try {
                // get length of audio if it isn't null
                FileInputStream inputStream = ctx.openFileInput(audioRecorder.getFileName());
                clearMediaPlayer();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(inputStream.getFD());
                // The caller may close the descriptor once setDataSource returns, so the stream is
                // closed before prepare.
                inputStream.close();
                mediaPlayer.prepare();

                int millis = mediaPlayer.getDuration();
                hms = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                return true;
            } catch (Throwable t) {
                Log.e(TAG, "caught: " + t, t);
            }
        }
        hms = "00:00";
        return false;
    }

    /**
     * Returns an empty string when reading started and an error text otherwise. Reading runs until
     * stopReading; no timer is started, but recordId still moves on, so any pending recording
     * timer no longer matches.
     */
    public String readAudio() {
        audioReader.createAudioRecord();
        if (audioReader.getRecorderState() == AudioRecord.STATE_INITIALIZED) {
            Thread recordingThread = new Thread(new Runnable() {
                public void run() {
                    audioReader.readAudioData();
                }
            }, TAG);
            recordingThread.start();
            recordId ++;
            return "";
        } else {
            return "Could not record audio";
        }
    }

    /**
     * Always starts the cut-off timer, as record(true) does.
     */
    public String record() {
        audioRecorder.createAudioRecord();
        if (audioRecorder.getRecorderState() == AudioRecord.STATE_INITIALIZED) {
            Thread recordingThread = new Thread(new Runnable() {
                public void run() {
                    audioRecorder.writeAudioDataToFile();
                }
            }, TAG);
            recordingThread.start();
            recordId ++;
            // start a timer to stop the recording after a certain amount of time, if it's still in progress
            new CountDownTimer(recordId, RECORDER_MAX_RECORD_LENGTH, this).start();
            return "";
        } else {
            return "Could not record audio";
        }
    }

    public String record(boolean timeout) {
        audioRecorder.createAudioRecord();
        if (audioRecorder.getRecorderState() == AudioRecord.STATE_INITIALIZED) {
            Thread recordingThread = new Thread(new Runnable() {
                public void run() {
                    audioRecorder.writeAudioDataToFile();
                }
            }, TAG);
            recordingThread.start();
            // The id is bumped before the timer is made, so the timer carries the new id and any
            // older timer is ignored by timesUp.
            recordId ++;
            if(timeout) {
                    // start a timer to stop the recording after a certain amount of time, if it's still in progress
                    new CountDownTimer(recordId, RECORDER_MAX_RECORD_LENGTH, this).start();
            }
            return "";
        } else {
            return "Could not record audio";
        }
    }

    public void stopReading() {
        audioReader.stop();
    }

    /**
     * While recording, this is a normal stop with the wav copy; otherwise it stops playback and
     * drops the saved position so the next play starts over.
     */
    public void stopRecording() {
        boolean isRecording = audioRecorder.isRecording();

        if (isRecording) {
            // handle normally (recording was in progress)
            stopRecording(false);
        } else {
            // handle playback (recording was already over)
            if (mediaPlayer != null)
                mediaPlayer.stop();
            position = 0;
        }
    }

    public String getRawFilename() {
        return audioRecorder.getRawFilename();
    }

    /**
     * Does nothing if the file is missing. A paused player resumes at its saved position;
     * otherwise a new player with the completion listener plays from the start. Errors are logged
     * and swallowed.
     */
    public void play() {
        try {
            File file = new File(audioRecorder.getFilePath() + audioRecorder.getFileName());
            if (file.exists()) {
                if (position > 0 && mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                    mediaPlayer.start();
                    position = 0;
                } else {
                    readyMediaPlayer();
                    FileInputStream inputStream = ctx.openFileInput(audioRecorder.getFileName());
                    mediaPlayer.setDataSource(inputStream.getFD());
                    inputStream.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
        }
    }

    /**
     * The position is saved only while playing, so a second pause keeps the first position.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            position = mediaPlayer.getCurrentPosition();
        }
    }

    //
    // Delete the file and clear the media player so it will not simply playback again
    //
    public void delete() {
        audioRecorder.deleteFile(audioRecorder.getFilePath(), audioRecorder.getFileName());
        clearMediaPlayer();
    }
    //
    // Implement CountDownTimer.TimerListener interface
    //
    public void timesUp(int which) {
        if (audioRecorder.isRecording() && recordId == which) {    // ignore old timers
            stopRecording(true);
        }
    }

    //
    // Implement onCompletion of a media player
    //
    public void onCompletion(MediaPlayer mp) {
        position = 0;
        listener.playbackFinished();
    }

    public String getHms() {
        return hms;
    }

    public File getFile() {
        return new File(audioRecorder.getFilePath(), audioRecorder.getFileName());
    }

    /**
     * Whole seconds rounded down with a floor of 1, so 800 ms gives 1 and 2500 ms gives 2. Without
     * a player it falls back to the record limit, 60500 / 1000 = 60.
     */
    public int getDuration() {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            if (duration <= 1000) {
                return 1;
            }
            return duration / 1000;
        }

        return RECORDER_MAX_RECORD_LENGTH / 1000;
    }

    /**
     * Never changed in this class, so whether the wav is copied depends only on limitReached.
     */
    private boolean isLooping = true;

    /**
     * A stop caused by the limit skips the copy and reports recordingLimitHit; a normal stop
     * copies the wav and passes the result to recordingComplete.
     */
    private void stopRecording(boolean limitReached) {
        audioRecorder.stopRecording();

        boolean success = false;


        if(isLooping && !limitReached) {
            success = audioRecorder.copyWavFile();
        }

        if (limitReached) {
            listener.recordingLimitHit();
        } else {
            listener.recordingComplete(success);
        }
    }

    /**
     * Releases any previous player first, then registers this object so onCompletion resets the
     * position and notifies the listener.
     */
    private void readyMediaPlayer() {
        clearMediaPlayer();
       mediaPlayer = new MediaPlayer();
       // listen for completion
        mediaPlayer.setOnCompletionListener(this);
    }

    private void clearMediaPlayer() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
    }

    public interface AudioListener {
        void recordingLimitHit();     // the recording length limit was reached
        void recordingComplete(boolean success);  // recording stopped; success tells whether the wav copy succeeded
        void playbackFinished();      // the requested playback has finished
    }
}
