package com.lanteza.gocoder.sdk.support.player;

/** The player's audio decoder. */
public class MediaCodecAudioDecoder extends MediaCodecDecoder {
}
