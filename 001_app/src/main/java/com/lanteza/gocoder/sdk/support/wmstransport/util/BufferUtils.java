/*
 * Packs and unpacks unsigned big-endian values; the two methods are inverses for the same pos and
 * len.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

/** Big-endian integers of 1 to 4 bytes in byte arrays. */
public final class BufferUtils {
    private BufferUtils() {}

    public static int byteArrayToInt(byte[] data, int pos, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            // Each step shifts the total left one byte and adds the next byte, masked to 0 to 255;
            // the bytes 0x01 0x02 give 0x0102, which is 258.
            value = (value << 8) | (data[pos + i] & 0xFF);
        }
        return value;
    }

    public static void intToByteArray(int value, byte[] data, int pos, int len) {
        for (int i = len - 1; i >= 0; i--) {
            data[pos + i] = (byte) value;
            // Writing runs from the last byte back to pos, and the unsigned shift drops each byte
            // once it is written.
            value >>>= 8;
        }
    }
}
