/*
 * Creates a client of the player session type and disconnects it when playing stops.
 */
package com.lanteza.gocoder.sdk.support.wse;

/** A player session's client; PlayerStateMachine stops it on a decoder error. */
public class StreamPlayer extends StreamClient {
    public StreamPlayer() {
        mWOWZClient = new WOWZClient2(WOWZClient2.SESSION_TYPE_PLAYER);
    }

    public void stopPlaying() {
        // Only a call that finds the session active disconnects, and the flag is cleared in the
        // same step, so a repeated stop does nothing.
        if (mSessionActive.getAndSet(false)) {
            mWOWZClient.disconnect();
        }
    }
}
