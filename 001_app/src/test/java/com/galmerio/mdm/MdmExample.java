/*
 * Runs the manager calls one group after another and prints what comes back instead of asserting
 * it. MdmPolicyService is registered as the "mdm_policy" binder before the manager is built, the
 * same order the tests' setUp uses. Each group sets a value through the manager and reads it back,
 * or, for the alert mask, decodes a local mask with static helpers. The push-to-talk app is set
 * through ProgrammableKeySettings but read through the manager, so both reach the same registered
 * service.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The README's example: each group of MdmPolicyManager and ProgrammableKeySettings calls against
 * the stand-in "mdm_policy" service, with the values read back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmExample {

    @Test
    public void run() {
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new MdmPolicyService());
        MdmPolicyManager mdm = new MdmPolicyManager();
        ComponentName admin = new ComponentName("com.tordaro.pandemic", "Admin");

        mdm.setMdmUsbRestricted(admin, MdmPolicyManager.USB_DISABLE_DEBUG);
        mdm.setCaptureRestricted(admin, MdmPolicyManager.SCREENSHOT_DISABLE);
        System.out.println("service version " + mdm.getVersion() + ", usb mask " + mdm.getMdmUsbRestricted(admin)
                + ", capture mask " + mdm.getCaptureRestricted(admin));
        // Amber has its enable bit and extreme its disable bit, while severe has neither; in the
        // tests a category with neither bit decodes as MDM_GET_ALERT_STATE_NONE.
        int alert = MdmPolicyManager.ALERT_ENABLE_AMBER | MdmPolicyManager.ALERT_DISABLE_EXTREME;
        System.out.println("alert mask " + alert + ": amber " + MdmPolicyManager.getAlertStateAmber(alert)
                + ", severe " + MdmPolicyManager.getAlertStateSevere(alert) + ", extreme " + MdmPolicyManager.getAlertStateExtreme(alert));
        mdm.setAllowedIncomingPhoneNumbers(admin, Arrays.asList("5550100", "5550101"));
        // Only numbers in the last list set are allowed, so the first check prints true and the
        // second false.
        System.out.println("5550101 allowed: " + mdm.isAllowedIncomingPhoneNumber(admin, "5550101")
                + ", 5550199 allowed: " + mdm.isAllowedIncomingPhoneNumber(admin, "5550199"));
        VpnProfile vpn = new VpnProfile("office");
        vpn.setVpnServer("vpn.example");
        mdm.createVpnProfile(admin, vpn);
        System.out.println("VPN names: " + mdm.getVpnNames(admin));
        // The observer is called with the package name and a result code, which the tests show as
        // 1 for this install.
        mdm.installPackage(admin, Uri.parse("file:///sdcard/com.example.tool.apk"), new PackageInstallObserver() {
            @Override public void packageInstalled(String packageName, int returnCode) {
                System.out.println("installed " + packageName + ", result " + returnCode);
            }
        }, 0, null);
        // Nothing here marks the package unremovable; in the tests an uninstall in that state
        // reports 1.
        mdm.uninstallPackage(admin, "com.example.tool", new PackageDeleteObserver() {
            @Override public void packageDeleted(String packageName, int returnCode) {
                System.out.println("uninstalled " + packageName + ", result " + returnCode);
            }
        }, false);
        new ProgrammableKeySettings().setAssignePttApp("com.example.PTT_DOWN", "com.example.ptt", true);
        System.out.println("push-to-talk app: " + mdm.getAssignedPttPackageName(admin) + " on " + mdm.getAssignedPttIntentName(admin));
    }
}
