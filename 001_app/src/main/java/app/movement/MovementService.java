/*
 * Runs as a foreground service that turns accelerometer readings into posture and movement states,
 * and broadcasts impact, free-fall, orientation-change and man-down events as intents on one
 * shared action. Each accelerometer event replaces currentSample and updates currentOrientation,
 * with GPS speed selecting driving. It then runs the impact, free-fall and posture checks in that
 * order. A monitor thread started by loadSettings wakes once a second, records currentOrientation
 * in orientationHistory, latches steadyPosture once that history is steady and calls checkManDown.
 * The sensor callback, the monitor thread and the NonVerticalImpactTask timer thread share these
 * public fields; onDestroy unregisters everything and clears monitorThread.
 */
package app.movement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import android.support.v4.util.CircularArray;

import app.devicestate.DeviceStateMonitor;
import app.devicestate.GpsMonitor;

import com.tordaro.pandemic.R;
import com.tordaro.pandemic.communication.communicationModels.OmniOrientation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MovementService extends ServiceBase implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read from "enable_omnimovement" (default true); when false, loadSettings stops before
     * reading anything else or starting the monitor thread.
     */
    public boolean enabled;
    public static boolean serviceActive;
    public GpsMonitor locationProvider;
    //accel orientation
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor gyroscope;
    public MovementService.AccelerationListener accelerationListener;

    /**
     * Posture last broadcast by the acceleration listener; it starts UNKNOWN, so the first reading
     * always triggers an orientation broadcast, and checkManDown compares it with steadyPosture.
     */
    public MovementService.Posture posture = Posture.UNKNOWN;

    /**
     * Replaced on every accelerometer reading and read by the monitor thread and
     * NonVerticalImpactTask; it stays null until the first reading arrives.
     */
    public MovementService.PostureSample currentSample;

    /**
     * True only when the Bluetooth proximity preference is on and both the NFC and beacon
     * preferences are off; while true, the impact, free-fall and man-down checks are skipped.
     */
    public boolean useProximity = false;
    public boolean manDownEnabled;
    public boolean impactEnabled;
    public boolean signedIn;
    /**
     * Set when a low impact starts the non-vertical timer and cleared by NonVerticalImpactTask, so
     * a second low impact does not start another timer while one is pending.
     */
    public boolean impactTimerRunning;
    /**
     * Becomes true once the posture has stayed off STANDING for more than 500 ms while the timer
     * runs; only the timer task and the next timer start clear it.
     */
    public boolean staysDown;

    /**
     * When true, checkManDown only signals man down if an impact was recorded within
     * steadyWindowMillis.
     */
    public boolean impactRequiredForManDown;

    public boolean nonVerticalManDownEnabled;
    public boolean nonVerticalTimerEnabled;

    /**
     * Delay of the non-vertical impact timer in seconds; the default "3" gives a 3000 ms one-shot
     * schedule.
     */
    public double nonVerticalTimerSeconds;

    /**
     * Stillness needed before a man-down evaluation, in ms; the preference is in seconds, so "90"
     * becomes 90 * 1000 = 90000.
     */
    public long inactivityMillis;
    /**
     * Impact thresholds are in g and compared with peakG; the defaults are 3.5 for low and 6 for
     * high.
     */
    public double lowImpactThreshold;
    public double highImpactThreshold;

    /**
     * Largest per-axis change, in the sensor's m/s² units, that checkManDown still counts as no
     * movement.
     */
    public double steadyThreshold;
    /**
     * Maximum age of the last impact for man down when an impact is required.
     */
    public long steadyWindowMillis;

    /**
     * Timestamp of the last broadcast impact; 0 means none yet, which also lets the first impact
     * check run at once because the 1000 ms spacing test passes.
     */
    public long lastImpactTime = 0;
    public long impactStartTime = 0;
    public boolean impactStarted = false;

    /**
     * Static, so a pending timer belongs to the class rather than one service instance; each low
     * impact that starts the timer creates a new Timer and task.
     */
    public static Timer impactTimer;
    public static TimerTask impactTask;
    /**
     * Written by the impact check and then by the free-fall check on the same reading, so it holds
     * whichever ran last; NonVerticalImpactTask reports its value when it fires.
     */
    public double peakG;

    //for detecting free fall
    public Long freeFallStart;
    /**
     * Upper bound for |peakG| during free fall, replaced from preferences on each reading.
     */
    public double freeFallThreshold = 0.01;
    /**
     * Minimum free-fall duration in ms, replaced from preferences on each reading.
     */
    public double freeFallIntervalMs = 1000;
    public boolean freeFallEnabled = false;
    /**
     * Set after a free-fall broadcast and cleared by the next reading at or above the threshold,
     * so one fall yields one broadcast.
     */
    public boolean freeFallDetected = false;
    /**
     * Three-second countdown with 100 ms ticks; only its finish matters, clearing freeFallStart so
     * a measurement that never reaches the interval does not stay open.
     */
    public CountDownTimer freeFallTimer = new CountDownTimer(3000, 100) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            freeFallStart = null;
        }
    };

    /**
     * Running maxima per axis since onCreate, starting at 0 so negative readings never replace
     * them; they are only logged, converted to g.
     */
    public float maxX;
    public float maxY;
    public float maxZ;

    /**
     * sampleCount counts readings in the current 50-reading window of updateOrientation, and
     * sumDelta sums |filteredDelta| over that window.
     */
    public int sampleCount = 0;
    public double sumDelta = 0;
    public double averageDelta = 0;
    /**
     * Movement state from the previous window, used to choose which stopped variant follows it.
     */
    public OmniOrientation orientation = OmniOrientation.ORIENTATION_UNKNOWN;
    /**
     * Latest movement or face state, written by the sensor callback and read once a second by the
     * monitor thread; null until the first reading.
     */
    public static OmniOrientation currentOrientation;
    public float[] lastValues;
    public double lastMagnitude;

    /**
     * Pairs a wall-clock timestamp in ms with one accelerometer reading.
     */
    public class PostureSample {
        public long timestamp;
        public MovementService.Acceleration acceleration;

        public PostureSample (long timestamp, MovementService.Acceleration accel) {
            this.timestamp = timestamp;
            this.acceleration = accel;
        }

        /**
         * Classifies by the direction of gravity: more than 5.0 m/s² along Y means STANDING,
         * otherwise the sign of Z splits face up from face down. For example (0, 9.8, 0.4) is
         * STANDING, (0, 2, 9.5) is FACE_UP, and (0, 2, -9.5) or any Z of exactly 0 is FACE_DOWN.
         * It never returns UNKNOWN.
         */
        public Posture getPosture() {

            Posture posture;

            if (acceleration.accelY > 5.0) {
                posture = Posture.STANDING;
            }
            else if (acceleration.accelZ > 0.0) {
                posture = Posture.FACE_UP;
            }
            else {
                posture = Posture.FACE_DOWN;
            }

            return posture;

        }
    }

    /**
     * UNKNOWN is only an initial value; getPosture never produces it.
     */
    public static enum Posture {
        STANDING,
        FACE_DOWN,
        FACE_UP,
        UNKNOWN
    }

    /**
     * Posture latched by the monitor thread the first time the movement history is steady; nothing
     * in this class resets it, and being static it outlives a service instance.
     */
    public static Posture steadyPosture = Posture.UNKNOWN;

    public class Acceleration {

        public double accelX, accelY, accelZ;

        public Acceleration(double x, double y, double z) {
            this.accelX = x;
            this.accelY = y;
            this.accelZ = z;
        }

        /**
         * Compares the raw bit patterns of the three axes, so NaN equals NaN while 0.0 and -0.0
         * differ.
         */
        @Override
        public boolean equals(Object obj) {

            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            MovementService.Acceleration other = (MovementService.Acceleration) obj;
            if (Double.doubleToLongBits(accelX) != Double.doubleToLongBits(other.accelX))
                return false;
            if (Double.doubleToLongBits(accelY) != Double.doubleToLongBits(other.accelY))
                return false;
            if (Double.doubleToLongBits(accelZ) != Double.doubleToLongBits(other.accelZ))
                return false;

            return true;
        }

    }


    /**
     * The preference listener is registered before loadSettings so later changes reach it, and
     * loadSettings starts the monitor thread before any sensor listener is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The magnetometer is only looked up to log whether it exists.
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if(magnetometer != null) {
            Log.d("OMNIMOVEMENT_SERVICE", "have magnetometer");
        }

        ServiceBase.servicesMovement = true;

        locationProvider = GpsMonitor.getInstance(this);
        // Registers with the shared GPS monitor under the class name, which onDestroy removes; the
        // acceleration listener later reads its last location for speed.
        locationProvider.register(MovementService.class.toString());

        showForegroundNotification(R.mipmap.ic_launcher, "Starting Movement service");

        maxX = 0;
        maxY = 0;
        maxZ = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        loadSettings(prefs);

        //accelerometer state dtection
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        accelerationListener = new AccelerationListener();

        // The accelerometer at the fastest rate drives every check; the gyroscope at the normal
        // rate only feeds log output.
        sensorManager.registerListener(accelerationListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);

        sensorManager.registerListener(gyroListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Releases what onCreate acquired; setting monitorThread to null makes the loop condition
     * false, so the thread exits after its current pass and sleep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ServiceBase.servicesMovement = false;
        sensorManager.unregisterListener(accelerationListener);
        sensorManager.unregisterListener(gyroListener);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        locationProvider.removeClient(MovementService.class.toString());
        // ends the monitoring loop
        monitorThread = null;
    }

    /**
     * Reads all tuning values. When the service is disabled it returns at once and the other
     * fields keep their previous values. The first call past that check starts the monitoring
     * thread; later calls reuse it.
     */
    public final void loadSettings(SharedPreferences prefs) {

        enabled = prefs.getBoolean("enable_omnimovement", true);
        Log.e("OMNIMOVEMENT_SERVICE", "Service " + (enabled ? "enabled" : "disabled"));

        if (!enabled) {
            return;
        }

        boolean nfcActive = prefs.getBoolean("nfcActive", false);
        boolean beaconProximityIntegrationEnabled = prefs.getBoolean("proximityBeaconActive", false);
        boolean bluetoothProximityEnabled =prefs.getBoolean("useProximityDevice", false);

        // With useProximityDevice true and both nfcActive and proximityBeaconActive false this is
        // true; turning either of the other two on makes it false.
        useProximity = bluetoothProximityEnabled && !nfcActive && !beaconProximityIntegrationEnabled;

        // Values are stored as strings; one that does not parse throws NumberFormatException out
        // of loadSettings, leaving the later fields unread.
        lowImpactThreshold = Float.parseFloat(prefs.getString("lowImpactThreshold", "3.5"));
        highImpactThreshold = Float.parseFloat(prefs.getString("highImpactThreshold", "6"));

        nonVerticalTimerSeconds = Float.parseFloat(prefs.getString("nonVerticalImpactTimer", "3"));

        manDownEnabled = prefs.getBoolean("enableManDown", false);

        inactivityMillis = Integer.parseInt(prefs.getString("manDownInactivity", "90")) * 1000;

        impactEnabled = prefs.getBoolean("enableImpact", false);

        signedIn = prefs.getBoolean("signedin", false);

        nonVerticalManDownEnabled = prefs.getBoolean("enableNonVerticalManDown", true);

        impactRequiredForManDown = prefs.getBoolean("enableImpactRequiredForManDown", true);

        steadyWindowMillis = 100 * 60 * 10 * 100; //6,000,000 milliseconds = 100 minutes

        // Always 0.3 on every call, not taken from a preference.
        steadyThreshold = Double.parseDouble(".3");

        nonVerticalTimerEnabled = prefs.getBoolean("enableNonVerticalImpactTimer", false);

        // Once a second: record the current movement state, latch steadyPosture the first time the
        // history is steady, then run checkManDown while the posture differs from that steady one
        // and no man down is active. Exceptions are logged and the loop continues until the service
        // is destroyed.
        if (monitorThread != null) {
            return;
        }
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop keeps running only while monitorThread still refers to this thread, so
                // clearing or replacing the field ends it.
                for (; monitorThread == Thread.currentThread(); ) {
                    try {

                        // The newest entry goes to index 0, which isSteadyState reads as the most
                        // recent; a null orientation is recorded as the unknown state's string.
                        orientationHistory.addFirst(currentOrientation == null ? OmniOrientation.ORIENTATION_UNKNOWN.toString() : currentOrientation.toString());
                        Log.v("OMNIMOVEMENT_SERVICE", "is steady state: " + isSteadyState());

                        // Latches only once: after steadyPosture is set, this branch is skipped.
                        if ((steadyPosture == null || steadyPosture == Posture.UNKNOWN) && isSteadyState()) {
                            steadyPosture = currentSample.getPosture();
                            Log.d("OMNIMOVEMENT_SERVICE", "steady state detected, orientation: " + steadyPosture.toString());
                        }

                        // Man down is only evaluated once a steady posture exists, the current
                        // posture differs from it and no man down is already signalled.
                        if (steadyPosture != MovementService.Posture.UNKNOWN && steadyPosture != currentSample.getPosture() && !manDownActive) {
                            checkManDown(currentSample);
                        }
                        Log.d("OMNIMOVEMENT_SERVICE", "state detected: " + currentOrientation);

                        // The one-second sleep is inside the try, so an interrupt is logged and
                        // the loop continues.
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        Log.e("OMNIMOVEMENT_SERVICE", "caught: " + e, e);
                    }

                }

            }
        });
        monitorThread.start();

    }

    public volatile Thread monitorThread;

    /**
     * logs noticeable gyroscope rotation on each axis
     */
    public SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.values[0] > 0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate x pos" + event.values[0]);
            }
            if (event.values[0] < -0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate x neg" + event.values[0]);
            }
            if (event.values[1] > 0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate y pos" + event.values[1]);
            }
            if (event.values[1] < -0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate y neg" + event.values[1]);
            }
            if (event.values[2] > 0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate z pos" + event.values[2]);
            }
            if (event.values[2] < -0.50) {
                Log.d("OMNIMOVEMENT_SERVICE", "gyro rotate z neg" + event.values[2]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };



    /**
     * classifies movement (running, walking, stopped) from the filtered change
     * of the acceleration magnitude averaged over 50 samples
     */
    public void updateOrientation(SensorEvent event) {

        if (event == null) {

            return;

        } else {
            // grab the values
            lastValues = event.values.clone();
            double x = lastValues[0];
            double y = lastValues[1];
            double z = lastValues[2];

            // Before the first reading currentMagnitude is 0, so the first delta is the whole
            // magnitude, about 9.8 at rest, and it enters the first window's sum through the
            // filter.
            lastMagnitude = currentMagnitude;
            currentMagnitude = Math.sqrt(x * x + y * y + z * z);
            double delta = currentMagnitude - lastMagnitude;
            // Each step keeps 90% of the previous filtered value and adds the new delta, so a
            // steady delta d settles near 10d; deltas of 0.05, for example, settle near 0.5.
            filteredDelta = filteredDelta * 0.9f + delta; // perform low-cut filter

            // The first 50 calls add to the sum; the 51st only evaluates and resets, so its own
            // delta is not counted.
            if (sampleCount < 50) {
                sampleCount++;
                sumDelta = sumDelta + Math.abs(filteredDelta);
            } else {
                averageDelta = sumDelta / 50;
                Log.d("OMNIMOVEMENT_SERVICE", "hit result: " + String.valueOf(averageDelta));

                // A sum of 25 gives 25 / 50 = 0.5, which is WALKING; a sum of 75 gives 1.5,
                // RUNNING; a sum of 5 gives 0.1 and falls through to the stopped branches.
                if (averageDelta > 1.4000000000000001) {
                    currentOrientation = OmniOrientation.ORIENTATION_RUNNING;

                } else if (averageDelta > 0.2) {
                    currentOrientation = OmniOrientation.ORIENTATION_WALKING;

                } else if (orientation.equals(OmniOrientation.ORIENTATION_DRIVING)) {
                    currentOrientation = OmniOrientation.ORIENTATION_DRIVING_STOPPED;

                } else if (orientation.equals(OmniOrientation.ORIENTATION_WALKING)) {
                    currentOrientation = OmniOrientation.ORIENTATION_WALKING_STOPPED;

                } else if (orientation.equals(OmniOrientation.ORIENTATION_RUNNING)) {
                    currentOrientation = OmniOrientation.ORIENTATION_RUNNING_STOPPED;

                } else if (orientation.equals(OmniOrientation.ORIENTATION_UNKNOWN)
                        && !orientation.equals(OmniOrientation.ORIENTATION_WALKING_STOPPED)
                        && !orientation.equals(OmniOrientation.ORIENTATION_RUNNING_STOPPED)
                        && !orientation.equals(OmniOrientation.ORIENTATION_DRIVING_STOPPED)) {
                    currentOrientation = OmniOrientation.ORIENTATION_UNKNOWN;

                }
                // Stores this window's result as the previous state for the next window.
                orientation = currentOrientation;

                sampleCount = 0;
                sumDelta = 0;
                averageDelta = 0;

            }

        }

    }

    /**
     * Any listed key reloads every setting; when enable_omnimovement turns false, loadSettings
     * returns early and the listeners and monitor thread remain as they are.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if (key.equals("enable_omnimovement") ||
                key.equals("useProximityDevice") ||
                key.equals("proximityBeaconActive") ||
                key.equals("nfcActive") ||
                key.equals("lowImpactThreshold") ||
                key.equals("highImpactThreshold") ||
                key.equals("enableManDown") ||
                key.equals("manDownInactivity") ||
                key.equals("enableImpact") ||
                key.equals("manDownSensitivity") ||
                key.equals("signedin") ||
                key.equals("enableNonVerticalManDown") ||
                key.equals("lowImpactThreshold") ||
                key.equals("enableImpactRequiredForManDown") ||
                key.equals("enableNonVerticalImpactTimer") ||
                key.equals("nonVerticalImpactTimer")) {

            loadSettings(prefs);

        }

    }

    /**
     * True from a man-down-on broadcast until a man-down-off broadcast, so each transition is sent
     * once; being static, it is shared by all instances.
     */
    public static boolean manDownActive = false;

    /**
     * Movement-state strings, newest first, one per monitor pass; 100 is the starting capacity.
     */
    public static CircularArray<String> orientationHistory = new CircularArray<String>(100);
    /**
     * How many of the newest history entries must agree for a steady state.
     */
    public static int steadyCountThreshold = 10;

    // true when the first steadyCountThreshold entries match and are walking or running
    public final boolean isSteadyState() {

        CircularArray<String> queue = orientationHistory;
        ArrayList<String> tHistory = new ArrayList<String>();

        // Non-null entries are copied only to count them; with fewer than steadyCountThreshold the
        // history is too short and the result is false.
        for (int i = 0; i < queue.size(); i++) {
            String nextVal = queue.get(i);
            if (nextVal != null) {
                tHistory.add(queue.get(i));
            }

        }

        if (tHistory.size() < steadyCountThreshold) {
            return false;
        }

        String steadyState = null;
        boolean isSteady = false;

        steadyState = tHistory.get(0);

        // Compares the ten newest entries with the newest one. Ten WALKING entries give true, and
        // a RUNNING entry among them gives false at that point. Ten matching DRIVING entries stay
        // false because only walking and running set the flag.
        for (int i = 0 ; i < steadyCountThreshold; i++) {
            if(steadyState != null && !steadyState.equals(queue.get(i))) {
                isSteady = false;
                break;
            }
            if (steadyState.equals(OmniOrientation.ORIENTATION_WALKING.toString()) ||
                    steadyState.equals(OmniOrientation.ORIENTATION_RUNNING.toString())) {

                isSteady = true;
            }

        }

        return isSteady;

    }

    /**
     * Bound on first use to the existing DeviceStateMonitor.instance, or to a new one created with
     * this service and stored back as that instance.
     */
    public static DeviceStateMonitor holsterMonitor;

    /**
     * Called by the monitor thread about once a second. A holster state of UNHOLSTERED skips the
     * check, while any other state, including null, runs it. stillSample is the reference reading:
     * a change over steadyThreshold on any axis moves the reference and ends an active man down,
     * while a reference that holds for inactivityMillis leads to the evaluation below.
     */
    public final void checkManDown(MovementService.PostureSample sample) {

        MovementService.PostureSample currentSample = sample;

        if (holsterMonitor == null) {
            DeviceStateMonitor dmsManager;
            if (DeviceStateMonitor.instance != null) {
                dmsManager = DeviceStateMonitor.instance;
            } else {
                DeviceStateMonitor.instance = new DeviceStateMonitor(this);
                dmsManager = DeviceStateMonitor.instance;
            }
            holsterMonitor = dmsManager;
        }


        if (holsterMonitor != null && holsterMonitor.holsterState != null && holsterMonitor.holsterState.equals(DeviceStateMonitor.HolsterState.UNHOLSTERED)) {
            Log.d("OMNIMOVEMENT_SERVICE", "check for Man Down ignored, device unholstered.");
        } else {
            Log.d("OMNIMOVEMENT_SERVICE", "check for Man Down, device holstered.");
            if (useProximity) {
                return;
            }

            if (stillSample == null) {
                stillSample = new MovementService.PostureSample(System.currentTimeMillis(), currentSample.acceleration);
            }

            // A reference of (0.1, 9.7, 0.5) and a current reading of (0.2, 9.6, 0.4) differ by
            // 0.1 on each axis, under 0.3, so the device counts as still; a 0.4 change on any axis
            // restarts the clock.
            double diffX = stillSample.acceleration.accelX - currentSample.acceleration.accelX;
            double diffY = stillSample.acceleration.accelY - currentSample.acceleration.accelY;
            double diffZ = stillSample.acceleration.accelZ - currentSample.acceleration.accelZ;

            if (Math.abs(diffX) > steadyThreshold || Math.abs(diffY) > steadyThreshold || Math.abs(diffZ) > steadyThreshold) {
                stillSample = new MovementService.PostureSample(System.currentTimeMillis(), currentSample.acceleration);

                long time = currentSample.timestamp;

                if (manDownActive) {
                    manDownActive = false;
                    broadcastManDown(false, time);
                }
            } else if (currentSample.timestamp - stillSample.timestamp >= inactivityMillis) {
                // The reference restarts after each evaluation, so another evaluation needs
                // another full inactivity period.
                stillSample = new MovementService.PostureSample(System.currentTimeMillis(), currentSample.acceleration);

                //a posture other than the steady one, or a disabled non-vertical check, allows man down
                boolean manDown = posture != steadyPosture || !nonVerticalManDownEnabled;
                boolean filter = false;

                //when an impact is required, only signal man down if one was found
                //within the last steadyWindowMillis
                if (impactRequiredForManDown) {
                    // With no impact yet (0) the signal is filtered; an impact 600000 ms ago is
                    // within 6000000 and passes; one 7000000 ms ago is filtered.
                    if (lastImpactTime == 0) {
                        filter = true;
                    }

                    if (System.currentTimeMillis() - lastImpactTime > steadyWindowMillis) {
                        filter = true;
                    }
                }

                manDown = manDown && !filter;

                if (manDown) {
                    long time = currentSample.timestamp;

                    // Only the first detection broadcasts; manDownActive then also stops the
                    // monitor thread from calling this method.
                    if (!manDownActive) {
                        manDownActive = true;
                        broadcastManDown(true, time);
                    }

                    Log.e("OMNIMOVEMENT_SERVICE", "Man Down Detected");

                }

            }

        }

    }

    /**
     * Reference reading for stillness; null until the first check, and replaced on movement and
     * after each evaluation.
     */
    public MovementService.PostureSample stillSample = null;


    /**
     * Sends OMNI_MANDOWN with a boolean status and the sample timestamp; the status is true when
     * man down starts and false when movement ends it.
     */
    public final void broadcastManDown(boolean isActive, long timestamp) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.HDWB.Intent.action.OMNI_EVENT");
        broadcast.putExtra("event_name", "OMNI_MANDOWN");
        broadcast.putExtra("status", isActive);
        broadcast.putExtra("timestamp", timestamp);

        sendBroadcast(broadcast);

        Log.d("OMNIMOVEMENT_SERVICE", "Man Down intent broadcasted");
    }

    /**
     * impact_level is 1 for a high impact and 0 for a low one; acceleration carries the peak in g.
     */
    public final void broadcastImpact(boolean isHighImpact, double impactLevel, long timestamp) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.HDWB.Intent.action.OMNI_EVENT");
        broadcast.putExtra("event_name", "OMNI_IMPACT");
        broadcast.putExtra("impact_level", isHighImpact ? 1 : 0);
        broadcast.putExtra("acceleration", impactLevel);
        broadcast.putExtra("timestamp", timestamp);

        sendBroadcast(broadcast);
    }

    /**
     * Maps the three known postures to the strings that receivers get in the orientation extra.
     */
    public final void broadcastOrientation(MovementService.Posture newPosture, long timestamp) {

        String postureString = null;

        Intent broadcast = new Intent();
        broadcast.setAction("com.HDWB.Intent.action.OMNI_EVENT");

        switch (newPosture) {
            case STANDING:
                postureString = "Upright";
                break;
            case FACE_DOWN:
                postureString = "FaceDown";
                break;
            case FACE_UP:
                postureString = "FaceUp";
                break;
            default:
                //If the posture is unknown, do not broadcast
                return;
        }

        broadcast.putExtra("event_name", "OMNI_ORIENTATION_CHANGE");
        broadcast.putExtra("orientation", postureString);
        broadcast.putExtra("timestamp", timestamp);

        sendBroadcast(broadcast);
        Log.e("OMNIMOVEMENT_SERVICE", "Orientation changed to " + postureString);
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed; the start intent
     * itself is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flagids, int startID) {

        return START_STICKY;

    }

    /**
     * Both carry the state of updateOrientation from one reading to the next.
     */
    public double currentMagnitude;
    public double filteredDelta;
    /**
     * Runs on each accelerometer reading and writes state that the monitor thread and the timer
     * task read; the posture field is updated only at the end, so the impact code sees the posture
     * from the previous reading.
     */
    public class AccelerationListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }

            float[] values = event.values;
            // Timestamps use wall-clock time rather than the event's own timestamp, so they
            // compare directly with lastImpactTime and stillSample.
            currentSample = new MovementService.PostureSample(System.currentTimeMillis(), new MovementService.Acceleration(event.values[0], event.values[1], event.values[2]));

            // Movement processing.
            if (currentSample != null) {

                // for updating orientation
                if (currentSample.getPosture().equals(Posture.FACE_DOWN)) {
                    currentOrientation = OmniOrientation.ORIENTATION_FACEDOWN;
                } else if (currentSample.getPosture().equals(Posture.FACE_UP)) {
                    currentOrientation = OmniOrientation.ORIENTATION_FACEUP;
                } else {

                    boolean processHomegrown = true;

                    Location currentLocation = locationProvider.getLastLocation();

                    // getSpeed is in m/s, so above 9.0 (about 32.4 km/h) counts as driving and the
                    // motion classifier is skipped for that reading.
                    if (currentLocation != null && currentLocation.getSpeed() > 9.0) {

                        currentOrientation = OmniOrientation.ORIENTATION_DRIVING;
                        processHomegrown = false;
                    }
                    if (processHomegrown) {
                        updateOrientation(event);
                    }
                }

            }

            //for determining max impact
            boolean isValid = false;

            if (values[0] > maxX) {
                maxX = values[0];
                isValid = true;
            }

            if (values[1] > maxY) {
                maxY = values[1];
                isValid = true;
            }

            if (values[2] > maxZ) {
                maxZ = values[2];
                isValid = true;
            }

            if (isValid) {
                Log.v("MAX_G", "new max, X = " + ((float) (maxX / SensorManager.GRAVITY_EARTH)));
                Log.v("MAX_G", "new max Y = " + ((float) (maxY / SensorManager.GRAVITY_EARTH)));
                Log.v("MAX_G", "new max Z = " + ((float) (maxZ / SensorManager.GRAVITY_EARTH)));
            }

            //impact processing
            if (manDownEnabled && signedIn && impactEnabled) {
                if (!useProximity && System.currentTimeMillis() - lastImpactTime >= 1000) {
                    // peakG uses the largest signed axis value, so a strong negative reading does
                    // not raise it. (60, 5, -2) gives 60 / 9.80665 ≈ 6.12 g, a high impact at the
                    // default 6; (30, 5, -2) gives ≈ 3.06 g, below the low default of 3.5.
                    double max = Math.max(currentSample.acceleration.accelX, Math.max(currentSample.acceleration.accelY, currentSample.acceleration.accelZ));
                    peakG = max / SensorManager.GRAVITY_EARTH;
                    // While the timer runs, impactStartTime marks when the posture left STANDING;
                    // more than 500 ms off it sets staysDown, which stays set even if the device
                    // is raised again.
                    if (impactTimerRunning) {
                        if (posture != Posture.STANDING) {
                            if (!impactStarted) {
                                impactStarted = true;
                                impactStartTime = System.currentTimeMillis();
                            }

                            long diff = System.currentTimeMillis() - impactStartTime;

                            if (diff > 500) {
                                staysDown = true;
                            }

                        } else {
                            impactStarted = false;
                        }
                    }

                    // A high impact broadcasts at once; a low one either broadcasts at once or,
                    // with the non-vertical timer enabled, leaves the decision to
                    // NonVerticalImpactTask.
                    if (peakG > highImpactThreshold) {
                        broadcastImpact(true, peakG, currentSample.timestamp);
                        lastImpactTime = currentSample.timestamp;
                        Log.e("OMNIMOVEMENT_SERVICE", "High Impact Detected: " + peakG + "g");
                    } else if (peakG > lowImpactThreshold) {
                        Log.e("OMNIMOVEMENT_SERVICE", "low impact found");
                        if (nonVerticalTimerEnabled) {
                            try {
                                // Only one timer runs at a time; lastImpactTime is not updated
                                // here, so readings during the delay keep feeding the staysDown
                                // tracking.
                                if (!impactTimerRunning) {
                                    impactStarted = false;
                                    staysDown = false;
                                    impactTimerRunning = true;
                                    double interval = nonVerticalTimerSeconds * 1000;
                                    long longInterval = (long) interval;
                                    Log.e("OMNIMOVEMENT_SERVICE", "Timer Started");
                                    impactTimer = new Timer();
                                    impactTask = new NonVerticalImpactTask(MovementService.this);
                                    // Timer runs the task once on its own background thread after
                                    // the delay, which is 3000 ms with the default.
                                    impactTimer.schedule(impactTask, longInterval);
                                }
                            } catch (Throwable e) {
                                Log.e("OMNIMOVEMENT_SERVICE", "caught: " + e, e);
                            }
                        } else  {
                            broadcastImpact(false, peakG, currentSample.timestamp);
                            lastImpactTime = currentSample.timestamp;
                            Log.e("OMNIMOVEMENT_SERVICE", "Low Impact Detected and sent: " + peakG + "g");
                        }
                    }

                }
            }

            // Free-fall settings are reread from preferences on every reading, so changes apply
            // without going through loadSettings.
            if(!useProximity) {
                double accelX = currentSample.acceleration.accelX;
                double accelY = currentSample.acceleration.accelY;
                double accelZ = currentSample.acceleration.accelZ;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                freeFallEnabled = prefs.getBoolean("enableFreeFall", true);

                if (freeFallEnabled) {
                    //Checks the settings from the preferences
                    String freeFallString = prefs.getString("freeFallThreshold", "0.01");
                    freeFallThreshold = Double.parseDouble(freeFallString);
                    freeFallString = prefs.getString("freeFallInterval", "1");
                    freeFallIntervalMs = Double.parseDouble(freeFallString) * 1000;

                    //peak acceleration in g
                    peakG = Math.max(accelX, Math.max(accelY, accelZ)) / SensorManager.GRAVITY_EARTH;

                    //Checks the peak_g against the free fall settings from the preferences
                    if (Math.abs(peakG) < freeFallThreshold) {
                        long freeFallTime = 0;
                        if (null != freeFallStart) {
                            //free fall started
                            freeFallTime = System.currentTimeMillis() - freeFallStart;
                        }
                        // Starts the measurement once a fall; the countdown timer clears the start
                        // three seconds later.
                        if (freeFallStart == null && !freeFallDetected) {
                            //not currently a free fall
                            freeFallStart = System.currentTimeMillis();
                            freeFallTimer.start();
                        } else if (freeFallTime > freeFallIntervalMs) {
                            //free fall lasted beyond the interval: a start is only set while no
                            //detection stands, so this is the fall's one broadcast
                            long timestamp = currentSample.timestamp;
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.HDWB.Intent.action.OMNI_EVENT");
                            broadcast.putExtra("event_name", "OMNI_FREEFALL");
                            broadcast.putExtra("timestamp", timestamp);
                            sendBroadcast(broadcast);
                            Log.e("OMNIMOVEMENT_SERVICE", "Free Fall Detected: " + peakG + "g");
                            // The start is cleared after a detection; the detection stands until
                            // the fall ends.
                            freeFallStart = null;
                            freeFallDetected = true;
                        }

                    } else {
                        // the fall is over: the next low reading begins a new measurement
                        freeFallStart = null;
                        freeFallDetected = false;
                    }
                }

            }

            // Broadcasts only when the posture changes from the last one broadcast.
            if (posture != currentSample.getPosture()) {
                posture = currentSample.getPosture();
                broadcastOrientation(posture, currentSample.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            //not used
        }

    }

}
