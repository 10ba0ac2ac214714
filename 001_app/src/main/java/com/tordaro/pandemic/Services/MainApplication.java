/*
 * Sets up process-wide state at launch. It configures beacon ranging, reads stored flags,
 * subscribes to indoor/outdoor changes from DeviceStateMonitor and schedules a periodic settings
 * job. Each ranged beacon's RSSI goes into a per-source sample window in rssiHistory, is averaged
 * with outliers dropped, and is sent as an OMNI_EVENT broadcast within the app's own package.
 * Detection settings are kept in default shared preferences in plain, Indoor and Outdoor forms.
 * applyEnvironmentSettings copies the form for the current environment onto the plain key, once at
 * start and again on each monitor update, and only after onCreate has filled the static
 * settingTypes map.
 */
package com.tordaro.pandemic.Services;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.devicestate.DeviceStateMonitor;
import app.devicestate.GpsMonitor;
import app.devicestate.PhoneCallMonitor;
import app.sensing.core.devicestate.PlaceData;
import app.devicestate.SensorMonitor;
import app.sensing.core.devicestate.StateListener;
import app.ui.effects.MessageCache;
import app.ui.effects.SampleWindow;

import com.tordaro.pandemic.MainActivity2;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class MainApplication extends Application implements BeaconConsumer, RangeNotifier, Application.ActivityLifecycleCallbacks {

  /**
   * Full set of runtime permissions the app asks for; hasMissingPermissions checks only four of
   * them.
   */
  public static final String[] requiredPermissions = new String []{
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.INTERNET,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.RECORD_AUDIO
  };

  public static int runningWindowSize = 10;
  public static String logTag = "OmniBeaconService";

  public static String baseUrl = "https://covid.alerts.example";
  public static String apiBaseUrl = MainApplication.baseUrl;
  public static String registrationBaseUrl = MainApplication.baseUrl;
  public static String pushService = "PUSHY";
  public static String environment = "live";
  public static String appName = "APP_NAME";
  public static String appKey = "APP_KEY";
  public static String streamHost = "stream.alerts.example";
  public static String apiVersion = "2";
  public static String defaultTimeoutSeconds = "30";
  public static boolean syncEnabled = true;
  // rest api paths
  public static String deviceSettingsPath = "/api/devicesettings/";
  public static String updateTokenPath = "/api/updateToken/";
  public static String requestCodePath = "/api/auth/request-code";
  public static String verifyCodePath = "/api/auth/verify-code";
  /**
   * Set true while MainActivity2 is resumed and false once it pauses, through the lifecycle
   * callbacks below.
   */
  public static boolean mainActivityVisible = false;



  /**
   * Read from the deviceID preference in onCreate; empty string when none is stored.
   */
  public static String deviceId;
  /**
   * Static map from preference key to its type name; onCreate fills it, and
   * applyEnvironmentSettings reads it to decide how to copy each key.
   */
  public static HashMap<String, String> settingTypes = new HashMap<>();

  public BeaconManager beaconManager;


  public DeviceStateMonitor locationMonitor;
  /**
   * Mirrors the proximityBeaconActive preference; reset to false at launch and flipped by
   * didRangeBeaconsInRegion.
   */
  public boolean proximityBeaconActive = false;
  /**
   * Loaded from the useProximityDevice preference, default true; when false, ranging results no
   * longer change proximityBeaconActive.
   */
  public boolean useProximityDevice = true;
  /**
   * Wall-clock time of the last non-empty ranging batch, used for the 5000 ms out-of-range delay.
   */
  public long lastBeaconSeenMs = 0;

  /**
   * Holds one SampleWindow per source device instance id, created on that beacon's first sighting.
   */
  public MessageCache rssiHistory = new MessageCache();


  /**
   * Receives place updates from DeviceStateMonitor once onCreate subscribes it, so a change of
   * committed environment re-copies the Indoor or Outdoor settings.
   */
  public StateListener motionListener = new StateListener() {

    @Override
    public void onUpdate(PlaceData place) {
      if (settingTypes.size() > 0) {
        applyEnvironmentSettings();
      }


    }
  };


  /**
   * Returns true if any of fine location, coarse location, network state or internet is not
   * granted; record audio is not checked here.
   */
  public static boolean hasMissingPermissions(Context context) {

    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED;

  }

  /**
   * Types for three settings outside settingKeys; onCreate merges them into settingTypes, but
   * applyEnvironmentSettings looks up only settingKeys entries with an environment suffix.
   */
  public static HashMap<String,String> defaultSettingTypes() {

    HashMap hashMap = new HashMap<String, String>();

    hashMap.put("periodicUpdate", "string");
    hashMap.put("customerID", "int");
    hashMap.put("enableTroubleshooting", "boolean");

    return hashMap;

  }


  @Override
  public void attachBaseContext(Context context) {
    super.attachBaseContext(context);
  }

  /**
   * Detection setting names, each stored as the plain key plus Indoor and Outdoor variants.
   * onCreate types a name as boolean when it contains enable in any case, such as
   * pdCrackValidatorEnable1 or pD_TDEnableValidator, and as float otherwise, such as
   * tdCrackMinFreq1.
   */
  public String[] settingKeys = new String[] {
    "tdMinCrackThumpInterval",
    "tdMaxCrackThumpInterval",
    "pdMinCrackThumpInterval",
    "pdMaxCrackThumpInterval",
    "enablePowerDomainSettings",
    "pdCrackThreshold",
    "pdThumpThreshold",
    "pdTroughRelativeThreshold",
    "pdMinTroughDuration",
    "pdEnableTroughDetection",
    "pdCrackValidatorEnable1",
    "pdCrackMinFreq1",
    "pdCrackMaxFreq1",
    "pdCrackFreqThreshold1",
    "pdCrackValidatorEnable2",
    "pdCrackMinFreq2",
    "pdCrackMaxFreq2",
    "pdCrackFreqThreshold2",
    "pdCrackValidatorEnable3",
    "pdCrackMinFreq3",
    "pdCrackMaxFreq3",
    "pdCrackFreqThreshold3",
    "pdThumpValidatorEnable1",
    "pdThumpMinFreq1",
    "pdThumpMaxFreq1",
    "pdThumpFreqThreshold1",
    "pdThumpValidatorEnable2",
    "pdThumpMinFreq2",
    "pdThumpMaxFreq2",
    "pdThumpFreqThreshold2",
    "pdThumpValidatorEnable3",
    "pdThumpMinFreq3",
    "pdThumpMaxFreq3",
    "pdThumpFreqThreshold3",
    "pD_TDEnableValidator",
    "pD_TDCrackThreshold",
    "pD_TDThumpThreshold",
    "pD_TDMaxCrackThumpInterval",
    "pD_TDMinCrackThumpInterval",
    "pD_TDEnableTroughDetection",
    "pD_TDMinTroughDuration",
    "pD_TDTroughThreshold",
    "enableTimeDomainSettings",
    "tdCrackThreshold",
    "tdThumpThreshold",
    "tdTroughRelativeThreshold",
    "tdMinTroughDuration",
    "tdEnableTroughDetection",
    "tdCrackValidatorEnable1",
    "tdCrackMinFreq1",
    "tdCrackMaxFreq1",
    "tdCrackFreqThreshold1",
    "tdCrackValidatorEnable2",
    "tdCrackMinFreq2",
    "tdCrackMaxFreq2",
    "tdCrackFreqThreshold2",
    "tdCrackValidatorEnable3",
    "tdCrackMinFreq3",
    "tdCrackMaxFreq3",
    "tdCrackFreqThreshold3",
    "tdThumpValidatorEnable1",
    "tdThumpMinFreq1",
    "tdThumpMaxFreq1",
    "tdThumpFreqThreshold1",
    "tdThumpValidatorEnable2",
    "tdThumpMinFreq2",
    "tdThumpMaxFreq2",
    "tdThumpFreqThreshold2",
    "tdThumpValidatorEnable3",
    "tdThumpMinFreq3",
    "tdThumpMaxFreq3",
    "tdThumpFreqThreshold3",
    "avgValidatorThresholddB",
    "avgValidatorSampleTimeMs",
    "enableAverageValidatorEpoch",
    "enableAverageValidatorCrack",
    "enableAverageValidatorThump",
    "avgValidatorCrackThresholddB",
    "avgValidatorThumpThresholddB",
    "avgValidatorCrackSampleTimeMs",
    "avgValidatorThumpSampleTimeMs"

  };

  /**
   * Picks Indoor when the committed environment is INDOORS and Outdoor for any other value, then
   * copies each key's suffixed value onto the plain key. For example, outdoors pdCrackThreshold
   * receives the float stored under pdCrackThresholdOutdoor; an unset variant reads as 0 or false,
   * and that default is written.
   */
  public void applyEnvironmentSettings() {

    boolean anyChanged = false;
    String env = locationMonitor.committedEnvironment == DeviceStateMonitor.Environment.INDOORS ? "Indoor" : "Outdoor";
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = settings.edit();

    // Keys with no type entry, or a type other than boolean or float, are left untouched.
    for (String k: settingKeys) {
      String settingTypeKey = k + env;
      String type = settingTypes.get(settingTypeKey);
      if (type != null) {

        // Lowercased so a type name in any case matches the switch.
        String t = type.toLowerCase();

        switch (t) {
          case "boolean":

            boolean boolVal = settings.getBoolean(k, false) ;
            boolean envVal = settings.getBoolean(settingTypeKey, false);


            // The put is queued even when the value is unchanged; only anyChanged decides whether
            // the batch is written.
            editor.putBoolean(k, envVal);
            if (envVal != boolVal) {
              anyChanged = true;
            }
            break;

          case "float":
            float floatVal = settings.getFloat(k, 0);
            float envVal2 = settings.getFloat(settingTypeKey, 0);

            editor.putFloat(k, envVal2);
            if (envVal2 != floatVal) {
              anyChanged = true;
            }
            break;



        }

      }

    }

    // When nothing differs the editor is simply dropped, so no preference change listeners fire.
    if (anyChanged) {
      editor.apply();
    }


  }




  /**
   * Called by the beacon library once per ranging cycle. It updates the proximity flag, finds the
   * nearest beacon, and for each beacon records its RSSI, computes a filtered average and
   * broadcasts one OMNI_RANGE_BEACON event.
   */
  @Override public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

    if (this.useProximityDevice) {
      // An empty batch clears the flag only after 5000 ms with no sighting, so one missed cycle
      // does not toggle it; commit writes the preference synchronously.
      if (collection.size() <= 0) {
        if (proximityBeaconActive && System.currentTimeMillis() - lastBeaconSeenMs >= 5000) {
          proximityBeaconActive = false;

          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("proximityBeaconActive", proximityBeaconActive);
          editor.commit();

          Log.e(MainApplication.logTag, "Proximity Beacon out of range");
        }
      }
    }

    // the nearest beacon of the batch is the one sent with isClosest true
    Beacon closest = null;
    // Strict less-than keeps the first of equally distant beacons, so exactly one beacon in a
    // non-empty batch is marked closest.
    for(Beacon b: collection) {
      if (closest == null) {
        closest = b;
      } else if (b.getDistance() < closest.getDistance()) {
        closest = b;
      }
    }
    for(Beacon b: collection) {
      if (this.useProximityDevice) {
        // Every beacon in a non-empty batch refreshes the sighting time; the flag and preference
        // are written only on the false-to-true change.
        lastBeaconSeenMs = System.currentTimeMillis();
        if (!proximityBeaconActive) {
          proximityBeaconActive = true;

          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("proximityBeaconActive", proximityBeaconActive);
          editor.commit();

          Log.e(MainApplication.logTag, "Proximity Beacon Detected");
        }
      }

      String sourceDeviceInstanceId = "";

      // Beacons with type code 533 are keyed by their first identifier, all others by their
      // second.
      if (b.getBeaconTypeCode() == 533) {
        sourceDeviceInstanceId = b.getId1().toString();
      } else {
        sourceDeviceInstanceId = b.getId2().toString();
      }

      // store the RSSI in this beacon's circular sample window
      SampleWindow history = (SampleWindow) this.rssiHistory.windows.get(sourceDeviceInstanceId);
      if (history == null) {
        history = new SampleWindow(10, 1.0);
        this.rssiHistory.windows.put(sourceDeviceInstanceId, history);
      }
      // Ring write: store at nextIndex, then advance and wrap to 0 after the last slot, while
      // count grows until it reaches capacity. Because filling starts at slot 0, slots 0 to
      // count-1 are the filled ones, which the averaging loops rely on.
      history.samples.set(history.nextIndex, (double) b.getRssi());
      if (history.nextIndex < history.capacity - 1) {
        history.nextIndex++;
      } else {
        history.nextIndex = 0;
      }
      if (history.count < history.capacity) {
        history.count++;
      }

      // mean of the samples lying within outlierFactor standard deviations of the plain mean
      double averageRssi = 0.0;
      SampleWindow current = (SampleWindow) this.rssiHistory.windows.get(sourceDeviceInstanceId);
      // Example with samples -60, -62 and -80 and a factor of 1: the mean is about -67.33 and the
      // deviation about 8.99, and -80 lies 12.67 away, so only -60 and -62 are kept, giving -61.
      // If no sample passes, the average stays 0.0.
      if (current != null && current.count != 0) {
        double sum = 0.0;
        for (int n = 0; n < current.count; n++) {
          sum += current.samples.get(n);
        }
        double mean = sum / current.count;

        double squares = 0.0;
        for (int n = 0; n < current.count; n++) {
          squares += Math.pow(current.samples.get(n) - mean, 2.0);
        }
        // Population deviation: divides by count, not count minus one.
        double deviation = Math.sqrt(squares / current.count);

        int kept = 0;
        double keptSum = 0.0;
        for (int n = 0; n < current.count; n++) {
          if (Math.abs(current.samples.get(n) - mean) <= current.outlierFactor * deviation) {
            keptSum += current.samples.get(n);
            kept++;
          }
        }
        if (kept != 0) {
          averageRssi = keptSum / kept;
        }
      }

      // Math.round rounds halves upward, so -61.5 becomes -61.
      int avgRssi = (int) Math.round(averageRssi);


      // The library's running average is only logged; the broadcast carries the filtered value.
      double avgRssiTest = b.getRunningAverageRssi();

      Log.d(MainApplication.logTag, "Ranged beacon: " + sourceDeviceInstanceId + ", dis: " + b.getDistance() + ", rssi: " + avgRssi + ", Avgrssi: " + avgRssiTest);


      double range = b.getDistance();

      // Limited to this package; OmniBroadcastReceiver handles this action, caching range events
      // and forwarding them to OmniLinkService.
      Intent i = new Intent();
      i.setAction("com.HDWB.Intent.action.OMNI_EVENT");
      i.setPackage(getPackageName());
      i.putExtra("event_name", "OMNI_RANGE_BEACON");
      i.putExtra("source_device_instance_id", sourceDeviceInstanceId);
      i.putExtra("range", range);
      i.putExtra("timestamp", System.currentTimeMillis());
      // Reference comparison with the nearest beacon found above.
      i.putExtra("isClosest", b == closest);
      i.putExtra("rssi", avgRssi);

      sendBroadcast(i);



    }


  }


  @Override public void onActivityCreated(Activity activity, Bundle bundle) { }

  @Override public void onActivityDestroyed(Activity activity) { }

  /**
   * Only MainActivity2 changes the visibility flag; other activities are ignored.
   */
  @Override public void onActivityPaused(Activity activity) {
    if (activity instanceof MainActivity2) {
      MainApplication.mainActivityVisible = false;
    }
  }

  @Override public void onActivityResumed(Activity activity) {
    if (activity instanceof MainActivity2) {
      MainApplication.mainActivityVisible = true;
    }
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

  @Override public void onActivityStarted(Activity activity) { }

  @Override public void onActivityStopped(Activity activity) { }


  /**
   * Runs once bind in onCreate connects the beacon service. The region has no identifiers, so
   * every beacon the registered parsers decode is ranged; any exception is caught and ignored.
   */
  @Override
  public void onBeaconServiceConnect() {

    try {
      this.beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
      this.beaconManager.addRangeNotifier(this);

    } catch (Exception ex) { }
  }

  /**
   * Steps run in order: lifecycle callbacks, error reporting, beacon setup ending in bind,
   * preference reads, monitor subscription, then filling settingTypes before the first
   * applyEnvironmentSettings and the job schedule.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    this.registerActivityLifecycleCallbacks(this);


    Sentry.init("https://PUBLIC_KEY@o000000.ingest.sentry.io/0000000?anr.enable=true&release=com.tordaro.pandemic-1.0.1.2", new AndroidSentryClientFactory(this));



    this.beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);

    // Two beacon layouts are registered so ranging decodes both frame formats.
    this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
    this.beaconManager.getBeaconParsers().add(new org.altbeacon.beacon.BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

    // Turns off the library's job-scheduled scanning.
    this.beaconManager.setEnableScheduledScanJobs(false);

    // Background cycles scan for 1100 ms, then pause for 1100 ms; foreground scans run back to
    // back in 300 ms windows with no gap.
    this.beaconManager.setBackgroundBetweenScanPeriod(1100);
    this.beaconManager.setBackgroundScanPeriod(1100);


    this.beaconManager.setForegroundScanPeriod(300);
    this.beaconManager.setForegroundBetweenScanPeriod(0);

    try {
      // Pushes the new periods to a scan already running; a RemoteException is only printed.
      beaconManager.updateScanPeriods();
    } catch (RemoteException e) {   e.printStackTrace(); }

    this.beaconManager.bind((org.altbeacon.beacon.BeaconConsumer) this);

    try {

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = settings.edit();
      // Proximity always starts inactive at launch, whatever was stored when the process last
      // ended.
      editor.putBoolean("proximityBeaconActive", false);
      editor.commit();
      proximityBeaconActive = false;
      useProximityDevice = settings.getBoolean("useProximityDevice", true);
      MainApplication.deviceId = settings.getString("deviceID", "");

    } catch (Throwable ex) {

      Log.e(MainApplication.logTag, "caught: " + ex, ex);
    }

    locationMonitor = DeviceStateMonitor.getInstance(this);
    motionListener.context = this;
    // The contains check keeps the listener from being added twice.
    if (!locationMonitor.subscribers.contains(this.motionListener)) {
      locationMonitor.subscribers.add(this.motionListener);
    }

    // one map of setting types for the settings managers and the environment copy: the defaults,
    // and each setting key in its plain, Indoor and Outdoor forms
    settingTypes.putAll(defaultSettingTypes());
    for (String k : settingKeys) {
      // Each key gets the same type in its plain, Indoor and Outdoor forms, so pdCrackThreshold
      // maps to float under all three.
      String type = k.toLowerCase().contains("enable") ? "boolean" : "float";
      settingTypes.put(k, type);
      settingTypes.put(k + "Indoor", type);
      settingTypes.put(k + "Outdoor", type);
    }

    // Always true after the loop, since the defaults alone add three entries.
    if (settingTypes.size() > 0) {
      applyEnvironmentSettings();
    }

    scheduleSettingsCheck();

  }

  @Override
  public void onTerminate() {

    // Unsubscribes the motion listener, then removes the monitor as listener and client from its
    // GPS, sensor and phone sources.
    locationMonitor.subscribers.remove(motionListener);

    // detach the monitor from its GPS, sensor and phone sources
    DeviceStateMonitor monitor = locationMonitor;
    ((GpsMonitor) monitor.gpsSource).listeners.remove(monitor);
    ((GpsMonitor) monitor.gpsSource).removeClient(DeviceStateMonitor.class.toString());
    ((SensorMonitor) monitor.sensorSource).listeners.remove(monitor);
    ((SensorMonitor) monitor.sensorSource).removeClient(DeviceStateMonitor.class.toString());
    ((PhoneCallMonitor) monitor.phoneSource).listeners.remove(monitor);
    // Phone state listening stops only when no client remains; listen with 0 asks the system for
    // no events.
    PhoneCallMonitor phoneMonitor = (PhoneCallMonitor) monitor.phoneSource;
    phoneMonitor.clients.remove(DeviceStateMonitor.class.toString());
    if (phoneMonitor.clients.size() == 0) {
      TelephonyManager telephonyManager = (TelephonyManager) phoneMonitor.context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        telephonyManager.listen(PhoneCallMonitor.phoneStateListener, 0);
      }
    }


    super.onTerminate();


  }


  /**
   * Job 1003 runs SettingsCheckService every 6 hours (21,600,000 ms) when any network is
   * available, retrying failures with exponential backoff from 15 seconds. Scheduling with the
   * same id replaces the earlier job, so repeated launches keep a single job.
   */
  public void scheduleSettingsCheck() {

      ComponentName serviceComponent = new ComponentName(getPackageName(), SettingsCheckService.class.getName());
      JobInfo.Builder builder = new JobInfo.Builder(1003, serviceComponent);

      builder.setPeriodic(TimeUnit.HOURS.toMillis(6));

      builder.setBackoffCriteria(15000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
      builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);


      JobScheduler jobScheduler = getSystemService(JobScheduler.class);

      // If no scheduler service is returned, scheduling is skipped.
      if (jobScheduler != null) {
        jobScheduler.schedule(builder.build());

      }

  }

}
