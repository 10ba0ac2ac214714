/*
 * Keeps a sliding window of audio samples, each tagged with its position in the whole stream, and
 * lets callers find samples by that position or copy out a span. ShotDetector owns one large
 * instance that its triggers read, and FreqDomainValidator copies 1024-sample windows out of it
 * with GetSubBuffer.
 */
package com.example.multistageshotdetector;

import android.support.v4.util.CircularArray;
import android.util.Log;

public class AudioBuffer {
	CircularArray<AudioSample> _circularArray;
	private static String Tag = "Shot_Detection";
	
	/**
	 * Next stream position to assign; it starts at 0 and rises by one per sample, so positions in
	 * the buffer are consecutive and unique.
	 */
	long _pointCounter = 0;
	
	public AudioBuffer(int bufferLength)
	{
		_circularArray = new CircularArray<AudioSample>(bufferLength);
	}
	
	public void AddData(short[] data, int count)
	{
		for (int x=0; x< count;x++)
		{
			AudioSample newsample = new AudioSample(_pointCounter++, data[x]);
			AddData(newsample);
		}
	}

	public void AddData(AudioSample sample)
	{
		// The cap is always BUFFER_SIZE, not the constructor's length, so once the buffer is full
		// the oldest samples are dropped first.
		while (_circularArray.size() >= ShotDetector.BUFFER_SIZE)
		{
			_circularArray.popFirst();
		}
		_circularArray.addLast(sample);
		
	}
	
	/**
	 * Copies samples from startLatency to endLatency inclusive. Returns null if endLatency has not
	 * been buffered yet or startLatency is not (or no longer) in the buffer.
	 */
	public AudioBuffer GetSubBuffer(long startLatency, long endLatency)
	{
		AudioBuffer newBuffer = null;
		int startIndex = -1;
		int endIndex = 0;
		
		for (int x = 0; x < _circularArray.size();x++)
		{
			AudioSample lAudioSample = _circularArray.get(x);
			if ((startIndex == -1) && (lAudioSample.Latency == startLatency))
			{
				startIndex = x;
			}else if (endIndex == 0 && lAudioSample.Latency == endLatency)
			{
				// Meeting the end position before the start one means the start is no longer
				// buffered, so null is returned; otherwise the copy is inclusive, e.g. start 100
				// and end 103 give four samples.
				if (startIndex == -1)
				{
					break;
				}
				endIndex = x;
				Log.v(Tag, "peri peak buffer available" );
				newBuffer = new AudioBuffer((int)(endLatency - startLatency));
				for (int y=startIndex; y<=endIndex;y++)
				{
					newBuffer.AddData(_circularArray.get(y));
				}
				break;
			}
	    }
		
		return newBuffer;
	}

	public CircularArray<AudioSample> GetCircularArray() {
		return _circularArray;
	}
	
	public int FindIndexByLatency(long seekLatency)
	{
		for (int x = 0; x < _circularArray.size();x++)
		{
			if (_circularArray.get(x).Latency == seekLatency)
			{
				return x;
			}
		}
		
		return -1;
	}
	public long LatestLatency()
	{
		return _circularArray.getLast().Latency;
	}
	
}
