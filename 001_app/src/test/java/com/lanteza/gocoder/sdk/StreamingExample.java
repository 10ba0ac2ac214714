package com.lanteza.gocoder.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;
import com.lanteza.gocoder.sdk.api.player.rest.StringResultCallback;
import com.lanteza.gocoder.sdk.api.player.rest.WowzaCloudTranscoderAPI;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.broadcast.BroadcastStateMachine;
import com.lanteza.gocoder.sdk.support.monitor.StreamingMonitor;
import com.lanteza.gocoder.sdk.support.player.PlayerStateMachine;
import com.lanteza.gocoder.sdk.support.wse.WOWZClient2;
import com.tordaro.pandemic.Backend;

import backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a publisher and a player on one stream name through the native library
 * stand-in, the state machines, a statistics row, and the cloud transcoder REST client against its
 * stand-in. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    @Test
    public void run() throws Exception {
        BroadcastStateMachine broadcast = new BroadcastStateMachine();
        broadcast.setCallback(new WOWZBroadcastStatusCallback() {
            @Override public void onWZStatus(WOWZBroadcastStatus status) { System.out.println("broadcast state " + status.getState()); }
            @Override public void onWZError(WOWZBroadcastStatus status) { System.out.println("broadcast error " + status); }
        });
        PlayerStateMachine playerState = new PlayerStateMachine();
        playerState.setCallback(new WOWZPlayerStatusCallback() {
            @Override public void onWZStatus(WOWZPlayerStatus status) { System.out.println("player state " + status.getState()); }
            @Override public void onWZError(WOWZPlayerStatus status) { System.out.println("player error " + status); }
        });
        // Each report reaches the callback, which prints one row from toRow(true), until
        // stopMonitoring near the end.
        StreamingMonitor monitor = new StreamingMonitor(1);
        monitor.registerMonitorCallback(stat -> System.out.print("statistics\n" + stat.toRow(true) + "\n"));
        monitor.startMonitoring();

        // READY comes first because the machine refuses BROADCASTING straight from idle, as
        // StreamingModelTest shows.
        broadcast.setState(WOWZBroadcastStatus.BroadcastState.READY);
        WOWZClient2 publisher = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        publisher.setSessionConfig(StreamingTest.config("localhost", "live", 1935, "example"));
        publisher.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER);
        // await gives up after five seconds and its result is ignored here, so the example carries
        // on even if publishing never starts.
        StreamingTest.await(() -> publisher.getStreamState() == WOWZClient2.STREAMSTATE_PUBLISH);
        broadcast.setState(WOWZBroadcastStatus.BroadcastState.BROADCASTING);

        playerState.syncPlayerState(WOWZPlayerStatus.PlayerState.CONNECTING);
        WOWZClient2 player = new WOWZClient2();
        player.setSessionConfig(StreamingTest.config("localhost", "live", 1935, "example"));
        // Video frames reach onVideoFrameReceived with type, timestamp and buffer, audio reaches
        // the lambda; the seek callbacks stay empty.
        player.openSession(0, 0, new WOWZPlayerAPI.WZVideoStreamReceiver() {
            @Override public void onVideoFrameReceived(int type, long pts, byte[] buffer, long offset) {
                System.out.println("player got video type " + type + ", " + buffer.length + " bytes at " + pts);
            }
            @Override public void onEnhancedSeekStart() { }
            @Override public void onEnhancedSeekEnd() { }
        }, (type, pts, buffer) -> System.out.println("player got audio type " + type + ", " + buffer.length + " bytes at " + pts));
        StreamingTest.await(() -> player.getStreamState() == WOWZClient2.STREAMSTATE_PLAY);
        playerState.syncPlayerState(WOWZPlayerStatus.PlayerState.PLAYING);

        publisher.prepareNALSPS(new byte[] {0x67, 0x42, 0x00, 0x1f}, new byte[] {0x68, (byte) 0xce, 0x3c});
        // Three rounds 33 ms apart, timecodes 0, 33 and 66; only the first frame has 0x65 as its
        // fifth byte, the others 0x41, and every send is counted in the monitor by its length, 9
        // bytes of video and 6 of audio.
        for (int frame = 0; frame < 3; frame++) {
            byte[] nal = {0, 0, 0, 1, (byte) (frame == 0 ? 0x65 : 0x41), 1, 2, 3, 4};
            publisher.sendNalWithTimecode(frame * 33L, nal, 0, nal.length);
            monitor.addBytesTransmittedSample(StreamingMonitor.PACKET_TYPE_VIDEO, nal.length);
            byte[] aac = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 1, 2};
            publisher.sendAACWithTimecode(frame * 33L, aac, 0, aac.length);
            monitor.addBytesTransmittedSample(StreamingMonitor.PACKET_TYPE_AUDIO, aac.length);
        }
        player.registerFunctionCallRequestListener("chat", (name, params) -> {
            System.out.println("player got data event " + name + " " + params);
            return null;
        });
        WOWZDataMap chat = new WOWZDataMap();
        chat.put("chat", "hello");
        publisher.sendFunctionCallRequest(WOWZDataScope.STREAM, "chat", chat, null);
        // The publisher registers a "ping" listener of its own before sending the ping request;
        // the result comes back through the callback.
        publisher.registerFunctionCallRequestListener("ping", (name, params) -> null);
        publisher.sendPingRequest((result, isError) -> System.out.println("ping result " + result));
        // No await for data events: the fixed 2.5 s sleep gives the frames, the chat call and the
        // ping time to print.
        Thread.sleep(2500);

        // Teardown mirrors setup: player to STOPPING, both sessions closed, both machines back to
        // IDLE, then the monitor stopped.
        playerState.syncPlayerState(WOWZPlayerStatus.PlayerState.STOPPING);
        player.disconnect();
        publisher.disconnect();
        broadcast.setState(WOWZBroadcastStatus.BroadcastState.IDLE);
        playerState.syncPlayerState(WOWZPlayerStatus.PlayerState.IDLE);
        monitor.stopMonitoring();

        BackendServer server = Backend.start(RuntimeEnvironment.getApplication(), null);
        WowzaCloudTranscoderAPI.mApiEndPoint = "https://localhost:" + server.port() + "/api/v2/token/stream_targets";
        WowzaCloudTranscoderAPI api = new WowzaCloudTranscoderAPI(null);
        StringResultCallback print = new StringResultCallback() {
            @Override public void onSuccess(String result) { System.out.println("transcoder: " + result); }
            @Override public void onError(String error) { System.out.println("transcoder error: " + error); }
        };
        // The token lands in mAccessToken asynchronously, so it is polled for before getState and
        // autoStartStream need it.
        api.getAccessToken("example-target", print);
        Backend.waitFor(() -> api.mAccessToken != null);
        api.getState(print);
        api.autoStartStream(print);
        for (int i = 0; i < 100 && !"started".equals(server.targetStates.get(api.mAccessToken)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Three more seconds of looper time and a final idle let the last poll results print
        // before the server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
