/*
 * Holds only the two receiver interfaces that the player hands stream data to; the frame and
 * sample types are plain int codes.
 */
package com.lanteza.gocoder.sdk.api.player;

/** The receivers a player session hands its frames to. */
public final class WOWZPlayerAPI {
    private WOWZPlayerAPI() {}

    /** Video frames: type 1 key frame, 2 other frame, 4 codec config. */
    public interface WZVideoStreamReceiver {
        void onVideoFrameReceived(int frameType, long pts, byte[] buffer, long offset);

        void onEnhancedSeekStart();

        void onEnhancedSeekEnd();
    }

    /** Audio samples: type 5 AAC frame, 6 codec config. */
    public interface WZAudioStreamReceiver {
        void onAudioSampleReceived(int sampleType, long pts, byte[] buffer);
    }
}
