/*
 * Decides whether the device is indoors or outdoors and whether it sits in a holster, and reports
 * both. Satellite updates drive the main path: onSatellitesUpdated drops weak satellites, measures
 * the widest azimuth and elevation gaps, and sets pendingEnvironment and signalQuality.
 * commitState then promotes the pending value only once it has been seen three calls running, and
 * it hands the result to each subscriber. Pressure and temperature readings fill sliding windows,
 * and a sudden jump in either can force a commit while confidence is low. Light and proximity
 * readings, together with the call state, set holsterState. The constructor must run first,
 * because it hooks this object into the shared sensor, satellite and call monitors.
 */
package app.devicestate;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.sensing.core.devicestate.PlaceData;
import app.ui.model.Vector3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DeviceStateMonitor extends PhoneStateListener
                                implements SensorConsumer,
                                    SatelliteConsumer,
                                    CallStateListener {

    /**
     * getInstance creates this on first use and does no locking. Creating it runs the constructor,
     * which registers with the three monitors.
     */
    public static DeviceStateMonitor instance;
    // Android System Services
    public SensorSource sensorSource;
    public GpsSource gpsSource;
    public PhoneSource phoneSource;

    // Subscribers to state changes
    public ArrayList<StateCallback> subscribers = new ArrayList<>();
    /**
     * Rebuilt on every satellite update with the count, the gaps, the CNR range and the combined
     * state code. It stays empty until the first update arrives.
     */
    public String summary = "";

    // Calculation thresholds
    public static int minSatellites;
    /**
     * Satellites whose z value is at or below this are removed before any gap or CNR range is
     * computed.
     */
    public static float minCnr = 27;
    /**
     * An azimuth gap above this adds one to riskCount in onSatellitesUpdated.
     */
    public static float azimuthGapLimit = 130;
    /**
     * An elevation gap above this adds one to riskCount.
     */
    public static float elevationGapLimit = 37.5f;
    /**
     * This is compared against azimuthGap times elevationGap. For example, 100 × 40 = 4000 exceeds
     * it and adds one risk, even though neither gap passes its own limit.
     */
    public static float gapAreaLimit = 3900;
    // how much pressure or temp must change to signal a change in environment
    public static float jitterThreshold = 0.75f;
    /**
     * hasTemperatureJump uses this as its trigger distance, while hasPressureJump uses
     * jitterThreshold.
     */
    public static float signalJumpThreshold = 2f;

    public static DeviceStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStateMonitor(context);
        }
        return instance;
    }

    /**
     * The codes 1, 2 and 4 across the three enums never overlap, so summary adds them into one
     * number. HOLSTERED, INDOORS and HIGH give 7; UNHOLSTERED, OUTDOORS and LOW give 0.
     */
    public enum Confidence {
        HIGH(1),
        LOW(0);

        public int code;
        Confidence(int code) {
            this.code = code;
        }
    }

    public enum Environment {
        INDOORS(2),
        OUTDOORS(0);

        public int code;
        Environment(int code) {
            this.code = code;
        }
    }

    public enum HolsterState {
        HOLSTERED(4),
        UNHOLSTERED(0);

        public int code;
        HolsterState(int code) {
            this.code = code;
        }
    }

    /**
     * Recomputed by classifyHolster on every light or proximity reading.
     */
    public HolsterState holsterState = HolsterState.UNHOLSTERED;
    /**
     * State that has been committed, meaning it
     * has been passed to commitState() at least 3
     * consecutive times
     */
    public Environment committedEnvironment = null;
    /**
     * Current signal quality as computed from the
     * satellite count and the azimuth and elevation gaps.
     */
    public Confidence signalQuality = null;

    /**
     * The state currently under observation. This state
     * is not committed. It is committed once commitState()
     * has seen it 3 consecutive times.
     */
    public Environment pendingEnvironment = null;

    /**
     * Attaches this object to the shared SensorMonitor, GpsMonitor and PhoneCallMonitor. It
     * creates a monitor where none exists yet, registers this class's name as a client tag, and
     * adds itself to each listener list only if it is not already there. Skipping any step would
     * leave that source's readings undelivered.
     */
    public DeviceStateMonitor(Context context) {
        if (SensorMonitor.instance == null) {
            SensorMonitor.instance = new SensorMonitor(context.getApplicationContext());
        }
        sensorSource = SensorMonitor.instance;
        ((SensorMonitor) sensorSource).register(DeviceStateMonitor.class.toString());
        SensorMonitor sensors = (SensorMonitor) sensorSource;
        if (!sensors.listeners.contains(this)) {
            sensors.listeners.add(this);
        }

        gpsSource = GpsMonitor.getInstance(context);
        ((GpsMonitor) gpsSource).register(DeviceStateMonitor.class.toString());
        GpsMonitor gps = (GpsMonitor) gpsSource;
        if (!gps.listeners.contains(this)) {
            gps.listeners.add(this);
        }

        if (PhoneCallMonitor.phoneStateListener == null) {
            PhoneCallMonitor.phoneStateListener = new PhoneCallMonitor(context.getApplicationContext());
        }
        phoneSource = PhoneCallMonitor.phoneStateListener;
        String tag = DeviceStateMonitor.class.toString();
        PhoneCallMonitor phone = (PhoneCallMonitor) phoneSource;
        if (!phone.clients.contains(tag)) {
            phone.clients.add(tag);
        }
        if (phone.clients.size() == 1) {
            // first registration starts listening for call state changes
            TelephonyManager telephonyManager = (TelephonyManager) phone.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(PhoneCallMonitor.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        PhoneCallMonitor phoneListeners = (PhoneCallMonitor) phoneSource;
        if (!phoneListeners.listeners.contains(this)) {
            phoneListeners.listeners.add(this);
        }
    }

    /**
     * Both windows hold readings newest first, capped at 30. onSensorReading synchronizes on the
     * window object while it changes it.
     */
    public final LinkedList<Float> pressureWindow = new LinkedList<>();
    public final LinkedList<Float> temperatureWindow = new LinkedList<>();

    /**
     * Checks if a sudden and sustained jump in pressure readings
     * has occurred.
     */
    public final boolean hasPressureJump() {
        // The result is true when the newest reading differs by more than jitterThreshold from the
        // mean of any five consecutive readings. For example, with readings 101, 100, 100, 100,
        // 100, 100, the first window averages 100.2, and 0.8 > 0.75 gives true.
        final int windowSize = 5;
        // need enough readings to perform calculation
        if (pressureWindow.size() > 5) {
            Float readingToCompare = pressureWindow.getFirst();
            // start sliding window at 0
            for (int i = 0; i <= (pressureWindow.size() - windowSize);  i ++) {
                Float avg = 0f;
                for (int j = 0; j < windowSize; j++) {
                    avg += pressureWindow.get(i+j);
                }
                avg = avg / windowSize;
                // The first window contains the newest reading itself, so a single outlier is
                // damped to a fifth of its size in that window.
                if (Math.abs(readingToCompare - avg) > jitterThreshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a sudden and sustained jump in temperature
     * readings has occurred.
     */
    public final boolean hasTemperatureJump() {
        // This works the same way as hasPressureJump, but on the temperature window and with
        // signalJumpThreshold.
        final int windowSize = 5;
        // need enough readings to perform calculation
        if (temperatureWindow.size() > 5) {
            Float readingToCompare = temperatureWindow.getFirst();
            // start sliding window at 0
            for (int i = 0; i <= (temperatureWindow.size() - windowSize);  i ++) {
                Float avg = 0f;
                for (int j = 0; j < windowSize; j++) {
                    avg += temperatureWindow.get(i+j);
                }
                avg = avg / windowSize;
                if (Math.abs(readingToCompare - avg) > signalJumpThreshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds the consecutive pending values passed to commitState, newest first. It is cleared
     * whenever a different value arrives.
     */
    public final LinkedList<Environment> stateHistory = new LinkedList<>();
    /**
     * Tracks how long the state has been different from the
     * committed state value. When it exceeds 10,
     * commitState() is called.
     */
    public int unstableCount = 0;

    /**
     * Pushes pendingEnvironment onto the history and commits only once the history holds three
     * equal entries. For example, calls with INDOORS, INDOORS, OUTDOORS, OUTDOORS, OUTDOORS clear
     * the history at the first OUTDOORS and commit OUTDOORS on the fifth call.
     */
    public final void commitState() {
        if(stateHistory.size() > 0) {
            if (stateHistory.getFirst() != pendingEnvironment) {
                stateHistory.clear();
            }
        }
        stateHistory.addFirst(pendingEnvironment);
        if (stateHistory.size() < 3) {
            return;
        }
        // Trimming back to two entries means that every further call with the same pending value
        // commits again and notifies the subscribers again.
        stateHistory.removeLast();
        committedEnvironment = pendingEnvironment;
        unstableCount = 0;
        Log.d("DeviceState", "Building State: " + committedEnvironment);
        if (subscribers.size() > 0) {
            for (StateCallback subscriber : subscribers) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(subscriber.context);
                sharedPref.getBoolean("enableTroubleshooting", false);

                // Each subscriber receives a new PlaceData built from the committed environment.
                subscriber.onUpdate(new PlaceData(committedEnvironment));
            }
        }
    }

    /**
     * Pressure and temperature readings update their windows and may force a commit. Light and
     * proximity readings recompute holsterState, and a change in holster state is written to the
     * preferences.
     */
    public void onSensorReading(int sensorType, float value) {
        HolsterState oldHolsterState = holsterState;
        switch (sensorType) {
            case Sensor.TYPE_PRESSURE:
                synchronized (pressureWindow) {
                    pressureWindow.addFirst(value);
                    if (pressureWindow.size() > 30) {
                        pressureWindow.removeLast();
                    }
                    // Commits from this path happen only while the environment is unsettled and
                    // the satellite confidence is LOW. With HIGH confidence, onSatellitesUpdated
                    // already commits directly.
                    if (committedEnvironment != pendingEnvironment) {
                        if (signalQuality == Confidence.LOW) {
                            if (hasPressureJump()) {
                                commitState();
                                // Clearing the window stops the same jump from triggering again on
                                // the next readings. Re-adding the current value keeps it as the
                                // new baseline.
                                pressureWindow.clear();
                                // put the just read value in so we don't lose current reading
                                pressureWindow.addFirst(value);
                            }
                        }
                    }
                }
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                synchronized (temperatureWindow) {
                    temperatureWindow.addFirst(value);
                    if (temperatureWindow.size() > 30) {
                        temperatureWindow.removeLast();
                    }
                    if (committedEnvironment != pendingEnvironment) {
                        if (signalQuality == Confidence.LOW) {
                            if (hasTemperatureJump()) {
                                commitState();
                                temperatureWindow.clear();
                                // put the just read value in so we don't lose current reading
                                temperatureWindow.addFirst(value);
                            }
                        }
                    }
                }
                break;
            case Sensor.TYPE_LIGHT:
                // The proximity value comes from SensorMonitor's latest readings and is null if no
                // proximity reading has arrived yet.
                holsterState = classifyHolster(
                        ((SensorMonitor) sensorSource).latestValues.get(Sensor.TYPE_PROXIMITY),
                        value,
                        ((PhoneCallMonitor) phoneSource).callState);
                break;
            case Sensor.TYPE_PROXIMITY:
                holsterState = classifyHolster(
                        value,
                        ((SensorMonitor) sensorSource).latestValues.get(Sensor.TYPE_LIGHT),
                        ((PhoneCallMonitor) phoneSource).callState);
                break;
        }
        // Only an actual change reaches the preferences, so repeated readings in the same state
        // write nothing.
        if (oldHolsterState != holsterState) {
            Log.d("DeviceState", "Holster State: " + holsterState);
            if (subscribers.size() > 0) {
                for (StateCallback subscriber : subscribers) {
                    HolsterState localHolsterState = holsterState;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(subscriber.context);
                    // When holsterDetection is on, the signedin flag follows the holster state:
                    // HOLSTERED writes true and UNHOLSTERED writes false. The write is
                    // synchronous.
                    if (sharedPref.getBoolean("holsterDetection", false)) {
                        if (localHolsterState == HolsterState.HOLSTERED) {
                            sharedPref.edit().putBoolean("signedin", true).commit();
                            Log.d("DeviceState", "Enable Man Down, Impact, and Shot");
                        } else {
                            sharedPref.edit().putBoolean("signedin", false).commit();
                            Log.d("DeviceState", "Disable Man Down, Impact, and Shot");
                        }
                    }
                }
            }
        }
    }

    /**
     * Any call state other than idle forces UNHOLSTERED. When only one sensor has a value, that
     * value alone decides, using inclusive limits of 0.1 for proximity and 0.001 for light. When
     * both are present, both must fall strictly below those limits.
     */
    public final HolsterState classifyHolster(Float proximity,
                                         Float light,
                                         int callState) {
        // if the phone is in a call, we consider it not holstered
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return HolsterState.UNHOLSTERED;
        } else if (proximity == null) {
            if (light <= .001) {
                return HolsterState.HOLSTERED;
            } else {
                return HolsterState.UNHOLSTERED;
            }
        } else if (light == null) {
            if (proximity <= .1) {
                    return HolsterState.HOLSTERED;
            } else {
                return HolsterState.UNHOLSTERED;
            }
        } else if (proximity < .1 && light < .001) {
            return HolsterState.HOLSTERED;
        } else {
            return HolsterState.UNHOLSTERED;
        }
    }

    /**
     * Classifies the environment from one batch of satellites. The list passed in is filtered,
     * sorted and has element fields shifted in place.
     */
    public void onSatellitesUpdated(List<Vector3D> satellites) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            satellites.removeIf(vector3D -> vector3D.z <= minCnr);
        } else {
            for (Iterator<Vector3D> it = satellites.iterator(); it.hasNext(); ) {
                if (it.next().z <= minCnr) {
                    it.remove();
                }
            }
        }

        int satcount = satellites.size();
        // With no satellites left, the loop does not run and summary reports a CNR minimum of 100
        // and a maximum of 0.
        float minCnrResult = 100;
        float maxCnrResult = 0;
        for (Vector3D v : satellites) {
            minCnrResult = v.z < minCnrResult ? v.z : minCnrResult;
            maxCnrResult = v.z > maxCnrResult ? v.z : maxCnrResult;
        }

        final Float azimuthGap;
        final Float elevationGap;

        // With zero or one satellite no gap can be measured, so the widest possible gaps, 360 and
        // 90, are used. These exceed every limit.
        if (satcount > 1) {
            Collections.sort(satellites, (c1, c2) -> Float.compare(c1.x, c2.x));
            float maxGap = 0;
            float lastGap = 0;
            Vector3D lastSat = satellites.get(satellites.size() - 1);
            for (int i = 0; i < satcount; i++) {
                Vector3D thisSat = satellites.get(i);

                // The satellite with the largest x is compared with the smallest, so it is shifted
                // down by 360 on the object itself to measure the wrap-around gap. For x values
                // 10, 100 and 200, the gaps are 10 − (−160) = 170, then 90, then 100, so
                // azimuthGap is 170.
                if (lastSat.x > thisSat.x) {
                    lastSat.x = lastSat.x - 360;
                }

                float thisGap = thisSat.x - lastSat.x;
                if (thisGap > maxGap) {
                    maxGap = thisGap;
                    // Records the y difference between the two satellites that bound the widest x
                    // gap.
                    lastGap = Math.abs(thisSat.y - lastSat.y);
                }
                lastSat = thisSat;
            }
            azimuthGap = maxGap;

            Collections.sort(satellites, (c1, c2) -> Float.compare(c1.y, c2.y));
            // the largest elevation gap starts from the elevation difference at the widest azimuth gap
            float elevationSpan = lastGap;
            lastSat = satellites.get(satellites.size() - 1);
            for (int i = 0; i < satcount; i++) {
                Vector3D thisSat = satellites.get(i);

                // This uses the same wrap trick for y with a period of 90. For y values 20, 50 and
                // 70, the gaps are 20 − (−20) = 40, then 30, then 20.
                if (lastSat.y > thisSat.y) {
                    lastSat.y = lastSat.y - 90;
                }

                float thisGap = thisSat.y - lastSat.y;

                if (thisGap > elevationSpan) {
                    elevationSpan = thisGap;
                }
                lastSat = thisSat;
            }
            // Averages the y difference across the widest x gap with the largest y gap. In the
            // example, a y difference of |20 − 70| = 50 starts elevationSpan at 50, none of the
            // gaps 40, 30 or 20 beats it, and elevationGap becomes 50.
            elevationGap = (lastGap + elevationSpan) / 2;
        } else {
            azimuthGap = 360f;
            elevationGap = 90f;
        }

        summary = "Satellites: " + satcount +
                " Azimuth Gap: " + azimuthGap +
                " Elevation Gap: " + elevationGap +
                "\nCNR Min: " + minCnrResult +
                " CNR Max: " + maxCnrResult +
                " State: " + (committedEnvironment != null && signalQuality != null ? holsterState.code + committedEnvironment.code + signalQuality.code : null);
        Log.d("DeviceState", summary);

        // minSatellites holds 0 unless it is assigned a value, and a count is never negative, so
        // this branch runs only after the threshold is raised.
        if (satcount < minSatellites) {
            signalQuality = Confidence.HIGH;
            pendingEnvironment = Environment.INDOORS;
        } else {
            int riskCount = 0;

            if (azimuthGap > azimuthGapLimit) {
                riskCount++;
            }

            if (elevationGap > elevationGapLimit) {
                riskCount++;
            }

            if (azimuthGap * elevationGap > gapAreaLimit) {
                riskCount++;
            }

            // With no risks the device counts as outdoors. One risk gives a weak indoors guess,
            // and two or three give a strong one. In the earlier example, gaps of 170 and 50 and
            // an area of 8500 give three risks, which yields HIGH and INDOORS.
            switch (riskCount) {
                case 0:
                    // Outdoors is rated HIGH with more than 14 satellites, or when both gaps stay
                    // under half their limits (65 and 18.75). Otherwise it is rated LOW.
                    if (satcount > 14){
                        signalQuality = Confidence.HIGH;
                    } else if (azimuthGap < (azimuthGapLimit / 2) && elevationGap < (elevationGapLimit / 2)) {
                        signalQuality = Confidence.HIGH;
                    } else {
                        signalQuality = Confidence.LOW;
                    }
                    pendingEnvironment = Environment.OUTDOORS;
                    break;
                case 1:
                    signalQuality = Confidence.LOW;
                    pendingEnvironment = Environment.INDOORS;
                    break;
                default:
                    signalQuality = Confidence.HIGH;
                    pendingEnvironment = Environment.INDOORS;
                    break;
            }
        }

        // if the pending and committed environment don't match, try to commit
        // on high confidence or a sensor jump, otherwise count the mismatches
        if (pendingEnvironment != committedEnvironment) {
            if (signalQuality == Confidence.HIGH) {
                commitState();
            } else if (hasPressureJump()) {
                commitState();
                synchronized (pressureWindow) {
                    // keep only the most recent pressure reading
                    Float mostRecentReading = pressureWindow.getFirst();
                    pressureWindow.clear();
                    pressureWindow.addFirst(mostRecentReading);
                }
            } else if (hasTemperatureJump()) {
                commitState();
                // keep only the most recent temperature reading
                synchronized (temperatureWindow) {
                    Float mostRecentReading = temperatureWindow.getFirst();
                    temperatureWindow.clear();
                    temperatureWindow.addFirst(mostRecentReading);
                }
            } else if (committedEnvironment == null) {
                commitState();
            } else {
                unstableCount++;
                // From the 11th mismatched low-confidence update onward, each update calls
                // commitState. If the pending value holds steady and nothing else commits, the
                // commit lands on the 13th such update.
                if (unstableCount > 10) {
                    commitState();
                }
            }
        } else {
            // Agreement with the committed value resets the count, so only consecutive mismatches
            // add up.
            unstableCount = 0;
        }
    }
}
