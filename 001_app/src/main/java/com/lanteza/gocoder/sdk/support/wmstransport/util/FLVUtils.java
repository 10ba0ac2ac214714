/*
 * Static helpers that read fields from FLV audio and video tags and turn codec ids and frame types
 * into short labels. Most of them read only the first one or two payload bytes. Each check takes
 * either an AMFPacket, reading its type, size and first bytes, or an int header array indexed by
 * the FLV_CHUNKHEADER_* constants. Video checks need tag type 9 and audio checks need tag type 8,
 * as in FLV. Otherwise they return a neutral value: -1, false, 0 or FLV_PFRAME. No state is kept,
 * so calls may come in any order.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

import com.lanteza.gocoder.sdk.support.wmstransport.wms.amf.AMFPacket;

/**
 * This is a set of methods used for manipulating AMF Packets of FLV data, parse it and get meta information from it
 *
 */
public class FLVUtils {
	
	public static final String TAG = "FLVUtils";
	/**
	 * Bytes in an FLV tag header, per the FLV format.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Slots of the int header array read by getFrameType(int[]) and isVideoKeyFrame(int[]); there
	 * are five, 0 to 4, matching FLV_CHUNKHEADER_VALUESIZE.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	/**
	 * Frame-type values as held in the upper four bits of a video tag's first byte;
	 * frameTypeToString prints FLV_DFRAME as B, and prints FLV_UFRAME, like any unlisted value, as
	 * U.
	 */
	public static final int FLV_KFRAME = 1;
	public static final int FLV_PFRAME = 2;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_UFRAME = 0;

	public static String videoCodecToString(int codecId) {
		// Ids outside the listed cases, such as 0 or 12, keep the label UNKNOWN[id].
		String codec = "UNKNOWN["+codecId+"]";
		switch(codecId) {
			case 2:	codec = "SPARK"; break;
			case 3: codec = "SCREEN"; break;
			case 4: codec = "VP6"; break;
			case 5: codec = "VP6A"; break;
			case 6: codec = "SCREEN2"; break;
			case 7: codec = "H264"; break;
			case 8: codec = "VP8"; break;
			case 9: codec = "H263"; break;
			case 10: codec = "MPEG4"; break;
			case 11: codec = "MPEG2"; break;
			default: break;
		}
		return codec;
	}
	
	public static String frameTypeToString(int frameType) {
		String frameTypeStr = "U";
		switch(frameType)
		{
			case FLV_KFRAME:frameTypeStr = "I";break;
			case FLV_PFRAME:frameTypeStr = "P";break;
			case FLV_DFRAME:frameTypeStr = "B";break;
			default:break;
		}
		return frameTypeStr;
	}
	
	
	public static int getVideoCodec(int firstByte) {
		// The video codec id is the low four bits; a first byte of 0x17 gives 7, which is H264.
		return firstByte&0xf;
	}
	
	public static int getVideoCodec(AMFPacket packet) {
		// Returns -1 for anything but a non-empty tag of type 9.
		if (packet.getType()!=9 || packet.getSize()<1) 
			return -1;
		return getVideoCodec(packet.getFirstByte());
	}
	

	/**
	 * The frame type is the upper four bits of the first byte. For example, 0x17 gives 1 (FLV_KFRAME).
	 */
	public static int getFrameType(byte frameType) {
		// Masking after the shift undoes sign extension: byte 0x97 is -105, shifts to -7, and
		// masks to 9.
		return (frameType>>4)&0xF;
	}
	
	public static int getFrameType(int frameType) {
		return (frameType>>4)&0xF;
	}

	public static int getFrameType(int[] bytes) {
		// Reads slot FLV_CHUNKHEADER_FIRSTBYTE, so the array needs at least four slots.
		return (bytes[FLV_CHUNKHEADER_FIRSTBYTE]>>4)&0xF;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet) {
		
		// Two payload bytes are required because the H264 check below reads the second one.
		if (packet.getType() != 9 || packet.getSize() < 2) {
			return false;
		}
		
		int firstByte = packet.getFirstByte();

		boolean keyFrame = getFrameType(firstByte)==FLV_KFRAME;
		
		if (keyFrame) {
			
			int secondByte = packet.getSecondByte();
			
			// H.264 key frames only count when the AVC packet type is a NALU (1)
			if (getVideoCodec(firstByte) == 7 && secondByte != 1) {
				keyFrame = false;
			}
		}
		
		return keyFrame;
	}
	

