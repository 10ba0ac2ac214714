/*
 * Routes broadcasts to the app's services by action. Phone state changes become the callInProgress
 * preference, while sensor updates and OMNI_EVENT broadcasts are copied into intents for
 * OmniLinkService. OMNI_EVENT also starts OmniFeedbackService with the event name as its action.
 * The latest OMNI_RANGE_BEACON reading is kept in a static intent and sent to OmniLinkService
 * again after each alert event. Boot and restart broadcasts start the link, movement and shot
 * detection services.
 */
package com.tordaro.pandemic.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.movement.MovementService;
import app.movement.ServiceBase;

import com.talvedor.omnishotservice.ShotDetectionService;

public class OmniBroadcastReceiver extends BroadcastReceiver
{
  /**
   * Exactly these five names are alerts; any other name, including OMNI_RANGE_BEACON, is not.
   */
  public final boolean isAlertEvent(String eventName)
  {
    return eventName.equals("OMNI_IMPACT")
      || eventName.equals("OMNI_MANDOWN")
      || eventName.equals("OMNI_FIRE")
      || eventName.equals("OMNI_PANIC")
      || eventName.equals("OMNI_FREEFALL");
  }

  /**
   * Latest beacon range reading, shared by receiver instances in this process. It is not cleared
   * after use, so each later alert resends it until a newer range event replaces it.
   */
  public static Intent pendingRangeIntent;
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String broadcastAction = intent.getAction();

