/*
 * A scheduled job that points the chosen push-notification manager at the configured server and
 * starts it. onStartJob builds the server base from preferences and picks the manager by
 * MainApplication.pushService. It then sets the manager's context, preferences, device id,
 * settings and token URLs and handler classes, starts it, and requests a settings refresh.
 */
package com.tordaro.pandemic.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.push.FcmSettingsManager;
import app.push.PushManager;
import app.push.SettingsManager;
import app.ui.effects.StateHolder;
import app.ui.effects.StatusHolder;

public class SettingsCheckService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // configure the push service for the current server and refresh the device settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String baseUrl = prefs.getString("baseURL", MainApplication.apiBaseUrl);
        if(baseUrl.indexOf("http") < 0) baseUrl = "https://" + baseUrl;
        SettingsManager notificationService = null;

        String pushService = MainApplication.pushService;
        Context context = this.getApplicationContext();
        // The match ignores case. An unknown value leaves the manager null, and the job configures
        // nothing.
        if("PUSHY".equalsIgnoreCase(pushService)) notificationService = PushManager.getInstance(context);
        else if("FCM".equalsIgnoreCase(pushService))
        {
            if(FcmSettingsManager.instance == null)  {
                // The FCM manager is a lazily created singleton shared with other users of
                // FcmSettingsManager.instance.
                FcmSettingsManager.instance = new FcmSettingsManager(context);
            }
            notificationService = FcmSettingsManager.instance;
        }

        if(notificationService != null) {
            notificationService.setContext(this);
            notificationService.setPreferences(prefs);
            notificationService.setPhoneNumber(MainApplication.deviceId);
            notificationService.setSettingsUrl(Uri.parse(baseUrl + MainApplication.deviceSettingsPath));
            notificationService.setSettingTypes(MainApplication.settingTypes);
            notificationService.setTokenUrl(Uri.parse(baseUrl + MainApplication.updateTokenPath));
            notificationService.setHandlerClass(StatusHolder.class);
            notificationService.setListenerClass(StateHolder.class);
            // The manager is configured fully and started before it is asked to refresh settings.
            notificationService.start();
            notificationService.updateSettings();
        }

        // Returning false tells JobScheduler the job's work is done, with nothing continuing in
        // the background.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
