/*
 * Holds a media stream's type, codec id and optional codec config bytes, and converts them to and
 * from a flat byte layout. serialize writes a format byte, then type and codecId as 4 bytes each,
 * then a 3-byte config length followed by the config bytes. deserialize reads the same layout
 * back. getSerializeSize gives the byte count serialize will write, so callers can size the buffer
 * first.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

import com.lanteza.gocoder.sdk.support.wmstransport.util.BufferUtils;

import java.util.Arrays;

/**
 * Base class for storing codec information
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * int, 4bytes
	 */
	public int type = -1;
	/**
	 * int, 4bytes
	 */
	public int codecId = -1;
	/**
	 * byte[], 3bytes (max 16MB)
	 */
	public byte[] codecConfig = null;

	/**
	 * Set only by deserialize, from the first byte read. serialize always writes 2, and deepCopy,
	 * equals and hashCode ignore this field.
	 */
	public int version = -1;

	public MediaCodecInfoBase()
	{
	}

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getType()
	{
		return this.type;
	}

	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	@Override
	public int getCodecId()
	{
		return this.codecId;
	}

	@Override
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	@Override
	public byte[] getCodecConfig()
	{
		return this.codecConfig;
	}

	/**
	 * Clones the config array so that later changes to the source array do not reach this copy.
	 * version is not copied.
	 */
	public void deepCopy(MediaCodecInfoBase info)
	{
		this.type = info.type;
		this.codecId = info.codecId;
		this.codecConfig = null;
		if (info.codecConfig != null)
		{
			this.codecConfig = new byte[info.codecConfig.length];
			System.arraycopy(info.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	@Override
	public boolean equals(Object that)
	{
		return that instanceof MediaCodecInfoBase && equals((MediaCodecInfoBase) that);
	}

	public boolean equals(MediaCodecInfoBase that)
	{
		if (that == null)
			return false;
		// Arrays.equals treats two null configs as equal.
		return this.type == that.type && this.codecId == that.codecId && Arrays.equals(this.codecConfig, that.codecConfig);
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + this.type;
		result = 31 * result + this.codecId;
		result = 31 * result + Arrays.hashCode(this.codecConfig);
		return result;
	}

	@Override
	public int serialize(byte[] data, int pos)
	{
		// serialized format version
		data[pos++] = 2;
		BufferUtils.intToByteArray(this.type, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(this.codecId, data, pos, 4);
		pos += 4;
		// A null config is written as length 0, which deserialize reads back as null. An empty
		// array reads back as null too.
		if (this.codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, data, pos, 3);
			pos += 3;
			System.arraycopy(this.codecConfig, 0, data, pos, this.codecConfig.length);
			pos += this.codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, data, pos, 3);
			pos += 3;
		}
		// Returns the position after the last byte written. For example, a 10-byte config written
		// at pos 0 gives 1+4+4+3+10=22, which matches getSerializeSize.
		return pos;
	}

	@Override
	public int deserialize(byte[] data, int pos, int len)
	{
		this.version = data[pos++];
		this.type = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		this.codecId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		if (codecConfigLen > 0)
		{
			this.codecConfig = new byte[codecConfigLen];
			System.arraycopy(data, pos, this.codecConfig, 0, codecConfigLen);
			pos += codecConfigLen;
		}
		else
			this.codecConfig = null;
		return pos;
	}

	@Override
	public int getSerializeSize()
	{
		int len = 9; // version, type, codecId
		if (this.codecConfig != null)
		{
			len += codecConfig.length;
		}

		// Adds the 3-byte length field, which is written even when the config is null.
		len += 3;

		return len;
	}

	@Override
	public boolean isAudio()
	{
		// The default type of -1 counts as neither audio nor video.
		return (this.type == 8);
	}

	@Override
	public boolean isVideo()
	{
		return (this.type == 9);
	}

	public String toCodecsStr()
	{
		return "unknown";
	}

}
