/*
 * Shared base for the app's foreground services. Subclasses call showForegroundNotification to run
 * as a foreground service. The notification text comes from two static flags recording which
 * services are running, so it reflects whatever both flags hold at that moment. onCreate advances
 * a counter kept in default shared preferences, and binding is refused.
 */
package app.movement;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.tordaro.pandemic.MainActivity2;

import java.util.ArrayList;

public abstract class ServiceBase extends Service {
    /**
     * Static, so one value is shared by every instance in the process; it is read when the
     * notification text is built.
     */
    public static boolean servicesMovement = false;
    public static boolean servicesLink = false;

    public Notification notification;


    /**
     * Builds the notification, keeps it in notification and calls startForeground, so it must run
     * in a started service. The icon becomes the small icon and sticker becomes the ticker.
     */
    public void showForegroundNotification(int icon, String sticker) {
        // Create a notification which can be used for the foreground service
        long now = System.currentTimeMillis();

        // Link is always listed before Movement when both flags are set.
        ArrayList<String> existingServices = new ArrayList<>();
        if(servicesLink == true){
            existingServices.add("Link");
        }
        if(servicesMovement == true){
            existingServices.add("Movement");
        }

        // Tapping the notification opens MainActivity2. FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and updates its extras instead of creating another.
        Intent notificationIntent = new Intent(this, MainActivity2.class);
        PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");
        notificationBuilder.setContentTitle("Ubsafe Services Running");

        String contentText;
        if (existingServices.size() == 0) {
            contentText = "NO SERVICES RUNNING";
        } else {
            // Comma-separated list of the running services
            String joined = "";
            int i = 0;
            while (i < existingServices.size()) {
                joined = joined + existingServices.get(i);
                // The pre-increment moves the index forward, and a separator is added only when
                // another entry follows. With both flags set, the text is "Link, Movement
                // service(s) running".
                if (existingServices.size() > ++i) {
                    joined = joined + ", ";
                }
            }
            contentText = joined + " service(s) running";
        }
        notificationBuilder.setContentText(contentText);

        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setTicker(sticker);
        notificationBuilder.setWhen(now);
        notificationBuilder.setShowWhen(true);

        // From Android O on, notifications need a channel, so the channel is created (or reused by
        // its ID) and attached to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "OMNI_NOTIFICATION_CHANNEL";
            String channelName = "Ubsafe Services";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.GREEN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setGroup("OMNI_NOTIFICATIONS");
        }

        notification = notificationBuilder.build();
        startForeground(324342432, notification); // Simply pass in a non-zero value here to present this as a foreground notification.
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The counter starts from 0 when absent, so the first creation stores 1. When it reaches
        // Integer.MAX_VALUE it is reset to 0 before saving.
        int nextId = sp.getInt("PREFERENCE_LAST_NOTIF_ID", 0) + 1;
        if (nextId == Integer.MAX_VALUE)
            nextId = 0;
        sp.edit().putInt("PREFERENCE_LAST_NOTIF_ID", nextId).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
