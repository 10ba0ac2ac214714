/*
 * Each decoder owns one status object that starts idle, and keeps whatever callback it is given;
 * stopDecoder only resets that status to idle.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

/**
 * A decoder's state and the player's status callback for it.
 */
public abstract class MediaCodecDecoder {
    /**
     * Final and returned by reference, so callers see later state changes through the same object.
     */
    private final WOWZStatus decoderStatus = new WOWZStatus(WOWZStatus.IDLE);
    private WOWZStatusCallback callback;

    /**
     * Replaces any earlier callback; null is stored as given.
     */
    public void setPlayerStatusCallback(WOWZStatusCallback callback) {
        this.callback = callback;
    }

    public WOWZStatus getDecoderStatus() {
        return decoderStatus;
    }

    public void stopDecoder() {
        decoderStatus.setState(WOWZStatus.IDLE);
    }
}