	public static boolean isVideoKeyFrame(int[] bytes) {
		
		// Unlike the packet overload, this checks no length; the array must have at least five
		// slots or indexing throws.
		if (bytes[FLV_CHUNKHEADER_ITYPE] != 9) {
			return false;
		}
		
		boolean keyFrame = getFrameType(bytes[FLV_CHUNKHEADER_FIRSTBYTE])==FLV_KFRAME;
		
		if (keyFrame) {
			// Masked to 0..255 so a value stored as a signed byte still compares with 1 correctly.
			int secondByte = (0xff & bytes[FLV_CHUNKHEADER_SECONDBYTE]);
			
			if (getVideoCodec(bytes[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1) {
				keyFrame = false;
			}
		}
		
		return keyFrame;
	}
	
	public static int getVideoFrameType(AMFPacket packet) {
		if (packet.getType() != 9 || packet.getSize() < 1) {
			// A non-video or empty packet is reported as a P frame, not as FLV_UFRAME.
			return FLV_PFRAME;
		}
		return getFrameType(packet.getFirstByte());
	}

	public static int getVideoTimecodeOffset(AMFPacket packet) {
		
		if (packet.getType() != 9 || packet.getSize()<5) 
			return 0;
		
		byte[] data = packet.getData();
		// Only the low four bits of the sign-extended byte are used, so its sign does not matter.
		int videoCodec = getVideoCodec(data[0]);
		
		if (videoCodec == 7 || videoCodec == 11 || 
				videoCodec == 10 || videoCodec == 8) {
			// Delegates to the byte[] overload, which repeats the length and codec checks on the
			// raw data array.
			return getVideoTimecodeOffset(data);
		}
		
		return 0;
	}
	
	public static int getVideoTimecodeOffset(byte[] data) {
		
		if (data.length<5) 
			return 0;
			
		int videoCodec = getVideoCodec(data[0]);
		
		// Only codecs 7, 11, 10 and 8 (H264, MPEG2, MPEG4 and VP8 in videoCodecToString) carry
		// this offset; the others give 0.
		if (videoCodec == 7 || videoCodec == 11 || 
				videoCodec == 10 || videoCodec == 8) {

			// 24-bit signed composition time offset
			int timecode = BufferUtils.byteArrayToInt(data, 2, 3);
			
			// Sign-extends bit 23 into a 32-bit int: a raw 0xFFFFFE becomes 0xFFFFFFFE, which is
			// -2, while 0x000010 stays 16.
			if ((timecode & 0x800000) == 0x800000) 
				timecode = timecode | 0xff000000;
	
			return timecode;
		} else {
			return 0;
		}
			
	}

	public static boolean isVideoCodecConfig(AMFPacket packet) {
		if (packet.getType() != 9 || packet.getSize()<2) 
			return false;

		int firstByte = packet.getFirstByte();
		int secondByte = packet.getSecondByte();

		int videoCodec = getVideoCodec(firstByte);

		// A second byte of 0 on the same four codecs marks a configuration packet; an H264
		// key-frame tag like this one fails isVideoKeyFrame.
		if (
			(videoCodec == 7 && secondByte == 0) ||
			(videoCodec == 10 && secondByte == 0) ||
			(videoCodec == 11 && secondByte == 0) ||
			(videoCodec == 8 && secondByte == 0)
		) {
			return true;
		}

		return false;
	}
	
	
	public static String audioCodecToString(int codecId) {
		// Ids 12 to 14, and any outside 0..15, fall through to UNKNOWN[id].
		String codec = "UNKNOWN["+codecId+"]";
		switch(codecId) {
			case 0: codec = "PCM_BE"; break;
			case 1: codec = "AC3"; break;
			case 2: codec = "MP3"; break;
			case 3:	codec = "PCM_LE"; break;
			case 4: codec = "NELLYMOSER_16MONO"; break;
			case 5: codec = "NELLYMOSER_8MONO"; break;
			case 6: codec = "NELLYMOSER"; break;
			case 7:	codec = "G711_ALAW"; break;
			case 8: codec = "G711_MULAW"; break;
			case 9: codec = "VORBIS"; break;
			case 10: codec = "AAC"; break;
			case 11: codec = "SPEEX"; break;
			case 15: codec = "MP3_8"; break;
			default: break;
		}
		return codec;
	}
	
	public static int getAudioCodec(int firstByte) {
		// The audio codec id is the high four bits; a first byte of 0xAF gives 10, which is AAC.
		return (firstByte>>4)&0xf;
	}
	
	public static int getAudioCodec(AMFPacket packet) {
		if (packet.getType()!=8 || packet.getSize()<1) 
			return -1;
		return getAudioCodec(packet.getFirstByte());
	}
	
	public static boolean isAudioCodecConfig(AMFPacket packet) {
		if (packet.getType() != 8 || packet.getSize()<2) 
			return false;

		int firstByte = packet.getFirstByte();
		int secondByte = packet.getSecondByte();

		int codec = getAudioCodec(firstByte);

		if (
			( (codec==10 || codec==9) &&  secondByte == 0)
		) {
			return true;
		}

		return false;
	}
	

}
