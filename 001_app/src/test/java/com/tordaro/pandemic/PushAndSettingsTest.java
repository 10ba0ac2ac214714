/*
 * Robolectric tests that drive push-token registration, the settings sync and push-message
 * handling against a local BackendServer, started for each test with a settings document for
 * device 5550100. setUp writes the same auth token and device ID into the server's token map and
 * into the default shared preferences. It also resets static state in MainApplication, PushManager
 * and AlertsFragment, so no test sees a PushManager or alert store left by an earlier one. Each
 * test either launches MainActivity2 or calls SettingsCheckService.onStartJob directly, then polls
 * with Backend.waitFor until the background work shows up on the server or in preferences.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.alerts.AlertsFragment;
import app.devicestate.DeviceStateMonitor;
import app.push.OmniDataMessageHandler;
import app.push.PushManager;
import backend.BackendServer;

import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.Services.SettingsCheckService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushAndSettingsTest {
    private Application app;
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        // Settings are keyed by device ID. deviceSettings mixes an int, a float and Indoor/Outdoor
        // pairs, and adds one key, notATypedKey, which the settings test expects never to be
        // stored.
        server = Backend.start(app, "{\"settings\": {\"5550100\": {\"customerSettings\": {\"periodicUpdate\": \"60\"}, "
                + "\"deviceSettings\": {\"customerID\": 7, \"pdCrackThresholdIndoor\": 72.5, \"pdCrackThresholdOutdoor\": 80, "
                + "\"enablePowerDomainSettingsIndoor\": true, \"enablePowerDomainSettingsOutdoor\": false, \"notATypedKey\": 1}}}}");
        // token-1 must match the authToken written to preferences below, or the server will not
        // tie requests to device 5550100.
        server.tokens.put("token-1", "5550100");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before any service or activity
        // reads them.
        prefs.edit().putString("authToken", "token-1").putString("deviceID", "5550100").commit();
        MainApplication.deviceId = "5550100";
        // These statics live as long as the JVM, so they are cleared for every test.
        PushManager.instance = null;
        AlertsFragment.alertStore = null;
        AlertsFragment.shownIds.clear();
        AlertsFragment.fetching = false;
    }

    @After
    public void tearDown() {
        // Stopping the server lets the next test's Backend.start begin with its own data.
        server.stop();
    }

    @Test
    public void pushTokenIsRegisteredAndPostedToTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity2.class).setup();
        // Registration finishes in the background, so the test polls until the server holds a
        // token for the device.
        assertTrue(Backend.waitFor(() -> server.pushTokens.containsKey("5550100")));
        // The token on the server must be the very one saved in preferences.
        assertEquals(prefs.getString("PUSHY_TOKEN", null), server.pushTokens.get("5550100"));
        assertEquals(22, server.pushTokens.get("5550100").length());
    }

    @Test
    public void settingsAreStoredWithTheirTypesAndTheEnvironmentsValuesCopied() throws Exception {
        // onStartJob gets null job parameters, so the sync must start without them.
        Robolectric.setupService(SettingsCheckService.class).onStartJob(null);
        // This key is written at the end of the sync; the checks below rely on every setting being
        // written by then.
        assertTrue(Backend.waitFor(() -> prefs.contains("SETTINGS_UPDATE_IS_DONE")));
        // periodicUpdate stays a string, customerID an int and the threshold a float, while the
        // untyped key is dropped.
        assertEquals("60", prefs.getString("periodicUpdate", null));
        assertEquals(7, prefs.getInt("customerID", 0));
        assertEquals(72.5f, prefs.getFloat("pdCrackThresholdIndoor", 0), 0);
        assertFalse(prefs.contains("notATypedKey"));

        // The cast needs the Robolectric application to be MainApplication, which owns the
        // monitor.
        DeviceStateMonitor monitor = ((MainApplication) app).locationMonitor;
        // INDOORS copies the Indoor-suffixed values into the unsuffixed keys (72.5, true), and
        // OUTDOORS replaces them (80, false). Each default is the opposite of the expected value,
        // so a missing key fails the check.
        commit(monitor, DeviceStateMonitor.Environment.INDOORS);
        assertEquals(72.5f, prefs.getFloat("pdCrackThreshold", 0), 0);
        assertTrue(prefs.getBoolean("enablePowerDomainSettings", false));
        commit(monitor, DeviceStateMonitor.Environment.OUTDOORS);
        assertEquals(80f, prefs.getFloat("pdCrackThreshold", 0), 0);
        assertFalse(prefs.getBoolean("enablePowerDomainSettings", true));
    }

    @Test
    public void aPlainHttpServerAddressKeepsItsScheme() {
        String base = "http://localhost:" + server.port();
        prefs.edit().putString("baseURL", base).commit();
        Robolectric.setupService(SettingsCheckService.class).onStartJob(null);
        // The settings URL is the base plus deviceSettingsPath, with the http scheme unchanged.
        assertEquals(base + MainApplication.deviceSettingsPath, PushManager.instance.settingsUrl.toString());
        // Clearing it makes the next assertion check the URL that the activity's startup sets, not
        // the one the service left.
        PushManager.instance.settingsUrl = null;
        Robolectric.buildActivity(MainActivity2.class).setup();
        assertEquals(base + MainApplication.deviceSettingsPath, PushManager.instance.settingsUrl.toString());
    }

    /** Makes the monitor commit the place (three commit steps in a row). */
    static void commit(DeviceStateMonitor monitor, DeviceStateMonitor.Environment place) {
        monitor.pendingEnvironment = place;
        for (int i = 0; i < 3; i++) {
            monitor.commitState();
        }
        // Fails the calling test at once if three steps did not turn pendingEnvironment into
        // committedEnvironment.
        assertEquals(place, monitor.committedEnvironment);
    }

    @Test
    public void pushMessagesShowAnAlertAndStartVideo() throws Exception {
        Robolectric.buildActivity(MainActivity2.class).setup();
        // Waits until the activity's first alert fetch is over, so the alert counted later comes
        // from the push.
        assertTrue(Backend.waitFor(() -> !AlertsFragment.fetching));
        int id = server.addNotification("5550100", Map.of("title", "Pushed", "body", "b", "severity", "high", "from", "Dispatch"));

        // A check_notification value that is not a number must not produce the alert broadcast;
        // idling the main looper delivers anything that was queued.
        app.sendBroadcast(new Intent("pushy.me").putExtra("check_notification", "oops"));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION".equals(i.getAction())));

        app.sendBroadcast(new Intent("pushy.me").putExtra("check_notification", String.valueOf(id)));
        // With the server's notification id, the alert is fetched and added to the store with its
        // title.
        assertTrue(Backend.waitFor(() -> AlertsFragment.alertStore.getItemCount() == 1));
        assertEquals("Pushed", AlertsFragment.alertStore.alerts.get(0).title);

        app.sendBroadcast(new Intent("pushy.me").putExtra("start_video", "1"));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.HDWB.Intent.action.OMNI_START_VIDEO".equals(i.getAction())));
        // the screen is woken, not held on for good
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // Moving the clock just past WAKE_LOCK_TIMEOUT_MS must release the lock without any other
        // call.
        SystemClock.sleep(OmniDataMessageHandler.WAKE_LOCK_TIMEOUT_MS + 1);
        assertFalse(wake.isHeld());
    }
}
