package com.lanteza.gocoder.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.support.wmstransport.util.FLVUtils;
import com.lanteza.gocoder.sdk.support.wmstransport.wms.amf.AMFPacket;
import com.lanteza.gocoder.sdk.support.wse.WOWZClient2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    /**
     * Sets only host, application, port and stream name; everything else keeps
     * WOWZBroadcastConfig's defaults.
     */
    static WOWZBroadcastConfig config(String host, String app, int port, String stream) {
        WOWZBroadcastConfig config = new WOWZBroadcastConfig();
        config.setHostAddress(host);
        config.setApplicationName(app);
        config.setPortNumber(port);
        config.setStreamName(stream);
        return config;
    }

    /**
     * Checks the condition every 10 ms for up to five seconds and returns false on timeout instead
     * of throwing, so tests wrap it in assertTrue and a late state shows up as a failed assertion.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); System.nanoTime() < end; Thread.sleep(10)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sessionsWithABadHostUrlOrPortFail() {
        // Each row breaks one setting, an empty host, an empty application name or port 0, and
        // gives the error code openSession must leave behind along with RESULT_FAILURE.
        Object[][] cases = {{"", "live", 1935, 48}, {"localhost", "", 1935, 60}, {"localhost", "live", 0, 9}};
        for (Object[] c : cases) {
            WOWZClient2 client = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
            client.setSessionConfig(config((String) c[0], (String) c[1], (Integer) c[2], "cam"));
            assertEquals(WOWZClient2.RESULT_FAILURE, client.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER));
            assertEquals(c[3], client.getLastError().getErrorCode());
        }
    }

    @Test
    public void publishedFramesDataAndPingsReachTheirReceivers() throws Exception {
        WOWZClient2 publisher = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        publisher.setSessionConfig(config("localhost", "live", 1935, "cam-test"));
        // The publisher is awaited in STREAMSTATE_PUBLISH before a player opens on the same stream
        // name.
        assertEquals(WOWZClient2.RESULT_OK, publisher.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER));
        assertTrue(await(() -> publisher.getStreamState() == WOWZClient2.STREAMSTATE_PUBLISH));

        List<String> received = new CopyOnWriteArrayList<>();
        WOWZClient2 player = new WOWZClient2();
        player.setSessionConfig(config("localhost", "live", 1935, "cam-test"));
        player.openSession(0, 0, new WOWZPlayerAPI.WZVideoStreamReceiver() {
            @Override public void onVideoFrameReceived(int type, long pts, byte[] buffer, long offset) { received.add("video " + type + " " + buffer.length); }
            @Override public void onEnhancedSeekStart() { }
            @Override public void onEnhancedSeekEnd() { }
        }, (type, pts, buffer) -> received.add("audio " + type + " " + buffer.length));
        assertTrue(await(() -> player.getStreamState() == WOWZClient2.STREAMSTATE_PLAY));

        publisher.prepareNALSPS(new byte[] {0x67, 0x42, 0x00, 0x1f}, new byte[] {0x68, (byte) 0xce, 0x3c});
        byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3};
        publisher.sendNalWithTimecode(40, idr, 0, idr.length);
        byte[] adts = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 1, 2, 3};
        publisher.sendAACWithTimecode(40, adts, 0, adts.length);
        // One video send and one audio send give four deliveries in this order: two type-4 video
        // buffers, then the 8-byte frame as type 1, then the 7-byte audio buffer as type 5.
        assertTrue(await(() -> received.size() == 4));
        assertEquals(List.of("video 4 8", "video 4 7", "video 1 8", "audio 5 7"), received);

        List<String> events = new CopyOnWriteArrayList<>();
        player.registerFunctionCallRequestListener("greet", (name, params) -> {
            // The map carries "greet" as a WOWZDataItem, and its string value is recorded next to
            // the call name.
            events.add(name + " " + ((WOWZDataItem) params.get("greet")).stringValue());
            return null;
        });
        WOWZDataMap greeting = new WOWZDataMap();
        greeting.put("greet", "hello");
        publisher.sendFunctionCallRequest(WOWZDataScope.STREAM, "greet", greeting, null);
        publisher.registerFunctionCallRequestListener("ping", (name, params) -> null);
        // The ping result is recorded by its first key, expected to be "ping"; the two events may
        // arrive in either order, hence containsAll.
        publisher.sendPingRequest((result, isError) -> events.add("ping " + result.keys()[0]));
        assertTrue(events.toString(), await(() -> events.size() == 2));
        assertTrue(events.containsAll(List.of("greet hello", "ping ping")));

        // once the publisher is gone, its frames reach no one
        publisher.disconnect();
        publisher.sendNalWithTimecode(80, idr, 0, idr.length);
        // A fixed sleep, because the absence of a delivery cannot be awaited; the count must still
        // be the four from before.
        Thread.sleep(100);
        assertEquals(4, received.size());
    }

    @Test
    public void aFailedPlayEndsThePlayerAndAReconnectLeavesOneSession() throws Exception {
        WOWZClient2 player = new WOWZClient2();
        player.setSessionConfig(config("localhost", "live", 1935, "nobody-publishes"));
        // openSession reports success even though nobody publishes this name; the failure surfaces
        // later through getLastError(false).
        assertEquals(WOWZClient2.RESULT_OK, player.openSession(0, 0, null, null));
        assertTrue(await(() -> player.getLastError(false) != null));
        // Once that error is set, playerLoop ends with RESULT_FAILURE, so the test cannot hang
        // here.
        assertEquals(WOWZClient2.RESULT_FAILURE, player.playerLoop(null, null));
        player.disconnect();

        WOWZClient2 publisher = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        publisher.setSessionConfig(config("localhost", "live", 1935, "cam-reconnect"));
        assertEquals(WOWZClient2.RESULT_OK, publisher.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER));
        // libKey names the session's entry in libWowza.map and is kept to check that the reconnect
        // replaces it.
        String first = publisher.libKey;
        // the server asks for a reconnect (an authentication challenge) while the loop waits
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) { }
            // Sent from another thread after 100 ms so that playerLoop below is already waiting
            // when the message arrives.
            publisher.onMessage(-105, 0, null);
        }).start();
        assertEquals(WOWZClient2.RESULT_OK, publisher.playerLoop(null, null));
        // The client now holds a new key and the old one is gone from the library map, leaving one
        // session.
        assertTrue(first != publisher.libKey && !WOWZClient2.libWowza.map.containsKey(first));
        publisher.disconnect();
    }

    @Test
    public void jsonBecomesADataMapAndBack() throws Exception {
        WOWZClient2 client = new WOWZClient2();
        JSONObject json = new JSONObject("{\"b\":\"text\",\"a\":true,\"n\":3,\"x\":2.5,\"list\":[1,\"two\"],\"map\":{\"k\":\"v\"}}");
        WOWZDataMap map = client.jsonToData(json);
        // Keys keep the JSON text's order, b before a, not sorted, and the array becomes a
        // WOWZDataList of two items.
        assertArrayEquals(new String[] {"b", "a", "n", "x", "list", "map"}, map.keys());
        assertEquals(2, ((WOWZDataList) map.get("list")).size());
        // Converting back yields the identical JSON string, so order, boolean, integer, double and
        // nesting all survive.
        assertEquals(json.toString(), client.dataToJson(map).toString());
    }

    @Test
    public void waitForStateWakesWhenTheStateIsSet() throws Exception {
        WOWZBroadcastStatus status = new WOWZBroadcastStatus(WOWZBroadcastStatus.BroadcastState.READY);
        Thread setter = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) { }
            status.setState(WOWZBroadcastStatus.BroadcastState.BROADCASTING);
        });
        setter.start();
        // waitForState blocks until the setter thread changes the state about 100 ms later and
        // returns the state reached.
        assertEquals(WOWZBroadcastStatus.BroadcastState.BROADCASTING, status.waitForState(WOWZBroadcastStatus.BroadcastState.BROADCASTING));
    }

    @Test
    public void flvTagsGiveCodecFrameTypeAndKeyFrames() {
        // A type 9 packet reads as video; the asserted values follow the first byte's halves, 0x17
        // giving frame type 1 and codec 7 and 0x57 frame type 5, and frame type 1 counts as a key
        // frame.
        AMFPacket keyFrame = new AMFPacket(9, new byte[] {0x17, 1, 0, 0, 0x28});
        assertEquals(7, FLVUtils.getVideoCodec(keyFrame));
        assertEquals(1, FLVUtils.getVideoFrameType(keyFrame));
        assertTrue(FLVUtils.isVideoKeyFrame(keyFrame));
        assertEquals(5, FLVUtils.getVideoFrameType(new AMFPacket(9, new byte[] {0x57, 0})));
        // The video codec getter gives -1 for a type 8 packet, which the audio getters read, 0xaf
        // giving codec 10.
        assertEquals(-1, FLVUtils.getVideoCodec(new AMFPacket(8, new byte[] {(byte) 0xaf, 0})));
        assertEquals(10, FLVUtils.getAudioCodec(new AMFPacket(8, new byte[] {(byte) 0xaf, 0})));
        assertTrue(FLVUtils.isAudioCodecConfig(new AMFPacket(8, new byte[] {(byte) 0xaf, 0})));
        // The three bytes after the second, 0, 0, 0x28, read as the offset 40.
        assertEquals(40, FLVUtils.getVideoTimecodeOffset(keyFrame));
    }
}
