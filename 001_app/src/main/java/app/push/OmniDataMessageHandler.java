package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.tordaro.pandemic.MainActivity2;

import java.util.Map;

/**
 * Handles one message, then clears messageData and context, so both must be set again before each
 * run.
 */
public abstract class OmniDataMessageHandler implements Runnable {
	public Map<String, String> messageData = null;
	public Context context = null;
	/** The wake locks that a video message takes wake the device and are released after this. */
	public static final long WAKE_LOCK_TIMEOUT_MS = 10000;
	
	@Override
	public void run() {
		if (messageData != null) {
			// Only the first key present is handled, checked in the order start_video, stop_video,
			// check_notification.
			if (messageData.containsKey("start_video")) {
				(((PowerManager) (context.getSystemService(Context.POWER_SERVICE))).newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "Beacon::WakeLock")).acquire(WAKE_LOCK_TIMEOUT_MS);
				(((PowerManager) (context.getSystemService(Context.POWER_SERVICE))).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "beacon:wakelocktag")).acquire(WAKE_LOCK_TIMEOUT_MS);
				Intent intent = new Intent();
				intent.setAction("com.HDWB.Intent.action.OMNI_START_VIDEO");
				context.sendBroadcast(intent);
			} else if (messageData.containsKey("stop_video")) {
				(((PowerManager) (context.getSystemService(Context.POWER_SERVICE))).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "beacon:wakelocktag")).acquire(WAKE_LOCK_TIMEOUT_MS);
				Intent intent = new Intent();
				intent.setAction("com.HDWB.Intent.action.OMNI_STOP_VIDEO");
				context.sendBroadcast(intent);
			} else if (messageData.containsKey("check_notification")) {
				String id = messageData.get("check_notification");

				Intent intent = new Intent();
				intent.setAction("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION");
				// The id must be a decimal integer string. A null or non-numeric id throws here,
				// and then the clearing below does not happen.
				intent.putExtra(MainActivity2.NOTIFICATION_ID_EXTRA, Integer.valueOf(id));
                Log.d(OmniDataMessageHandler.class.getSimpleName(), "received alert notification id: " + id);
				context.sendBroadcast(intent);
			}
		}
		
		messageData = null;
		context = null;
	}
}
