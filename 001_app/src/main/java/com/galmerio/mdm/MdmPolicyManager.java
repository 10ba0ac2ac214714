/*
 * Wraps the system service registered under "mdm_policy" in a client for device-management
 * callers. Most public methods get the binder proxy from getMdmPolicyManager, which looks it up
 * once and caches it. They forward their arguments, usually adding the caller's user id, and
 * return the service's reply. A RemoteException never leaves this class: it is logged and replaced
 * by a fixed fallback (false, 0, -1, null or 400), which the caller must know for each method. The
 * int constants are bit masks or plain codes for the mask-based setters and getters, and the
 * static getAlertState* helpers decode the alert mask. List setters first clear the stored list,
 * then add entries one remote call at a time.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class MdmPolicyManager {

    public static final String TAG = "MdmPolicyManager";
    /**
     * True on any build whose type is not exactly "user", such as "userdebug" or "eng". It is
     * evaluated once when the class loads, and LOCAL_LOGV copies it, so the DEBUG and LOCAL_LOGV
     * guards below always switch together.
     */
    public static final boolean DEBUG = !Build.TYPE.equals("user");
    public static final boolean LOCAL_LOGV = DEBUG;

    /**
     * An instance constant that getLibraryVersion returns without any remote call, while
     * getVersion asks the service for its own number. Together they let a caller compare this
     * client against the running service.
     */
    public final int MDM_API_VERSION = 14;

    /**
     * Cached proxy filled lazily by getMdmPolicyManager. Because the field is public, a value
     * assigned from outside is used as is, since the lookup only runs while the field is null.
     */
    public IMdmPolicyManager mIMdmPolicyManager;

	/**
	 * Each USE_* value except USE_NON_SECURITY is a distinct single bit, so they can be tested
	 * with &. USE_NON_SECURITY is 0, meaning no bit is set.
	 */
	public static final int USE_SSL_ONLY = 1;
    public static final int USE_SSL_TRUST_ALL = 2;
    public static final int USE_TLS_ONLY = 4;
    public static final int USE_TLS_TRUST_ALL = 8;
    public static final int USE_NON_SECURITY = 0;

    /**
     * The disable flags sit in bits 0 to 2 and the enable flags in bits 16 to 18, so one int
     * carries both halves. For example, ALERT_ENABLE_AMBER | ALERT_DISABLE_SEVERE = 0x10000 | 0x2
     * = 0x10002. The getAlertState* helpers read this layout.
     */
    public static final int ALERT_DISABLE_AMBER = (1 << 0);
    public static final int ALERT_DISABLE_SEVERE = (1 << 1);
    public static final int ALERT_DISABLE_EXTREME = (1 << 2);
    public static final int ALERT_ENABLE_AMBER = (1 << 16);
    public static final int ALERT_ENABLE_SEVERE = (1 << 17);
    public static final int ALERT_ENABLE_EXTREME = (1 << 18);
    public static final int ALERT_NO_RESTRICTION = (0);

    /**
     * Equals 0, the same value the int getters below return when the remote call fails, so the two
     * cannot be told apart from the result alone.
     */
    public static final int NOT_ACTIVE = 0;

    /**
     * Bit values repeat across the groups that follow. GOOGLE_BACKUP_DISABLE, MICROPHONE_DISABLE,
     * WIFI_DISABLE_ALL, USB_DISABLE_TETHER and HOME_KEY_DISABLE are all 1 << 0, so a bit only has
     * a meaning together with the setter it is sent to. OR together only constants from the same
     * group.
     */
    public static final int GOOGLE_BACKUP_DISABLE        = (1 << 0);

    public static final int MESSAGING_DISABLE            = (1 << 2);
    public static final int NFC_DISABLE                  = (1 << 3);
    public static final int OTA_UPDATES_DISABLE          = (1 << 4);
    public static final int FACTORY_RESET_DISABLE        = (1 << 5);
    public static final int SIMCARD_LOCK_DISABLE         = (1 << 6);
    public static final int TIME_DATE_DISABLE            = (1 << 7);

    public static final int MICROPHONE_DISABLE           = (1 << 0);

    public static final int HOTSPOT_TETHER_DISABLE       = (1 << 1);

    /**
     * The four Wi-Fi bits occupy bits 0 to 3. For example, WIFI_DISABLE_OPEN | WIFI_DISABLE_TETHER
     * = 2 | 8 = 10.
     */
    public static final int WIFI_DISABLE_ALL             = (1 << 0);
    public static final int WIFI_DISABLE_OPEN            = (1 << 1);
    public static final int WIFI_DISABLE_SETUP           = (1 << 2);
    public static final int WIFI_DISABLE_TETHER          = (1 << 3);

    public static final int VOICE_DIALER_DISABLE         = (1 << 2);

    public static final int USB_DISABLE_TETHER           = (1 << 0);
    public static final int USB_DISABLE_DEBUG            = (1 << 1);
    public static final int USB_DISABLE_MASS_STORAGE     = (1 << 2);
    public static final int USB_DISABLE_MEDIA_PLAYER     = (1 << 3);

    public static final int CELL_ROAM_VOICE             = (1 << 0);
    public static final int CELL_ROAM_DATA              = (1 << 1);

    public static final int CELL_DATA_DISABLE            = (1 << 3);

    public static final int VPN_DISABLE                  = (1 << 0);

    public static final int INCOMING_CALL_DIABLE         = (1 << 0);
    public static final int OUTGOING_CALL_DIABLE         = (1 << 1);

    /**
     * Key bits are declared out of numeric order: HOME is bit 0, BACK bit 1, RECENT bit 2 and
     * POWER bit 3. Blocking home and back therefore gives the mask 1 | 2 = 3.
     */
    public static final int RECENT_KEY_DISABLE           = (1 << 2);
    public static final int BACK_KEY_DISABLE             = (1 << 1);
    public static final int HOME_KEY_DISABLE             = (1 << 0);
    public static final int POWER_KEY_DISABLE            = (1 << 3);

    public static final int SCREENSHOT_DISABLE           = (1 << 1);
    public static final int CLIPBOARD_DISABLE            = (1 << 2);

    /**
     * Within this run, PROGRAMMABLE_KEY_DISABLE and EMERGENCY_ALERT_DISABLE are both 1 << 8, and
     * EXTERNAL_SPEAKER_KEY_DISABLE and NOTIFICATION_PANEL_DISABLE are both 1 << 9. Setting either
     * name of a pair sets the same bit, so a returned mask cannot show which name was used.
     */
    public static final int VOLUME_UP_KEY_DISABLE        = (1 << 4);
    public static final int VOLUME_DOWN_KEY_DISABLE      = (1 << 5);
    public static final int LONG_HOME_PREESS_DISABLE     = (1 << 6);
    public static final int CAMERA_KEY_DISABLE           = (1 << 7);
    public static final int PROGRAMMABLE_KEY_DISABLE     = (1 << 8);
    public static final int EMERGENCY_ALERT_DISABLE      = (1 << 8);
    public static final int EXTERNAL_SPEAKER_KEY_DISABLE = (1 << 9);
    public static final int NOTIFICATION_PANEL_DISABLE   = (1 << 9);
    public static final int BATTERY_EXCHANGE_DIALOG_DISABLE = (1 << 10);
    public static final int ALL_SYSTEM_DIALOG_DISABLE = (1 << 11);
    public static final int KEYGUARD_SECURITY_DISABLE = (1 << 12);
    public static final int ALL_VIBRATE_DISABLE   = (1 << 13);
    public static final int SAFEMODE_DISABLE = (1 << 14);
    public static final int QUICK_SETTINGS_DISABLE = (1 << 15);

    /**
     * The disable bits start at bit 2 and the require bits at 103 use bits 0 and 1, so the two
     * groups never overlap. For example, LOCATION_REQUIRE_GPS | LOCATION_DISABLE_GPS = 2 | 8 = 10
     * keeps both meanings distinct.
     */
    public static final int LOCATION_DISABLE_GPS         = (1 << 3);
    public static final int LOCATION_DISABLE_NETWORK     = (1 << 2);
    public static final int LOCATION_DISABLE_PASSIVE     = (1 << 4);
    public static final int LOCATION_DISABLE_SETUP       = (1 << 5);

    public static final int LOCATION_REQUIRE_NETWORK     = (1 << 0);
    public static final int LOCATION_REQUIRE_GPS         = (1 << 1);

    public static final int DEVEDLOPER_OPTION_ENABLE     = (1 << 0);
    public static final int EMERGENCY_ALERT_APPLICATION_DISABLE  = (1 << 4);

    public static final int DEFAULT_BROWSERS_DISABLE     = (1 << 1);
    public static final int DEFAULT_LAUNCHER_DISABLE     = (1 << 3);
    public static final int DEFAULT_CAMERA_APP_DISABLE = (1 << 5);

    /**
     * The six Bluetooth bits are all distinct (bits 0 to 5) but are declared out of numeric order.
     * BLUETOOTH_DATA_ONLY is bit 5 and BLUETOOTH_DISCOVERY bit 4.
     */
    public static final int BLUETOOTH_DISABLE_ALL        = (1 << 0);
    public static final int BLUETOOTH_DISABLE_TETHER     = (1 << 1);
    public static final int BLUETOOTH_HFP_ONLY           = (1 << 2);
    public static final int BLUETOOTH_DATA_ONLY          = (1 << 5);
    public static final int BLUETOOTH_AUDIO_ONLY          = (1 << 3);
    public static final int BLUETOOTH_DISABLE_DISCOVERY = (1 << 4);

    public static final int MDM_LAUNCHER_SET = (1 << 0);

    public static final int MDM_HOMESCREEN_ROTATION_ENABLE = (1 << 0);

    /**
     * Two separate bits, so both can be requested: INTERNAL_ENFORCE_ENCRYPTION |
     * INTERNAL_ENFORCE_ENCRYPTION_FULL = 3.
     */
    public static final int INTERNAL_ENFORCE_ENCRYPTION      = (1 << 0);
    public static final int INTERNAL_ENFORCE_ENCRYPTION_FULL = (1 << 1);

    public static final int SDCARD_DISABLE                   = (1 << 0);
    public static final int SDCARD_ENFORCE_ENCRYPTION        = (1 << 1);
    public static final int SDCARD_DISABLE_PORTABLE          = (1 << 2);

    /**
     * These are consecutive result codes, not bits. Each getAlertState* call returns exactly one
     * of them.
     */
    public static final int MDM_GET_ALERT_STATE_NONE    = 0;
    public static final int MDM_GET_ALERT_STATE_DISABLE = 1;
    public static final int MDM_GET_ALERT_STATE_ENABLE  = 2;

    /**
     * MDM_INSTALL_REJECT is -1, which in two's complement has every bit set, so
     * (MDM_INSTALL_REJECT & MDM_INSTALL_ALLOW) is non-zero. Test for rejection with == rather than
     * with a mask.
     */
    public static final int MDM_INSTALL_ALLOW  = (1 << 0);
    public static final int MDM_INSTALL_REJECT = -1;

    /**
     * Plain codes 0 to 2, not bit flags, so they are compared for equality and never combined.
     */
    public static final int MDM_SETLOG_NONE  = 0;
    public static final int MDM_SETLOG_LOGCAT= 1;
    public static final int MDM_SETLOG_QXDM  = 2;

    public static final String ACTION_PACKAGE_NEEDS_VERIFICATION = "com.galmerio.action.PACKAGE_NEEDS_VERIFICATION";

    public static final String ACCOUNT_EMAIL    = "jp.galmerio.email";
    public static final String ACCOUNT_EXCHANGE = "com.android.exchange";

    public static final String ACTION_GALMERIO_KEYCODE = "com.galmerio.intent.action.EXCHANGED_KEY_CODE";
    /**
     * Shares the value 2 (1 << 1) with BACK_KEY_DISABLE and the other bit-1 constants, so it only
     * has meaning in the mask it is passed to.
     */
    public static final int EXCHANGED_KEY_EVENT_ENABLE = (1 << 1);

    /**
     * @hide
     */
    public MdmPolicyManager() { }

    /**
     * Resolves the service binder by name on first use and converts it to the interface proxy.
     * Later calls reuse the same proxy for the life of this object, and nothing here resets it.
     * The lookup is not synchronized, so concurrent first calls may each perform it, and the last
     * assignment wins.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if(mIMdmPolicyManager == null) {
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(
                ServiceManager.getService("mdm_policy"));
        }
        return mIMdmPolicyManager;
    }

    /**
     * Returns the service's version number. The value -1 means only that the binder call threw.
     */
    public int getVersion() {
        try {
            return getMdmPolicyManager().getVersion();
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with policy service", e);
            return -1;
        }
    }

    /**
     * Needs no service, so it still answers when the remote calls are failing.
     */
    public int getLibraryVersion() {
        return MDM_API_VERSION;
    }

    /**
     * Same as the three-argument overload at 200 with a null config. Neither overload passes a
     * user id, unlike the restriction setters.
     */
    public boolean setDeviceLogEnable(ComponentName admin, int bOnOff) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setDeviceLogEnable");
        try {
            return getMdmPolicyManager().setDeviceLogEnable(admin, bOnOff, null);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Both paths are forwarded unchanged with no checking here. False covers both a refusal by the
     * service and a failed call.
     */
    public boolean getDeviceLog(ComponentName admin, String dstPath, String logPath) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getDeviceLog");
        try {
            return getMdmPolicyManager().getDeviceLog(admin, dstPath, logPath);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }
    public boolean setDeviceLogEnable(ComponentName admin, int bOnOff, byte[] pConfig) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setDeviceLogEnable");
        try {
            return getMdmPolicyManager().setDeviceLogEnable(admin, bOnOff, pConfig);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }
    /**
     * Returns 0 when the call fails, which cannot be told apart from a stored value of 0.
     */
    public int getDeviceLogEnable(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getDeviceLogEnable");
        try {
            return getMdmPolicyManager().getDeviceLogEnable(admin);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }
    public boolean removeDeviceLog(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "removeDeviceLog");
        try {
            return getMdmPolicyManager().removeDeviceLog(admin);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the whole Wi-Fi mask together with the caller's user id. This pattern, where a set/get
     * pair is scoped by UserHandle.myUserId(), repeats for every restriction below.
     */
    public boolean setMdmWifiRestricted(ComponentName admin, int wifi) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setMdmWifiRestricted");
        try {
            return getMdmPolicyManager().setMdmWifiRestricted(admin, wifi, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns 0 on failure. Because 0 also means no Wi-Fi bit is set, a failed call reads as
     * "unrestricted". The same holds for every mask getter here except getAlertNotifications.
     */
    public int getMdmWifiRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getMdmWifiRestricted");

        try {
            return getMdmPolicyManager().getMdmWifiRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the USB_* bits. For example, USB_DISABLE_DEBUG | USB_DISABLE_MASS_STORAGE = 2 | 4 = 6.
     */
    public boolean setMdmUsbRestricted(ComponentName admin, int usb) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setMdmUsbRestricted");
        try {
            return getMdmPolicyManager().setMdmUsbRestricted(admin, usb, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getMdmUsbRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getMdmUsbRestricted");
        try {
            return getMdmPolicyManager().getMdmUsbRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the key bits declared from 75 onward. Blocking volume up and down, for instance, is (1
     * << 4) | (1 << 5) = 48.
     */
    public boolean setMdmKeyRestricted(ComponentName admin, int key) {
        if (LOCAL_LOGV) Log.v(TAG, "setMdmKeyRestricted");
        try {
            return getMdmPolicyManager().setMdmKeyRestricted(admin, key, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getMdmKeyRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getMdmKeyRestricted");
        try {
            return getMdmPolicyManager().getMdmKeyRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * The int enable is forwarded untouched, and any bit layout is decided by the service.
     */
    public boolean setFeatureForceEnable(ComponentName admin, int enable) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setFeatureForceEnable");
        try {
            return getMdmPolicyManager().setFeatureForceEnable(admin, enable, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getFeatureForceEnable(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getFeatureForceEnable");
        try {
            return getMdmPolicyManager().getFeatureForceEnable(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * The mask combines enable and disable halves. For example, ALERT_ENABLE_EXTREME |
     * ALERT_DISABLE_AMBER = 0x40000 | 0x1 = 0x40001.
     */
    public boolean setAlertNotifications(ComponentName admin, int alert) {
        if (DEBUG)
            Log.v(TAG, "setAlertNotifications");
        try {
            return getMdmPolicyManager().setAlertNotifications(admin, alert, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Unlike the other mask getters, this one returns -1 on failure. Since -1 has every bit set,
     * passing it straight to the getAlertState* helpers would report MDM_GET_ALERT_STATE_ENABLE
     * for all three alert types, so check for -1 first.
     */
    public int getAlertNotifications(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getAlertNotifications");
        try {
            return getMdmPolicyManager().getAlertNotifications(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return -1;
        }
    }

    /**
     * The enable bit is checked first, so it wins when both bits are set. A mask of 0x20002 gives
     * ENABLE, 0x2 gives DISABLE, and 0 gives NONE.
     */
    public static int getAlertStateSevere(int alert) {
        if (( alert & ALERT_ENABLE_SEVERE ) == ALERT_ENABLE_SEVERE)
            return MDM_GET_ALERT_STATE_ENABLE;

        if (( alert & ALERT_DISABLE_SEVERE ) == ALERT_DISABLE_SEVERE)
            return MDM_GET_ALERT_STATE_DISABLE;

        return MDM_GET_ALERT_STATE_NONE;
    }

    /**
     * Same precedence as the severe decoder, applied to bits 16 and 0. For example, 0x1 gives
     * DISABLE and 0x10001 gives ENABLE.
     */
    public static int getAlertStateAmber(int alert) {
        if (( alert & ALERT_ENABLE_AMBER ) == ALERT_ENABLE_AMBER)
            return MDM_GET_ALERT_STATE_ENABLE;

        if (( alert & ALERT_DISABLE_AMBER) == ALERT_DISABLE_AMBER)
            return MDM_GET_ALERT_STATE_DISABLE;

        return MDM_GET_ALERT_STATE_NONE;
    }

    /**
     * Same precedence, applied to bits 18 and 2. For example, 0x4 gives DISABLE and 0x40000 gives
     * ENABLE.
     */
    public static int getAlertStateExtreme(int alert) {
        if (( alert & ALERT_ENABLE_EXTREME ) == ALERT_ENABLE_EXTREME)
            return MDM_GET_ALERT_STATE_ENABLE;

        if (( alert & ALERT_DISABLE_EXTREME ) == ALERT_DISABLE_EXTREME)
            return MDM_GET_ALERT_STATE_DISABLE;

        return MDM_GET_ALERT_STATE_NONE;
    }

    /**
     * No user id is sent, and pluginDetection is passed through untouched. False means either the
     * service refused or the call threw.
     */
    public boolean doFactoryDataReset(ComponentName admin, boolean pluginDetection) {
        if (DEBUG)
            Log.v(TAG, "doFactoryDataReset");
         try {
            return getMdmPolicyManager().doFactoryDataReset(admin, pluginDetection);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The mask is forwarded as is. Bits such as DEFAULT_BROWSERS_DISABLE (2) and
     * DEFAULT_LAUNCHER_DISABLE (8) are independent, so together they give 10.
     */
    public boolean setNativeAppRestricted(ComponentName admin, int  mask) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setNativeAppRestricted");
        try {
            return getMdmPolicyManager().setNativeAppRestricted(admin, mask, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getNativeAppRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getNativeAppRestricted");
        try {
            return getMdmPolicyManager().getNativeAppRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Passing MDM_HOMESCREEN_ROTATION_ENABLE (1) sets the only bit declared for this group.
     */
    public boolean setHomeScreenRotationEnable(ComponentName admin, int mask) {
        if (DEBUG)
            Log.v(TAG, "setHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().setHomeScreenRotationEnable(admin, mask, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getHomeScreenRotationEnable(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().getHomeScreenRotationEnable(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the service's int result, and returns 400 when the call throws. A 400 from the
     * service and a transport failure therefore look the same to the caller. The password crosses
     * the binder as a plain String, and no user id is added.
     */
    public int setMailAccountForExchange(ComponentName admin, String domain, String password, String acountName,
        String userName, String emailAddress, int useSsl, String defaultSig) {
        if (DEBUG)
            Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchange(admin, domain, password,
                acountName, userName, emailAddress, useSsl, defaultSig);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }
    }

    /**
     * Logs the same message as setMailAccountForExchange. The certificate bytes and certPassword
     * are forwarded without checks, and a failure yields the same 400 fallback.
     */
    public int setMailAccountForExchangeIdCert(ComponentName admin, String domain, String password, String accountName,
        String userName, String emailAddress, int useSsl, String defaultSig, String prefix,
        byte[] cert, String certPassword) {
        if (DEBUG)
            Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchangeIdCert(admin, domain, password,
                accountName, userName, emailAddress, useSsl, defaultSig, prefix, cert, certPassword);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }

    }

    /**
     * Both port numbers are passed through without range checks, so any validation happens in the
     * service.
     */
    public int setMailAccountForIMAP(ComponentName admin, String accountName, String password,
        String userName, String serverName, String emailAddress, String imapServerName,
        int imapPort, String smtpServerName, String smtpUserName, int smtpPort) {
        if (DEBUG)
            Log.v(TAG, "setMailAccountForIMAP");
        try {
            return getMdmPolicyManager().setMailAccountForIMAP(admin, accountName, password,
                userName, serverName, emailAddress, imapServerName, imapPort, smtpServerName,
                smtpUserName, smtpPort);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }
    }

    /**
     * The "start" and "fail" verbose lines are logged on every build, unlike the DEBUG-guarded
     * line above them.
     */
    public int setMailAccountForPOP3(ComponentName admin, String accountName, String password,
        String userName,String serverName, String emailAddress, String pop3ServerName,
        int pop3Port, String smtpServerName, String smtpUserName, int smtpPort) {
        if (DEBUG)
            Log.v(TAG, "setMailAccountForPOP3");
        try {
            Log.v(TAG,"setMailAccountForPOP3: start");
            return getMdmPolicyManager().setMailAccountForPOP3(admin, accountName, password,
                userName, serverName, emailAddress, pop3ServerName, pop3Port, smtpServerName,
                smtpUserName, smtpPort);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            Log.v(TAG,"setMailAccountForPOP3: fail");
            return 400;
        }
    }

    /**
     * The id and type strings are forwarded as given. False covers both a refusal and a failed
     * call.
     */
    public boolean removeMailAccount(ComponentName admin, String accountId, String accountType)  {
        if (DEBUG)
            Log.v(TAG, "removeMailAccount");
        try {
            return getMdmPolicyManager().removeMailAccount(admin, accountId, accountType);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The observer goes to the service along with the flags and installer name, and the caller's
     * user id is appended last. The returned boolean is only the service's immediate reply.
     */
    public boolean installPackage(ComponentName admin, Uri packageURI, PackageInstallObserver observer, 
        int flags, String installerPackageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "installPackage");
        try {
            return getMdmPolicyManager().installPackage(admin,packageURI,observer,flags,installerPackageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * keepData and the observer are forwarded unchanged, together with the caller's user id.
     */
    public boolean uninstallPackage(ComponentName admin, String packageName, PackageDeleteObserver observer, 
        boolean keepData) {
        if (LOCAL_LOGV)
            Log.v(TAG, "uninstallPackage");

        try {
            return getMdmPolicyManager().uninstallPackage(admin,packageName,observer,keepData, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the package name with the caller's user id. A false result can also mean the binder
     * call threw.
     */
    public boolean stopProcessByPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "stopProcessByPackage");
        try {
            return getMdmPolicyManager().stopProcessByPackage(admin, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes the BLUETOOTH_* bits. For example, BLUETOOTH_DISABLE_TETHER |
     * BLUETOOTH_DISABLE_DISCOVERY = 2 | 16 = 18.
     */
    public boolean setBluetoothRestricted(ComponentName admin, int mask) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setBluetoothRestricted");
        try {
            return getMdmPolicyManager().setBluetoothRestricted(admin, mask, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getBluetoothRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getBluetoothRestricted");
        try {
            return getMdmPolicyManager().getBluetoothRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * A null class value is not sent. Instead it is routed to clearBluetoothCod, so null means
     * "clear". The method returns nothing, so a failed call is only visible in the log.
     */
    public void setBluetoothCod(ComponentName admin, Long hciClass) {
        if (DEBUG)
            Log.v(TAG, "setBluetoothCod");
        if (null != hciClass) {
            try {
                if (DEBUG)
                    Log.v(TAG, "hciClass : " + hciClass.toString());
                getMdmPolicyManager().setBluetoothCod(admin, hciClass, UserHandle.myUserId());
            }
            catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        }
        else {
            if (DEBUG)
                Log.v(TAG, "hciClass : null");
            clearBluetoothCod(admin);
        }
    }

    /**
     * Also reached from setBluetoothCod with a null value. Failures are logged and swallowed.
     */
    public void clearBluetoothCod(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "clearBluetoothCod");
        try {
            getMdmPolicyManager().clearBluetoothCod(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }


    /**
     * Takes no admin, only the caller's user id. It returns 0 when the call throws.
     */
    public long getBluetoothCod() {
        if (DEBUG)
            Log.v(TAG, "getBluetoothCod");
        try {
            return getMdmPolicyManager().getBluetoothCod(UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * The mask is forwarded unchanged. With GOOGLE_BACKUP_DISABLE | NFC_DISABLE, for instance, it
     * is 1 | 8 = 9.
     */
    public boolean setFeatureRestricted(ComponentName admin, int mask) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setFeatureRestricted");
        try {
            return getMdmPolicyManager().setFeatureRestricted(admin, mask, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getFeatureRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getFeatureRestricted");
        try {
            return getMdmPolicyManager().getFeatureRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the SDCARD_* bits. For example, SDCARD_DISABLE | SDCARD_ENFORCE_ENCRYPTION = 3.
     */
    public boolean setSdcardRestricted(ComponentName admin, int restricted) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setSdcardRestricted");
        try {
            return getMdmPolicyManager().setSdcardRestricted(admin, restricted, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getSdcardRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getSdcardRestricted");
        try {
            return getMdmPolicyManager().getSdcardRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Forwards the mask as given. Its meaning is decided by the service.
     */
    public boolean setNetworkFunctions(ComponentName admin, int mask) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setNetworkFunction");

        try {
            return getMdmPolicyManager().setNetworkFunctions(admin, mask, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getNetworkFunctions(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getNetworkFunction");

        try {
            return getMdmPolicyManager().getNetworkFunctions(admin, UserHandle.myUserId());
        }
        catch (RemoteException e)  {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Blocking both directions is INCOMING_CALL_DIABLE | OUTGOING_CALL_DIABLE = 3.
     */
    public boolean setPhoneCallRestricted(ComponentName admin, int phone) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setPhoneCallRestricted");
        try {
            return getMdmPolicyManager().setPhoneCallRestricted(admin, phone, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getPhoneCallRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getPhoneCallRestricted");
        try {
            return getMdmPolicyManager().getPhoneCallRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Blocking both roaming kinds is CELL_ROAM_VOICE | CELL_ROAM_DATA = 3. Adding
     * CELL_DATA_DISABLE makes it 11.
     */
    public boolean setCellularRestricted(ComponentName admin, int flags) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setCellularRestricted");
        try {
            return getMdmPolicyManager().setCellularRestricted(admin, flags, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getCellularRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getCellularRestricted");
        try {
            return getMdmPolicyManager().getCellularRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Blocking screenshots and the clipboard is SCREENSHOT_DISABLE | CLIPBOARD_DISABLE = 2 | 4 =
     * 6.
     */
    public boolean setCaptureRestricted(ComponentName admin, int capture)
    {
        if (LOCAL_LOGV)
            Log.v(TAG, "setCaptureRestricted");
        try {
            return getMdmPolicyManager().setCaptureRestricted(admin, capture, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getCaptureRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getCaptureRestricted");
        try {
            return getMdmPolicyManager().getCaptureRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the LOCATION_DISABLE_* bits (2 to 5). For example, disabling GPS and network gives 8 |
     * 4 = 12.
     */
    public boolean setLocationRestricted(ComponentName admin, int location) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setLocationRestricted");
        try {
            return getMdmPolicyManager().setLocationRestricted(admin, location, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getLocationRestricted(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getLocationRestricted");
        try {
            return getMdmPolicyManager().getLocationRestricted(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the LOCATION_REQUIRE_* bits (0 and 1). Requiring both gives 3.
     */
    public boolean setLocationRequired(ComponentName admin, int location) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setLocationRequired");
        try {
            return getMdmPolicyManager().setLocationRequired(admin, location, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getLocationRequired(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getLocationRequired");
        try {
            return getMdmPolicyManager().getLocationRequired(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * The boolean is forwarded with the caller's user id.
     */
    public boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().setUnknownSourceEnabledSetting(admin, enabled, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns false on failure, which looks the same as the setting being off.
     */
    public boolean getUnknownSourceEnabledSetting(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().getUnknownSourceEnabledSetting(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enabled) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().setApplicationEnabledSetting(admin, packageName, enabled, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * False covers a disabled app, an unknown result and a failed call alike.
     */
    public boolean getApplicationEnabledSetting(ComponentName admin, String packageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().getApplicationEnabledSetting(admin, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The number is forwarded without any check here, and no user id is sent.
     */
    public boolean emergencyCall(ComponentName admin, String number) {
        if (DEBUG)
            Log.v(TAG, "emergencyCall");
        try {
            return getMdmPolicyManager().emergencyCall(admin, number);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns null when the call throws, so callers must null-check before iterating.
     */
    public String[] getEmergencyCallNumbers(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getEmergencyCallNumbers");
        try {
            return getMdmPolicyManager().getEmergencyCallNumbers(admin);
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * Both strings must be non-null. Otherwise it returns false before any remote call is made.
     */
    public boolean setAssignePttApp(ComponentName admin, String intentAction, String packageName) {
        if (DEBUG)
            Log.v(TAG, "setAssignePttApp");
        if ( intentAction == null || packageName == null )
        {
            return false;
        }

        try {
            return getMdmPolicyManager().setAssignePttApp(admin, intentAction, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns null when the call throws.
     */
    public String getAssignedPttIntentName(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getAssignePttIntentName");
        try {
            return getMdmPolicyManager().getAssignedPttIntentName(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    public String getAssignedPttPackageName(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getAssignePttPackageName");
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * A null package name releases the launcher instead of setting one, with the same effect as
     * calling releaseLauncherApp.
     */
    public boolean setLauncherApp(ComponentName admin, String packageName) {
        if (DEBUG)
            Log.v(TAG, "setLauncherApp");
        try {
            if ( null != packageName )
                return getMdmPolicyManager().setLauncherApp(admin, packageName, UserHandle.myUserId());
            else
                return getMdmPolicyManager().releaseLauncherApp(admin, UserHandle.myUserId());
        }
        catch (RemoteException e){
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean releaseLauncherApp(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "releaseLauncherApp");
        try {
            return getMdmPolicyManager().releaseLauncherApp(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Test the result with MDM_LAUNCHER_SET (bit 0). A failed call returns 0, which reads as "not
     * set".
     */
    public int getMdmSetLauncherStatus(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getMdmSetLauncherStatus");
        try {
            return getMdmPolicyManager().getMdmSetLauncherStatus(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Takes the INTERNAL_ENFORCE_ENCRYPTION* bits. Other bits are forwarded unchanged.
     */
    public boolean setStorageEncryption(ComponentName admin, int encryption) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setStorageEncryption");
        try {
            return getMdmPolicyManager().setStorageEncryption(admin, encryption, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getStorageEncryption(ComponentName admin) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getStorageEncryption");
        try {
            return getMdmPolicyManager().getStorageEncryption(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Replaces the stored list in two phases: one clear call, then one add call per entry.
     */
    public boolean setUnremovablePackages(ComponentName admin, List<String>unremovablePackages) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setUnremovablePackage");
        try {
            getMdmPolicyManager().clearUnremovablePackages(
                admin, UserHandle.myUserId());
            // The list must not be null. The clear has already run by this point, so size() would
            // throw a NullPointerException, which is not caught, and the stored list would be left
            // empty.
            int size = unremovablePackages.size();
            // Entries are sent in list order, duplicates included. If a call throws midway, the
            // entries already added stay stored while the method returns false.
            for (int i = 0; i < size; i++) {
                String unremovablePackage = unremovablePackages.get(i);
                getMdmPolicyManager().setUnremovablePackages(
                    admin, unremovablePackage, UserHandle.myUserId());
            }
            // True only means that no call threw. The individual add calls are not checked.
            return true;
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Asks the service about a single name. False also results from a failed call.
     */
    public boolean isUnremovablePackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isUnremovablePackage");
        try {
            return getMdmPolicyManager().hasUnremovablePackage(admin, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Uses the same clear-then-add sequence as setUnremovablePackages. A null list throws after
     * the clear, and a failure midway leaves a partial list.
     */
    public boolean setAllowedIncomingPhoneNumbers(ComponentName admin, List<String>phoneNumbers) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setAllowedIncomingPhoneNumbers");
        try {
            // Clear
            getMdmPolicyManager().clearAllowedIncomingNumber(
                admin, UserHandle.myUserId());

            int size = phoneNumbers.size();
            for (int i = 0; i < size; i++) {
                String number = phoneNumbers.get(i);
                getMdmPolicyManager().setAllowedIncomingNumber(
                    admin, number, UserHandle.myUserId());
            }
            return true;
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * False can mean the number is not allowed or that the call failed.
     */
    public boolean isAllowedIncomingPhoneNumber(ComponentName admin, String phoneNumber) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isAllowedIncomingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedIncomingNumber(
                admin, phoneNumber, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Checks membership in the list maintained by setDeactivateAdminBlockedPackages.
     */
    public boolean isDeactivateAdminBlockedPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isDeactivateAdminBlockedPackage");
        try {
            return getMdmPolicyManager().hasDeactivateAdminBlockedPackage(
                admin, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Checks membership in the list maintained by setDozeWhiteListPackages.
     */
    public boolean isDozeWhiteListPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isDozeWhiteListPackage");
        try {
            return getMdmPolicyManager().hasDozeWhiteListPackage(
                admin, packageName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Mirrors setAllowedIncomingPhoneNumbers for the outgoing list, with the same null and
     * partial-failure behaviour.
     */
    public boolean setAllowedOutgoingPhoneNumbers(ComponentName admin, List<String>phoneNumbers) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setAllowedOutgoingPhoneNumbers");
        try {
            // Clear
            getMdmPolicyManager().clearAllowedOutgoingNumber(
                admin, UserHandle.myUserId());

            int size = phoneNumbers.size();
            for (int i = 0; i < size; i++) {
                String number = phoneNumbers.get(i);
                getMdmPolicyManager().setAllowedOutgoingNumber(
                    admin, number, UserHandle.myUserId());
            }
            return true;
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * False can mean the number is not allowed or that the call failed.
     */
    public boolean isAllowedOutgoingPhoneNumber(ComponentName admin, String phoneNumber) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isAllowedOutgoingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedOutgoingNumber(
                admin, phoneNumber, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The VpnProfile object is handed to the service together with the caller's user id.
     */
    public boolean createVpnProfile(ComponentName admin, VpnProfile profile) {
        if (DEBUG)
            Log.v(TAG, "createVpnProfile");
        try {
            return getMdmPolicyManager().createVpnProfile(
                admin, profile, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Profiles are identified by name, as returned by getVpnNames.
     */
    public boolean removeVpnProfile(ComponentName admin, String profileName) {
        if (DEBUG)
            Log.v(TAG, "removeVpnProfile");
        try {
            return getMdmPolicyManager().removeVpnProfile(
                admin, profileName, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns null when the call throws.
     */
    public List<String> getVpnNames(ComponentName admin) {
        if (DEBUG)
            Log.v(TAG, "getVpnNames");
        try {
            return getMdmPolicyManager().getVpnNames(admin, UserHandle.myUserId());
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * Always clears first. A null list just leaves the list cleared and returns true, with the
     * same result as an empty list.
     */
    public boolean setDozeWhiteListPackages(ComponentName admin, List<String> packageNames) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setDozeWhiteListPackages");
        try {
            getMdmPolicyManager().clearDozeWhiteListPackages(admin, UserHandle.myUserId());
            if (packageNames == null) {
                return true;
            }
            int size = packageNames.size();
            // Entries are sent one by one, so a failure midway keeps the earlier ones and returns
            // false.
            for (int i = 0; i < size; i++) {
                String packageName = packageNames.get(i);
                getMdmPolicyManager().setDozeWhiteListPackages(admin, packageName, UserHandle.myUserId());
            }
            return  true;
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Uses the same pattern as setDozeWhiteListPackages: clear, then treat null as empty, then add
     * each entry separately.
     */
    public boolean setDeactivateAdminBlockedPackages(ComponentName admin, List<String> packageNames) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setDeactivateAdminBlockedPackages");
        try {
            getMdmPolicyManager().clearDeactivateAdminBlockedPackages(admin, UserHandle.myUserId());
            if (packageNames == null) {
                return true;
            }
            int size = packageNames.size();
            for (int i = 0; i < size; i++) {
                String packageName = packageNames.get(i);
                getMdmPolicyManager().setDeactivateAdminBlockedPackages(admin, packageName, UserHandle.myUserId());
            }
            return  true;
        }
        catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }
}
