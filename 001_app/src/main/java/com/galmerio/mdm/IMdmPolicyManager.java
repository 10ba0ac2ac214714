/*
 * Declares the policy service's calls as a Binder interface, each of which can throw
 * RemoteException, together with a Stub that ties an implementation to the DESCRIPTOR string. Most
 * calls take the calling admin component first and a user id last. Policy values travel as int
 * masks that are set and read in pairs. A caller gets an implementation through Stub.asInterface
 * and must check it for null, because only an object registered in the same process is ever
 * returned.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The device's "mdm_policy" system service, as MdmPolicyManager and ProgrammableKeySettings call it.
 */
public interface IMdmPolicyManager extends IInterface {
    int getVersion() throws RemoteException;
    /**
     * Unlike the mask setters below, this takes an on/off int and a raw config byte array and no
     * user id; all four log calls here act per admin only.
     */
    boolean setDeviceLogEnable(ComponentName admin, int onOff, byte[] config) throws RemoteException;
    boolean getDeviceLog(ComponentName admin, String dstPath, String logPath) throws RemoteException;
    int getDeviceLogEnable(ComponentName admin) throws RemoteException;
    boolean removeDeviceLog(ComponentName admin) throws RemoteException;
    /**
     * From here through getStorageEncryption, every setter takes an admin, an int mask and a user
     * id and returns a boolean. Its same-named getter takes the admin and user id and returns an
     * int. The meaning of each mask's bits is not spelled out in this interface.
     */
    boolean setMdmWifiRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmWifiRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmUsbRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmUsbRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmKeyRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmKeyRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setFeatureForceEnable(ComponentName admin, int mask, int userId) throws RemoteException;
    int getFeatureForceEnable(ComponentName admin, int userId) throws RemoteException;
    boolean setAlertNotifications(ComponentName admin, int mask, int userId) throws RemoteException;
    int getAlertNotifications(ComponentName admin, int userId) throws RemoteException;
    boolean setNativeAppRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getNativeAppRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setHomeScreenRotationEnable(ComponentName admin, int mask, int userId) throws RemoteException;
    int getHomeScreenRotationEnable(ComponentName admin, int userId) throws RemoteException;
    boolean setBluetoothRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getBluetoothRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setFeatureRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getFeatureRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setSdcardRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getSdcardRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setNetworkFunctions(ComponentName admin, int mask, int userId) throws RemoteException;
    int getNetworkFunctions(ComponentName admin, int userId) throws RemoteException;
    boolean setPhoneCallRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getPhoneCallRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCellularRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getCellularRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCaptureRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getCaptureRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getLocationRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRequired(ComponentName admin, int mask, int userId) throws RemoteException;
    int getLocationRequired(ComponentName admin, int userId) throws RemoteException;
    boolean setStorageEncryption(ComponentName admin, int mask, int userId) throws RemoteException;
    int getStorageEncryption(ComponentName admin, int userId) throws RemoteException;
    /**
     * Takes no user id, unlike the calls around it.
     */
    boolean doFactoryDataReset(ComponentName admin, boolean pluginDetection) throws RemoteException;
    /**
     * The four mail account setters return an int rather than the boolean most setters return, and
     * they pass credentials as String parameters.
     */
    int setMailAccountForExchange(ComponentName admin, String domain, String password, String accountName, String userName, String emailAddress, int useSsl, String defaultSig) throws RemoteException;
    /**
     * Same as setMailAccountForExchange, plus a prefix, certificate bytes and the certificate's
     * password.
     */
    int setMailAccountForExchangeIdCert(ComponentName admin, String domain, String password, String accountName, String userName, String emailAddress, int useSsl, String defaultSig, String prefix, byte[] cert, String certPassword) throws RemoteException;
    int setMailAccountForIMAP(ComponentName admin, String accountName, String password, String userName, String serverName, String emailAddress, String imapServerName, int imapPort, String smtpServerName, String smtpUserName, int smtpPort) throws RemoteException;
    /**
     * Same shape as the IMAP call, with the POP3 server name and port in place of the IMAP ones.
     */
    int setMailAccountForPOP3(ComponentName admin, String accountName, String password, String userName, String serverName, String emailAddress, String pop3ServerName, int pop3Port, String smtpServerName, String smtpUserName, int smtpPort) throws RemoteException;
    boolean removeMailAccount(ComponentName admin, String accountId, String accountType) throws RemoteException;
    /**
     * The two package calls take a platform observer object as well as returning a boolean, and
     * they pass a user id like the policy calls do.
     */
    boolean installPackage(ComponentName admin, Uri packageUri, IPackageInstallObserver observer, int flags, String installerPackageName, int userId) throws RemoteException;
    boolean uninstallPackage(ComponentName admin, String packageName, IPackageDeleteObserver observer, boolean keepData, int userId) throws RemoteException;
    boolean stopProcessByPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    void setBluetoothCod(ComponentName admin, long hciClass, int userId) throws RemoteException;
    void clearBluetoothCod(ComponentName admin, int userId) throws RemoteException;
    /**
     * Reads by user id alone, with no admin, and returns a long that matches the setter's long
     * hciClass.
     */
    long getBluetoothCod(int userId) throws RemoteException;
    boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled, int userId) throws RemoteException;
    boolean getUnknownSourceEnabledSetting(ComponentName admin, int userId) throws RemoteException;
    boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enabled, int userId) throws RemoteException;
    boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId) throws RemoteException;
    /**
     * The two emergency calls take only the admin, with no user id.
     */
    boolean emergencyCall(ComponentName admin, String number) throws RemoteException;
    String[] getEmergencyCallNumbers(ComponentName admin) throws RemoteException;
    boolean setAssignePttApp(ComponentName admin, String intentAction, String packageName, int userId) throws RemoteException;
    /**
     * Overload of the call above: it returns void and takes a key and an isApp flag in place of
     * intentAction; Java picks between the two by argument count.
     */
    void setAssignePttApp(ComponentName admin, String key, String packageName, boolean isApp, int userId) throws RemoteException;
    void initializeAssignedPttApp(ComponentName admin, int userId) throws RemoteException;
    String getAssignedPttIntentName(ComponentName admin, int userId) throws RemoteException;
    String getAssignedPttPackageName(ComponentName admin, int userId) throws RemoteException;
    /**
     * The camera key pair takes neither an admin nor a user id.
     */
    void setCustomCameraKeyIntentEnabled(boolean enabled) throws RemoteException;
    boolean isCustomCameraKeyIntentEnabled() throws RemoteException;
    boolean setLauncherApp(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean releaseLauncherApp(ComponentName admin, int userId) throws RemoteException;
    int getMdmSetLauncherStatus(ComponentName admin, int userId) throws RemoteException;
    /**
     * From here to hasDeactivateAdminBlockedPackage, each group of three works on one list per
     * admin and user. Clear takes no entry, set and has each take one String entry, and only has
     * returns a result.
     */
    void clearUnremovablePackages(ComponentName admin, int userId) throws RemoteException;
    void setUnremovablePackages(ComponentName admin, String entry, int userId) throws RemoteException;
    boolean hasUnremovablePackage(ComponentName admin, String entry, int userId) throws RemoteException;
    void clearAllowedIncomingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedIncomingNumber(ComponentName admin, String entry, int userId) throws RemoteException;
    boolean hasAllowedIncomingNumber(ComponentName admin, String entry, int userId) throws RemoteException;
    void clearAllowedOutgoingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedOutgoingNumber(ComponentName admin, String entry, int userId) throws RemoteException;
    boolean hasAllowedOutgoingNumber(ComponentName admin, String entry, int userId) throws RemoteException;
    void clearDozeWhiteListPackages(ComponentName admin, int userId) throws RemoteException;
    void setDozeWhiteListPackages(ComponentName admin, String entry, int userId) throws RemoteException;
    boolean hasDozeWhiteListPackage(ComponentName admin, String entry, int userId) throws RemoteException;
    void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) throws RemoteException;
    void setDeactivateAdminBlockedPackages(ComponentName admin, String entry, int userId) throws RemoteException;
    boolean hasDeactivateAdminBlockedPackage(ComponentName admin, String entry, int userId) throws RemoteException;
    /**
     * VpnProfile is not imported, so it resolves to a type in this package. Profiles are removed
     * by name, and getVpnNames lists names, not profiles.
     */
    boolean createVpnProfile(ComponentName admin, VpnProfile profile, int userId) throws RemoteException;
    boolean removeVpnProfile(ComponentName admin, String profileName, int userId) throws RemoteException;
    List<String> getVpnNames(ComponentName admin, int userId) throws RemoteException;

    /** A service in this process: the binder carries the implementation itself. */
    abstract class Stub extends Binder implements IMdmPolicyManager {
        /**
         * The string attachInterface stores and queryLocalInterface looks up; changing it on only
         * one side makes asInterface return null.
         */
        public static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface find it later
            // through the same binder.
            attachInterface(this, DESCRIPTOR);
        }

        /** The implementation the binder carries, or null when there is none. */
        public static IMdmPolicyManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface only yields an object that lives in this process. There is no
            // proxy fallback, so a binder from another process, or one carrying a different
            // interface, gives null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMdmPolicyManager ? (IMdmPolicyManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder and asInterface round-trip to the same
            // object.
            return this;
        }
    }
}
