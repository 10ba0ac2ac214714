/*
 * Holds a first-in, first-out queue of media samples (video frames, audio samples and codec
 * config) together with a running byte total and the timecodes of the oldest and newest queued
 * samples. push copies the payload, adds its length to the byte total and moves the newest
 * timecode forward. pop removes the head, subtracts its length, and moves the oldest timecode to
 * the new head.
 */
package com.lanteza.gocoder.sdk.support.player;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AVBufferQueue {
	public static final String TAG = "AVBufferQueue";

	public ConcurrentLinkedQueue<AVBuffer> mBuffers;
	public long mOldestTimecode;
	public long mNewestTimecode;
	public long mNumBytes;

	static public class AVBuffer {
		public static final int TYPE_VIDEO_IFRAME = 1;
		public static final int TYPE_VIDEO_PFRAME = 2;
		public static final int TYPE_VIDEO_BFRAME = 3;
		public static final int TYPE_VIDEO_CODEC_CONFIG = 4;
		public static final int TYPE_AUDIO_SAMPLE = 5;
		public static final int TYPE_AUDIO_CODEC_CONFIG = 6;

		public int mSampleType;
		public byte[] mByteBuffer;
		public long mtimecodeOffset;
		public long mTimecode;
		
		public AVBuffer(int sampleType, long timecode, byte[] byteBuffer, long timecodeOffset) {
			mSampleType = sampleType;
			mTimecode = timecode;
			// The payload is cloned, so the caller may reuse its array after push, and the byte
			// total counts the copy's length.
			mByteBuffer = byteBuffer.clone();
			mtimecodeOffset = timecodeOffset;
		}

		public byte[] getByteBuffer() {
			return mByteBuffer;
		}

		public int getSampleType() {
			return mSampleType;
		}
		
		public long getTimecode() {
			return mTimecode;
		}
		
		public long getTimecodeOffset() {
			return mtimecodeOffset;
		}
	}

	public AVBufferQueue() {
		mBuffers = new ConcurrentLinkedQueue<AVBuffer>();
		mOldestTimecode = 0;
		mNewestTimecode = 0;
		mNumBytes = 0;
	}
	
	public void clear() {
		mOldestTimecode = 0;
		mNewestTimecode = 0;
		mNumBytes = 0;
		mBuffers.clear();
	}

	/**
	 * Gives the span from the head's timecode to the last pushed timecode, e.g. samples at 1000
	 * and 1400 give 400, and 0 once emptied.
	 */
	public long getBufferDuration() {
		return (mNewestTimecode - mOldestTimecode);
	}
	
	public long getNewestTimecode() {
		return mNewestTimecode;
	}

	public long getOldestTimecode() {
		return mOldestTimecode;
	}

	public boolean isEmpty() {
		return mBuffers.isEmpty();
	}

	public AVBuffer pop() {
		AVBuffer buffer = null;
		
		if (mBuffers.size()>0)
			buffer = mBuffers.poll();
		
		if (buffer != null)
			mNumBytes -= buffer.getByteBuffer().length;
		
		// An emptied queue resets both timecodes to 0, so the next push starts a new span.
		if (!mBuffers.isEmpty()) {
			mOldestTimecode = mBuffers.peek().getTimecode();
		} else {
			mNewestTimecode = mOldestTimecode = 0;
		}
		
		return buffer;
	}
	
	public void push(int sampleType, long timecode, byte[] byteBuffer, long timecodeOffset) {
		// Only a sample entering an empty queue sets the oldest timecode, and later pushes move
		// only the newest.
		if (mBuffers.isEmpty()) {
			mOldestTimecode = timecode;
		}

		mNewestTimecode = timecode;

		mNumBytes += byteBuffer.length;
		
		mBuffers.add(new AVBuffer(sampleType, timecode, byteBuffer, timecodeOffset));
	}

	public long size() {
		return mBuffers.size();
	}

	public long sizeInBytes() {
		return mNumBytes;
	}
}
