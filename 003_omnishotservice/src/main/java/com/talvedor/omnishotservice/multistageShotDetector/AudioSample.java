/*
 * Holds one buffered audio sample with its latency, raw amplitude and power, and reads it back as
 * power or as absolute amplitude, optionally in dB.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

public class AudioSample {
    public long Latency;
    public double Amplitude;
    public double Power;
    public AudioSample(long latency, float amplitude, double power)
    {
        this.Latency = latency;
        this.Amplitude = amplitude;
        this.Power = power;
    }

    public double getValue(Domain domain, boolean db)
    {
        if(domain == Domain.Power)
            return Power;
        // Time domain only: the absolute amplitude is truncated to int before the dB conversion,
        // and the db flag has no effect for Power.
        return db? ScaleConverter.ADToDBTime((int)Math.abs(Amplitude)) :  Math.abs(Amplitude) ;
    }
}
