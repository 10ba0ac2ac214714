/*
 * Exercises the app's background parts in one Robolectric process against a live BackendServer.
 * These are the link service, the broadcast receiver, the feedback service, the movement service's
 * impact, free-fall and man-down checks, and the GPS, satellite and beacon monitors. setUp grants
 * permissions, points the app at the server and writes the settings the monitors read. It then
 * nulls their static singletons before running onCreate again, since static state outlives each
 * test. Sensor readings and broadcasts are fed in by hand, and deliver() passes started-service
 * intents on. Server-side results are polled through Backend.waitFor.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import app.devicestate.DeviceStateMonitor;
import app.devicestate.GpsMonitor;
import app.devicestate.PhoneCallMonitor;
import app.devicestate.SensorMonitor;
import app.movement.MovementService;
import app.movement.ServiceBase;
import app.ui.model.Vector3D;
import backend.BackendServer;

import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.Services.OmniBroadcastReceiver;
import com.tordaro.pandemic.Services.OmniFeedbackService;
import com.tordaro.pandemic.Services.OmniLinkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The action shared by every alert broadcast sent and checked here; which event it is travels
     * in the event_name extra.
     */
    private static final String EVENT = "com.HDWB.Intent.action.OMNI_EVENT";
    private Application app;
    private SharedPreferences prefs;
    private BackendServer server;
    /**
     * Kept so that tearDown destroys each one, including a link that survives to the end of the
     * periodic test.
     */
    private final List<ServiceController<OmniLinkService>> links = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        server = Backend.start(app, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // as MainActivity2 does once the permissions are granted: the GPS monitor then asks for fixes
        prefs.edit().putString("deviceID", "5550100").putString("periodicUpdate", "1")
                .putBoolean("enableGPSProvider", true).putBoolean("enableNetworkLocation", true).commit();
        // A static map of beacons seen, cleared so a beacon from an earlier test cannot satisfy
        // the containsKey check below.
        OmniLinkService.beaconModels.clear();
        // the device monitors are process-wide singletons: start them anew for this test's app
        DeviceStateMonitor.instance = null;
        GpsMonitor.instance = null;
        SensorMonitor.instance = null;
        PhoneCallMonitor.phoneStateListener = null;
        MovementService.holsterMonitor = null;
        app.onCreate();
        // Cleared after onCreate, so each test starts with false and null whatever onCreate left
        // in them.
        ServiceBase.servicesLink = false;
        ServiceBase.servicesMovement = false;
        GpsMonitor.lastLocation = null;
        MovementService.currentOrientation = null;
        // Distance is 10^((txPower − rssi)/20). The test beacons have txPower −59, so they read
        // 1.0 at rssi −59 and about 2.0 at −65.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
    }

    @After
    public void tearDown() {
        links.forEach(ServiceController::destroy);
        server.stop();
    }

    /** A link service, destroyed after the test so that its timer stops. */
    private OmniLinkService link() {
        ServiceController<OmniLinkService> link = Robolectric.buildService(OmniLinkService.class).create();
        links.add(link);
        return link.get();
    }

    /** Hands the intents that were started for this service to it, as the system would. */
    private void deliver(Service service) {
        // Drains the whole started-service queue. Intents for other services are dropped rather
        // than requeued, so call it once per batch of broadcasts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(started, 0, 0);
            }
        }
    }

    private static Beacon beacon(String id, int rssi) {
        // Only id2 and rssi vary; txPower is fixed at −59, so the distance follows from rssi
        // alone.
        return new Beacon.Builder().setId1("0x00010203040506070809").setId2(id).setTxPower(-59).setRssi(rssi).build();
    }

    private List<String> eventTypes() {
        // The server's monitor is held while copying, as in every other read of server.events
        // here. A copy is returned so callers can test it after the lock is released.
        synchronized (server) {
            List<String> types = new ArrayList<>();
            server.events.forEach(e -> types.add((String) e.get("eventTypeID")));
            return types;
        }
    }

    @Test
    public void linkServicePostsPeriodicEventsWithTheBeaconAndAlertsWithTheirIds() throws Exception {
        // an interval left empty in the settings screen
        prefs.edit().putString("highAlertRepeatInterval", "").commit();
        OmniLinkService link = link();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.6);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The simulated fix reaches GpsMonitor outside this call, so the test polls with the
        // looper running instead of reading the field at once.
        assertTrue(Backend.waitFor(() -> GpsMonitor.lastLocation != null));

        ((MainApplication) app).didRangeBeaconsInRegion(Collections.singletonList(beacon("0x0a0b0c0d0e0f", -65)), null);
        // The range result is queued on the main looper first. Idling and then calling deliver()
        // hands the resulting start intent to this link service.
        shadowOf(app.getMainLooper()).idle();
        deliver(link);
        assertTrue(OmniLinkService.beaconModels.containsKey("0x0a0b0c0d0e0f"));
        // The periodic post is the one whose optionList carries the beacon id. It must be type 1
        // and also carry the latitude 45.5 from the fix.
        assertTrue(Backend.waitFor(() -> {
            synchronized (server) {
                return server.events.stream().anyMatch(e -> e.get("optionList").toString().contains("0x0a0b0c0d0e0f"));
            }
        }));
        Map<String, Object> periodic;
        synchronized (server) {
            periodic = server.events.stream().filter(e -> e.get("optionList").toString().contains("0x0a0b0c0d0e0f")).findFirst().get();
        }
        assertEquals("1", periodic.get("eventTypeID"));
        assertTrue(periodic.get("optionList").toString().contains("45.5"));

        MovementService.currentOrientation = com.tordaro.pandemic.communication.communicationModels.OmniOrientation.ORIENTATION_FACEDOWN;
        // OMNI_IMPACT is sent twice: index 7 with impact_level 0 and index 8 with impact_level 1,
        // because i == 8 picks level 1.
        String[] names = {"OMNI_CHECKIN", "OMNI_PANIC", "OMNI_FIRE", "OMNI_EMS", "OMNI_SHOTS_FIRED", "OMNI_FREEFALL", "OMNI_MANDOWN", "OMNI_IMPACT", "OMNI_IMPACT"};
        for (int i = 0; i < names.length; i++) {
            app.sendBroadcast(new Intent(EVENT).putExtra("event_name", names[i]).putExtra("status", true).putExtra("impact_level", i == 8 ? 1 : 0));
        }
        shadowOf(app.getMainLooper()).idle();
        deliver(link);
        // Listed in the same order as names, ending in 4 and 5 for the two impact levels.
        // containsAll checks only that each type was posted, not the order or the count.
        List<String> expected = Arrays.asList("3", "2", "21", "22", "9", "23", "6", "4", "5");
        assertTrue(Backend.waitFor(() -> eventTypes().containsAll(expected)));
        synchronized (server) {
            Map<String, Object> checkIn = server.events.stream().filter(e -> "3".equals(e.get("eventTypeID"))).findFirst().get();
            // The check-in must carry an option with optionID 2 whose dataValue is the face-down
            // orientation's mapped value as a string.
            String orientation = String.valueOf(MovementService.currentOrientation.getMappedValue());
            assertTrue(((List<?>) checkIn.get("optionList")).stream().map(o -> (Map<?, ?>) o)
                    .anyMatch(o -> "2".equals(o.get("optionID")) && orientation.equals(o.get("dataValue"))));
        }
    }

    @Test
    public void withoutAFixTheLinkServicePostsNoMoreThanOncePerPeriod() throws Exception {
        // as the system does: a service that stops itself is destroyed, a start request creates one
        ServiceController<OmniLinkService> link = Robolectric.buildService(OmniLinkService.class).create();
        long start = System.currentTimeMillis();
        // For 3.5 s the loop idles the looper and destroys the service once it has stopped itself.
        // It then builds a new one from the next start intent for it, so at most one instance
        // exists at a time.
        while (System.currentTimeMillis() - start < 3500) {
            shadowOf(app.getMainLooper()).idle();
            if (link != null && shadowOf(link.get()).isStoppedBySelf()) {
                link.destroy();
                link = null;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (link == null && started.getComponent().getClassName().equals(OmniLinkService.class.getName())) {
                    link = Robolectric.buildService(OmniLinkService.class, started).create();
                }
            }
            Thread.sleep(20);
        }
        if (link != null) {
            links.add(link);
        }
        long periodic = eventTypes().stream().filter("1"::equals).count();
        // With periodicUpdate "1" from setUp and no fix, the window must hold at least one
        // periodic post and no more than four.
        assertTrue(periodic + " posts", periodic >= 1 && periodic <= 4);
    }

    @Test
    public void receiverRecordsCallsForwardsEventsAndStartsServicesOnBoot() {
        OmniBroadcastReceiver receiver = new OmniBroadcastReceiver();
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(prefs.getBoolean("callInProgress", false));

        receiver.onReceive(app, new Intent(EVENT).putExtra("event_name", "OMNI_RANGE_BEACON").putExtra("source_device_instance_id", "b1").putExtra("range", 2.0));
        receiver.onReceive(app, new Intent(EVENT).putExtra("event_name", "OMNI_PANIC").putExtra("sampleRate", 44100L));
        // Every started-service intent from the two broadcasts is drained into one list, because
        // the order in which the receiver starts them is not checked.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        // The panic is forwarded with the original action in broadcastAction and its sampleRate
        // extra, 44100, unchanged.
        Intent panic = started.stream().filter(i -> "OMNI_PANIC".equals(i.getStringExtra("event_name"))).findFirst().get();
        assertEquals(EVENT, panic.getStringExtra("broadcastAction"));
        assertEquals(44100L, panic.getLongExtra("sampleRate", 0));
        // the saved range reading goes along with the alert, in the form the service reads
        assertTrue(started.stream().anyMatch(i -> "OMNI_RANGE_BEACON".equals(i.getStringExtra("event_name")) && EVENT.equals(i.getStringExtra("broadcastAction"))
                && i.getAction() != null));
        // A separate start whose action is the event name itself goes to OmniFeedbackService.
        assertTrue(started.stream().anyMatch(i -> "OMNI_PANIC".equals(i.getAction())
                && i.getComponent().getClassName().equals(OmniFeedbackService.class.getName())));

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> booted = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            booted.add(i.getComponent().getClassName());
        }
        // Boot must start exactly these three services in this order; any extra start fails the
        // list comparison.
        assertEquals(Arrays.asList(OmniLinkService.class.getName(), MovementService.class.getName(),
                com.talvedor.omnishotservice.ShotDetectionService.class.getName()), booted);
    }

    @Test
    public void feedbackFollowsItsMode() {
        // Every player reports a 300 ms duration, and the shadow of each player created is
        // collected so its final state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // In mode 1 each event must toast, and the toasts array pairs with names by index.
        prefs.edit().putString("feedbackMode", "1").commit();
        OmniFeedbackService feedback = Robolectric.buildService(OmniFeedbackService.class).create().get();
        String[] names = {"OMNI_MANDOWN", "OMNI_IMPACT", "OMNI_PANIC", "OMNI_SHOTS_FIRED", "OMNI_FIRE", "OMNI_EMS", "OMNI_CHECKIN"};
        String[] toasts = {"Man Down", "Impact", "Panic", "Shots Fired", "Fire Request Sent", "EMS Request Sent", "Check In"};
        for (int i = 0; i < names.length; i++) {
            feedback.onStartCommand(new Intent(names[i]).putExtra("status", true), 0, 0);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // ShadowVibrator keeps only the length of the most recent vibrate call, here 400 ms.
        assertEquals(400, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(R.raw.ems, feedback.pendingSoundResId);
        // each sound's player is released once it has played, the high alert's repeats too
        feedback.stopTimer();
        prefs.edit().putString("feedbackMode", "3").putBoolean("high_alert_mode_active", true).commit();
        // The task is run directly after stopTimer, so exactly one run happens, in mode 3 with
        // high alert active.
        feedback.timerTask.run();
        // One second of looper time is longer than the 300 ms media duration, so every player has
        // finished before the states are read.
        shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(7, players.size());
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));

        // Mode 4 must give no toast, even for a panic.
        prefs.edit().putString("feedbackMode", "4").commit();
        ShadowToast.reset();
        feedback.onStartCommand(new Intent("OMNI_PANIC"), 0, 0);
        assertNull(ShadowToast.getLatestToast());
    }

    private MovementService movement() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensors are added before create(), so they exist by the time the service is
        // created.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        prefs.edit().putBoolean("enableManDown", true).putBoolean("signedin", true).putBoolean("enableImpact", true)
                .putBoolean("enableFreeFall", false).commit();
        return Robolectric.buildService(MovementService.class).create().get();
    }

    private void feed(float x, float y, float z) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Only the accelerometer is fed; the values are x, y and z in m/s², as Android reports
        // them.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    private Intent lastEvent(String name) {
        return lastEvent(name, null);
    }

    /** The newest event of that name, from that source when one is given. */
    private Intent lastEvent(String name, String source) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the last recorded broadcast. It returns null when nothing matches, which
        // the tests use to show that no event was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (name.equals(sent.get(i).getStringExtra("event_name"))
                    && (source == null || source.equals(sent.get(i).getStringExtra("source_device_instance_id")))) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void impactsAreGradedByTheirThresholds() throws Exception {
        MovementService movement = movement();
        feed(0, 9.8f, 0);
        assertEquals("Upright", lastEvent("OMNI_ORIENTATION_CHANGE").getStringExtra("orientation"));
        // Readings are multiples of standard gravity, 9.80665. At 3.4 g no impact is sent and at
        // 3.6 g level 0 is sent, so the lower threshold lies between the two.
        feed(0, 3.4f * 9.80665f, 0);
        assertNull(lastEvent("OMNI_IMPACT"));
        feed(0, 3.6f * 9.80665f, 0);
        assertEquals(0, lastEvent("OMNI_IMPACT").getIntExtra("impact_level", -1));
        // Moves lastImpactTime one second back, so the next reading does not fall within a second
        // of the previous impact.
        movement.lastImpactTime -= 1000;
        // 6.1 g is above the highImpactThreshold default of 6 (asserted in MainScreenTest) and
        // gives level 1.
        feed(0, 6.1f * 9.80665f, 0);
        assertEquals(1, lastEvent("OMNI_IMPACT").getIntExtra("impact_level", -1));
        assertEquals(1, movement.monitorThread == null ? 0 : 1);
        Thread loop = movement.monitorThread;
        // Changing the preference updates the field while monitorThread stays the same object, so
        // the threshold is read live rather than by restarting the loop.
        prefs.edit().putString("highImpactThreshold", "8").commit();
        assertEquals(8.0, movement.highImpactThreshold, 0);
        assertTrue(loop == movement.monitorThread);

        movement.onDestroy();
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(movement.accelerationListener));
        // onDestroy must both unregister the listener and end the monitor thread; join waits up to
        // 3 s for the loop to exit.
        loop.join(3000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void theGpsMonitorStartsOnceAndStopsWithItsLastTag() {
        GpsMonitor gps = new GpsMonitor(app);
        gps.register("a");
        android.os.HandlerThread thread = gps.gpsThread;
        // A second register with the same tag must reuse the running HandlerThread instead of
        // starting another.
        gps.register("a");
        assertTrue(thread == gps.gpsThread);
        gps.removeClient("a");
        // Once the last tag is removed, switching the GPS provider off in preferences must not
        // leave the listener registered.
        prefs.edit().putBoolean("enableGPSProvider", false).commit();
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(gps.locationListener));
    }

    private void fall(long ms) throws InterruptedException {
        // 0.05 m/s² on y is close to weightless; one reading is sent every 20 ms for the given
        // time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            feed(0, 0.05f, 0);
        }
    }

    @Test
    public void aFallLongerThanTheIntervalIsOneFreeFall() throws Exception {
        OmniLinkService link = link();
        movement();
        prefs.edit().putBoolean("enableFreeFall", true).putString("freeFallInterval", "1").commit();
        // held again before the interval passed: no fall
        fall(600);
        feed(0, 9.8f, 0);
        fall(600);
        assertNull(lastEvent("OMNI_FREEFALL"));
        // A 1900 ms fall with an interval of "1" must give exactly one OMNI_FREEFALL, even though
        // readings keep arriving after it is raised. The two 600 ms falls above, split by an
        // upright reading, gave none.
        fall(1900);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "OMNI_FREEFALL".equals(i.getStringExtra("event_name"))).count());
        shadowOf(app.getMainLooper()).idle();
        deliver(link);
        // The broadcast reaches the link service through deliver() and is posted as type 23.
        assertTrue(Backend.waitFor(() -> eventTypes().contains("23")));
    }

    @Test
    public void manDownAfterTheInactivityTimeAndClearedByMovement() {
        prefs.edit().putBoolean("enableNonVerticalManDown", false).putBoolean("enableImpactRequiredForManDown", false)
                .putString("manDownInactivity", "90").commit();
        MovementService movement = movement();
        // Cleared because the flag is static and a previous test may have left it set.
        MovementService.manDownActive = false;
        // covered and dark: holstered
        ((MainApplication) app).locationMonitor.onSensorReading(Sensor.TYPE_PROXIMITY, 0f);
        // The samples are built by hand through inner-class constructors, which need the service
        // instance. The acceleration (0, 0.5, −9.7) is kept the same for every still check.
        MovementService.PostureSample still = movement.new PostureSample(System.currentTimeMillis(), movement.new Acceleration(0, 0.5, -9.7));
        movement.checkManDown(still);
        // manDownInactivity "90" acts as 90000 ms here. A sample 89999 ms after stillSample raises
        // nothing, and one at exactly 90000 ms raises man down, so the boundary is inclusive.
        movement.checkManDown(movement.new PostureSample(movement.stillSample.timestamp + 89999, still.acceleration));
        assertNull(lastEvent("OMNI_MANDOWN"));
        movement.checkManDown(movement.new PostureSample(movement.stillSample.timestamp + 90000, still.acceleration));
        assertTrue(lastEvent("OMNI_MANDOWN").getBooleanExtra("status", false));
        // The reading (2, 5, −8) differs from the still one, and man down is sent again with
        // status false.
        movement.checkManDown(movement.new PostureSample(System.currentTimeMillis(), movement.new Acceleration(2, 5, -8)));
        assertFalse(lastEvent("OMNI_MANDOWN").getBooleanExtra("status", true));
    }

    @Test
    public void satelliteGeometryDecidesIndoorsOrOutdoors() {
        DeviceStateMonitor monitor = ((MainApplication) app).locationMonitor;
        for (int pass = 0; pass < 3; pass++) {
            List<Vector3D> open = new ArrayList<>();
            // Fifteen entries. The second argument runs 0, 24 … 168 and then 196 … 340, with an
            // extra 4 from i = 8 on, and the third runs from 5 to 89 in steps of 6. Fed three
            // times, they must commit OUTDOORS.
            for (int i = 0; i < 15; i++) {
                open.add(new Vector3D(1, i * 24 + (i < 8 ? 0 : 4), 5 + i * 6, 40));
            }
            monitor.onSatellitesUpdated(open);
        }
        assertEquals(DeviceStateMonitor.Environment.OUTDOORS, monitor.committedEnvironment);
        for (int pass = 0; pass < 3; pass++) {
            // Three entries, fed three times, must move the committed value to INDOORS.
            monitor.onSatellitesUpdated(new ArrayList<>(Arrays.asList(new Vector3D(1, 10, 20, 35), new Vector3D(1, 20, 70, 35),
                    new Vector3D(1, 30, 30, 20))));
        }
        assertEquals(DeviceStateMonitor.Environment.INDOORS, monitor.committedEnvironment);
    }

    @Test
    public void beaconRssiDropsOutliersAndProximityTimesOut() {
        MainApplication main = (MainApplication) app;
        // Two readings of −60 and one of −80 leave the reported rssi at −60, so the single low
        // reading is dropped.
        for (int rssi : new int[] {-60, -60, -80}) {
            main.didRangeBeaconsInRegion(Collections.singletonList(beacon("0x0a0b0c0d0e0f", rssi)), null);
        }
        Intent range = lastEvent("OMNI_RANGE_BEACON");
        assertEquals(-60, range.getIntExtra("rssi", 0));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), range.getPackage());
        assertTrue(range.getBooleanExtra("isClosest", false));
        assertTrue(prefs.getBoolean("proximityBeaconActive", false));
        // in a batch, only the nearest beacon is the closest
        main.didRangeBeaconsInRegion(Arrays.asList(beacon("0x0a0b0c0d0e01", -90), beacon("0x0a0b0c0d0e02", -50)), null);
        assertFalse(lastEvent("OMNI_RANGE_BEACON", "0x0a0b0c0d0e01").getBooleanExtra("isClosest", true));
        assertTrue(lastEvent("OMNI_RANGE_BEACON", "0x0a0b0c0d0e02").getBooleanExtra("isClosest", false));

        // The proximity flag clears after 5000 ms without a beacon. At 4900 ms it holds; at 5000
        // ms both the field and the saved preference clear.
        main.lastBeaconSeenMs = System.currentTimeMillis() - 4900;
        main.didRangeBeaconsInRegion(Collections.emptyList(), null);
        assertTrue(main.proximityBeaconActive);
        main.lastBeaconSeenMs = System.currentTimeMillis() - 5000;
        main.didRangeBeaconsInRegion(Collections.emptyList(), null);
        assertFalse(main.proximityBeaconActive);
        assertFalse(prefs.getBoolean("proximityBeaconActive", true));
    }
}
