/*
 * Runs one streaming session per instance, either publishing or playing, on top of the static Lib
 * bridge. open() checks the host, URL and port from sessionConfig, registers the instance in the
 * shared LibWowza map under a generated session key, then connects and starts the session. Lib
 * reports back through the callback that LibWowza installs: it looks up the key and forwards media
 * and data to onBuffer and state changes to onMessage. onMessage writes connected, sessionActive,
 * streamState, clientState and sessionLastError, and playerLoop polls these to decide whether to
 * carry on, reopen or fail. Data events travel as JSON in both directions through jsonToData and
 * dataToJson, and replies are paired with callbacks by the request id that Lib returns.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.WowzaGoCoder;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZData;
import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wowza.Lib;

public final class WOWZClient2
{
	/**
	 * Only SESSION_TYPE_PUBLISHER is tested: the int constructor treats any other value as a
	 * player.
	 */
	public static final int SESSION_TYPE_PUBLISHER = 0;
	public static final int SESSION_TYPE_PLAYER = 1;

	/**
	 * Return codes of open, both openSession overloads and playerLoop, and also the values
	 * clientState takes; RESULT_NEED_RECONNECT is what makes playerLoop reopen.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILURE = 1;
	public static final int RESULT_NEED_RECONNECT = 2;

	/**
	 * streamState starts at STREAMSTATE_START and only onMessage moves it;
	 * STREAMSTATE_PUBLISH_DENIED is always set together with RESULT_FAILURE.
	 */
	public static final int STREAMSTATE_START = 100;

	public static final int STREAMSTATE_PUBLISH = 200;
	public static final int STREAMSTATE_PUBLISH_DENIED = 230;
	public static final int STREAMSTATE_UNPUBLISH = 300;

	public static final int STREAMSTATE_PLAY = 400;
	public static final int STREAMSTATE_PLAYFAILED = 401;
	public static final int STREAMSTATE_PLAYSTOP = 402;


	public static final String TAG = "WOWZClient2";


	/**
	 * Reopen limit per openSession call: sessionReconnects is reset to 0 there, so playerLoop
	 * reopens at most twice and then returns RESULT_FAILURE.
	 */
	public static final int RECONNECT_ATTEMPTS = 2;

	/**
	 * Set true by the start, play and published messages and false by the disconnect, play-stop,
	 * play-failed and unpublished ones; the two send methods refuse to send while it is false.
	 */
	public boolean sessionActive;
	/**
	 * Written after each successful connect in open; getDuration counts from it.
	 */
	public long sessionStartMs;
	public int sessionReconnects = 0;

	// AAC profiles
	public static final String[] PROFILES = new String[]{
			"Main", "Low", "Scalable", "Reserved"
	};

	// AAC rates
	public static final int[] RATES = new int[]{
			96000, 88200, 64000,
			48000, 44100, 32000,
			24000, 16000, 12000,
			11025, 0, 0,
			0, 0
	};


	/**
	 * Routes Lib callbacks to clients by session key. The static field libWowza creates it, and
	 * the constructor replaces Lib.b, so a second instance would take over the routing for all
	 * clients.
	 */
	public static final class LibWowza
	{
		/**
		 * Guarded by its own monitor in every method. sessionIdx is shared by publish and play
		 * keys, so after "pub-000" the next player gets "pla-001".
		 */
		public HashMap<String,WOWZClient2> map = new HashMap<String,WOWZClient2>();
		public int sessionIdx = 0;
		public int logLevel = 0;

		public LibWowza()
		{
			// A callback can arrive for a key that destroy already removed or that create has not
			// yet stored; client() then returns null and the event is dropped after a debug log.
			Lib.b = new Lib.a_2()
			{
				public final void onBuffer(String session, int stream, long pts, byte[] buffer)
				{
					WOWZClient2 client = client(session);
					if(null != client)client.onBuffer(stream, pts, buffer);
				}

				public final void onMessage(String session, int msg, int code, String message)
				{
					WOWZClient2 client = client(session);
					if(null != client)client.onMessage(msg, code, message);
				}
			};
		}

		/** The client under that session key, read under the map's lock; null, logged, if none. */
		public final WOWZClient2 client(String session)
		{
			WOWZClient2 client;
			synchronized (map)
			{
				client = map.get(session);
			}
			if(null == client)WOWZLog.debug("map does not contain key:"+session);
			return client;
		}

		/**
		 * The key is generated and checked under the lock, Lib.create runs outside it, and the
		 * client is stored only after Lib accepts the key. Either failure returns null, which open
		 * turns into error 48. Example: the third call overall, publishing, yields "pub-002".
		 */
		public final String create(boolean publishing, String cmd, String streamName, WOWZClient2 wowz)
		{
			String session = null;
			synchronized (map)
			{
				// %03d pads to at least three digits and never truncates: index 7 gives "pla-007",
				// index 1234 gives "pla-1234".
				session = String.format("%s-%03d",publishing ? "pub" : "pla",sessionIdx++);
				if(map.containsKey(session))
				{
					WOWZLog.error(String.format("map already contains key:%s, should never happen!",session));
					return null;
				}
			}

			if(!Lib.create(session,publishing,cmd,streamName))
			{
				WOWZLog.error(String.format("Lib.create failed, could happen if max session count of 16 active?",session));
				return null;
			}

			synchronized (map)
			{
				map.put(session,wowz);
			}

			return session;
		}

		/**
		 * The entry is removed before Lib.destroy, so later callbacks for the key no longer reach
		 * the client. An unknown key returns without calling Lib, so destroying the same key a
		 * second time does nothing.
		 */
		public void destroy(String session)
		{
			synchronized (map)
			{
				if(!map.containsKey(session))return;
				map.remove(session);
			}
			Lib.destroy(session);
		}

		/**
		 * The early return compares against the stored level, which starts at 0, so a first
		 * setLogLevel(0) never reaches Lib. Any value other than 1 or 2 uses the default branch
		 * but is stored as given.
		 */
		public final void setLogLevel(int level)
		{
			if(level == logLevel)return;

			logLevel = level;
			switch(logLevel)
			{
				case 1:
				{
					Lib.setLogLevel(1);
					Lib.setConsolePort(0);
				}
				break;
				case 2:
				{
					Lib.setLogLevel(99);
					Lib.setConsolePort(5150);
				}
				break;

				default:
				{
					Lib.setLogLevel(0);
					Lib.setConsolePort(0);
				}
			}
		}
	};

	public static LibWowza libWowza = new LibWowza();

	// states
	public volatile int streamState = STREAMSTATE_START;
	public volatile boolean connected = false;
	public volatile int clientState = RESULT_OK;

	// config
	public WOWZBroadcastConfig sessionConfig = new WOWZBroadcastConfig();
	public final boolean publishing;
	public long sessionAudioFrames;
	public long sessionVideoFrames;
	public long sessionDataFrames;
	public int sessionLastError = 0;
	public WOWZDataMap sessionMeta;
	public boolean vidEnabled = true;
	public boolean audEnabled = true;

	// lib
	public String libKey;

	/**
	 * A client built this way is always a player.
	 */
	public WOWZClient2()
	{
		publishing = false;
		WOWZLog.debug("WOWZClient2 PLAY");
	}

	public WOWZClient2(int sessionType)
	{
		publishing = (sessionType == SESSION_TYPE_PUBLISHER);
		WOWZLog.debug("WOWZClient2 '" + (publishing ? "PUBLISH" : "PLAY"));
	}

	/**
	 * Milliseconds since the last successful connect while sessionActive is true; 0 otherwise.
	 */
	public final long getDuration()
	{
		if(sessionActive)
			return System.currentTimeMillis() - sessionStartMs;
		return 0;
	}

	public final int getLogLevel()
	{
		return libWowza.logLevel;
	}

	/**
	 * Leaves sessionLastError in place, so repeated calls report the same code.
	 */
	public final WOWZError getLastError()
	{
		return getLastError(false);
	}

	public final int getStreamState()
	{
		return streamState;
	}

	public final boolean isSessionActive()
	{
		return sessionActive;
	}

	/**
	 * open reads the host, URL, port, stream name, credentials and media settings from
	 * sessionConfig on every call, so a change takes effect at the next open or reconnect.
	 */
	public final void setSessionConfig(WOWZBroadcastConfig config)
	{
		sessionConfig.set(config);
	}

	public final void setLogLevel(int logLevel)
	{
		libWowza.setLogLevel(logLevel);
	}

	/**
	 * The session type comes from the constructor through publishing; the sessionType argument is
	 * only part of the signature.
	 */
	public final int openSession(int sessionType)
	{
		String command = "PLAY";
		if(publishing)command = "PUBLISH";
		WOWZLog.debug(TAG, "openSession "+command);
		sessionReconnects = 0;
		return open();
	}

	/**
	 * The receivers are stored before open so that media arriving as soon as the session starts
	 * has somewhere to go; userData and seekTime are not passed on.
	 */
	public final int openSession(int userData, long seekTime, WOWZPlayerAPI.WZVideoStreamReceiver videoCallback, WOWZPlayerAPI.WZAudioStreamReceiver audioCallback)
	{
		WOWZLog.debug(TAG, "openSession PLAY");

		this.videoCallback = videoCallback;
		this.audioCallabck = audioCallback;

		sessionReconnects = 0;

		return open();
	}

	/**
	 * Sends the SPS and PPS, each prefixed with an Annex B start code.
	 *
	 * @param sps
	 * @param pps
	 */
	public final void prepareNALSPS(byte[] sps, byte[] pps)
	{
		WOWZLog.debug(TAG, "prepareNALSPS");

		// The hex dumps serve only the debug log.
		StringBuilder buffer = new StringBuilder();
		for(int i=0; i<sps.length; i++)
			buffer.append(String.format("%02X ",sps[i]));
		WOWZLog.debug(TAG, "sps "+buffer.toString());

		buffer = new StringBuilder();
		for(int i=0; i<pps.length; i++)
			buffer.append(String.format("%02X ",pps[i]));
		WOWZLog.debug(TAG, "pps "+buffer.toString());

		// hdr
		int len = Math.max(sps.length,pps.length) + 4;
		// One buffer serves both sends: it is sized to the longer array plus 4, the start code is
		// written once, and the PPS overwrites the SPS bytes while the length argument limits what
		// is sent. Example: a 20-byte SPS and a 4-byte PPS give a 24-byte buffer; 24 bytes are
		// sent, then 8. Both sends use pts 0.
		byte[] temp = new byte[len];
		temp[0] = 0x00;
		temp[1] = 0x00;
		temp[2] = 0x00;
		temp[3] = 0x01;

		// sps
		System.arraycopy(sps,0,temp,4,sps.length);
		Lib.sendVideo(libKey,0,sps.length+4,temp);

		// pps
		System.arraycopy(pps,0,temp,4,pps.length);
		Lib.sendVideo(libKey,0,pps.length+4,temp);
	}

	/**
	 * Called repeatedly by the player; each call waits about 300 ms and returns the current
	 * clientState, or the result of a reopen.
	 */
	public final int playerLoop(WOWZPlayerAPI.WZVideoStreamReceiver videoCallback, WOWZPlayerAPI.WZAudioStreamReceiver audioCallback)
	{
		// catch video/audio update
		if(this.videoCallback != videoCallback || this.audioCallabck != audioCallback)
		{
			WOWZLog.debug(TAG,"frame receiver changed, should never happen, right???");
			this.videoCallback = videoCallback;
			this.audioCallabck = audioCallback;
		}

		// A state that is already not OK on entry is returned as it is, without waiting or
		// reopening.
		if(RESULT_OK != clientState)
		{
			WOWZLog.debug(TAG, "playerLoop not RESULT_OK");
			return clientState;
		}

		// The snapshot is taken only to log a change that happens during the sleep.
		int oldStreamState = streamState;
		try
		{
			// Interruption is ignored; the wait just ends early.
			Thread.sleep(300);
		} catch (InterruptedException e)
		{
		}

		if (oldStreamState != streamState)
			WOWZLog.debug(TAG, "playerLoop stream state change:" + oldStreamState + " ==> " + streamState);

		// Reached only when clientState was OK on entry and onMessage set it during the sleep, for
		// example on message 3 or -202. Trace: sessionReconnects 0 becomes 1 and open runs, 1
		// becomes 2 and open runs again, and at 2 RESULT_FAILURE is returned.
		if (RESULT_NEED_RECONNECT == clientState)
		{
			if (sessionReconnects >= RECONNECT_ATTEMPTS)
			{
				WOWZLog.debug(TAG, "playerLoop no more reconnect attempts");
				return RESULT_FAILURE;
			}

			sessionReconnects++;
			WOWZLog.debug(TAG, "playerLoop reconnect attempt:" + sessionReconnects);
			// open sets clientState back to RESULT_OK and destroys the previous session key before
			// it creates a new one.
			return open();
		}

		return clientState;
	}

	/**
	 * Lib.sendAudio receives the array and length but not offset. The same pattern holds for
	 * sendNalWithTimecode with video.
	 */
	public final int sendAACWithTimecode(long pts, byte[] buffer, int offset, int length)
	{
		if(!sessionActive)
		{
			WOWZLog.debug(TAG, "session is not active");
			return RESULT_FAILURE;
		}

		Lib.sendAudio(libKey,pts,length,buffer);
		return RESULT_OK;
	}

	public final int sendNalWithTimecode(long pts, byte[] buffer, int offset, int length)
	{
		if(!sessionActive)
		{
			WOWZLog.debug(TAG, "session is not active");
			return RESULT_FAILURE;
		}

		Lib.sendVideo(libKey,pts,length,buffer);
		return RESULT_OK;
	}

	public final WOWZDataMap getStreamMetadata()
	{
		return sessionMeta;
	}

	public final void setVideoEnabled(boolean vidEnabled)
	{
		WOWZLog.debug("setVideoEnabled:"+vidEnabled);
		this.vidEnabled = vidEnabled;
	}

	public final void setAudioEnabled(boolean audEnabled)
	{
		WOWZLog.debug("setAudioEnabled:"+audEnabled);
		this.audEnabled = audEnabled;
	}

	/**
	 * Sends stream data, or calls a server module and keeps the result callback.
	 */
	public final void sendFunctionCallRequest(WOWZDataScope dataScope, String functionName, WOWZDataMap params, WOWZDataEvent.ResultCallback cb)
	{
		// In both scopes the parameters travel as one JSON string built by dataToJson. STREAM data
		// is sent with pts 0 and counted in sessionDataFrames; any other scope sends nothing.
		JSONObject json = dataToJson(params);
		String strParams = json.toString();
		switch(dataScope){
			case STREAM:
			{
				WOWZLog.debug(TAG, "sendData " + params.toString());
				WOWZLog.debug(TAG, "sendData " + strParams);
				Lib.sendData(libKey,0L,strParams);
				sessionDataFrames++;
			}
			break;

			case MODULE:
			{
				WOWZLog.debug(TAG, "callServerModule " + functionName + " " + params.toString());
				WOWZLog.debug(TAG, "callServerModule " + strParams);
				// A positive return is a request id; the reply later arrives as message 201
				// carrying that id as code, which handleResult uses to find cb. Zero or a negative
				// value drops cb.
				int code = Lib.callServerModule(libKey,functionName, strParams);
				if(0 >= code)
				{
					WOWZLog.error(TAG, "callServerModule failed r:"+code);
					return;
				}
			    // Guarded because handleResult reads this map while it handles onMessage.
			    synchronized (mapIdToResultCallback)
				{
					mapIdToResultCallback.put(code,cb);
				}
			}
			break;
		}
	}

	/**
	 * Sends a ping and keeps the result callback for its answer.
	 */
	public final void sendPingRequest(WOWZDataEvent.ResultCallback cb)
	{
		WOWZLog.debug(TAG, "sendPingRequest");
		// Works like the module call: the returned id keys cb, and the reply comes back as message
		// 200.
		int code = Lib.sendPing(libKey);
		if(0 >= code)
		{
			WOWZLog.debug(TAG, "sendPing failed r:"+code);
			return;
		}
	    synchronized (mapIdToResultCallback)
		{
			mapIdToResultCallback.put(code,cb);
		}
	}

	/**
	 * strId must match the first key of incoming data maps, because handleData and handleResult
	 * look listeners up by that key. Registering the same id again replaces the listener.
	 */
	public final void registerFunctionCallRequestListener(String strId, WOWZDataEvent.EventListener callback)
	{
		WOWZLog.debug(TAG, "registerFunctionCallRequestListener "+strId);
		synchronized (mapNameToEventListener)
		{
			mapNameToEventListener.put(strId,callback);
		}
	}

	/**
	 * Removes whatever is stored under strId; the callback argument is not compared.
	 */
	public final void unregisterFunctionCallRequestListener(String strId, WOWZDataEvent.EventListener callback)
	{
		WOWZLog.debug(TAG, "unregisterFunctionCallRequestListener "+strId);
		synchronized (mapNameToEventListener)
		{
			mapNameToEventListener.remove(strId);
		}
	}

	/**
	 * The two maps are cleared one after the other, each under its own lock, so the two clears do
	 * not happen as a single step.
	 */
	public final void clearFunctionCallbacks()
	{
		WOWZLog.debug(TAG, "clearFunctionCallbacks");
		synchronized (mapNameToEventListener)
		{
			mapNameToEventListener.clear();
		}
		synchronized (mapIdToResultCallback)
		{
			mapIdToResultCallback.clear();
		}
	}

	/**
	 * Stats are read after disconnect but before destroy, while Lib still knows the key. libKey
	 * keeps its value, so the destroy in the next open finds no map entry and skips Lib. Any
	 * Throwable is logged and not thrown.
	 */
	public final void disconnect()
	{
		WOWZLog.debug(TAG, "disconnect");
		try
		{
			Lib.disconnect(libKey);
			try
			{
				// Log debug stats
				JSONObject json = new JSONObject(Lib.getStats(libKey));
				WOWZLog.debug(TAG, "stats: " + json.toString(2));
			} catch (JSONException e)
			{
				WOWZLog.error(TAG, "Exception", e);
			}
			libWowza.destroy(libKey);
		} catch (Throwable e)
		{
			WOWZLog.error("Exception", e);
		}
	}

	/**
	 * Only the first frame's ADTS header is parsed, and the post-increment counts every frame. Bit
	 * 3 of byte 1 is the ID bit (0 means MPEG-4), bits 6-7 of byte 2 index PROFILES, and bits 2-5
	 * index RATES. Example: byte 2 = 0x50 gives profile 1 ("Low") and rate index 4 (44100).
	 */
	private final void handleAudio(long pts, byte[] buffer)
	{
		// the ADTS header is logged for the first frame only
		if(0 == sessionAudioFrames++)
		{
			boolean formatTypeMPEG4 = (buffer[1] & (0x1 << 3)) == 0;
			int profile = (buffer[2] >>> 6) & 0x3;
			int layer = (buffer[1] >>> 1) & 0x3;
			int channels = ((buffer[2] & 0x2) + (buffer[3] >>> 6)) & 0x3;
			int rate = (buffer[2] >>> 2) & 0xF;
			WOWZLog.debug(TAG, "handleAudio aac type:" + (formatTypeMPEG4 ? "mpeg4" : "mpeg2") + " profile:" + PROFILES[profile] + " layer:" + layer + " rate:" + RATES[rate] + " channels:" + channels);
			WOWZLog.debug(TAG, String.format("handleAudio hdr %02X %02X %02X", buffer[0], buffer[1], buffer[2]));
		}

		audioCallabck.onAudioSampleReceived(5, pts, buffer);
	}

	private final void handleAudioConfig(long pts, byte[] buffer)
	{
		WOWZLog.debug(TAG, "handleAudioConfig");

		StringBuilder buff = new StringBuilder();
		for(int i=0; i<buffer.length; i++)
			buff.append(String.format("%02X ",buffer[i]));
		WOWZLog.debug(TAG,"buffer "+buff.toString());

		audioCallabck.onAudioSampleReceived(6, pts, buffer);
	}

	/**
	 * The length must exceed 5 so that byte 4, the first byte after the 4-byte start code, exists.
	 * The low 5 bits give the NAL type; only 1 and 5 are forwarded and counted, and other types,
	 * such as parameter sets, are dropped silently. Example: 0x65 gives type 5 and flag 1; 0x41
	 * gives type 1 and flag 2.
	 */
	private final void handleVideo(long pts, byte[] buffer)
	{
		// starting NAL (one byte)
		if(5 >= buffer.length)
		{
			WOWZLog.debug(TAG, "handleVideo has buffer length error size:" + buffer.length + ", should never happen!!!");
			return;
		}

		int nal = buffer[4] & 0x1F;
		if (1 != nal && 5 != nal)return;

		sessionVideoFrames++;

		// nal == 5 == Instantaneous Decoder Refresh (IDR)
		videoCallback.onVideoFrameReceived((5 == nal) ? 1 : 2, pts, buffer, 0L);
	}

	/**
	 * The whole configuration buffer is logged and then forwarded with flag 4, apart from regular
	 * frames.
	 */
	private final void handleVideoConfig(long pts, byte[] buffer)
	{
		WOWZLog.debug(TAG, "handleVideoConfig");

		StringBuilder buff = new StringBuilder();
		for(int i=0; i<buffer.length; i++)
			buff.append(String.format("%02X ",buffer[i]));
		WOWZLog.debug(TAG,"buffer "+buff.toString());

		videoCallback.onVideoFrameReceived(4, pts, buffer, 0L);
	}

	/**
	 * Unparsable JSON yields an empty map and ends here like a map with no keys. The first key
	 * names the listener, and the whole map, including that key, is handed to it.
	 */
	private final void handleData(long pts, String data)
	{
		WOWZLog.debug(TAG, "handleData len:" + data + " pts:" + pts);

		// try to convert data to map
		WOWZDataMap jsonMap = jsonToData(data);

		// get the keys
		String[] keys = jsonMap.keys();
		if(0 == keys.length)
		{
			WOWZLog.debug(TAG, "handleData with no key");
			return;
		}

		// first key is its id
		String id = keys[0];
		WOWZLog.debug(TAG, "handleData key:" + id);
		WOWZDataEvent.EventListener eventListener;
		synchronized (mapNameToEventListener)
		{
			eventListener = mapNameToEventListener.get(id);
		}
		if(null == eventListener)
		{
			WOWZLog.debug(TAG, "mapNameToEventListener did not contain:" + id);
			return;
		}
		eventListener.onWZDataEvent(id, jsonMap);
	}

	// receivers for the incoming stream
	public WOWZPlayerAPI.WZAudioStreamReceiver audioCallabck;
	/**
	 * Set by the four-argument openSession and refreshed by playerLoop. If they are null, as after
	 * openSession(int), the handler calls throw and onBuffer logs the exception.
	 */
	public WOWZPlayerAPI.WZVideoStreamReceiver videoCallback;

	// LIB wowza callbacks
	// buffer received
	public final void onBuffer(int type, long pts, byte[] buffer)
	{
		try
		{
			switch(type)
			{
				case 0:
				{
					handleData(pts, buffer);
				}
				break;
				case 1:
				{
					handleAudio(pts, buffer);
				}
				break;
				case 2:
				{
					handleVideo(pts, buffer);

  				}
				break;
				case 3:{handleAudioConfig(pts, buffer);}break;
				case 4:{handleVideoConfig(pts, buffer);}break;

				default:
				{
					WOWZLog.error("onBuffer not handled type:"+type);
				}
				break;
			}
		}
		catch (Throwable e)
		{
			WOWZLog.error("Exception",e);
		}
	}

	// call backs send from Lib
	public void onMessage(int msg, int code, String value)
	{
		WOWZLog.debug(TAG, "onMessage msg:"+msg+" code"+code+" value:"+value);

		try
		{
			switch (msg)
			{
				case 1:
				{
					WOWZLog.debug(TAG, "SESSION_CONNECTED");
					connected = true;
				}
				break;
				case 9:
				{
					WOWZLog.debug(TAG, "SESSION_START");
					sessionActive = true;
				}
				break;
				case 2:
				{
					WOWZLog.debug(TAG, "SESSION_DISCONNECTED");
					connected = false;
					sessionActive = false;
				}
				break;
				case 3:
				{
					// The redirect asks for a reconnect without recording an error.
					WOWZLog.debug(TAG, "SESSION_REDIRECT");
					clientState = RESULT_NEED_RECONNECT;
				}
				break;
				case 10:
				{
					WOWZLog.debug(TAG, "SESSION_PLAY");
					sessionActive = true;
					streamState = STREAMSTATE_PLAY;
				}
				break;
				case 11:
				{
					WOWZLog.debug(TAG, "SESSION_PLAY_STOP");
					sessionActive = false;
					streamState = STREAMSTATE_PLAYSTOP;
				}
				break;
				case 12:
				{
					WOWZLog.debug(TAG, "SESSION_PLAY_FAILED");
					sessionActive = false;
					sessionLastError = 3;
					clientState = RESULT_FAILURE;
				}
				break;
				case 15:
				{
					// Unlike jsonToData, only top-level strings, booleans, integers and doubles
					// are kept; nested values are logged and skipped. sessionMeta is replaced only
					// when the parse succeeds, so on an error the previous metadata stays.
					WOWZLog.debug(TAG, "SESSION_PLAY_META_DATA");
					try
					{
						WOWZDataMap vtd = new WOWZDataMap();
						JSONObject json = new JSONObject(value);
						for(Iterator<String> iter = json.keys(); iter.hasNext(); )
						{
							String key = iter.next();
							Object rawValue = json.get(key);
							if(rawValue instanceof String)
								vtd.put(key,(String)rawValue);
							else
							if(rawValue instanceof Boolean)
								vtd.put(key,(Boolean)rawValue);
							else
							if(rawValue instanceof Integer)
								vtd.put(key,(Integer)rawValue);
							else
							if(rawValue instanceof Double)
								vtd.put(key,(Double)rawValue);
							else
							WOWZLog.debug(TAG, "not handled key:"+key+" = "+rawValue);
						}
						sessionMeta = vtd;
					} catch (JSONException e)
					{
						WOWZLog.error(TAG, "Exception", e);
					}
				}
				break;

				// Video seek video stop/start
				// seek start
				case 100:
				{
					// Both seek messages go straight to the video receiver.
					WOWZLog.debug(TAG, "SESSION_VIDEO_SEEK_START");
					videoCallback.onEnhancedSeekStart();
				}
				break;
				// seek stop
				case 101:
				{
					WOWZLog.debug(TAG, "SESSION_VIDEO_SEEK_STOP");
					videoCallback.onEnhancedSeekEnd();
				}
				break;

				case 20:
				{
					WOWZLog.debug(TAG, "SESSION_PUBLISHED");
					sessionActive = true;
					streamState = STREAMSTATE_PUBLISH;
				}
				break;
				case 21:
				{
					WOWZLog.debug(TAG, "SESSION_UNPUBLISHED");
					sessionActive = false;
					streamState = STREAMSTATE_UNPUBLISH;
				}
				break;
				case -102:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_STREAM_FAILED");
					sessionLastError = 3;
					clientState = RESULT_FAILURE;
				}
				break;
				case -100:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_REJECTED");
					sessionLastError = 3;
					clientState = RESULT_FAILURE;
				}
				break;
				case -201:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_START_TIMEOUT");
					// sessionLastError is left unchanged here, so getLastError returns an earlier
					// code, or null.
					clientState = RESULT_FAILURE;
				}
				break;
				case -202:
				{
					// These reconnect messages also store an error code, and open does not reset
					// it on success, so getLastError still reports it after a successful reopen.
					WOWZLog.debug(TAG, "SESSION_ERR_SEND_TIMEOUT");
					sessionLastError = 49;
					clientState = RESULT_NEED_RECONNECT;
				}
				break;
				case -105:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_CHALLENGE");
					sessionLastError = 50;
					clientState = RESULT_NEED_RECONNECT;
				}
				break;
				case -103:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_USER");
					sessionLastError = 57;
					clientState = RESULT_NEED_RECONNECT;
				}
				break;
				case -104:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_PWD");
					sessionLastError = 57;
					clientState = RESULT_NEED_RECONNECT;
				}
				break;
				case -107:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_PLAY");
					sessionLastError = 66;
					clientState = RESULT_FAILURE;
				}
				break;
				case -106:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_PUBLISH");
					sessionLastError = 67;
					clientState = RESULT_FAILURE;
				}
				break;
				case -101:
				{
					WOWZLog.debug(TAG, "SESSION_ERR_PUBLISH_DENIED");
					sessionLastError = 67;
					streamState = STREAMSTATE_PUBLISH_DENIED;
					clientState = RESULT_FAILURE;
				}
				break;

				case 200:
				{
					// For 200 and 201, code is the request id returned by sendPing or
					// callServerModule.
					WOWZLog.debug(TAG, "SESSION_PING");
					handleResult(code,value);
				}
				break;
				case 201:
				{
					WOWZLog.debug(TAG, "SESSION_SERVER_MODULE");
					handleResult(code,value);
				}
				break;
				case 202:
				{
					// Data events from messages carry no timestamp, so 0 is passed as pts.
					WOWZLog.debug(TAG, "SESSION_DATA_EVENT");
					// keep 0 as pts
					handleData(0,value);
				}
				break;

				// unknown
				default:
				{
					WOWZLog.debug(TAG, "UNKNOWN_MESSAGE)");
					sessionLastError = 59;
				}
			}
		}
		catch (Throwable e)
		{
			WOWZLog.error("Exception",e);
		}
	}

	// PRIVATE

	private final int open()
	{
		// Order matters: validate the config, reset the state, destroy the old key, create and
		// register the new one, set credentials, connect, configure media when publishing, then
		// start.
		WOWZLog.debug(TAG, "open "+(publishing ? "PUBLISH" : "PLAY"));

		// host address
		String host = sessionConfig.getHostAddress();

		// url
		String url = sessionConfig.getConnectionURL();

		// port
		int port = sessionConfig.getPortNumber();

		WOWZLog.debug(TAG, "open host:"+host+" port:"+port+" url:"+url);

		// check host
		if(!(null != host && host.length()>0))
		{
			WOWZLog.debug(TAG, "open invalid host:"+host);
			sessionLastError = 48;
			return RESULT_FAILURE;
		}

		// check server url
		if(!(null != url && url.length()>0))
		{
			WOWZLog.debug(TAG, "open invalid url:"+url);
			sessionLastError = 60;
			return RESULT_FAILURE;
		}

		// check port
		if(0>= port)
		{
			WOWZLog.debug(TAG, "open invalid port:"+port);
			sessionLastError = 9;
			return RESULT_FAILURE;
		}

		// Reset only after validation passes, so a rejected config leaves clientState as it was.
		// Zeroing sessionAudioFrames also makes handleAudio log the header of the new session's
		// first frame again.
		clientState = RESULT_OK;
		sessionVideoFrames = 0;
		sessionAudioFrames = 0;

		// Passed to Lib.create as its command argument.
		String product = (publishing ? "Wowza GoCoder SDK/" : "Playback Wowza GoCoder SDK/")+WowzaGoCoder.SDK_VERSION+":"+WowzaGoCoder.SDK_BUILD_NUMBER;
		// a session left by an earlier open, as before a reconnect, is destroyed first
		if(null != libKey)libWowza.destroy(libKey);
		// The client is registered before connecting, so messages sent during connect find it.
		libKey = libWowza.create(publishing,product,sessionConfig.getStreamName(),WOWZClient2.this);
		if(null == libKey)
		{
			sessionLastError = 48;
			return RESULT_FAILURE;
		}
		// Credentials are set when either one is non-null; the other one may then be null.
		if(null != sessionConfig.getUsername() || null != sessionConfig.getPassword())
			Lib.setAuthCredentials(libKey,sessionConfig.getUsername(),sessionConfig.getPassword());

		try
		{
			if(!Lib.connectWOWZ(libKey,host,port,url))
			{
				WOWZLog.debug("connect failed");
				sessionLastError = 48;
				// libKey keeps the destroyed key; a later destroy of it finds no map entry and
				// returns before reaching Lib.
				libWowza.destroy(libKey);
				return RESULT_FAILURE;
			}

			sessionStartMs = System.currentTimeMillis();
			if(publishing)
			{
				// The video bitrate is fixed at 800000. The audio bitrate is 64000 for sample
				// rates of 44100 or more and 32000 below that: 48000 gives 64000, 22050 gives
				// 32000.
				Lib.setVideoConfig(libKey,sessionConfig.getVideoFrameWidth(),sessionConfig.getVideoFrameHeight(),sessionConfig.getVideoFramerate(),800000);

				int audioRate = sessionConfig.getAudioSampleRate()>=44100 ? 64000 : 32000;
				Lib.setAudioConfig(libKey,sessionConfig.getAudioChannels(),sessionConfig.getAudioSampleRate(),audioRate);
			}
			// RESULT_OK means the session was connected and started; the actual start arrives
			// later as message 9, 10 or 20.
			Lib.sessionStart(libKey);
		}
		catch (Throwable e)
		{
			WOWZLog.error("Exception",e);
			WOWZLog.debug("connect failed");
			libWowza.destroy(libKey);
			return RESULT_FAILURE;
		}

		return RESULT_OK;
	}

	/**
	 * The code is read before it is cleared; 0 returns null without logging.
	 */
	public final WOWZError getLastError(boolean clear)
	{
		int error = sessionLastError;
		if(clear)sessionLastError = 0;

		if(0 == error)return null;
		WOWZLog.debug("getLastError err:"+error);
		return new WOWZError(new WOWZStreamingError(error));
	}

	// DATA

	private final void handleResult(int code, String result)
	{
		// The result callback is found by code, but it is invoked only if a listener is also
		// registered under the reply's first key; otherwise the reply is dropped. The result flag
		// passed is false.
		WOWZDataEvent.EventListener eventListener;

		// REQUEST/RESPONSE (server module calls)
		WOWZLog.debug(TAG, "SESSION_DATA_EVENT");

		// get the response object
		WOWZDataEvent.ResultCallback resultCallback;
		synchronized (mapIdToResultCallback)
		{
			resultCallback = mapIdToResultCallback.get(code);
		}
		if(null == resultCallback)
		{
			WOWZLog.debug(TAG, "mapIdToResultCallback did not contain code:"+code);
			return;
		}
		WOWZDataMap vtd = jsonToData(result);
		boolean bResult = false;

		// get the keys
		String[] keys = vtd.keys();
		if(0 == keys.length)
		{
			WOWZLog.debug(TAG, "handleResult with no key");
			return;
		}

		// first key is its id
		String id = keys[0];
		WOWZLog.debug(TAG, "handleResult key:" + id);
		synchronized (mapNameToEventListener)
		{
			eventListener = mapNameToEventListener.get(id);
		}
		if(null == eventListener)return;
		resultCallback.onWZDataEventResult(vtd,bResult);
	}

	/**
	 * "UTF8" is a charset alias Java accepts; the exception can occur only for an unknown charset
	 * name.
	 */
	private final void handleData(long pts, byte[] buffer)
	{
		WOWZLog.debug(TAG, "handleData len:"+buffer.length+" pts:"+pts);

		try
		{
			String data = new String(buffer, "UTF8");
			handleData(pts,data);
		} catch (UnsupportedEncodingException e)
		{
			WOWZLog.debug(TAG,"Exception: "+e);
		}
	}

	/**
	 * An unparsable string returns an empty map, never null, so callers only have to check for
	 * zero keys.
	 */
	public WOWZDataMap jsonToData(String result)
	{
		// did the string convert to json
		JSONObject json;
		try
		{
			json = new JSONObject(result);
		} catch (JSONException e)
		{
			WOWZLog.debug(TAG,"Exception:"+e);
			return new WOWZDataMap();
		}

		return jsonToData(json);
	}

	/**
	 * Nested objects are converted recursively. Arrays keep only their scalar items, so objects or
	 * arrays inside arrays are lost. Other values, such as Long for numbers beyond int range or
	 * JSONObject.NULL, are logged and skipped. On a JSONException the map built so far is
	 * returned.
	 */
	public WOWZDataMap jsonToData(JSONObject json)
	{
		WOWZDataMap vtd = new WOWZDataMap();
		try
		{
			for(Iterator<String> iter = json.keys(); iter.hasNext(); )
			{
				String key = iter.next();
				Object rawValue = json.get(key);
				if(rawValue instanceof String)
					vtd.put(key,(String)rawValue);
				else
				if(rawValue instanceof Boolean)
					vtd.put(key,(Boolean)rawValue);
				else
				if(rawValue instanceof Integer)
					vtd.put(key,(Integer)rawValue);
				else
				if(rawValue instanceof Double)
					vtd.put(key,(Double)rawValue);
				else
				if(rawValue instanceof JSONObject)
					vtd.put(key,jsonToData((JSONObject)rawValue));
				else
				if(rawValue instanceof JSONArray)
				{
					JSONArray rawArray = (JSONArray)rawValue;
					WOWZDataList vtda = new WOWZDataList();
					for(int i=0; i<rawArray.length(); i++)
					{
						Object rawItem = rawArray.opt(i);
						if(rawItem instanceof String)
							vtda.add((String)rawItem);
						else
						if(rawItem instanceof Boolean)
							vtda.add((Boolean)rawItem);
						else
						if(rawItem instanceof Integer)
							vtda.add((Integer)rawItem);
						else
						if(rawItem instanceof Double)
							vtda.add((Double)rawItem);
					}
					vtd.put(key,vtda);
				}
				else
				WOWZLog.debug(TAG, "not handled key:"+key+" = "+rawValue);
			}

		} catch (JSONException e)
		{
			WOWZLog.debug(TAG,"Exception:"+e);
		}
		return vtd;
	}

	/**
	 * The mirror of jsonToData. DATE values become their toString text, so a round trip reads them
	 * back as strings. Lists may hold scalars and maps, but not lists. A JSONException discards
	 * the whole result and returns null.
	 */
	public JSONObject dataToJson(WOWZDataMap param)
	{
		JSONObject json;
		try
		{
			json = new JSONObject();
			for(String key : (Set<String>)param.keySet())
			{
				WOWZData data = param.get(key);
				switch(data.getDataType())
				{
					case STRING:
					{
						json.put(key,((WOWZDataItem)data).stringValue());
					}
					break;

					case BOOLEAN:
					{
						json.put(key,((WOWZDataItem)data).booleanValue());
					}
					break;

					case SHORT:
					{
						json.put(key,((WOWZDataItem)data).shortValue());
					}
					break;

					case INTEGER:
					{
						json.put(key,((WOWZDataItem)data).intValue());
					}
					break;

					case LONG:
					{
						json.put(key,((WOWZDataItem)data).longValue());
					}
					break;

					case FLOAT:
					{
						json.put(key,((WOWZDataItem)data).floatValue());
					}
					break;

					case DOUBLE:
					{
						json.put(key,((WOWZDataItem)data).doubleValue());
					}
					break;

					case DATE:
					{
						json.put(key,((WOWZDataItem)data).dateValue().toString());
					}
					break;

					case DATA_LIST:
					{
						JSONArray jsonArray = new JSONArray();
						WOWZDataList srcList = (WOWZDataList)data;
						for(int i=0; i<srcList.size(); i++)
						{
							WOWZData item = srcList.get(i);
							switch(item.getDataType())
							{
								case STRING:
								{
									jsonArray.put(((WOWZDataItem)item).stringValue());
								}
								break;

								case BOOLEAN:
								{
									jsonArray.put(((WOWZDataItem)item).booleanValue());
								}
								break;

								case SHORT:
								{
									jsonArray.put(((WOWZDataItem)item).shortValue());
								}
								break;

								case INTEGER:
								{
									jsonArray.put(((WOWZDataItem)item).intValue());
								}
								break;

								case LONG:
								{
									jsonArray.put(((WOWZDataItem)item).longValue());
								}
								break;

								case FLOAT:
								{
									jsonArray.put(((WOWZDataItem)item).floatValue());
								}
								break;

								case DOUBLE:
								{
									jsonArray.put(((WOWZDataItem)item).doubleValue());
								}
								break;

								case DATE:
								{
									jsonArray.put(((WOWZDataItem)item).dateValue().toString());
								}
								break;

								case DATA_MAP:
								{
									jsonArray.put(dataToJson((WOWZDataMap)item));
								}
								break;

								default:
								{
									WOWZLog.debug(TAG, "not handled list type:"+item);
								}
								break;

							}
						}
						json.put(key,jsonArray);
					}
					break;

					case DATA_MAP:
					{
						json.put(key,dataToJson((WOWZDataMap)data));
					}
					break;

					default:
					{
						WOWZLog.debug(TAG, "not handled type:"+data);
					}
					break;

				}
			}

		} catch (JSONException e)
		{
			WOWZLog.debug(TAG,"Exception:"+e);
			return null;
		}
		return json;
	}

	// data callbacks maps
	public final HashMap<String,WOWZDataEvent.EventListener> mapNameToEventListener = new HashMap<String,WOWZDataEvent.EventListener>();
	/**
	 * Each map is guarded by its own monitor. Event listeners are keyed by the first key of
	 * incoming data, and result callbacks by the request id that Lib returns; handleResult reads
	 * both.
	 */
	public final HashMap<Integer,WOWZDataEvent.ResultCallback> mapIdToResultCallback = new HashMap<Integer,WOWZDataEvent.ResultCallback>();
}
