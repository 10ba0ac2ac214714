/*
 * Samples the device's pressure, temperature, humidity, light and proximity sensors and shares
 * them through a reference count of client tags. Each event stores its first value in latestValues
 * by sensor type and then forwards the reading to every listener. removeClient stops all sampling
 * when the last tag goes.
 */
package app.devicestate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.SparseArray;

import java.util.ArrayList;

public class SensorMonitor implements SensorEventListener, SensorSource {

    @SuppressLint("StaticFieldLeak")
    public static SensorMonitor instance;

    public Context context;
    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<SensorConsumer> listeners = new ArrayList<>();
    public SensorManager sensorManager;
    public SparseArray<Sensor> sensors = new SparseArray<>();
    /**
     * Keyed by sensor type. get returns null for a type with no reading yet, which classifyHolster
     * handles.
     */
    public SparseArray<Float> latestValues = new SparseArray<>();

    public SensorMonitor(Context context) {
        this.context = context;
    }

    /**
     * Setup runs whenever exactly one tag is registered after this call. Only the sensors the
     * device actually has are stored and registered.
     */
    public void register(String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
        if (tags.size() == 1) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensorDefault != null) {
                sensors.put(Sensor.TYPE_PRESSURE, sensorDefault);
            }
            sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (sensorDefault != null) {
                sensors.put(Sensor.TYPE_AMBIENT_TEMPERATURE, sensorDefault);
            }
            sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            if (sensorDefault != null) {
                sensors.put(Sensor.TYPE_RELATIVE_HUMIDITY, sensorDefault);
            }
            sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (sensorDefault != null) {
                sensors.put(Sensor.TYPE_LIGHT, sensorDefault);
            }
            sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensorDefault != null) {
                sensors.put(Sensor.TYPE_PROXIMITY, sensorDefault);
            }
            for (int i = 0; i< sensors.size(); i++) {
                int sensorId = sensors.keyAt(i);
                // sampling period in microseconds
                sensorManager.registerListener(this, sensors.get(sensorId), 1000000);
            }
        }
    }

    public void removeClient(String tag) {
        // Removing the last tag unregisters every sensor and clears the stored sensors and values,
        // so the next register starts fresh.
        tags.remove(tag);
        if (tags.size() == 0) {
            sensorManager.unregisterListener(this);
            sensors.clear();
            latestValues.clear();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The value is stored before listeners run, so a listener reading latestValues for another
        // sensor type sees that sensor's newest value. Humidity readings are forwarded too, but
        // DeviceStateMonitor has no case for them.
        latestValues.put(event.sensor.getType(), event.values[0]);
        if (listeners.size() > 0) {
            for (SensorConsumer listener : listeners) {
                ((DeviceStateMonitor) listener).onSensorReading(event.sensor.getType(), event.values[0]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
