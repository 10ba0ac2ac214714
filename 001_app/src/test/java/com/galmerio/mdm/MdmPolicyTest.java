/*
 * Checks MdmPolicyManager and ProgrammableKeySettings against an in-process MdmPolicyService
 * registered as the "mdm_policy" binder under Robolectric. setUp gives each test a new service and
 * manager, so stored state never carries over between tests. The tests cover restriction masks
 * stored per admin, alert-mask decoding, list setters that replace their entries, install and
 * uninstall results through observers, VpnProfile's parcel round trip and name uniqueness, and
 * push-to-talk, reset and emergency calls. The last test swaps the binder for one that always
 * throws and checks the value each method falls back to.
 */
package com.galmerio.mdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdmPolicyTest {
    /**
     * Two admins from different packages; other is only read, to show that settings made by admin
     * do not reach it.
     */
    private final ComponentName admin = new ComponentName("com.tordaro.pandemic", "Admin");
    private final ComponentName other = new ComponentName("com.other", "Admin");
    /**
     * Kept so tests can read counters straight from the service, such as factoryResets.
     */
    private MdmPolicyService service;
    private MdmPolicyManager mdm;

    @Before
    public void setUp() {
        service = new MdmPolicyService();
        // The service is registered before the manager is constructed.
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, service);
        mdm = new MdmPolicyManager();
    }

    @Test
    public void restrictionsAreKeptPerAdmin() {
        // The registered service reports version 14.
        assertEquals(14, mdm.getVersion());
        // Restriction flags combine with bitwise OR and read back as the same mask.
        assertTrue(mdm.setMdmWifiRestricted(admin, MdmPolicyManager.WIFI_DISABLE_OPEN | MdmPolicyManager.WIFI_DISABLE_TETHER));
        assertTrue(mdm.setBluetoothRestricted(admin, MdmPolicyManager.BLUETOOTH_HFP_ONLY));
        assertEquals(MdmPolicyManager.WIFI_DISABLE_OPEN | MdmPolicyManager.WIFI_DISABLE_TETHER, mdm.getMdmWifiRestricted(admin));
        assertEquals(MdmPolicyManager.BLUETOOTH_HFP_ONLY, mdm.getBluetoothRestricted(admin));
        // An admin that set nothing reads 0.
        assertEquals(0, mdm.getMdmWifiRestricted(other));
        // The class of device is set for an admin but read with no admin; setting null clears it
        // to 0.
        mdm.setBluetoothCod(admin, 0x5a020cL);
        assertEquals(0x5a020cL, mdm.getBluetoothCod());
        mdm.setBluetoothCod(admin, null);
        assertEquals(0, mdm.getBluetoothCod());
        assertTrue(mdm.setDeviceLogEnable(admin, MdmPolicyManager.MDM_SETLOG_LOGCAT));
        assertEquals(MdmPolicyManager.MDM_SETLOG_LOGCAT, mdm.getDeviceLogEnable(admin));
        // Naming a launcher package gives MDM_LAUNCHER_SET, and null returns the status to
        // NOT_ACTIVE while the call still reports success.
        assertTrue(mdm.setLauncherApp(admin, "com.launcher"));
        assertEquals(MdmPolicyManager.MDM_LAUNCHER_SET, mdm.getMdmSetLauncherStatus(admin));
        assertTrue(mdm.setLauncherApp(admin, null));
        assertEquals(MdmPolicyManager.NOT_ACTIVE, mdm.getMdmSetLauncherStatus(admin));
    }

    @Test
    public void alertMaskDecoding() {
        // Amber gets both its enable and its disable bit and decodes as ENABLE, so enable wins
        // when both are set; severe has only its disable bit, and extreme has none and decodes as
        // NONE.
        int alert = MdmPolicyManager.ALERT_ENABLE_AMBER | MdmPolicyManager.ALERT_DISABLE_AMBER | MdmPolicyManager.ALERT_DISABLE_SEVERE;
        assertTrue(mdm.setAlertNotifications(admin, alert));
        int stored = mdm.getAlertNotifications(admin);
        assertEquals(MdmPolicyManager.MDM_GET_ALERT_STATE_ENABLE, MdmPolicyManager.getAlertStateAmber(stored));
        assertEquals(MdmPolicyManager.MDM_GET_ALERT_STATE_DISABLE, MdmPolicyManager.getAlertStateSevere(stored));
        assertEquals(MdmPolicyManager.MDM_GET_ALERT_STATE_NONE, MdmPolicyManager.getAlertStateExtreme(stored));
        // A bare constant decodes as well: ALERT_ENABLE_EXTREME alone gives ENABLE.
        assertEquals(MdmPolicyManager.MDM_GET_ALERT_STATE_ENABLE, MdmPolicyManager.getAlertStateExtreme(MdmPolicyManager.ALERT_ENABLE_EXTREME));
    }

    @Test
    public void listsReplaceTheirEntries() {
        // Each set call replaces the whole list: once only 5550102 is set, 5550101 is no longer
        // allowed.
        assertTrue(mdm.setAllowedIncomingPhoneNumbers(admin, Arrays.asList("5550100", "5550101")));
        assertTrue(mdm.isAllowedIncomingPhoneNumber(admin, "5550101"));
        assertTrue(mdm.setAllowedIncomingPhoneNumbers(admin, Collections.singletonList("5550102")));
        assertFalse(mdm.isAllowedIncomingPhoneNumber(admin, "5550101"));
        assertTrue(mdm.setAllowedOutgoingPhoneNumbers(admin, Collections.singletonList("911")));
        assertTrue(mdm.isAllowedOutgoingPhoneNumber(admin, "911"));
        assertTrue(mdm.setDozeWhiteListPackages(admin, Collections.singletonList("com.tordaro.pandemic")));
        assertTrue(mdm.isDozeWhiteListPackage(admin, "com.tordaro.pandemic"));
        // A null list clears the entries, and the call still reports success.
        assertTrue(mdm.setDozeWhiteListPackages(admin, null));
        assertFalse(mdm.isDozeWhiteListPackage(admin, "com.tordaro.pandemic"));
        assertTrue(mdm.setDeactivateAdminBlockedPackages(admin, Collections.singletonList("com.a")));
        assertTrue(mdm.isDeactivateAdminBlockedPackage(admin, "com.a"));
        // Adding an IMAP account returns the int 0 rather than a boolean; removing it by address
        // succeeds once, and a second removal returns false.
        assertEquals(0, mdm.setMailAccountForIMAP(admin, "mail", "pw", "ann", "imap.example", "ann@example", "imap.example", 993,
                "smtp.example", "ann", 465));
        assertTrue(mdm.removeMailAccount(admin, "ann@example", MdmPolicyManager.ACCOUNT_EMAIL));
        assertFalse(mdm.removeMailAccount(admin, "ann@example", MdmPolicyManager.ACCOUNT_EMAIL));
    }

    @Test
    public void packagesInstallAndUninstallThroughTheirObservers() {
        // Observer calls are collected in order, so the final assertion checks both the results
        // and their sequence.
        List<String> results = new ArrayList<>();
        assertTrue(mdm.installPackage(admin, Uri.parse("file:///sdcard/com.example.tool.apk"), new PackageInstallObserver() {
            @Override public void packageInstalled(String packageName, int returnCode) {
                results.add("installed " + packageName + " " + returnCode);
            }
        }, 0, null));
        PackageDeleteObserver deleted = new PackageDeleteObserver() {
            @Override public void packageDeleted(String packageName, int returnCode) {
                results.add("deleted " + packageName + " " + returnCode);
            }
        };
        // While the package is unremovable, uninstall returns false and the observer still fires
        // with -1; an empty list lifts the block, and the next uninstall reports 1.
        mdm.setUnremovablePackages(admin, Collections.singletonList("com.example.tool"));
        assertTrue(mdm.isUnremovablePackage(admin, "com.example.tool"));
        assertFalse(mdm.uninstallPackage(admin, "com.example.tool", deleted, false));
        mdm.setUnremovablePackages(admin, Collections.emptyList());
        assertTrue(mdm.uninstallPackage(admin, "com.example.tool", deleted, false));
        assertEquals(Arrays.asList("installed com.example.tool 1", "deleted com.example.tool -1", "deleted com.example.tool 1"), results);
    }

    @Test
    public void vpnProfilesAndTheirParcel() {
        // Every setter gets a value other than its default, so the round trip checks each field.
        VpnProfile profile = new VpnProfile("office");
        profile.setVpnServer("vpn.example");
        profile.setUserName("ann");
        profile.setUserPassword("pw");
        profile.setPreSharedKey("psk");
        // TYPE_IPSEC_XAUTH_PSK reads back as 3 and DH_GROUP_14 as 14 in the expected list below.
        profile.setType(VpnProfile.TYPE_IPSEC_XAUTH_PSK);
        profile.setDnsServers("10.0.0.1");
        profile.setSearchDomains("example");
        profile.setRoutes("10.0.0.0/8");
        profile.setMppe(false);
        profile.setL2tpSecret("secret");
        profile.setIpsecIdentifier("id");
        profile.setIpsecUserCert("user");
        profile.setIpsecCaCert("ca");
        profile.setIpsecServerCert("server");
        profile.setBackupServer("backup.example");
        profile.setIkeKeyType(2);
        // One certificate is a byte array and the other is null, so the parcel carries both an
        // array and a null.
        profile.setUserCertificate(new byte[] {1, 2});
        profile.setUserCertificatePassword("upw");
        profile.setCaCertificate(null);
        profile.setCaCertificatePassword("cpw");
        profile.setIPsecIdentifierType(3);
        profile.setIkeVersion(2);
        profile.setSplitTunnelType(1);
        profile.setDeadPeerDetection(false);
        profile.setPfs(true);
        profile.setSuiteBType(4);
        profile.setP1mode(1);
        profile.setDhGroup(VpnProfile.DH_GROUP_14);
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        // The read position has to go back to 0 before createFromParcel, or reading would start
        // past the written data.
        parcel.setDataPosition(0);
        VpnProfile copy = VpnProfile.CREATOR.createFromParcel(parcel);
        // Expected values and getters are listed in the same order; the certificate arrays are
        // checked apart, since list equality compares arrays by identity.
        assertEquals(Arrays.asList("office", "vpn.example", "ann", "pw", "psk", 3, "10.0.0.1", "example", "10.0.0.0/8", false,
                        "secret", "id", "user", "ca", "server", "backup.example", 2, "upw", "cpw", 3, 2, 1, false, true, 4, 1, 14),
                Arrays.asList(copy.getVpnName(), copy.getVpnServer(), copy.getUserName(), copy.getUserPassword(), copy.getPreSharedKey(),
                        copy.getType(), copy.getDnsServers(), copy.getSearchDomains(), copy.getRoutes(), copy.getMppe(), copy.getL2tpSecret(),
                        copy.getIpsecIdentifier(), copy.getIpsecUserCert(), copy.getIpsecCaCert(), copy.getIpsecServerCert(),
                        copy.getBackupServer(), copy.getIkeKeyType(), copy.getUserCertificatePassword(), copy.getCaCertificatePassword(),
                        copy.getIPsecIdentifierType(), copy.getIkeVersion(), copy.getSplitTunnelType(), copy.getDeadPeerDetection(),
                        copy.getPfs(), copy.getSuiteBType(), copy.getP1mode(), copy.getDhGroup()));
        assertArrayEquals(new byte[] {1, 2}, copy.getUserCertificate());
        assertNull(copy.getCaCertificate());

        assertTrue(mdm.createVpnProfile(admin, profile));
        // A profile whose name already exists is refused; names come back in the order added, and
        // removing one leaves the rest.
        assertFalse(mdm.createVpnProfile(admin, new VpnProfile("office")));
        assertTrue(mdm.createVpnProfile(admin, new VpnProfile("home")));
        assertEquals(Arrays.asList("office", "home"), mdm.getVpnNames(admin));
        assertTrue(mdm.removeVpnProfile(admin, "office"));
        assertEquals(Collections.singletonList("home"), mdm.getVpnNames(admin));
    }

    @Test
    public void pushToTalkResetAndEmergencyCalls() {
        ProgrammableKeySettings keys = new ProgrammableKeySettings();
        // This setter takes the intent name first and the package second, while the manager's own
        // setter takes the admin first and returns false when given a null intent name.
        keys.setAssignePttApp("com.example.PTT", "com.example.ptt", true);
        assertEquals("com.example.ptt", mdm.getAssignedPttPackageName(admin));
        assertEquals("com.example.PTT", keys.getAssignedPttIntentName());
        // Clearing the assignment here also makes the manager return null, since both reach the
        // same service.
        keys.initializeAssignedPttApp();
        assertNull(mdm.getAssignedPttPackageName(admin));
        assertFalse(mdm.setAssignePttApp(admin, null, "com.example.ptt"));
        keys.setCustomCameraKeyIntentEnabled(true);
        assertTrue(keys.isCustomCameraKeyIntentEnabled());

        // factoryResets counts reset calls on the service, so one call gives 1.
        assertTrue(mdm.doFactoryDataReset(admin, false));
        assertEquals(1, service.factoryResets);
        // Only listed numbers are dialed: 911 succeeds and 5550100 returns false, and the list
        // comes back as 911 then 112.
        assertTrue(mdm.emergencyCall(admin, "911"));
        assertFalse(mdm.emergencyCall(admin, "5550100"));
        assertArrayEquals(new String[] {"911", "112"}, mdm.getEmergencyCallNumbers(admin));
    }

    @Test
    public void failedServiceCallsGiveTheDocumentedFallbacks() {
        // A proxy whose every method throws RemoteException replaces the binder field, so every
        // call takes the manager's failure path.
        mdm.mIMdmPolicyManager = (IMdmPolicyManager) Proxy.newProxyInstance(IMdmPolicyManager.class.getClassLoader(),
                new Class<?>[] {IMdmPolicyManager.class}, (proxy, method, args) -> {
                    throw new RemoteException("service died");
                });
        // Fallbacks differ by method: -1 for the version and the alert mask, 0 for the Wi-Fi mask,
        // 400 for the Exchange account, null for the lists and arrays, and false for the setters.
        assertEquals(-1, mdm.getVersion());
        assertEquals(-1, mdm.getAlertNotifications(admin));
        assertEquals(0, mdm.getMdmWifiRestricted(admin));
        assertEquals(400, mdm.setMailAccountForExchange(admin, "d", "p", "a", "u", "e", MdmPolicyManager.USE_TLS_ONLY, "s"));
        assertNull(mdm.getVpnNames(admin));
        assertNull(mdm.getEmergencyCallNumbers(admin));
        assertFalse(mdm.setUnremovablePackages(admin, Collections.singletonList("com.a")));
        assertFalse(mdm.setDozeWhiteListPackages(admin, Collections.singletonList("com.a")));
        assertFalse(mdm.setDeactivateAdminBlockedPackages(admin, Collections.singletonList("com.a")));
        ProgrammableKeySettings keys = new ProgrammableKeySettings();
        // ProgrammableKeySettings holds its own binder field, so it is pointed at the same failing
        // proxy, after which it returns null and false.
        keys.mIMdmPolicyManager = mdm.mIMdmPolicyManager;
        assertNull(keys.getAssignedPttPackageName());
        assertFalse(keys.isCustomCameraKeyIntentEnabled());
    }
}
