package com.example.multistageshotdetector;

public class AudioSample
{
	/**
	 * Amplitude arrives as a short PCM value and is stored widened.
	 */
	public AudioSample(long latency, float amplitude)
	{
		Latency = latency;
		Amplitude = amplitude;
	}
	public long Latency;			// increased by 1 for every sample
	public double Amplitude;

}
