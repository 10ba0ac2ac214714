/*
 * Whether AudioRecorder is recording; its read loop runs while the state is RECORDING.
 */
package com.talvedor.omnishotservice.audio;

public enum AudioState {
    RECORDING,
    STOPPED
}
