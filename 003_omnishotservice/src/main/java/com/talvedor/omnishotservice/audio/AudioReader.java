package com.talvedor.omnishotservice.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.util.Log;

import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.AudioBuffer3;
import com.talvedor.omnishotservice.multistageShotDetector.ShotDetectorOMG.TriggerManager2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Reads mic audio at 44100 Hz, mono, 16-bit. Each sample goes into the shared AudioBuffer3, the
 * shot detector runs after every read, and a noise level is kept alongside.
 */
public class AudioReader  {
    public static final String TAG = "AudioReader";
    // Variables for Recorder
    public static int RECORDER_SAMPLERATE = 44100;
    public static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static int RECORDER_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_BPP = 16;
    /**
     * Three times the platform minimum, measured in bytes, so each read yields BUFFER_SIZE / 2
     * samples.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
            RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING) * 3;
    public static boolean AGC_ENABLED = true;
    public static int AGC_TIME = 3000; //milliseconds
    public static int AGC_MANUAL = 0;

    private Context ctx;

    private AudioRecord recorder;
    private static String filePath;
    private String fileName;
    private volatile AudioState state;

    public static byte[] data;

    public static String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    private TriggerManager2 _shotDetector;

    AudioReader(Context ctx, String fileName, SharedPreferences sharedPreferences) {
        this.ctx = ctx;
        // filePath is static, so the most recently constructed reader sets it for every caller.
        this.filePath = ctx.getFilesDir() + "/";
        this.fileName = fileName;

        // The detector and the shared buffer use the same sample rate. The buffer holds 44100 * 20
        // = 882000 samples.
        _shotDetector = new TriggerManager2(RECORDER_SAMPLERATE, sharedPreferences);
        //20 seconds of samples because shots can happen close together
        AudioBuffer3.getInstance().Initialize(RECORDER_SAMPLERATE * 20);
    }

    void createAudioRecord() {
        recorder = new AudioRecord(RECORDER_SOURCE, RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE);
        // disable the automatic gain control on the recorder's session
        if (AutomaticGainControl.isAvailable()) {
            // Automatic gain is switched off so the platform does not rescale the amplitudes the
            // detector compares against thresholds.
            AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
            agc.setEnabled(false);
        }
    }

    int getRecorderState() {
        return recorder.getState();
    }

    void readAudioData() {
        //A buffer for reading data from the record stream,this is a byte buffer
        data= new byte[BUFFER_SIZE];


        int read = 0;

        try {
            state = AudioState.RECORDING;
            recorder.startRecording();

            while (state == AudioState.RECORDING) {
                read = recorder.read(data, 0, BUFFER_SIZE);
                // A read error (a negative code) or an empty read skips processing for that pass,
                // but the loop keeps running while state is RECORDING.
                if (read > 0) {
                    short[] shorts = new short[read / 2];
                    // Bytes are taken as little-endian 16-bit samples, only as many as were read.
                    ByteBuffer.wrap(data, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

                    // Every sample is stored before Detect() runs, so detection sees the data from
                    // this read.
                    for(int i = 0; i < shorts.length; i++) {
                        AudioBuffer3.getInstance().put(shorts[i]);
                    }
                        _shotDetector.Detect();

                        // At the defaults, AGC_TIME of 3000 is below the 60500 limit, so this
                        // first branch is taken.
                        if(AGC_ENABLED && AGC_TIME < AudioController.RECORDER_MAX_RECORD_LENGTH)
                            calculateNoiseLevel(shorts, AGC_TIME);
                        else if(AGC_ENABLED)
                        {
                            int samplesPerChunk = AGC_TIME/AudioController.RECORDER_MAX_RECORD_LENGTH;
                            calculateNoiseLevelFromSamples(shorts, samplesPerChunk);
                        }
                        else {
                            // With AGC off, the noise level is the fixed manual value.
                            NOISE_LEVEL = AGC_MANUAL;
                        }
                }
                Log.v(TAG, "avg noise lvl: " + NOISE_LEVEL + " dB");
            }
            // The loop exits once stop() sets STOPPED. The recorder is then released here, on the
            // reading thread.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }
            recorder.release();
        } catch (Throwable t) {
            Log.e(TAG, "caught: " + t, t);
            t.printStackTrace();
            // After a failure, the recorder is released and a fresh one is created so a later
            // start can proceed.
            recorder.release();
            createAudioRecord();

        }
    }

    public void stop()
    {
        // The state is set before stopping so the read loop ends after its current read.
        state = AudioState.STOPPED;
        recorder.stop();

    }
    public static double NOISE_LEVEL = 0.0;
    //<summary>
    //This method will receive a chunk of short data to calculate the average db level
    //</summary>
    //<param name="shorts"> data of samples to calculate the average db level</param>
    //<param name="duration"> amount of time calculate the average db level</param>
    public static void calculateNoiseLevel(short[] shorts, int duration)
    {
        double ms_per_chunk = 0;
        int chunks = 0;
        if (shorts.length == 0) {
            return;
        }
        ms_per_chunk = (double) AudioController.RECORDER_MAX_RECORD_LENGTH / shorts.length;
        // at least one sample a chunk, and no chunk longer than the data
        chunks = Math.max(1, Math.min(shorts.length, (int) (duration/ms_per_chunk)));
        short[]chunk = new short[chunks];

        for(int i = 0; i + chunks <= shorts.length; i+=chunks)
        {
            for (int j = 0; j < chunks; j++) {
                chunk[j] = shorts[i + j];
            }

            NOISE_LEVEL = calculateAverageDb(chunk);

        }
    }

    private Vector samples = new Vector();
    private static void calculateNoiseLevelFromSamples(short[]shorts, int sampelsPerShort)
    {

    }
    /**
     * Returns the mean absolute amplitude in dB relative to full scale. A full-scale mean gives 0
     * dB and a half-scale mean about -6 dB. All-zero or empty input returns 0.
     */
    public static double calculateAverageDb(short[] samples) {

        //
        // Loop over each sample:
        //
        // - Normalize the values
        // - Average their absolute values
        // - Convert the result to dB
        //
        double sumOfSamples = 0;
        double result = 0;

        for (short sample : samples) {
            double normSample = sample / 32768.0;

                sumOfSamples += Math.abs(normSample);
        }

        if(sumOfSamples > 0) {
            result = 20 * Math.log10((sumOfSamples / samples.length));
        }

        return result;
    }

    /**
     * Only logs the values. 10 * log10 of the mean square equals 20 * log10 of the RMS. An
     * all-zero input logs negative infinity for both values.
     */
    public static void calculatePeakAndRms(short[] samples) {

        double sumOfSampleSq = 0;
        double peakSample = 0;
        for (short sample : samples) {
            double normSample = sample / 32768.0;
            sumOfSampleSq += normSample * normSample;
            if (Math.abs(sample) > peakSample) {
                peakSample = Math.abs(sample);
            }
        }

        double rms = 10 * Math.log10(sumOfSampleSq / samples.length);
        double peak = 20 * Math.log10(peakSample / 32768.0);
        Log.d(TAG, "rms " + rms + ", peak: " + peak);
    }
}
