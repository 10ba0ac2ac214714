/*
 * Keeps a public context that whoever registers the subscriber sets, and declares the one callback
 * a committed place arrives through.
 */
package app.devicestate;

import android.content.Context;

import app.sensing.core.devicestate.PlaceData;

/**
 * A subscriber of DeviceStateMonitor: its preferences are read through context, and each committed
 * place is handed to onUpdate.
 */
public abstract class StateCallback {
    public Context context;

    public abstract void onUpdate(PlaceData place);
}
