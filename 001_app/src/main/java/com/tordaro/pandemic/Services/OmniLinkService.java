/*
 * Gathers location, cell signal strength, beacon ranges, orientation and battery level, and posts
 * them as JSON events to a server. A Timer calls sendPeriodic at an interval chosen by
 * applySettings. That is the high-alert repeat interval when high alert is both enabled and
 * active, and the periodic update interval otherwise. Each relevant preference change re-runs
 * applySettings, which restarts the timer. onStartCommand reads commands from a "broadcastAction"
 * extra. Sensor updates post a location-only periodic event, named events map to Events ids, and
 * beacon range reports are buffered in beaconModels until the next periodic post drains them.
 * Every post runs on the shared thread pool through EventPoster, which serializes the event with
 * Gson and reports any response other than 200 or 201.
 */
package com.tordaro.pandemic.Services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import app.devicestate.GpsMonitor;
import app.devicestate.SensorMonitor;
import app.movement.MovementService;
import app.movement.ServiceBase;

import com.google.gson.Gson;

import com.tordaro.pandemic.MainActivity2;
import com.tordaro.pandemic.R;
import com.tordaro.pandemic.communication.communicationModels.OmniBeaconModel;
import com.tordaro.pandemic.communication.communicationModels.OmniOrientation;
import com.tordaro.pandemic.communication.communicationModels.PostableEvent;
import com.tordaro.pandemic.communication.communicationModels.PostableOption;
import com.tordaro.pandemic.communication.enums.Events;
import com.tordaro.pandemic.communication.enums.Options;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Processes the data from various sensors, OS signals, and other sources and
 * sends related events to the server.
 */
public class OmniLinkService extends ServiceBase implements SharedPreferences.OnSharedPreferenceChangeListener {

    public boolean serviceEnabled;
    public String baseUrl;
    public String deviceId;

    /**
     * Both intervals are in seconds; restartTimer converts them to milliseconds.
     */
    public int periodicUpdateInterval;
    public int highAlertRepeatInterval;
    public boolean enableHighAlert;
    public boolean highAlertActive;
    public boolean troubleshootingEnabled;

    public GpsMonitor locationProvider;
    public SensorMonitor eventTracker;
    /**
     * Holds the last known orientation, starting at unknown. buildEvent still sends a value when
     * MovementService has none.
     */
    public OmniOrientation orientation = OmniOrientation.ORIENTATION_UNKNOWN;
    public Timer periodicTimer;
    public TimerTask periodicTask;
    public OmniBroadcastReceiver broadcastReceiver;

    /**
     * The pool is static and cached, so posts run concurrently on reused threads and the pool is
     * shared by every instance of the service.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    public static String sessionToken;
    public static String authHeader;

    public String endpointPath = "/api/location";

    /**
     * Keyed by beacon id, so only the newest range per beacon is kept between periodic posts,
     * which clear the map.
     */
    public static ConcurrentMap<String, OmniBeaconModel> beaconModels = new ConcurrentHashMap<String, OmniBeaconModel>();

    /**
     * The first periodic post goes out immediately, then one every timeMs milliseconds.
     */
    public void startTimer(long timeMs) {
        //set a new Timer
        periodicTimer = new Timer();

        //initialize the TimerTask's job
        initTimerTask();

        //schedule the timer, the TimerTask runs right away and then every timeMs milliseconds
        periodicTimer.schedule(periodicTask, 0, timeMs);
    }

