package com.lanteza.gocoder.sdk.support.player;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

/**
 * A platform decoder (android.media.MediaCodec) whose state goes to the player's status callback.
 */
public abstract class MediaCodecDecoder {
    private final WOWZStatus decoderStatus = new WOWZStatus(WOWZStatus.IDLE);
    private WOWZStatusCallback callback;
    private MediaCodec codec;

    public void setPlayerStatusCallback(WOWZStatusCallback callback) {
        this.callback = callback;
    }

    public WOWZStatus getDecoderStatus() {
        return decoderStatus;
    }

    /** Creates and starts a decoder for the format's MIME type; a failure goes to onWZError. */
    public void startDecoder(MediaFormat format) {
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            decoderStatus.setState(WOWZStatus.RUNNING);
            if (callback != null) {
                callback.onWZStatus(decoderStatus);
            }
        } catch (Exception e) {
            decoderStatus.setError(new WOWZError(String.valueOf(e.getMessage())));
            if (callback != null) {
                callback.onWZError(decoderStatus);
            }
        }
    }

    public void stopDecoder() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        decoderStatus.setState(WOWZStatus.IDLE);
    }
}
