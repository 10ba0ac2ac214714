/*
 * Describes a region of a byte array by the array, its start offset and its length.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

/** A slice of a byte buffer. */
public interface IPacketFragment {
    byte[] getBuffer();

    int getLen();

    int getOffset();
}
