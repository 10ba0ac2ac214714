/*
 * Tracks the current phone call state for other classes to read. DeviceStateMonitor creates the
 * shared instance, adds its tag to clients, and starts telephony call-state listening when the
 * first client appears. Each callback then overwrites callState.
 */
package app.devicestate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class PhoneCallMonitor extends PhoneStateListener implements PhoneSource {

    @SuppressLint("StaticFieldLeak")
    public static PhoneCallMonitor phoneStateListener;

    /**
     * Starts as idle so that holster checks treat the phone as not in a call before any event
     * arrives.
     */
    public int callState = TelephonyManager.CALL_STATE_IDLE;
    public Context context;
    public ArrayList<String> clients = new ArrayList<>();
    public ArrayList<CallStateListener> listeners = new ArrayList<>();

    public PhoneCallMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        callState = state;
        super.onCallStateChanged(state, incomingNumber);
    }
}
