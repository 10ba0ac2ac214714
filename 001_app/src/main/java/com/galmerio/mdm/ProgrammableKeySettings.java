/*
 * Client wrapper that forwards push-to-talk app assignment and camera-key intent settings to the
 * system service registered as "mdm_policy". Each method gets the binder proxy lazily through
 * getMdmPolicyManager and makes one remote call, passing the current user id where the interface
 * takes one. A RemoteException becomes a warning log plus a fallback: null for the getters, false
 * for the boolean query, nothing for setters.
 */
package com.galmerio.mdm;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

public class ProgrammableKeySettings {

    public static final String TAG = "ProgrammableKeySettings";
    /**
     * True on any build whose type is not "user", so the verbose entry logs appear only there.
     */
    public static final boolean DEBUG = !Build.TYPE.equals("user");
    public static final boolean LOCAL_LOGV = DEBUG;
    public static final String EXTEND_ACTION_CAMERAKEYEVENT = "com.galmerio.intent" + ".EXTEND_ACTION_CAMERAKEYEVENT";
    public IMdmPolicyManager mIMdmPolicyManager;

    /**
     * The service is looked up only while the cached field is null. After a successful lookup,
     * every call reuses the same proxy.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if (mIMdmPolicyManager == null) {
            IBinder b = ServiceManager.getService("mdm_policy");
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
        return mIMdmPolicyManager;
    }

    public void setAssignePttApp(String key, String packageName, boolean isApp) {
        if(DEBUG) Log.v(TAG,"setAssignePttApp");
        // A null key or package name skips the remote call without any warning.
        if((key != null) && (packageName != null)) {
            try {
                getMdmPolicyManager().setAssignePttApp(null, key, packageName, isApp,
                        UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        }
    }

    public void initializeAssignedPttApp() {
        if(LOCAL_LOGV) Log.v(TAG, "initializeAssignedPttApp");
        try {
            getMdmPolicyManager().initializeAssignedPttApp(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    public String getAssignedPttPackageName() {
        if (DEBUG) Log.v(TAG, "getAssignePttPackageName");
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(null,
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        // Callers get null both when the remote returns null and when the call failed.
        return null;
    }

    public String getAssignedPttIntentName() {
        if (DEBUG) Log.v(TAG, "getAssignePttIntentName");
        try {
            return getMdmPolicyManager().getAssignedPttIntentName(null,
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return null;
    }

    public void setCustomCameraKeyIntentEnabled(boolean enabled) {
        if(DEBUG) Log.v(TAG, "setCustomCameraKeyIntentEnabled");
        try {
            getMdmPolicyManager().setCustomCameraKeyIntentEnabled(enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    public boolean isCustomCameraKeyIntentEnabled() {
        if (DEBUG) Log.v(TAG, "isCustomCameraKeyIntentEnabled");
        try {
            return getMdmPolicyManager().isCustomCameraKeyIntentEnabled();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        // A failed query reads the same as a disabled setting.
        return false;
    }
}
