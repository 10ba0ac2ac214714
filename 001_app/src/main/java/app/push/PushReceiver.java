/*
 * Chooses the settings manager by comparing MainApplication.pushService with "FCM", ignoring case,
 * and otherwise uses the PushManager instance. It copies every intent extra into a String map and
 * runs a new instance of the manager's listenerClass with that map and the context. Nothing runs
 * until a listenerClass is set.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tordaro.pandemic.Services.MainApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the push service delivers a message (action "pushy.me"): the settings manager's
 * listenerClass handles the message's data.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsManager manager = "FCM".equalsIgnoreCase(MainApplication.pushService)
                ? FcmSettingsManager.instance : PushManager.getInstance(context.getApplicationContext());
        if (manager == null || manager.listenerClass == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // String.valueOf turns a null extra into the text "null", not a null map value.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        try {
            // A fresh handler per message, so no handler state carries over; a class without a
            // no-argument constructor, or one that is not an OmniDataMessageHandler, ends in the
            // catch and is only logged.
            OmniDataMessageHandler handler = (OmniDataMessageHandler) manager.listenerClass.newInstance();
            handler.messageData = data;
            handler.context = context;
            handler.run();
        } catch (Exception e) {
            Log.e(PushReceiver.class.getSimpleName(), "push message not handled: " + e, e);
        }
    }
}
