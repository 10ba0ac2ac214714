package com.lanteza.gocoder.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanteza.gocoder.sdk.api.player.rest.AjaxRequest;
import com.lanteza.gocoder.sdk.api.player.rest.StringResultCallback;
import com.lanteza.gocoder.sdk.api.player.rest.WowzaCloudTranscoderAPI;
import com.tordaro.pandemic.Backend;

import android.os.Looper;

import backend.BackendServer;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranscoderTest {
    private BackendServer server;
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final StringResultCallback record = new StringResultCallback() {
        @Override public void onSuccess(String result) { results.add(result); }
        @Override public void onError(String error) { results.add("error " + error); }
    };

    @Before
    public void setUp() throws Exception {
        server = Backend.start(RuntimeEnvironment.getApplication(), null);
        WowzaCloudTranscoderAPI.mApiEndPoint = "https://localhost:" + server.port() + "/api/v2/token/stream_targets";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aStreamTargetIsStartedAndPolledUntilItRuns() throws Exception {
        WowzaCloudTranscoderAPI api = new WowzaCloudTranscoderAPI(null);
        api.getAccessToken("target-1", record);
        assertTrue(Backend.waitFor(() -> results.size() == 1));
        assertEquals(server.targetStates.keySet().iterator().next(), api.mAccessToken);
        api.getState(record);
        assertTrue(results.toString(), Backend.waitFor(() -> results.size() == 2));
        // A target starts out stopped.
        assertEquals("stopped", results.get(1));
        api.autoStartStream(record);
        // polls every 2 s of the (paused) clock while the stand-in needs 1.5 s to start it
        for (int i = 0; i < 200 && !results.contains("started"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(results.toString(), results.contains("started"));
        assertTrue(results.contains("starting"));
        assertEquals("started", server.targetStates.get(api.mAccessToken));
    }

    @Test
    public void anUnknownTargetIsAnErrorAndPostsCarryTheirBody() throws Exception {
        // Built with "unknown" instead of fetching a token, so getState gets an error through the
        // callback.
        WowzaCloudTranscoderAPI api = new WowzaCloudTranscoderAPI("unknown");
        api.getState(record);
        assertTrue(Backend.waitFor(() -> results.size() == 1));
        assertTrue(results.get(0), results.get(0).startsWith("error"));

        new AjaxRequest("https://localhost:" + server.port() + "/api/location", record).post("{\"eventTypeID\":\"3\"}");
        assertTrue(Backend.waitFor(() -> server.events.size() == 1));
        assertEquals("3", server.events.get(0).get("eventTypeID"));

        // The post's own callback result is awaited before the next request so that result indexes
        // stay fixed.
        assertTrue(results.toString(), Backend.waitFor(() -> results.size() == 2));
        // a plain http address is refused through the callback
        new AjaxRequest("http://localhost:" + server.port() + "/api/location", record).get();
        assertTrue(results.toString(), Backend.waitFor(() -> results.size() == 3));
        assertTrue(results.get(2), results.get(2).startsWith("error"));
    }
}
