/*
 * Records the microphone as 16-bit mono PCM at AudioReader's sample rate into a .raw file, then
 * wraps it as a WAV file. createAudioRecord must run before writeAudioDataToFile. That method
 * blocks its thread in a read loop until stopRecording flips the volatile state from another
 * thread. It releases the AudioRecord at the end, so each recording needs a new createAudioRecord.
 * copyWavFile then writes wavHeader followed by the raw bytes and removes the raw file.
 */
package com.talvedor.omnishotservice.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone (44100 Hz, mono, 16-bit) as raw PCM into the app's files folder, then
 * copies it into a WAV file (a 44-byte header before the same samples).
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = AudioReader.RECORDER_SAMPLERATE;
    /**
     * Three times the platform minimum for this format. It sizes both AudioRecord's internal
     * buffer and each read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;

    private final String filePath;
    private final String fileName;
    private AudioRecord recorder;
    /**
     * volatile so that stopRecording, called from another thread, ends the read loop.
     */
    private volatile AudioState state = AudioState.STOPPED;

    public AudioRecorder(Context ctx, String fileName, SharedPreferences sharedPreferences) {
        // Ends with "/" so file names can be appended directly.
        this.filePath = ctx.getFilesDir() + "/";
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRawFilename() {
        return filePath + fileName + ".raw";
    }

    public void createAudioRecord() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
    }

    public int getRecorderState() {
        // Needs createAudioRecord first. AudioRecord.STATE_INITIALIZED means the microphone was
        // opened.
        return recorder.getState();
    }

    public boolean isRecording() {
        return state == AudioState.RECORDING;
    }

    /** Writes what the microphone gives to the raw file until stopRecording. */
    public void writeAudioDataToFile() {
        byte[] data = new byte[BUFFER_SIZE];
        // Set before the file is opened, so isRecording reports true during start-up.
        state = AudioState.RECORDING;
        try (OutputStream raw = new FileOutputStream(getRawFilename())) {
            recorder.startRecording();
            // Runs until stopRecording. Reads that return zero or a negative error code write
            // nothing.
            while (state == AudioState.RECORDING) {
                int read = recorder.read(data, 0, data.length);
                if (read > 0) {
                    raw.write(data, 0, read);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A file that won't open or a recorder that won't start ends the recording and marks
            // it stopped.
            Log.e(TAG, "caught: " + e, e);
            state = AudioState.STOPPED;
        } finally {
            // Runs on every path, so a finished AudioRecord is never reused.
            recorder.release();
        }
    }

    public void stopRecording() {
        state = AudioState.STOPPED;
    }

    /** Copies the raw recording into the WAV file and deletes the raw one. */
    public boolean copyWavFile() {
        File raw = new File(getRawFilename());
        // The WAV file takes the raw file's name without the ".raw" suffix.
        try (InputStream in = new FileInputStream(raw); OutputStream out = new FileOutputStream(filePath + fileName)) {
            // The header comes first and is built from the raw length. For example, one second
            // (88200 bytes) gives a RIFF size of 88236.
            out.write(wavHeader(raw.length()));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "caught: " + e, e);
            return false;
        }
        // Success also needs the raw file to be removed. A failed delete answers false even though
        // the WAV was written.
        return raw.delete();
    }

    /** The 44-byte RIFF header of a 16-bit mono PCM WAV file holding dataLength bytes of samples. */
    static byte[] wavHeader(long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        header.put("RIFF".getBytes()).putInt((int) (dataLength + 36)).put("WAVE".getBytes());
        // A 16-byte fmt chunk giving format 1 (PCM) and 1 channel.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is the sample rate times 2 bytes (88200), block align is 2, and there are 16
        // bits per sample.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }

    public boolean fileExists(String path, String name) {
        return new File(path, name).exists();
    }

    public boolean deleteFile(String path, String name) {
        return new File(path, name).delete();
    }
}
