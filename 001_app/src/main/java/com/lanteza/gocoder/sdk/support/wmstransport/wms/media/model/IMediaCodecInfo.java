/*
 * Describes a codec by media type, codec id and configuration bytes, and declares how that
 * description is written to and read from a byte array at a given position.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

/** Codec information (media type, codec id, codec configuration) that can be written to bytes. */
public interface IMediaCodecInfo {
    void setType(int type);

    int getType();

    void setCodecId(int codecId);

    int getCodecId();

    void setCodecConfig(byte[] codecConfig);

    byte[] getCodecConfig();

    boolean isAudio();

    boolean isVideo();

    int serialize(byte[] data, int pos);

    int deserialize(byte[] data, int pos, int len);

    int getSerializeSize();
}
