package app.sensing.core.devicestate;

import app.devicestate.StateCallback;

/**
 * A place subscriber of DeviceStateMonitor.
 */
public abstract class StateListener extends StateCallback {
}
