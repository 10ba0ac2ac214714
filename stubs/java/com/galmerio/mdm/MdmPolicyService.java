// Stand-in for the device's "mdm_policy" system service, which only the device maker's firmware
// has: it keeps what it is told (masks per admin and user, lists, mail accounts, VPN profiles, the
// push-to-talk assignment, log settings) and answers from it, reports package installs and
// uninstalls through their observers, and counts factory reset requests. Under Robolectric it is
// registered with ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class,
// service), as MdmExample does, or handed in through mIMdmPolicyManager.
package com.galmerio.mdm;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MdmPolicyService extends IMdmPolicyManager.Stub {
    /** PackageManager's INSTALL_SUCCEEDED, DELETE_SUCCEEDED and DELETE_FAILED_INTERNAL_ERROR. */
    public static final int SUCCEEDED = 1;
    public static final int DELETE_FAILED = -1;

    private final Map<String, Integer> masks = new HashMap<>();
    private final Map<String, Set<String>> lists = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    public final Map<String, String> mailAccounts = new LinkedHashMap<>();
    public final Map<String, VpnProfile> vpnProfiles = new LinkedHashMap<>();
    public final Set<String> installedPackages = new HashSet<>();
    public final List<String> emergencyCalls = new ArrayList<>();
    public final String[] emergencyNumbers = {"911", "112"};
    public int factoryResets;
    private int logMode;
    private long bluetoothCod;
    private boolean cameraKeyIntent;

    private static String key(String what, ComponentName admin, int userId) {
        return what + "/" + (admin == null ? "" : admin.flattenToString()) + "/" + userId;
    }

    private boolean setMask(String what, ComponentName admin, int mask, int userId) {
        masks.put(key(what, admin, userId), mask);
        return true;
    }

    private int getMask(String what, ComponentName admin, int userId) {
        Integer mask = masks.get(key(what, admin, userId));
        return mask == null ? 0 : mask;
    }

    private Set<String> list(String what, ComponentName admin, int userId) {
        return lists.computeIfAbsent(key(what, admin, userId), k -> new HashSet<>());
    }

    @Override public int getVersion() { return 14; }

    @Override public boolean setDeviceLogEnable(ComponentName admin, int onOff, byte[] config) {
        logMode = onOff;
        return true;
    }

    @Override public boolean getDeviceLog(ComponentName admin, String dstPath, String logPath) { return logMode != 0; }

    @Override public int getDeviceLogEnable(ComponentName admin) { return logMode; }

    @Override public boolean removeDeviceLog(ComponentName admin) { return true; }

    @Override public boolean setMdmWifiRestricted(ComponentName a, int m, int u) { return setMask("wifi", a, m, u); }
    @Override public int getMdmWifiRestricted(ComponentName a, int u) { return getMask("wifi", a, u); }
    @Override public boolean setMdmUsbRestricted(ComponentName a, int m, int u) { return setMask("usb", a, m, u); }
    @Override public int getMdmUsbRestricted(ComponentName a, int u) { return getMask("usb", a, u); }
    @Override public boolean setMdmKeyRestricted(ComponentName a, int m, int u) { return setMask("key", a, m, u); }
    @Override public int getMdmKeyRestricted(ComponentName a, int u) { return getMask("key", a, u); }
    @Override public boolean setFeatureForceEnable(ComponentName a, int m, int u) { return setMask("force", a, m, u); }
    @Override public int getFeatureForceEnable(ComponentName a, int u) { return getMask("force", a, u); }
    @Override public boolean setAlertNotifications(ComponentName a, int m, int u) { return setMask("alert", a, m, u); }
    @Override public int getAlertNotifications(ComponentName a, int u) { return getMask("alert", a, u); }
    @Override public boolean setNativeAppRestricted(ComponentName a, int m, int u) { return setMask("nativeApp", a, m, u); }
    @Override public int getNativeAppRestricted(ComponentName a, int u) { return getMask("nativeApp", a, u); }
    @Override public boolean setHomeScreenRotationEnable(ComponentName a, int m, int u) { return setMask("rotation", a, m, u); }
    @Override public int getHomeScreenRotationEnable(ComponentName a, int u) { return getMask("rotation", a, u); }
    @Override public boolean setBluetoothRestricted(ComponentName a, int m, int u) { return setMask("bluetooth", a, m, u); }
    @Override public int getBluetoothRestricted(ComponentName a, int u) { return getMask("bluetooth", a, u); }
    @Override public boolean setFeatureRestricted(ComponentName a, int m, int u) { return setMask("feature", a, m, u); }
    @Override public int getFeatureRestricted(ComponentName a, int u) { return getMask("feature", a, u); }
    @Override public boolean setSdcardRestricted(ComponentName a, int m, int u) { return setMask("sdcard", a, m, u); }
    @Override public int getSdcardRestricted(ComponentName a, int u) { return getMask("sdcard", a, u); }
    @Override public boolean setNetworkFunctions(ComponentName a, int m, int u) { return setMask("network", a, m, u); }
    @Override public int getNetworkFunctions(ComponentName a, int u) { return getMask("network", a, u); }
    @Override public boolean setPhoneCallRestricted(ComponentName a, int m, int u) { return setMask("phone", a, m, u); }
    @Override public int getPhoneCallRestricted(ComponentName a, int u) { return getMask("phone", a, u); }
    @Override public boolean setCellularRestricted(ComponentName a, int m, int u) { return setMask("cellular", a, m, u); }
    @Override public int getCellularRestricted(ComponentName a, int u) { return getMask("cellular", a, u); }
    @Override public boolean setCaptureRestricted(ComponentName a, int m, int u) { return setMask("capture", a, m, u); }
    @Override public int getCaptureRestricted(ComponentName a, int u) { return getMask("capture", a, u); }
    @Override public boolean setLocationRestricted(ComponentName a, int m, int u) { return setMask("location", a, m, u); }
    @Override public int getLocationRestricted(ComponentName a, int u) { return getMask("location", a, u); }
    @Override public boolean setLocationRequired(ComponentName a, int m, int u) { return setMask("locationRequired", a, m, u); }
    @Override public int getLocationRequired(ComponentName a, int u) { return getMask("locationRequired", a, u); }
    @Override public boolean setStorageEncryption(ComponentName a, int m, int u) { return setMask("encryption", a, m, u); }
    @Override public int getStorageEncryption(ComponentName a, int u) { return getMask("encryption", a, u); }

    @Override public boolean doFactoryDataReset(ComponentName admin, boolean pluginDetection) {
        // This only counts the request; nothing is erased, unlike a factory reset on a device.
        factoryResets++;
        return true;
    }

    private int addMailAccount(String emailAddress, String type) {
        mailAccounts.put(emailAddress, type);
        return 0;
    }

    @Override public int setMailAccountForExchange(ComponentName admin, String domain, String password, String accountName,
            String userName, String emailAddress, int useSsl, String defaultSig) {
        return addMailAccount(emailAddress, MdmPolicyManager.ACCOUNT_EXCHANGE);
    }

    @Override public int setMailAccountForExchangeIdCert(ComponentName admin, String domain, String password, String accountName,
            String userName, String emailAddress, int useSsl, String defaultSig, String prefix, byte[] cert, String certPassword) {
        return addMailAccount(emailAddress, MdmPolicyManager.ACCOUNT_EXCHANGE);
    }

    @Override public int setMailAccountForIMAP(ComponentName admin, String accountName, String password, String userName,
            String serverName, String emailAddress, String imapServerName, int imapPort, String smtpServerName,
            String smtpUserName, int smtpPort) {
        return addMailAccount(emailAddress, MdmPolicyManager.ACCOUNT_EMAIL);
    }

    @Override public int setMailAccountForPOP3(ComponentName admin, String accountName, String password, String userName,
            String serverName, String emailAddress, String pop3ServerName, int pop3Port, String smtpServerName,
            String smtpUserName, int smtpPort) {
        return addMailAccount(emailAddress, MdmPolicyManager.ACCOUNT_EMAIL);
    }

    @Override public boolean removeMailAccount(ComponentName admin, String accountId, String accountType) {
        return accountType.equals(mailAccounts.get(accountId)) && mailAccounts.remove(accountId) != null;
    }

    @Override public boolean installPackage(ComponentName admin, Uri packageUri, IPackageInstallObserver observer, int flags,
            String installerPackageName, int userId) throws RemoteException {
        // The name comes from the URI's last path segment minus ".apk", and nothing is installed.
        // A real Android install reads the name from the APK itself.
        String packageName = packageUri.getLastPathSegment().replaceAll("\\.apk$", "");
        installedPackages.add(packageName);
        if (observer != null) {
            // The observer always hears success here, whatever the URI holds.
            observer.packageInstalled(packageName, SUCCEEDED);
        }
        return true;
    }

    @Override public boolean uninstallPackage(ComponentName admin, String packageName, IPackageDeleteObserver observer,
            boolean keepData, int userId) throws RemoteException {
        boolean removed = !list("unremovable", admin, userId).contains(packageName) && installedPackages.remove(packageName);
        if (observer != null) {
            observer.packageDeleted(packageName, removed ? SUCCEEDED : DELETE_FAILED);
        }
        return removed;
    }

    @Override public boolean stopProcessByPackage(ComponentName admin, String packageName, int userId) {
        return installedPackages.contains(packageName);
    }

    @Override public void setBluetoothCod(ComponentName admin, long hciClass, int userId) { bluetoothCod = hciClass; }
    @Override public void clearBluetoothCod(ComponentName admin, int userId) { bluetoothCod = 0; }
    @Override public long getBluetoothCod(int userId) { return bluetoothCod; }

    @Override public boolean setUnknownSourceEnabledSetting(ComponentName a, boolean enabled, int u) {
        values.put(key("unknownSource", a, u), String.valueOf(enabled));
        return true;
    }

    @Override public boolean getUnknownSourceEnabledSetting(ComponentName a, int u) {
        return Boolean.parseBoolean(values.get(key("unknownSource", a, u)));
    }

    @Override public boolean setApplicationEnabledSetting(ComponentName a, String packageName, boolean enabled, int u) {
        values.put(key("app:" + packageName, a, u), String.valueOf(enabled));
        return true;
    }

    @Override public boolean getApplicationEnabledSetting(ComponentName a, String packageName, int u) {
        return !"false".equals(values.get(key("app:" + packageName, a, u)));
    }

    @Override public boolean emergencyCall(ComponentName admin, String number) {
        for (String emergency : emergencyNumbers) {
            if (emergency.equals(number)) {
                emergencyCalls.add(number);
                return true;
            }
        }
        return false;
    }

    @Override public String[] getEmergencyCallNumbers(ComponentName admin) { return emergencyNumbers.clone(); }

    @Override public boolean setAssignePttApp(ComponentName admin, String intentAction, String packageName, int userId) {
        values.put("ptt.intent/" + userId, intentAction);
        values.put("ptt.package/" + userId, packageName);
        return true;
    }

    @Override public void setAssignePttApp(ComponentName admin, String key, String packageName, boolean isApp, int userId) {
        setAssignePttApp(admin, key, packageName, userId);
    }

    @Override public void initializeAssignedPttApp(ComponentName admin, int userId) {
        values.remove("ptt.intent/" + userId);
        values.remove("ptt.package/" + userId);
    }

    @Override public String getAssignedPttIntentName(ComponentName admin, int userId) { return values.get("ptt.intent/" + userId); }
    @Override public String getAssignedPttPackageName(ComponentName admin, int userId) { return values.get("ptt.package/" + userId); }
    @Override public void setCustomCameraKeyIntentEnabled(boolean enabled) { cameraKeyIntent = enabled; }
    @Override public boolean isCustomCameraKeyIntentEnabled() { return cameraKeyIntent; }

    @Override public boolean setLauncherApp(ComponentName admin, String packageName, int userId) {
        values.put("launcher/" + userId, packageName);
        return true;
    }

    @Override public boolean releaseLauncherApp(ComponentName admin, int userId) { return values.remove("launcher/" + userId) != null; }

    @Override public int getMdmSetLauncherStatus(ComponentName admin, int userId) {
        return values.containsKey("launcher/" + userId) ? MdmPolicyManager.MDM_LAUNCHER_SET : MdmPolicyManager.NOT_ACTIVE;
    }

    @Override public void clearUnremovablePackages(ComponentName a, int u) { list("unremovable", a, u).clear(); }
    @Override public void setUnremovablePackages(ComponentName a, String entry, int u) { list("unremovable", a, u).add(entry); }
    @Override public boolean hasUnremovablePackage(ComponentName a, String entry, int u) { return list("unremovable", a, u).contains(entry); }
    @Override public void clearAllowedIncomingNumber(ComponentName a, int u) { list("incoming", a, u).clear(); }
    @Override public void setAllowedIncomingNumber(ComponentName a, String entry, int u) { list("incoming", a, u).add(entry); }
    @Override public boolean hasAllowedIncomingNumber(ComponentName a, String entry, int u) { return list("incoming", a, u).contains(entry); }
    @Override public void clearAllowedOutgoingNumber(ComponentName a, int u) { list("outgoing", a, u).clear(); }
    @Override public void setAllowedOutgoingNumber(ComponentName a, String entry, int u) { list("outgoing", a, u).add(entry); }
    @Override public boolean hasAllowedOutgoingNumber(ComponentName a, String entry, int u) { return list("outgoing", a, u).contains(entry); }
    @Override public void clearDozeWhiteListPackages(ComponentName a, int u) { list("doze", a, u).clear(); }
    @Override public void setDozeWhiteListPackages(ComponentName a, String entry, int u) { list("doze", a, u).add(entry); }
    @Override public boolean hasDozeWhiteListPackage(ComponentName a, String entry, int u) { return list("doze", a, u).contains(entry); }
    @Override public void clearDeactivateAdminBlockedPackages(ComponentName a, int u) { list("deactivate", a, u).clear(); }
    @Override public void setDeactivateAdminBlockedPackages(ComponentName a, String entry, int u) { list("deactivate", a, u).add(entry); }
    @Override public boolean hasDeactivateAdminBlockedPackage(ComponentName a, String entry, int u) { return list("deactivate", a, u).contains(entry); }

    @Override public boolean createVpnProfile(ComponentName admin, VpnProfile profile, int userId) {
        if (profile == null || profile.getVpnName() == null || vpnProfiles.containsKey(profile.getVpnName())) {
            return false;
        }
        vpnProfiles.put(profile.getVpnName(), profile);
        return true;
    }

    @Override public boolean removeVpnProfile(ComponentName admin, String profileName, int userId) {
        return vpnProfiles.remove(profileName) != null;
    }

    @Override public List<String> getVpnNames(ComponentName admin, int userId) { return new ArrayList<>(vpnProfiles.keySet()); }
}
