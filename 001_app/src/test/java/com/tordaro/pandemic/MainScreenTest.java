/*
 * Tests the main screen and the activities next to it against a BackendServer. The server is
 * preloaded with two notifications for device 5550100 and an auth token mapped to that device.
 * setUp grants permissions, writes the signed-in user's preferences and resets AlertsFragment's
 * static store, id sets and fetching flag, since these survive between tests in one process. Each
 * test builds the activity through setup() and then checks what it shows, broadcasts, starts or
 * sends to the server.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.AlertsFragment;
import app.movement.ServiceBase;
import app.push.PushManager;
import backend.BackendServer;

import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.Services.OmniLinkService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Shared with BackgroundJobsTest. The order matters because the onRequestPermissionsResult
     * calls below pass results in this same order, with fine location at index 0.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
    private Application app;
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset first because the flag is static.
        ServiceBase.servicesLink = false;
        shadowOf(app).grantPermissions(PERMISSIONS);
        server = Backend.start(app, "{\"notifications\": {\"5550100\": [" +
                "{\"title\": \"Drill\", \"body\": \"Fire drill\", \"severity\": \"low\", \"from\": \"Dispatch\", \"timestamp\": 1000}," +
                "{\"title\": \"Storm\", \"body\": \"Stay inside\", \"severity\": \"high\", \"from\": \"Dispatch\", \"timestamp\": 2000}]}}");
        // Maps token-1 to the device, so requests carrying the authToken written below are matched
        // to 5550100.
        server.tokens.put("token-1", "5550100");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("authToken", "token-1").putString("deviceID", "5550100").putString("userName", "Ann").commit();
        AlertsFragment.alertStore = null;
        AlertsFragment.shownIds.clear();
        AlertsFragment.pendingIds.clear();
        AlertsFragment.fetching = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity2 open() {
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    @Test
    public void mainScreenShowsTabsDrawerAndStartsTheService() {
        MainActivity2 main = open();
        assertEquals(2, MainActivity2.tabLayout.getTabCount());
        assertNotNull(MainActivity2.notificationsTab.getIcon());
        assertEquals("Ann", ((TextView) main.findViewById(R.id.personnelName)).getText().toString());
        assertEquals("5550100", ((TextView) main.findViewById(R.id.personnelID)).getText().toString());
        // The first started-service intent, not merely any of them, must be the link service.
        assertEquals(OmniLinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Idled before counting, so that fragment work posted to the looper has run.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AlertsFragment).count());

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back closes it and the activity stays. A fresh screen with the
        // drawer closed finishes on back.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        MainActivity2 closedDrawer = open();
        closedDrawer.onBackPressed();
        assertTrue(closedDrawer.isFinishing());
    }

    @Test
    public void permissionsAreAskedAndADenialIsShown() throws Exception {
        // Cleared so the push registration checked at the end comes from a new manager.
        PushManager.instance = null;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity2 main = open();
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // Request code 10 with fine location denied (the first result) must show a dialog titled
        // Denied.
        main.onRequestPermissionsResult(10, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals("Denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once every result is granted the defaults are written. baseURL must still be the server
        // URL set by Backend.point, so existing values are kept.
        main.onRequestPermissionsResult(10, PERMISSIONS, new int[] {0, 0, 0, 0});
        assertEquals("6", prefs.getString("highImpactThreshold", null));
        assertEquals("https://localhost:" + server.port(), prefs.getString("baseURL", null));
        // the settings manager starts in the same session: it registers the push token
        assertTrue(Backend.waitFor(() -> server.pushTokens.containsKey("5550100")));
    }

    @Test
    public void withoutAPushServiceSettingsChangeAndADestroyedScreenLeavesNoReceiver() {
        // A static setting, restored in finally even if setup throws, so later tests run with the
        // push service again.
        MainApplication.pushService = "NONE";
        try {
            ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
            prefs.edit().putString("userName", "Bo").commit();
            shadowOf(controller.get().getMainLooper()).idle();
            controller.destroy();
        } finally {
            MainApplication.pushService = "PUSHY";
        }
        // Receivers are matched by their enclosing class, so an inner or anonymous receiver of
        // MainActivity2 or AlertsFragment still registered after destroy() fails the check.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == MainActivity2.class
                || w.broadcastReceiver.getClass().getEnclosingClass() == AlertsFragment.class));
    }

    @Test
    public void longPressOnEachButtonBroadcastsItsEvent() {
        MainActivity2 main = open();
        int[] buttons = {R.id.button_panic, R.id.button_checkin, R.id.button_fire, R.id.button_ems, R.id.button_shot_fired};
        String[] events = {"OMNI_PANIC", "OMNI_CHECKIN", "OMNI_FIRE", "OMNI_EMS", "OMNI_SHOTS_FIRED"};
        for (int i = 0; i < buttons.length; i++) {
            // Each long press must broadcast the shared OMNI_EVENT action with the button's event
            // name and a positive timestamp; the newest recorded broadcast is the one checked.
            main.findViewById(buttons[i]).performLongClick();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals("com.HDWB.Intent.action.OMNI_EVENT", last.getAction());
            assertEquals(events[i], last.getStringExtra("event_name"));
            assertTrue(last.getLongExtra("timestamp", 0) > 0);
        }
        View panic = main.findViewById(R.id.button_panic);
        assertEquals(R.drawable.red_grads, shadowOf(panic.getBackground()).getCreatedFromResId());
        // The panic button shows red_grads right after the press and gradients again within 600 ms
        // of looper time.
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(R.drawable.gradients, shadowOf(panic.getBackground()).getCreatedFromResId());

        Switch signIn = main.findViewById(R.id.sign_in);
        signIn.performClick();
        assertTrue(prefs.getBoolean("signedin", false));
        assertEquals("Man down and impact detection are enabled",
                ((TextView) main.findViewById(R.id.motion_monitor_description)).getText().toString());
        assertEquals("https://status.example/?token=YOUR_ACCESS_TOKEN",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void alertsFromTheServerAreShownAcknowledgedAndDeleted() throws Exception {
        MainActivity2 main = open();
        // After tab 1 is selected, both preloaded alerts must arrive and the server must mark
        // notifications 1 and 2 as acknowledged.
        MainActivity2.tabLayout.getTabAt(1).select();
        assertTrue(Backend.waitFor(() -> AlertsFragment.alertStore.getItemCount() == 2));
        assertTrue(Backend.waitFor(() -> Boolean.TRUE.equals(server.notifications.get(2).get("acknowledged"))));
        assertEquals(true, server.notifications.get(1).get("acknowledged"));
        assertEquals("2", ((TextView) MainActivity2.notificationsTab.getCustomView().findViewById(R.id.badge)).getText().toString());

        RecyclerView list = main.findViewById(R.id.alertsList);
        // A RecyclerView makes its rows only after measure and layout, so this gives getChildAt(0)
        // a row to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        // Either alert may be first, since their order is not checked.
        assertTrue(first.equals("Drill") || first.equals("Storm"));
        list.getChildAt(0).findViewById(R.id.deleteAlertButton).performClick();
        assertEquals(1, AlertsFragment.alertStore.getItemCount());
        assertFalse(first.equals(AlertsFragment.alertStore.alerts.get(0).title));

        // a pushed notification id fetches that one alert
        int third = server.addNotification("5550100", Map.of("title", "Flood", "body", "Move up", "severity", "high", "from", "Dispatch"));
        app.sendBroadcast(new Intent("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION").putExtra(MainActivity2.NOTIFICATION_ID_EXTRA, third));
        assertTrue(Backend.waitFor(() -> AlertsFragment.alertStore.getItemCount() == 2));

        // The clear-all button must empty the store at once, with no wait.
        main.findViewById(R.id.deleteAlerts).performClick();
        assertEquals(0, AlertsFragment.alertStore.getItemCount());
    }

    @Test
    public void highAlertSnackbarFollowsItsPreference() {
        MainActivity2 main = open();
        prefs.edit().putBoolean("high_alert_mode_active", true).commit();
        // Setting the preference is enough for the open screen to show the snackbar. Its action
        // clears the preference and sets the static snackbar back to null.
        assertTrue(MainActivity2.snackbar.isShownOrQueued());
        MainActivity2.snackbar.getView().findViewById(R.id.snackbar_action).performClick();
        assertFalse(prefs.getBoolean("high_alert_mode_active", true));
        assertNull(MainActivity2.snackbar);
    }

    @Test
    public void keywordShowsADialogAndSendsPanic() {
        MainActivity2 main = open();
        // The keyword broadcast is handled on the main looper. After that a dialog is shown and a
        // panic is the newest broadcast.
        app.sendBroadcast(new Intent("com.HDWB.Intent.action.OMNI_KEYWORD_DETECTED"));
        shadowOf(main.getMainLooper()).idle();
        assertEquals("KEYWORD DETECTED!", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("OMNI_PANIC", sent.get(sent.size() - 1).getStringExtra("event_name"));

        // A relaunch extra on a new intent is sent again as a broadcast of its own action.
        main.onNewIntent(new Intent().putExtra("com.talvedor.omniresponseapp6.RELAUNCH_ACTION", "com.HDWB.Intent.action.OMNI_STOP_VIDEO"));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.HDWB.Intent.action.OMNI_STOP_VIDEO", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity2 main = open();
        int[] items = {R.id.navigation_about, R.id.self_report, R.id.navigation_settings, R.id.link1};
        // null marks the item that opens an ACTION_VIEW intent rather than one of the app's
        // activities.
        String[] opened = {AboutActivity.class.getName(), SelfReportActivity.class.getName(), SettingsActivity.class.getName(), null};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(new RoboMenuItem(items[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            if (opened[i] == null) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
            } else {
                assertEquals(opened[i], next.getComponent().getClassName());
            }
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Pandemic\nVersion 1.0.1.2",
                ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // Mode 2 must appear as Long press at the end of the PTT category summary.
        prefs.edit().putString("pttStopRecordingButtonMode", "2").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference("PTT_category_key").getSummary().toString().endsWith("\nStop Recording Button Mode: Long press"));
    }

    @Test
    public void selfReportNeedsEveryFieldAndPostsTheEvent() throws Exception {
        prefs.edit().putString("baseURL", "https://localhost:" + server.port()).commit();
        ActivityController<SelfReportActivity> controller = Robolectric.buildActivity(SelfReportActivity.class).setup();
        SelfReportActivity report = controller.get();
        // Sending with every field empty stops at the first required field and toasts its message.
        report.send();
        assertEquals("Covid Test Date is required", ShadowToast.getTextOfLatestToast());
        for (EditText input : report.inputs) {
            input.setText("x");
        }
        // Radio button id 2 picks the event. The post must be type 232 with six options, and the
        // screen must then finish.
        report.eventChoice.check(2);
        report.send();
        assertTrue(Backend.waitFor(() -> server.events.size() == 1));
        assertEquals("232", server.events.get(0).get("eventTypeID"));
        assertEquals(6, ((List<?>) server.events.get(0).get("optionList")).size());
        assertTrue(Backend.waitFor(report::isFinishing));
    }

    @Test
    public void loginAsksForContactsAndMonitoringShowsTheBluetoothCheck() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        com.tordaro.pandemic.Services.MonitoringActivity monitoring =
                Robolectric.buildActivity(com.tordaro.pandemic.Services.MonitoringActivity.class).setup().get();
        android.app.AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth LE not available", shadowOf(check).getTitle().toString());
        // If dismissing leads to exit, it shows up here as a SecurityException with status 0. The
        // manager is removed in finally either way, so later tests run without it.
        Backend.refuseExit();
        try {
            check.dismiss();
            shadowOf(monitoring.getMainLooper()).idle();
        } catch (SecurityException exitRefused) {
            assertEquals("exit(0) refused by the host", exitRefused.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(monitoring.isFinishing());
    }
}
