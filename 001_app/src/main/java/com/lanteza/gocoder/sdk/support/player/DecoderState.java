/*
 * Lists decoder playback states, and each constant stores its own label string.
 */
package com.lanteza.gocoder.sdk.support.player;

public enum DecoderState {
	IDLE("IDLE"),
	CONNECTING("CONNECTING"),
	BUFFERRING("BUFFERRING"),
	STOPPING("STOPPING"),
	PLAYING("PLAYING"),
	PAUSING("PAUSING");
	
	public String name;

	DecoderState(String name) {
		this.name = name;
	}
}
