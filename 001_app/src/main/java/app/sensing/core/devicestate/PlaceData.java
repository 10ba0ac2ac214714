/*
 * Wraps one DeviceStateMonitor.Environment value in a final field, set once by the constructor and
 * never changed.
 */
package app.sensing.core.devicestate;

import app.devicestate.DeviceStateMonitor;

/**
 * The place DeviceStateMonitor has committed.
 */
public class PlaceData {
    public final DeviceStateMonitor.Environment environment;

    public PlaceData(DeviceStateMonitor.Environment environment) {
        this.environment = environment;
    }
}
