/*
 * Holds a tag type and its body bytes, with accessors for the body size and for the first two body
 * bytes as unsigned values.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.amf;

/** One FLV tag: its type (8 audio, 9 video, 18 data) and body. */
public class AMFPacket {
    private final int type;
    private final byte[] data;

    public AMFPacket(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() { return type; }
    public int getSize() { return data.length; }
    public byte[] getData() { return data; }
    /**
     * The mask maps a signed byte to 0 to 255; an empty body makes this getter and the next one
     * throw.
     */
    public int getFirstByte() { return data[0] & 0xFF; }
    public int getSecondByte() { return data[1] & 0xFF; }
}