    if (broadcastAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
    {
      String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
      // Any state other than idle, that is ringing or off-hook, counts as a call in progress.
      boolean callInProgress = !phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("callInProgress", callInProgress);
      editor.commit();
    }
    if (broadcastAction.equals("com.HDWB.Intent.action.OMNI_SENSOR_UPDATE"))
    {
      // Only the sensor name, value and timestamp are passed on; the timestamp defaults to 0 when
      // absent.
      Intent serviceIntent = new Intent(context, OmniLinkService.class);
      serviceIntent.putExtra("broadcastAction", broadcastAction);
      serviceIntent.putExtra("sensor_name", intent.getStringExtra("sensor_name"));
      serviceIntent.putExtra("value", intent.getStringExtra("value"));
      serviceIntent.putExtra("timestamp", intent.getLongExtra("timestamp", 0));

      context.startService(serviceIntent);
    }
    else if (broadcastAction.equals("com.HDWB.Intent.action.OMNI_EVENT"))
    {

      Intent serviceIntent = new Intent(context, OmniLinkService.class);
      serviceIntent.putExtra("broadcastAction", broadcastAction);

        String eventName = intent.getStringExtra("event_name");

        if (eventName.equals("OMNI_RANGE_BEACON")) {
          // save this, send it along when an alert is sent


          Intent i = new Intent(context, OmniLinkService.class);
          // The cached copy is stamped with the time this receiver handled it, not the timestamp
          // in the incoming broadcast.
          i.setAction("com.HDWB.Intent.action.OMNI_EVENT");
          i.putExtra("broadcastAction", "com.HDWB.Intent.action.OMNI_EVENT");
          i.putExtra("event_name", "OMNI_RANGE_BEACON");

          i.putExtra("source_device_instance_id", intent.getStringExtra("source_device_instance_id"));
          i.putExtra("rssi", intent.getIntExtra("rssi",0));
          i.putExtra("range", intent.getDoubleExtra("range", 0.0));
          i.putExtra("timestamp", System.currentTimeMillis());

          pendingRangeIntent = i;

        }



        // Every extra any event type may carry is copied, with 0, 0.0, false or null where the
        // incoming intent lacks it, so OmniLinkService receives one shape for all events, range
        // events included.
        serviceIntent.putExtra("event_name", eventName);
        serviceIntent.putExtra("status", intent.getBooleanExtra("status", false));
        serviceIntent.putExtra("timestamp", intent.getLongExtra("timestamp", 0));
        serviceIntent.putExtra("impact_level", intent.getIntExtra("impact_level", 0));
        serviceIntent.putExtra("acceleration", intent.getDoubleExtra("acceleration", 0.0));
        serviceIntent.putExtra("orientation", intent.getStringExtra("orientation"));
        serviceIntent.putExtra("range", intent.getDoubleExtra("range", 0.0));
        serviceIntent.putExtra("source_device_instance_id", intent.getStringExtra("source_device_instance_id"));
        serviceIntent.putExtra("rssi", intent.getIntExtra("rssi", 0));
        serviceIntent.putExtra("CrackAmp", intent.getDoubleExtra("CrackAmp", 0.0));
        serviceIntent.putExtra("ThumpAmp", intent.getDoubleExtra("ThumpAmp", 0.0));
        serviceIntent.putExtra("CrackTime", intent.getLongExtra("CrackTime", 0));
        serviceIntent.putExtra("ThumpTime", intent.getLongExtra("ThumpTime", 0));
        serviceIntent.putExtra("PDTDCrackAmp", intent.getDoubleExtra("PDTDCrackAmp", 0.0));
        serviceIntent.putExtra("PDTDThumpAmp", intent.getDoubleExtra("PDTDThumpAmp", 0.0));
        serviceIntent.putExtra("PDTDCrackTime", intent.getLongExtra("PDTDCrackTime", 0));
        serviceIntent.putExtra("PDTDThumpTime", intent.getLongExtra("PDTDThumpTime", 0));
        serviceIntent.putExtra("sampleRate",  intent.getLongExtra("sampleRate", 0));
        serviceIntent.putExtra("startOfRecordingTime", intent.getLongExtra("startOfRecordingTime", 0));
        serviceIntent.putExtra("failureReasons", intent.getStringExtra("failureReasons"));
        serviceIntent.putExtra("logs", intent.getStringExtra("logs"));
        serviceIntent.putExtra("candidateID", intent.getLongExtra("candidateID", 0));
        context.startService(serviceIntent);

      // The cached range reading is started after the alert itself.
      if (pendingRangeIntent != null && isAlertEvent(eventName)) {
          context.startService(pendingRangeIntent);
      }

        if (isAlertEvent(eventName))
        { Log.e("OMNI_BROADCAST_RECEIVER", "ALERT event received: " + eventName); }


      //display feedback on local device
      serviceIntent = new Intent(context, OmniFeedbackService.class);
      // OmniFeedbackService gets the event name as its action, plus only the status flag.
      serviceIntent.setAction(intent.getStringExtra("event_name"));
      serviceIntent.putExtra("status", intent.getBooleanExtra("status", false));
      context.startService(serviceIntent);
    }
    else if ((broadcastAction.equals(Intent.ACTION_BOOT_COMPLETED)) ||
             (broadcastAction.equals("com.HDWB.action.RESTART_SEVICES")))
    {
      // The initiator passed under SomeString is reboot after boot completion and restart
      // otherwise.
      String initiatorName = "restart";
      if (broadcastAction.equals(Intent.ACTION_BOOT_COMPLETED)) initiatorName = "reboot";

      Intent i = new Intent(context, OmniLinkService.class);
      i.putExtra("SomeString", initiatorName);
      // On API 28 and above, the link and movement services are started in the foreground and
      // skipped while their ServiceBase flag is set; shot detection always uses plain
      // startService.
      if (Build.VERSION.SDK_INT > 27)
      {
        if (!ServiceBase.servicesLink)
        {
          context.startForegroundService(i);
        }
      }
      else
        context.startService( i);

      Intent movementIntent = new Intent(context, MovementService.class);
      if (Build.VERSION.SDK_INT > 27)
      {
        if (!ServiceBase.servicesMovement)
          context.startForegroundService(movementIntent);
      }
      else
        context.startService(movementIntent);
      context.startService(new Intent(context, ShotDetectionService.class));

    }
  }
}
