/*
 * Owns the platform location plumbing behind a reference count of client tags. The first register
 * call starts a background thread, creates the location listener, subscribes to satellite status
 * and preference changes, and requests updates. Removing the last tag reverses those steps.
 * updateProviders re-requests updates from the GPS and network providers that the shared
 * preferences enable. isBetterLocation decides whether a new fix should replace the stored one.
 */
package app.devicestate;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class GpsMonitor implements SharedPreferences.OnSharedPreferenceChangeListener,
        GpsSource {

    /**
     * This value is two minutes in milliseconds, the same unit that Location.getTime uses.
     */
    private static final long TWO_MINUTES = 120000L;

    /**
     * getInstance creates this lazily without locking and keeps the context it was given for as
     * long as the object lives.
     */
    @SuppressLint("StaticFieldLeak")
    public static GpsMonitor instance;

    public static GpsMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new GpsMonitor(context);
        }
        return instance;
    }

    public Context context;
    /**
     * Holds the client tags. Setup happens when the first tag is added, and teardown happens when
     * the list becomes empty.
     */
    public ArrayList<String> registeredTags = new ArrayList<>();
    public LocationManager locationManager;
    public LocationListener locationListener;
    public ArrayList<SatelliteConsumer> listeners = new ArrayList<>();

    public int satelliteCount = 0;
    public String satelliteDetails = null;
    public HandlerThread gpsThread;
    public GnssStatus.Callback gnssCallback = null;

    public GpsMonitor(Context context) {
        this.context = context;
    }

    /**
     * A duplicate tag returns at once, so registering twice does not restart monitoring.
     */
    public void register(String tag) {
        if (registeredTags.contains(tag)) {
            return;
        }
        registeredTags.add(tag);
        if (registeredTags.size() == 1) {
            Log.d("GPSMonitor", "Start Monitoring GPS");

            gpsThread = new HandlerThread("GPSThread");
            gpsThread.start();

            // Acquire a reference to the system Location Manager
            locationListener = new GpsLocationListener(this);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Without fine-location permission, no satellite callback is registered, and
            // updateProviders also requests nothing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssCallback = new GnssStatusCallback(this);
                    if (locationManager.registerGnssStatusCallback(gnssCallback)) {
                        Log.d("GPSMonitor", "Listening for GPS Status changes");
                    } else {
                        Log.d("GPSMonitor", "Failed to listen for GPS Status changes");
                    }
                }
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            // Called last because it needs gpsThread's looper and the locationManager created
            // above.
            updateProviders(sharedPreferences);
        }
    }

    /**
     * Removing the last tag unregisters the satellite callback, stops location updates, quits the
     * thread and drops the preference listener.
     */
    public void removeClient(String tag) {
        registeredTags.remove(tag);
        if (registeredTags.size() == 0) {
            Log.d("GPSMonitor", "Stop Monitoring GPS");
            if (locationManager != null) {
                if (gnssCallback != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locationManager.unregisterGnssStatusCallback(gnssCallback);
                    }
                }

                locationManager.removeUpdates(locationListener);
            }
            if (gnssCallback != null) {
                gnssCallback = null;
            }

            if (gpsThread != null) {
                gpsThread.quit();
            }
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two provider switches cause a re-request. Other preference changes are ignored.
        if (key.equals("enableGPSProvider") || key.equals("enableNetworkLocation")) {
            updateProviders(sharedPreferences);
        }
    }

    /**
     * This is static, so every instance reads and replaces the same last fix.
     */
    public static Location lastLocation;
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns true when location1 should replace location2. A gap of more than two minutes decides
     * on age alone. Otherwise, accuracy (a radius, where smaller is better) and provider decide.
     */
    public boolean isBetterLocation(Location location1, Location location2) {
        if (location2 == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location1.getTime() - location2.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location1.getAccuracy() - location2.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        String provider1 = location1.getProvider();
        String provider2 = location2.getProvider();
        boolean isFromSameProvider = provider1 == null ? provider2 == null : provider1.equals(provider2);

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * This returns early until register has created the locationManager.
     */
    public final void updateProviders(SharedPreferences sharedPreferences) {
        if (locationManager == null) {
            return;
        }
        // Existing requests are removed first, so turning a provider off in preferences really
        // stops it and requests are not added on top of each other.
        locationManager.removeUpdates(locationListener);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (sharedPreferences.getBoolean("enableGPSProvider", true)) {
            Log.d("GPSMonitor", "Use GPS Provider");
            // If a provider is switched off on the device, the system location settings screen
            // opens. The NEW_TASK flag lets the activity start from a context that is not an
            // activity.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(gpsOptionsIntent);
            }
            // A minimum time of 0 and a minimum distance of 0 ask for every fix. Callbacks run on
            // gpsThread rather than the main thread.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0,
                    locationListener, gpsThread.getLooper());
        }

        if (sharedPreferences.getBoolean("enableNetworkLocation", true)) {
            Log.d("GPSMonitor", "Use Network Provider");
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Intent netOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                netOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(netOptionsIntent);
            }
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0,
                    locationListener, gpsThread.getLooper());
        }
    }
}
