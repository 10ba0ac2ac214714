/*
 * End-to-end Robolectric tests of shot detection. A synthetic Gunshots recording is fed as the
 * microphone, ShotDetectionService broadcasts a candidate, and the candidate passes through
 * OmniLinkService and OmniFeedbackService until the local BackendServer records an event. detect
 * restarts the detection service for each recording. posted follows the broadcast, hands the
 * services Robolectric queued to the matching instances, and returns the first server event of the
 * wanted eventTypeID. The server's event list is only read while holding the server's lock. The
 * tests expect type 24 for a crack followed by a thump, 25 for a crack alone, and a change of
 * crack threshold in a running service whenever the environment changes.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.devicestate.DeviceStateMonitor;
import app.movement.ServiceBase;
import backend.BackendServer;

import com.talvedor.omnishotservice.Gunshots;
import com.talvedor.omnishotservice.ShotDetectionService;
import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.Services.OmniFeedbackService;
import com.tordaro.pandemic.Services.OmniLinkService;
import com.tordaro.pandemic.Services.SettingsCheckService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShotDetectionAppTest {
    private Application app;
    private BackendServer server;
    private ServiceController<ShotDetectionService> shots;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        server = Backend.start(app, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // periodicUpdate is stored as a string, the same way the settings sync stores it.
        prefs.edit().putString("deviceID", "5550100").putString("periodicUpdate", "600").commit();
        ServiceBase.servicesLink = false;
    }

    @After
    public void tearDown() {
        // Every test assigns shots, either through detect or directly.
        shots.destroy();
        server.stop();
    }

    private Map<String, Object> detect(short[] microphone, String eventType) throws Exception {
        // The earlier detection service is destroyed, so only one reads the microphone.
        if (shots != null) {
            shots.destroy();
        }
        // Gunshots takes the current preferences before the recording is set.
        Gunshots.settings(PreferenceManager.getDefaultSharedPreferences(app));
        // Old broadcasts and events are cleared, so posted sees only this recording's.
        shadowOf(app).clearBroadcastIntents();
        synchronized (server) {
            server.events.clear();
        }
        // OmniLinkService is created before detection starts, so its receiver is registered when
        // the candidate is broadcast.
        OmniLinkService link = Robolectric.buildService(OmniLinkService.class).create().get();
        Gunshots.microphone(microphone);
        shots = Robolectric.buildService(ShotDetectionService.class).create();
        // The service must already be reading once create returns.
        assertTrue(shots.get().reading);
        return posted(link, eventType);
    }

    private Map<String, Object> posted(OmniLinkService link, String eventType) throws Exception {
        assertTrue(Backend.waitFor(() -> candidates() > 0));
        Intent event = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "OMNI_SHOT_DETECTION".equals(i.getStringExtra("event_name"))).findFirst().get();
        // The sample rate must be 44100; failureReasons is used as the assertion message, so a
        // failure shows the detector's reasons.
        assertEquals(event.getStringExtra("failureReasons"), 44100L, event.getLongExtra("sampleRate", 0));
        // the receiver OmniLinkService registered hands the event to it and to the feedback
        OmniFeedbackService feedback = Robolectric.buildService(OmniFeedbackService.class).create().get();
        List<Intent> started = new java.util.ArrayList<>();
        assertTrue(Backend.waitFor(() -> {
            // getNextStartedService removes each queued intent, so they are gathered into started
            // until one has the OMNI_SHOT_DETECTION action.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(i);
            }
            return started.stream().anyMatch(i -> "OMNI_SHOT_DETECTION".equals(i.getAction()));
        }));
        // Started services are not run by the framework here, so each intent is delivered by
        // calling onStartCommand on the matching instance; intents for other services are ignored.
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(OmniLinkService.class.getName())) {
                link.onStartCommand(intent, 0, 0);
            } else if (intent.getComponent().getClassName().equals(OmniFeedbackService.class.getName())) {
                feedback.onStartCommand(intent, 0, 0);
            }
        }
        // The event reaches the server in the background, so the test polls for one of the wanted
        // type.
        assertTrue(Backend.waitFor(() -> {
            synchronized (server) {
                return server.events.stream().anyMatch(e -> eventType.equals(e.get("eventTypeID")));
            }
        }));
        synchronized (server) {
            return server.events.stream().filter(e -> eventType.equals(e.get("eventTypeID"))).findFirst().get();
        }
    }

    private static String option(Map<String, Object> event, String id) {
        // optionList is a list of maps; this returns the dataValue of the first one with the given
        // optionID, or null when there is none.
        return ((List<?>) event.get("optionList")).stream().map(o -> (Map<?, ?>) o)
                .filter(o -> id.equals(o.get("optionID"))).map(o -> (String) o.get("dataValue")).findFirst().orElse(null);
    }

    private long candidates() {
        // Counts candidate broadcasts since the last clearBroadcastIntents.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "OMNI_SHOT_DETECTION".equals(i.getStringExtra("event_name"))).count();
    }

    @Test
    public void aGunshotReachesTheServerAsShotDetected() throws Exception {
        Map<String, Object> shot = detect(Gunshots.shot(true, 0), "24");
        // Option 46 must exceed option 45, option 58 carries the same 44100 as the broadcast, and
        // option 67 is empty where a rejected event holds its reason.
        assertTrue(Double.parseDouble(option(shot, "46")) > Double.parseDouble(option(shot, "45")));
        assertEquals("44100", option(shot, "58"));
        assertEquals("", option(shot, "67"));
        assertEquals("Shots Fired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRunningServiceTakesOnTheSettingsOfEachPlace() throws Exception {
        // made before the sync and the place, as boot makes it
        shots = Robolectric.buildService(ShotDetectionService.class).create();
        // The server is restarted with the example data file, read relative to the working
        // directory, and token-1 is mapped again on the new server.
        server.stop();
        server = Backend.start(app, new String(Files.readAllBytes(Paths.get("../stubs/server/example-data.json")), StandardCharsets.UTF_8));
        server.tokens.put("token-1", "5550100");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("authToken", "token-1").commit();
        MainApplication.deviceId = "5550100";
        Robolectric.setupService(SettingsCheckService.class).onStartJob(null);
        assertTrue(Backend.waitFor(() -> prefs.contains("SETTINGS_UPDATE_IS_DONE")));
        DeviceStateMonitor monitor = ((MainApplication) app).locationMonitor;
        PushAndSettingsTest.commit(monitor, DeviceStateMonitor.Environment.INDOORS);
        OmniLinkService link = Robolectric.buildService(OmniLinkService.class).create().get();
        // The returned latch is awaited below to know that the recording has been read.
        CountDownLatch drained = Gunshots.microphone(Gunshots.shot(true, 0), Integer.MAX_VALUE);
        prefs.edit().putBoolean("signedin", true).commit();
        assertTrue(shots.get().reading);
        assertEquals("", option(posted(link, "24"), "67"));
        // Once the recording is drained, exactly one candidate has been broadcast.
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        assertEquals(1, candidates());

        // a crack of 115.7 dB, between the Indoor (113) and Outdoor (118) crack thresholds
        short[] crack = Gunshots.shot(false, 0);
        for (int i = 0; i < crack.length; i++) {
            // Dividing every sample by 10 lowers the level by 20 dB.
            crack[i] /= 10;
        }
        // Outdoors comes first: there the crack stays under its threshold and gives no candidate.
        // The same crack indoors gives one. Broadcasts are cleared for each place, so each count
        // stands alone.
        for (DeviceStateMonitor.Environment place : new DeviceStateMonitor.Environment[] {
                DeviceStateMonitor.Environment.OUTDOORS, DeviceStateMonitor.Environment.INDOORS}) {
            PushAndSettingsTest.commit(monitor, place);
            shadowOf(app).clearBroadcastIntents();
            assertTrue(Gunshots.microphone(crack, Integer.MAX_VALUE).await(10, TimeUnit.SECONDS));
            assertEquals(place == DeviceStateMonitor.Environment.INDOORS ? 1 : 0, candidates());
        }
    }

    @Test
    public void aCrackAloneReachesTheServerAsShotRejected() throws Exception {
        Map<String, Object> rejected = detect(Gunshots.shot(false, 0), "25");
        // A crack without a thump is posted as type 25, with its reason in option 67.
        assertEquals("PD no thump", option(rejected, "67"));
    }
}
