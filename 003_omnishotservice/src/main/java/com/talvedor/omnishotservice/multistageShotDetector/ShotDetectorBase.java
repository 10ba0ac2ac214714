/*
 * Detect is called repeatedly, each time going further through the buffer. IsShotFound gives the
 * outcome, and Start is protected, for subclasses to call themselves.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

/**
 * A detector that works through the shared AudioBuffer3 a little more on each Detect call.
 */
public abstract class ShotDetectorBase {
    public abstract void Detect();

    protected abstract void Start();

    public abstract boolean IsShotFound();
}
