/*
 * Turns each satellite status report into a list of Vector3D records, one per satellite, and a
 * bracketed text of their x, y and z values, both stored on the GpsMonitor. It then hands the list
 * to every registered satellite consumer. GpsMonitor registers this callback when it starts, on
 * Android N and later, once location permission has been granted.
 */
package app.devicestate;

import android.location.GnssStatus;
import android.util.Log;

import app.ui.model.Vector3D;

import java.util.ArrayList;

public class GnssStatusCallback extends GnssStatus.Callback {
    public final GpsMonitor monitor;

    public GnssStatusCallback(GpsMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        if (status != null) {
            monitor.satelliteCount = status.getSatelliteCount();
            Log.v("GPSMonitor", "Satellites: " + monitor.satelliteCount);
            ArrayList<Vector3D> sats = new ArrayList<>();
            StringBuilder builder = new StringBuilder("[");
            // The count stored on the monitor just before this loop bounds it, so the index stays
            // within the status's satellites.
            for (int i = 0; i< monitor.satelliteCount; i++) {
                Vector3D sat = new Vector3D(status.getConstellationType(i),
                        status.getAzimuthDegrees(i),
                        status.getElevationDegrees(i),
                        status.getCn0DbHz(i));
                sats.add(sat);
                builder.append("[").append(sat.x).append(",").append(sat.y).append(",").append(sat.z).append("],");
            }
            // Drops the trailing comma; with no satellites the result is "[]".
            if (monitor.satelliteCount > 0) builder.deleteCharAt(builder.length() - 1);
            builder.append("]");
            monitor.satelliteDetails = builder.toString();
            Log.v("GPSMonitor", "Satellite Details: " + monitor.satelliteDetails);
            // Every consumer receives the same list object, and onSatellitesUpdated filters and
            // reorders that list in place.
            for (SatelliteConsumer consumer : monitor.listeners) {
                ((DeviceStateMonitor) consumer).onSatellitesUpdated(sats);
            }
        }
    }
}
