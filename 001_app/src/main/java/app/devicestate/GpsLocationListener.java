/*
 * Receives location and provider events for GpsMonitor. A new fix replaces the shared lastLocation
 * when isBetterLocation prefers it, and its accuracy is logged. Status changes trigger a logged
 * query of the older satellite status API, and provider enable and disable events are only logged.
 */
package app.devicestate;

import android.annotation.SuppressLint;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class GpsLocationListener implements LocationListener {

    public final GpsMonitor monitor;

    public GpsLocationListener(GpsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called when a new location is found.
        if (monitor.isBetterLocation(location, GpsMonitor.lastLocation)) {
            GpsMonitor.lastLocation = location;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.v("GPSMonitor", "accuracy: " + location.getAccuracy() + ", vertical: " + location.getVerticalAccuracyMeters());
        } else {
            Log.v("GPSMonitor", "accuracy: " + location.getAccuracy());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("GPS", "status changed");
        try {
            // The query can throw SecurityException when location permission is missing. It is
            // caught and logged, so the callback does not fail.
            @SuppressLint("MissingPermission") GpsStatus gpsStatus = monitor.locationManager.getGpsStatus(null);
            Log.d("GPSMonitor", "DEPRECATED: Satellites: " + gpsStatus.getSatellites());
        } catch (SecurityException e) {
            Log.e("GPSMonitor", "caught: " + e, e);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GPSMonitor", "Provider Enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("GPSMonitor", "Provider Disabled: " + provider);
    }
}
