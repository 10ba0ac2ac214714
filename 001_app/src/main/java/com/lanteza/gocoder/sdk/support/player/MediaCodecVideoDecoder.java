package com.lanteza.gocoder.sdk.support.player;

/** The player's video decoder. */
public class MediaCodecVideoDecoder extends MediaCodecDecoder {
}
