/*
 * Keeps only a playing flag, which is volatile so that a stop on one thread is seen by isPlaying
 * on another.
 */
package com.lanteza.gocoder.sdk.api.player;

/** Where a player shows its stream; PlayerStateMachine only stops it on a decoder error. */
public class WOWZPlayerView {
    private volatile boolean playing;

    public void play() { playing = true; }
    public void stop() { playing = false; }
    public boolean isPlaying() { return playing; }
}