    public void initTimerTask() {
        periodicTask = new TimerTask() {
            @Override
            public void run() {
                sendPeriodic();
            }
        };
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and a later start builds a new
     * one.
     */
    public void stopTimer()
    {
        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // buildPeriodicOptions checks this shared flag before asking for a foreground restart.
        servicesLink = true;

        SharedPreferences preferences;

        showForegroundNotification(R.mipmap.ic_ubsafe, "Starting OmniLink service");

        Executors.newSingleThreadScheduledExecutor();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Besides reading settings, this starts the periodic timer, so posting begins during
        // onCreate.
        applySettings(preferences);

        locationProvider = GpsMonitor.getInstance(this);
        // The class name is the client key; onDestroy removes the same key.
        locationProvider.register(OmniLinkService.class.toString());

        // The SensorMonitor singleton is created lazily with the application context, so it can
        // outlive this service.
        if (SensorMonitor.instance == null) {
            SensorMonitor.instance = new SensorMonitor(getApplicationContext());
        }
        eventTracker = SensorMonitor.instance;
        eventTracker.register(OmniLinkService.class.toString());

        // register to listen for event, sensor and restart broadcasts
        broadcastReceiver = new OmniBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.HDWB.Intent.action.OMNI_EVENT");
        filter.addAction("com.HDWB.Intent.action.OMNI_SENSOR_UPDATE");
        filter.addAction("com.HDWB.action.RESTART_SEVICES");
        // These actions come through system-wide broadcasts.
        registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.HDWB.Intent.action.OMNI_VEHICLE_UPDATE");
        // Vehicle updates arrive only through the in-process LocalBroadcastManager, which needs
        // its own registration and its own unregistration in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        stopTimer();
        servicesLink = false;
        // commit writes the flag at once and notifies registered listeners, such as
        // OmniFeedbackService, which then clears its pending sound.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("high_alert_mode_active", false).commit();
        // The client keys match those used to register in onCreate.
        locationProvider.removeClient(OmniLinkService.class.toString());
        eventTracker.removeClient(OmniLinkService.class.toString());
        unregisterReceiver(broadcastReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if(key.equals("signedin"))
        {
            // Signing out turns high alert off. That write calls this listener again with
            // "high_alert_mode_active", which re-runs applySettings and returns the timer to the
            // periodic interval.
            if(!preferences.getBoolean("signedin", false))
            {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("high_alert_mode_active", false).commit();
            }
        }

        // Any of these keys re-applies every setting and restarts the timer, even a key that does
        // not affect the interval.
        if(
            key.equals("enable_omnilink") ||
            key.equals("baseURL") ||
            key.equals("deviceID") ||
            key.equals("periodicUpdate") ||
            key.equals("high_alert_mode_active") ||
            key.equals("enableHighAlert") ||
            key.equals("highAlertRepeatInterval") ||
            key.equals("enableVideoOnManDown") ||
            key.equals("enableVideoOnPanic") ||
            key.equals("enableVideoOnShotsFired") ||
            key.equals("enableVideoOnImpact") ||
            key.equals("enableTroubleshooting") ||
            key.equals("highAlertCancelInterval") ||
        key.equals("authToken"))
        {
            applySettings(preferences);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;

        // The command is read from an extra, not from the intent's action.
        String broadcastName = intent.getStringExtra("broadcastAction");
        if(broadcastName == null) return Service.START_STICKY;

        if(broadcastName.equals("com.HDWB.Intent.action.OMNI_SENSOR_UPDATE"))
        {
            // A missing timestamp is sent as 0.
            long timeStamp = intent.getLongExtra("timestamp", 0);
            sendPeriodicEvent(timeStamp);
            return Service.START_STICKY;
        }
        if(broadcastName.equals("com.HDWB.Intent.action.OMNI_EVENT"))
        {
            String eventName = intent.getStringExtra("event_name");
            if(eventName == null) return Service.START_STICKY;
            boolean status = intent.getBooleanExtra("status", false);
            long timeStamp = intent.getLongExtra("timestamp", 0);
            if(eventName.equals("OMNI_CHECKIN"))
            {
                sendEvent(Events.CHECK_IN);
            } else if (eventName.equals("OMNI_PANIC")) {
                sendEvent(Events.PANIC);
            } else if (eventName.equals("OMNI_FIRE")) {
                sendEvent(Events.FIRE);
            } else if (eventName.equals("OMNI_EMS")) {
                sendEvent(Events.EMS);
            } else if (eventName.equals("OMNI_SHOTS_FIRED")) {
                sendEvent(Events.SHOT);
            } else if (eventName.equals("OMNI_FREEFALL")) {
                sendEvent(Events.FREEFALL);
            } else if (eventName.equals("OMNI_MANDOWN")) {
                // Man down is posted only when status is true.
                if (status) sendEvent(Events.MANDOWN);
            } else if (eventName.equals("OMNI_SHOT_DETECTION")) {
                sendShotEvent(intent, status);
            } else if (eventName.equals("OMNI_IMPACT")) {
                // impact_level 1 means a hard impact; any other value, including a missing extra,
                // is posted as a light one.
                sendEvent(intent.getIntExtra("impact_level", 0) == 1 ? Events.IMPACT_HARD : Events.IMPACT_LITE);
            } else if (eventName.equals("OMNI_RANGE_BEACON"))
            {
                String beaconId = intent.getStringExtra("source_device_instance_id");
                double range = intent.getDoubleExtra("range", 0);
                int rssi = intent.getIntExtra("rssi", 0);

                // A report is kept only with an id and a positive range, so a missing range
                // (default 0) is dropped. A newer report for the same beacon replaces the older
                // one.
                if((beaconId != null) && (range > 0)) {
                    OmniBeaconModel omniBeaconModel = new OmniBeaconModel(beaconId, range, timeStamp, rssi);
                    // Locks the map so this put cannot interleave with the read-then-clear in
                    // buildPeriodicOptions.
                    synchronized (beaconModels) {
                        beaconModels.put(beaconId, omniBeaconModel);
                    }
                }
            }
        }

        return Service.START_STICKY;
    }

    public final void applySettings(SharedPreferences prefs)
    {
        prefs.getString("authToken", "");


        serviceEnabled = true;

        Log.e("OMNILINK_SERVICE", "Service " + (serviceEnabled ? "enabled" : "disabled"));

        if(!serviceEnabled) {
            stopTimer();
            return;
        }

        troubleshootingEnabled = prefs.getBoolean("enableTroubleshooting", false);
        troubleshootingEnabled = false;
        boolean captureOnManDown = prefs.getBoolean("enableVideoOnManDown", false);
        boolean captureOnPanic = prefs.getBoolean("enableVideoOnPanic", false);
        boolean captureOnShots = prefs.getBoolean("enableVideoOnShotsFired", false);
        boolean captureOnImpact = prefs.getBoolean("enableVideoOnImpact", false);

        // configure the service parameters and settings
        baseUrl = prefs.getString("baseURL", MainApplication.apiBaseUrl);

        deviceId = prefs.getString("deviceID", MainApplication.deviceId);

        String tempStr = MainApplication.defaultTimeoutSeconds;
        try {
            // The interval is stored as a string. On a parse failure the default string is written
            // back and the field keeps its previous value, which is 0 on first use and is replaced
            // by the default below.
            periodicUpdateInterval = Integer.parseInt(prefs.getString("periodicUpdate", tempStr));
        } catch (Exception e)
        {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("periodicUpdate", tempStr).commit();
        }

        highAlertActive = prefs.getBoolean("high_alert_mode_active", false);

        enableHighAlert = prefs.getBoolean("enableHighAlert", true);
        try {
            highAlertRepeatInterval = Integer.parseInt(prefs.getString("highAlertRepeatInterval", "2"));
            int cancelInterval = Integer.parseInt(prefs.getString("highAlertCancelInterval", "350"));
        } catch (NumberFormatException e)
        {
            // an empty or non-numeric interval repeats at the default of 2 seconds
            highAlertRepeatInterval = 0;
        }

        // Example: with enableHighAlert and high alert both on and a repeat of "5", posts go every
        // 5 s, and a repeat of "0" gives 2 s. Otherwise a periodic value of "30" gives 30 s.
        if(enableHighAlert && highAlertActive) {
            restartTimer(((highAlertRepeatInterval > 0) ? highAlertRepeatInterval : 2));
        } else {
            restartTimer(((periodicUpdateInterval > 0) ? periodicUpdateInterval : Integer.parseInt(MainApplication.defaultTimeoutSeconds)));
        }
    }

    /**
     * Stopping first guarantees that only one periodic timer runs after any settings change.
     */
    public final void restartTimer(int newInterval) {
        stopTimer();
        if(!serviceEnabled) return;

        // The interval is converted from seconds to milliseconds; for example, 5 becomes 5000.
        startTimer(newInterval * 1000);
        Log.e("OMNILINK_SERVICE", "UpdateInterval set to " + Integer.toString(newInterval) + " seconds");
    }

    /**
     * Runs on the timer thread and posts a full snapshot: orientation, signal, buffered beacons,
     * location and battery.
     */
    public final void sendPeriodic() {
        try {
            long timeStamp = System.currentTimeMillis();
            PostableEvent event = new PostableEvent(deviceId, timeStamp, Events.PERIODIC.getID());

            List<PostableOption> options = event.getOptionList();

            // add the device orientation
            if (MovementService.currentOrientation != null)
            {
                options.add(new PostableOption(Options.ORIENTATION.getID(), Integer.toString(MovementService.currentOrientation.getMappedValue())));
            }

            options.add(buildSignalOption());
            // buildPeriodicOptions fills the list of a throwaway event, and its entries are copied
            // into this event.
            options.addAll(buildPeriodicOptions());

            URL url;
            if(baseUrl.indexOf("http") >= 0) {
                url = new URL(baseUrl + "/api/location");
            }
            else
            {
                url = new URL("https://"+ baseUrl + "/api/location");
            }

                executor.execute(new EventPoster(url, event));

        } catch (MalformedURLException ue) {
            Log.e("OMNILINK_SERVICE", "caught: " + ue, ue);
        }
    }

    public final List<PostableOption> buildPeriodicOptions() {
        List<PostableOption> retval = null;

        try {
            long timeStamp = System.currentTimeMillis();
            PostableEvent event = new PostableEvent(deviceId, timeStamp, Events.PERIODIC.getID());
            retval = event.getOptionList();

            // Reading and clearing under the same lock as the put in onStartCommand ensures that
            // no report arriving in between is lost.
            synchronized (beaconModels) {
                for(String k : beaconModels.keySet())
                {
                    OmniBeaconModel omniBeaconModel = beaconModels.get(k);
                    retval.add(new PostableOption(Options.DISTANCE.getID(), Double.toString(omniBeaconModel.get_range()), omniBeaconModel.get_serialNumber(), omniBeaconModel.get_rssi()));
                }

                // Each beacon reading is sent once; the next periodic post carries only newer
                // reports.
                beaconModels.clear();
            }

            // get the current location... without one, restart the service
            Location gpslocation = locationProvider.getLastLocation();
            if(gpslocation != null) {
                // get the latitude, longitude and altitude (in feet)
                double altitude = gpslocation.getAltitude() * 3.28084;
                retval.add(new PostableOption(Options.LAT.getID(), Double.toString(gpslocation.getLatitude())));
                retval.add(new PostableOption(Options.LNG.getID(), Double.toString(gpslocation.getLongitude())));
                retval.add(new PostableOption(Options.ALTITUDE.getID(), Double.toString(altitude)));

                // get the direction
                double direction = gpslocation.getBearing();
                retval.add(new PostableOption(Options.DIRECTION.getID(), Double.toString(direction)));
            }
            else{
                // With no fix the service stops itself and asks to be started again. Above Android
                // 8.1 the foreground start happens only when servicesLink is false; older versions
                // always call startService.
                stopSelf();
                Intent startIntent = new Intent(this, OmniLinkService.class);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    if(!ServiceBase.servicesLink) {
                        startForegroundService(startIntent);
                    }
                }
                else {
                    startService(startIntent);
                }
            }

            // add the battery level
            if(MainActivity2.batteryLevel != null)
                retval.add(new PostableOption(Options.BATTERY_LEVEL.getID(), MainActivity2.batteryLevel.toString()));
        }
        catch(Exception e) { }

        return retval;
    }

    /**
     * Posts a lighter periodic event with the caller's timestamp and only latitude and longitude:
     * no orientation, signal, beacons or battery.
     */
    public final void sendPeriodicEvent(long timeStamp) {
        try {
            PostableEvent event = new PostableEvent(deviceId, timeStamp, Events.PERIODIC.getID());
            List<PostableOption> options = event.getOptionList();

            // get the current latitude and longitude
            Location gpslocation = locationProvider.getLastLocation();
            if(gpslocation != null) {
                options.add(new PostableOption(Options.LAT.getID(), Double.toString(gpslocation.getLatitude())));
                options.add(new PostableOption(Options.LNG.getID(), Double.toString(gpslocation.getLongitude())));
            }
            URL url;
            if(baseUrl.indexOf("http") < 0) {
                url = new URL("https://" + baseUrl + endpointPath);
            }
            else
            {
                url = new URL(baseUrl + endpointPath);
            }

            // The post runs off the calling thread on the shared pool.
            executor.execute(new EventPoster(url, event));

        } catch (MalformedURLException ue) {
            Log.e("OMNILINK_SERVICE", "caught: " + ue, ue);
        }
    }

    public void sendEvent(Events event)
    {
        try {
            PostableEvent ev = buildEvent(event);
            URL url;
            if(baseUrl.indexOf("http") < 0) {
                url = new URL("https://" + baseUrl + endpointPath);
            }
            else
            {
                url = new URL(baseUrl + endpointPath);
            }

            executor.execute(new EventPoster(url, ev));
        } catch (Exception ue) {
            Log.e("OMNILINK_SERVICE", "caught: " + ue);
        }
    }

    /** A shot candidate from the shot detection service, with its measurements. */
    public void sendShotEvent(Intent intent, boolean shot)
    {
        // Shot measurements are copied from the intent's extras; missing numeric extras are sent
        // as 0.
        try {
            PostableEvent ev = buildEvent(shot ? Events.SHOT_DETECTED : Events.SHOT_REJECTED);
            List<PostableOption> options = ev.getOptionList();
            long sampleRate = intent.getLongExtra("sampleRate", 0);
            long crackTime = intent.getLongExtra("CrackTime", 0);
            long thumpTime = intent.getLongExtra("ThumpTime", 0);
            options.add(new PostableOption(Options.PDCRACKAMP.getID(), Double.toString(intent.getDoubleExtra("CrackAmp", 0))));
            options.add(new PostableOption(Options.PDCRACKTIME.getID(), Long.toString(crackTime)));
            options.add(new PostableOption(Options.PDTHUMPAMP.getID(), Double.toString(intent.getDoubleExtra("ThumpAmp", 0))));
            options.add(new PostableOption(Options.PDTHUMPTIME.getID(), Long.toString(thumpTime)));
            if (sampleRate > 0 && thumpTime > 0) {
                // The crack-to-thump gap in milliseconds. For example, crack 1000, thump 1480 and
                // rate 48000 give 480 * 1000 / 48000 = 10.0. The guard avoids dividing by a zero
                // rate.
                options.add(new PostableOption(Options.PDCTI.getID(), Double.toString((thumpTime - crackTime) * 1000.0 / sampleRate)));
            }
            options.add(new PostableOption(Options.TDCRACKAMP.getID(), Double.toString(intent.getDoubleExtra("PDTDCrackAmp", 0))));
            options.add(new PostableOption(Options.TDCRACKTIME.getID(), Long.toString(intent.getLongExtra("PDTDCrackTime", 0))));
            options.add(new PostableOption(Options.TDTHUMPAMP.getID(), Double.toString(intent.getDoubleExtra("PDTDThumpAmp", 0))));
            options.add(new PostableOption(Options.TDTHUMPTIME.getID(), Long.toString(intent.getLongExtra("PDTDThumpTime", 0))));
            options.add(new PostableOption(Options.STARTOFRECORDINGTIME.getID(), Long.toString(intent.getLongExtra("startOfRecordingTime", 0))));
            options.add(new PostableOption(Options.SAMPLE_RATE.getID(), Long.toString(sampleRate)));
            // Concatenating with "" turns a missing string extra into the text "null".
            options.add(new PostableOption(Options.FAILURE_REASON.getID(), "" + intent.getStringExtra("failureReasons")));
            options.add(new PostableOption(Options.SHOT_LOGS.getID(), "" + intent.getStringExtra("logs")));
            URL url = new URL(baseUrl.indexOf("http") < 0 ? "https://" + baseUrl + endpointPath : baseUrl + endpointPath);
            executor.execute(new EventPoster(url, ev));
        } catch (Exception ue) {
            Log.e("OMNILINK_SERVICE", "caught: " + ue);
        }
    }

    /**
     * Builds the common event body with the current time, orientation and, when a fix exists,
     * latitude and longitude.
     */
    public final PostableEvent buildEvent(Events eventId)
    {
        long timeStamp = System.currentTimeMillis();
        PostableEvent event = new PostableEvent(deviceId, timeStamp, eventId.getID());
        List<PostableOption> options = event.getOptionList();
        // Caches the latest orientation so later events reuse it when MovementService has none.
        if (MovementService.currentOrientation != null) orientation = MovementService.currentOrientation;
        options.add(new PostableOption(Options.ORIENTATION.getID(), Integer.toString(orientation.getMappedValue())));

        Location gpslocation = locationProvider.getLastLocation();
        if(gpslocation != null) {
            // get the latitude and longitude
            options.add(new PostableOption(Options.LAT.getID(), Double.toString(gpslocation.getLatitude())));
            options.add(new PostableOption(Options.LNG.getID(), Double.toString(gpslocation.getLongitude())));
        }
        return event;
    }

    /**
     * Reports the dBm of the first cell that getAllCellInfo returns, for example "-95" for an LTE
     * cell at -95. The value stays 0 without coarse location permission, with no cell info, with
     * an empty list, or with another cell type.
     */
    public final PostableOption buildSignalOption()
    {
        int signalStrength = 0;
        try {
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ) {
                TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                if(telephonyManager != null) {
                    if(telephonyManager.getAllCellInfo() == null) return new PostableOption(Options.SIGNAL_STRENGTH.getID(), String.valueOf(signalStrength));
                    List<CellInfo> list = telephonyManager.getAllCellInfo();
                    if (list.size() > 0) {
                        CellInfo info = list.get(0);
                        if (info instanceof CellInfoLte) {
                            signalStrength = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                        } else if (info instanceof CellInfoGsm) {
                            signalStrength = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                        } else if (info instanceof CellInfoCdma) {
                            signalStrength = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            Log.e("OMNILINK_SERVICE", "caught: " + e, e);
        }

        return new PostableOption(Options.SIGNAL_STRENGTH.getID(), String.valueOf(signalStrength));
    }

    /**
     * One instance per post. As an inner class it reports failures through the enclosing service.
     */
    public class EventPoster implements Runnable {
        public URL url;
        public PostableEvent event;

        public EventPoster(URL url, PostableEvent event) {
            this.url = url;
            this.event = event;
        }

        public final void postJson (String json) {
            try {
                // Only the host and path are logged and reported; any query string is left out.
                String endpoint = url.getHost() + url.getPath();
                Log.e("OMNILINK_SERVICE", endpoint);
                Log.e("OMNILINK_SERVICE", json);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // Connecting and reading each time out after 15 seconds.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(json);

                writer.flush();
                writer.close();
                os.close();

                // Getting the response code sends the request and waits for the server's reply.
                int responseCode = conn.getResponseCode();
                String responseMsg = conn.getResponseMessage();

                Log.e("OMNILINK_SERVICE", "result: " + Integer.toString(responseCode));
                Log.e("OMNILINK_SERVICE", "result msg: " + responseMsg);
                conn.disconnect();
                // Only 200 and 201 count as success; any other code, 204 for example, is reported
                // as a failure.
                if(responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK)
                {

                } else {
                    reportFailure(endpoint, json, responseCode);
                }
            } catch (Exception e) {
                // Connection errors and timeouts become a toast when troubleshooting is enabled.
                reportError(OmniLinkService.this, e.getMessage());
                e.printStackTrace();
                Log.e("OMNILINK_SERVICE", e.getMessage());
            }
        }

        @Override
        public void run() {
            try {
                Gson gson = new Gson();
                String jsonEvent = gson.toJson(this.event);
                postJson(jsonEvent);
            } catch (Exception ue) {
                ue.printStackTrace();
            }
        }
    }

    public final void reportFailure(String url, String json, int errorCode) {
        showToast("FAILED! Url: " + url + ", json: " + json + " Response code:" + Integer.toString(errorCode));
    }

    /**
     * Static forms that let code without an instance reference report through a given service.
     */
    public static void reportFailure(OmniLinkService notificationService, String url, String json, int errorCode) {
        notificationService.reportFailure(url, json, errorCode);
    }

    public static void reportError(OmniLinkService notificationService, String msg) {
        notificationService.showToast(msg);
    }

    public final void showToast(final String msg) {
        // Failures stay silent unless troubleshooting is enabled.
        if(troubleshootingEnabled == false) return;

        // Callers run on pool threads, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
