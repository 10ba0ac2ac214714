// Stand-in for the streaming client's native library (wowza.Lib, JNI), which cannot be had here.
// It runs the sessions in-process with no network and no native code: each session answers through
// the callback b with the message codes WOWZClient2 handles (1 connected, 20 published, 10 play,
// 12 play failed, 200 ping, 201 module result, 2 disconnected, -101 publish denied), and what a
// publisher sends on a stream name comes back to the player sessions on the same name as buffers
// (0 data, 1 audio, 2 video, 3 audio config, 4 video config). Callbacks run on one thread of
// their own, as the native library's do; answers to pings and module calls come a round trip
// (ROUND_TRIP_MS) after the request.
package wowza;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Lib {
    /** Where the sessions' buffers and messages go. */
    public interface a_2 {
        void onBuffer(String session, int stream, long pts, byte[] buffer);

        void onMessage(String session, int msg, int code, String message);
    }

    public static volatile a_2 b;
    public static final int MAX_SESSIONS = 16;

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public static final long ROUND_TRIP_MS = 10;
    private static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "wowza.Lib");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static int logLevel;
    private static int consolePort;

    private static final class Session {
        final boolean publishing;
        final String streamName;
        volatile boolean connected;
        volatile boolean started;
        long videoFrames, audioFrames, dataFrames, bytesSent, bytesReceived;

        Session(boolean publishing, String streamName) {
            this.publishing = publishing;
            this.streamName = streamName;
        }
    }

    private Lib() {}

    private static void message(String session, int msg, int code, String value) {
        callbacks.execute(() -> {
            if (b != null) {
                b.onMessage(session, msg, code, value);
            }
        });
    }

    public static boolean create(String session, boolean publishing, String cmd, String streamName) {
        if (sessions.size() >= MAX_SESSIONS || sessions.containsKey(session)) {
            return false;
        }
        sessions.put(session, new Session(publishing, streamName));
        return true;
    }

    public static void destroy(String session) {
        sessions.remove(session);
    }

    public static void setLogLevel(int level) { logLevel = level; }
    public static void setConsolePort(int port) { consolePort = port; }
    public static void setAuthCredentials(String session, String username, String password) { }
    public static void setVideoConfig(String session, int width, int height, int framerate, int bitrate) { }
    public static void setAudioConfig(String session, int channels, int sampleRate, int bitrate) { }

    public static boolean connectWOWZ(String session, String host, int port, String url) {
        Session s = sessions.get(session);
        if (s == null || host == null || host.isEmpty() || port <= 0 || url == null || url.isEmpty()) {
            return false;
        }
        s.connected = true;
        message(session, 1, 0, null);
        return true;
    }

    /** Publishes or plays the session's stream: one publisher a stream name, players need one. */
    public static void sessionStart(String session) {
        Session s = sessions.get(session);
        if (s == null || !s.connected) {
            return;
        }
        boolean published = sessions.values().stream().anyMatch(o -> o != s && o.publishing && o.started && o.streamName.equals(s.streamName));
        if (s.publishing) {
            if (published) {
                message(session, -101, 0, "stream name in use");
                return;
            }
            s.started = true;
            message(session, 20, 0, null);
        } else if (!published) {
            message(session, 12, 0, "no such stream");
        } else {
            s.started = true;
            message(session, 10, 0, null);
            message(session, 15, 0, "{\"streamName\":\"" + s.streamName + "\"}");
        }
    }

    /** Hands a publisher's buffer to the players of its stream. */
    private static void route(String session, int type, long pts, byte[] buffer, int length) {
        Session s = sessions.get(session);
        if (s == null || !s.publishing || !s.started) {
            return;
        }
        byte[] sent = Arrays.copyOf(buffer, Math.max(0, Math.min(length, buffer.length)));
        s.bytesSent += sent.length;
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            Session player = e.getValue();
            if (!player.publishing && player.started && player.streamName.equals(s.streamName)) {
                player.bytesReceived += sent.length;
                callbacks.execute(() -> {
                    if (b != null) {
                        b.onBuffer(e.getKey(), type, pts, sent);
                    }
                });
            }
        }
    }

    /** NAL units with their start code; SPS (7) and PPS (8) go out as video config. */
    public static void sendVideo(String session, long pts, int length, byte[] buffer) {
        Session s = sessions.get(session);
        if (s != null) {
            s.videoFrames++;
        }
        int nal = length > 4 ? buffer[4] & 0x1F : 0;
        route(session, nal == 7 || nal == 8 ? 4 : 2, pts, buffer, length);
    }

    /** ADTS frames go out as audio, anything else (an AudioSpecificConfig) as audio config. */
    public static void sendAudio(String session, long pts, int length, byte[] buffer) {
        Session s = sessions.get(session);
        if (s != null) {
            s.audioFrames++;
        }
        boolean adts = length > 1 && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xF0) == 0xF0;
        route(session, adts ? 1 : 3, pts, buffer, length);
    }

    public static void sendData(String session, long pts, String json) {
        Session s = sessions.get(session);
        if (s != null) {
            s.dataFrames++;
        }
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        route(session, 0, pts, data, data.length);
    }

    /** The server module answers with its parameters under the function's name. */
    public static int callServerModule(String session, String function, String json) {
        Session s = sessions.get(session);
        if (s == null || !s.connected) {
            return -1;
        }
        int id = requestIds.incrementAndGet();
        callbacks.schedule(() -> {
            if (b != null) {
                b.onMessage(session, 201, id, "{\"" + function + "\":" + json + "}");
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return id;
    }

    public static int sendPing(String session) {
        Session s = sessions.get(session);
        if (s == null || !s.connected) {
            return -1;
        }
        int id = requestIds.incrementAndGet();
        long sent = System.nanoTime();
        callbacks.schedule(() -> {
            if (b != null) {
                b.onMessage(session, 200, id, "{\"ping\":{\"responseTime\":" + (System.nanoTime() - sent) / 1000 + "}}");
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return id;
    }

    public static void disconnect(String session) {
        Session s = sessions.get(session);
        if (s == null) {
            return;
        }
        if (s.started) {
            message(session, s.publishing ? 21 : 11, 0, null);
        }
        s.started = false;
        s.connected = false;
        message(session, 2, 0, null);
    }

    public static String getStats(String session) {
        Session s = sessions.get(session);
        if (s == null) {
            return "{}";
        }
        return String.format("{\"videoFrames\":%d,\"audioFrames\":%d,\"dataFrames\":%d,\"bytesSent\":%d,\"bytesReceived\":%d,\"logLevel\":%d,\"consolePort\":%d}",
                s.videoFrames, s.audioFrames, s.dataFrames, s.bytesSent, s.bytesReceived, logLevel, consolePort);
    }
}
