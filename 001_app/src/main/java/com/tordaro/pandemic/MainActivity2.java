/*
 * Runs the main screen. On create it either asks for missing permissions or sets up the push
 * settings manager from saved preferences. Either way it then builds the toolbar, the drawer and a
 * two-tab pager that cannot be swiped. It listens to the default SharedPreferences so the
 * "high_alert_mode_active" flag shows or hides an indefinite snackbar. It registers receivers for
 * keyword detection and battery level, which onDestroy unregisters. Once every permission is
 * granted, it writes a full set of default settings, starts the services and recreates itself so
 * onCreate takes the configured path.
 */
package com.tordaro.pandemic;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SnackbarContentLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.TabPagerAdapter;
import app.alerts.AlertsFragment;
import app.alerts.ButtonsFragment;
import app.ui.effects.StateHolder;
import app.ui.effects.StatusHolder;
import app.movement.MovementService;
import app.movement.ServiceBase;
import app.push.FcmSettingsManager;
import app.push.PushManager;
import app.push.SettingsManager;

import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.Services.OmniLinkService;
import com.talvedor.omnishotservice.ShotDetectionService;

import io.sentry.Sentry;
import io.sentry.event.User;

public class MainActivity2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AlertsFragment.AlertCountListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public TabPagerAdapter pagerAdapter;
    public OmniViewPager viewPager;
    /**
     * Static so the tab fields and fragment below outlive a single instance; recreate() and each
     * onCreate overwrite them with the new instance's views.
     */
    public static TabLayout tabLayout;
    public static TabLayout.Tab homeTab;
    public static TabLayout.Tab notificationsTab;
    /**
     * Shared with the tab listener, which detaches and reattaches this exact instance, so it must
     * be the same object added to pagerAdapter.
     */
    public static AlertsFragment alertsFragment;
    /**
     * Null whenever no high-alert bar is on screen; dismissHighAlert depends on that to be safe to
     * call repeatedly.
     */
    public static Snackbar snackbar;
    /**
     * Captured in onCreate and read by showHighAlert, so showHighAlert must not run before
     * onCreate has assigned it.
     */
    public static Resources.Theme theme;

    /**
     * Null until the first battery broadcast arrives; after that it holds the raw "level" extra,
     * or 0 if the extra is absent, without scaling by "scale".
     */
    public static Integer batteryLevel;

    public DrawerLayout drawerLayout;

    /**
     * Assigned only on the permission-granted path of onCreate or in onRequestPermissionsResult,
     * so it stays null while permissions are missing.
     */
    public static SharedPreferences preferences;
    public static String alertIdKey = "ALERT_ID";
    public static final String NOTIFICATION_ID_EXTRA = "ALERT_ID";

    public String manufacturer;

    @Override
    public void onBackPressed()

    {
        // The first back press only closes an open drawer; the default back handling runs only
        // when the drawer is already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else {
            super.onBackPressed();
        }

    }

    public class KeywordReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Detections that arrive while the activity is not marked visible are dropped, so no
            // dialog is shown and no panic event is sent.
            if(!MainApplication.mainActivityVisible) return;
            String action = intent.getAction();
            if(action == null) return;
            // The filter admits seven actions, but only keyword detection is acted on; the video,
            // recording and screen actions fall through to default and are ignored.
            switch (action) {
                case "com.HDWB.Intent.action.OMNI_KEYWORD_DETECTED":
                    // execute Panic action
                    Log.d("MainActivity2", "received OMNI_KEYWORD DETECTED intent");
                    showAlert(MainActivity2.this,"Alert","KEYWORD DETECTED!");
                    // Keyword detection is turned into the "OMNI_PANIC" event through
                    // sendOmniEvent, in addition to the dialog.
                    sendOmniEvent("OMNI_PANIC");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onCreate for ACTION_BATTERY_CHANGED and unregistered in onDestroy; it keeps
     * only the last value seen.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
        }
    };

    /**
     * Forwards to the instance method, so the activity passed in must still have a live window for
     * the dialog to show.
     */
    public static void showAlert(MainActivity2 context, String title, String message) { context.showAlertDialog(title, message); }

    public KeywordReceiver keywordReceiver;

    /**
     * Creates a new receiver on every call, and onDestroy unregisters only the one held in
     * keywordReceiver, so it must be called once per instance.
     */
    public void registerOmniReceiver() {
        keywordReceiver = new KeywordReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.HDWB.Intent.action.OMNI_START_VIDEO");
        filter.addAction("com.HDWB.Intent.action.OMNI_STOP_VIDEO");
        filter.addAction("com.HDWB.Intent.action.OMNI_START_RECORDING");
        filter.addAction("com.HDWB.Intent.action.OMNI_STOP_RECORDING");
        filter.addAction("com.HDWB.Intent.action.OMNI_KEYWORD_DETECTED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(keywordReceiver, filter);
    }

    /**
     * Registers the listener before reading the flag, so the current state is applied now and
     * later changes arrive through onSharedPreferenceChanged; onDestroy undoes the registration.
     */
    public void observeHighAlertMode() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);
        boolean isHighAlertModeOn = pref.getBoolean("high_alert_mode_active", false);
        if (isHighAlertModeOn) {
            showHighAlert();
        } else {
            dismissHighAlert();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        Context context = getApplicationContext();
        theme = getTheme();

        // While permissions are missing the whole push setup is skipped; after a full grant,
        // onRequestPermissionsResult calls recreate() so this branch runs again.
        if(MainApplication.hasMissingPermissions(this))
        {
            // runningWindowSize is passed as the request code, and onRequestPermissionsResult acts
            // only on a result carrying the same value.
            this.requestPermissions(MainApplication.requiredPermissions, MainApplication.runningWindowSize);
        }
        else {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // An empty string means no device id has been stored yet; it is also what Sentry
            // receives as the user id.
            MainApplication.deviceId = preferences.getString("deviceID", "");

            Sentry.getContext().setUser(new User(MainApplication.deviceId, null, null, null, null));
            String baseUrl = preferences.getString("baseURL", MainApplication.apiBaseUrl);
            if (baseUrl.indexOf("http") < 0) baseUrl = "https://" + baseUrl;
            String pushService = MainApplication.pushService;
            SettingsManager settingsManager;
            // The manager is chosen by a case-insensitive match on MainApplication.pushService;
            // the singletons are created once and reused across recreations, and any other value
            // skips push setup.
            if ("PUSHY".equalsIgnoreCase(pushService)) {
                if (PushManager.instance == null) {
                    PushManager.instance = new PushManager(context);
                }
                settingsManager = PushManager.instance;
            } else if ("FCM".equalsIgnoreCase(pushService)) {
                if (FcmSettingsManager.instance == null) {
                    FcmSettingsManager.instance = new FcmSettingsManager(context);
                }
                settingsManager = FcmSettingsManager.instance;
            } else {
                settingsManager = null;
            }
            if (settingsManager != null) {
                // Every field is assigned before initialize() and updateSettings() run, so those
                // calls see this activity, its preferences, the device id and both URLs.
                settingsManager.attachActivity(this);
                settingsManager.preferences = preferences;
                settingsManager.phoneNumber = MainApplication.deviceId;
                // Base URL and path are joined without adding a separator, so the path needs its
                // own leading slash when the base has no trailing one.
                settingsManager.settingsUrl = Uri.parse(new StringBuilder(baseUrl).append(MainApplication.deviceSettingsPath).toString());
                settingsManager.settingTypes = MainApplication.settingTypes;
                settingsManager.tokenUrl = Uri.parse(new StringBuilder(baseUrl).append(MainApplication.updateTokenPath).toString());
                settingsManager.handlerClass = StatusHolder.class;
                settingsManager.listenerClass = StateHolder.class;
                settingsManager.initialize();
                settingsManager.updateSettings();
            }
        }

        // The UI is built on both permission branches, so the screen appears even before
        // permissions are granted.
        viewPager =  findViewById(R.id.view_pager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);

        manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("GALMERIO"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is non-null here because the toolbar was just installed as the
        // support action bar.
        actionBar.setHomeButtonEnabled( true);
        actionBar.setDisplayHomeAsUpEnabled( true);
        actionBar.setDisplayShowHomeEnabled( true);
        actionBar.setDisplayShowTitleEnabled( false);

        ActionBarDrawerToggle toggle;
        // The toggle ties the toolbar's home icon to the drawer; addDrawerListener keeps the icon
        // in step as the drawer opens and closes.
        toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
        // sync the toggle indicator with the current drawer state
        toggle.syncState();

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(0);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        alertsFragment = new AlertsFragment();

        ButtonsFragment buttonsFragment = new ButtonsFragment();

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Fragments and titles are appended in parallel lists: position 0 is the buttons page and
        // position 1 is alerts, and the tab lookups and the position check below depend on this
        // order.
        pagerAdapter.fragments.add(buttonsFragment);
        pagerAdapter.titles.add("");
        pagerAdapter.fragments.add(alertsFragment);
        pagerAdapter.titles.add("");

        // With NONE the pager ignores drags, so the tabs are the only way to change pages.
        viewPager.setSwipeDirection(OmniViewPager.SwipeDirection.NONE);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // getTabAt only returns these tabs after setupWithViewPager has made one tab per adapter
        // page.
        homeTab = tabLayout.getTabAt(0);
        homeTab.setIcon(R.drawable.ic_topmenu_home);

        notificationsTab = tabLayout.getTabAt(1);
        notificationsTab.setIcon(R.drawable.ic_topmenu_notifications);

        // Selecting position 1 detaches and reattaches alertsFragment, which tears down and
        // rebuilds its view so the alerts are redrawn each time that tab is opened.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 1) {
                    FragmentTransaction transaction = MainActivity2.this.getSupportFragmentManager().beginTransaction();
                    transaction.detach(alertsFragment);
                    transaction.attach(alertsFragment);
                    transaction.commit();
                }
            }
        });

        // This local shadows the static field and is read fresh, so the header fills in even when
        // the static preferences are still null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateNavHeader(preferences);
        // High-alert handling needs theme and the layout to exist, so it follows setContentView
        // and the view setup above.
        observeHighAlertMode();
        registerOmniReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Runs on both permission branches; after a grant it runs again from
        // onRequestPermissionsResult.
        startOmniService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The volume keys read the event time but keep nothing, so they fall through to the
        // default handling.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            event.getEventTime();

        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            event.getEventTime();

        } else if (keyCode == KeyEvent.keyCodeFromString("KEYCODE_PTT")){
            return true;

        } else if (keyCode == 27) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MainActivity2", "Checking for Relaunch intent");
        Bundle extras = intent.getExtras();
        // A relaunch intent may carry an action in its extras; every action except
        // ACTION_SCREEN_ON is sent out again as a plain broadcast.
        if (null != extras) {
            String relaunchAction = extras.getString("com.talvedor.omniresponseapp6.RELAUNCH_ACTION");
            if (null != relaunchAction) { // re-broadcast the relaunch action
                if (!relaunchAction.equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d("MainActivity2","Rebroadcast: " + relaunchAction);
                    // The rebroadcast carries only the action and no extras or target, so any
                    // registered receiver for that action gets it, including KeywordReceiver when
                    // the activity is visible.
                    Intent rebroadcast = new Intent();
                    rebroadcast.setAction(relaunchAction);
                    sendBroadcast(rebroadcast);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes every registration made in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        unregisterReceiver(keywordReceiver);
        unregisterReceiver(batteryReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any -1 (PERMISSION_DENIED) in the results shows a toast and a dialog and returns before
        // anything is written, so the services are not started from here.
        if(requestCode == MainApplication.runningWindowSize)
        {
            for(int i: grantResults)
            {
                if(i==-1)
                {
                    Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
                    showAlertDialog("Denied", "SafeLine services not started! The app will not perform properly unless all permissions are granted.");
                    return;
                }
            }

            Toast.makeText(this, "permission granted", Toast.LENGTH_SHORT).show();
            // The device id is read and written back unchanged, while the defaults below overwrite
            // whatever value each key already held.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            MainApplication.deviceId = preferences.getString("deviceID", "");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("deviceID", MainApplication.deviceId);
            editor.putInt("version_code", 2);
            editor.putBoolean("enableImpact", true);
            // Numeric settings are stored as strings, so every reader of these keys has to parse
            // them.
            editor.putString("lowImpactThreshold", "3.5");
            editor.putString("highImpactThreshold", "6");
            editor.putBoolean("enableNonVerticalImpactTimer", true);
            editor.putBoolean("enableManDown", true);
            editor.putString("manDownSensitivity", ".3");
            editor.putString("manDownInactivity", "90");
            editor.putBoolean("enableImpactRequiredForManDown", false);
            editor.putBoolean("enableNonVerticalManDown", true);
            editor.putString("wearDeviceID", "");
            editor.putString("wearUpdate", "30");
            editor.putBoolean("enableGPSProvider", true);
            editor.putBoolean("enableNetworkLocation", true);
            editor.putString("baseURL", MainApplication.apiBaseUrl);
            editor.putString("periodicUpdate", MainApplication.defaultTimeoutSeconds);
            editor.putBoolean("enableVideoOnManDown", false);
            editor.putBoolean("enableVideoOnPanic", false);
            editor.putBoolean("enableVideoOnImpact", false);
            editor.putBoolean("enableVideoOnShotsFired", true);
            editor.putString("mediaHost", MainApplication.streamHost);
            editor.putString("mediaAppName", MainApplication.environment);
            editor.putString("mediaUsername", MainApplication.appName);
            editor.putString("mediaPassword", MainApplication.appKey);
            editor.putBoolean("enableHighAlert", true);
            editor.putString("highAlertRepeatInterval", "15");
            editor.putString("highAlertCancelInterval", "120");
            editor.putString("feedbackMode", "1");
            editor.putBoolean("enableTroubleshooting", false);
            editor.putBoolean("agcEnabled", false);
            editor.putString("agcTime", "3000");
            editor.putString("agcManual", "1");
            editor.putString("processing", "9");
            editor.putString("inputType", "16");
            editor.putString("videoResolution", MainApplication.apiVersion);
            editor.putBoolean("enableVideoRecording", false);
            editor.putString("preferredCamera", "WIDE");
            editor.putBoolean("enableFreeFall", false);
            editor.putString("freeFallInterval", "10");
            editor.putString("freeFallThreshold", "0.01");
            editor.putBoolean("enableAutostart", false);
            editor.putBoolean("enableSecureLogin", MainApplication.syncEnabled);

            // commit() writes synchronously, so the values are stored before the service starts
            // and before recreate() reads them. It also fires onSharedPreferenceChanged on this
            // activity for each changed key.
            editor.commit();
            startOmniService();
            // onCreate skipped the settings manager while permissions were missing
            recreate();
        }
    }

    /**
     * Runs for every preference change. It first reapplies the environment settings once the push
     * manager reports its update is done, then mirrors the high-alert flag into the snackbar.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        String pushService = MainApplication.pushService;
        Context context = getApplicationContext();
        SettingsManager settingsManager;
        if ("PUSHY".equalsIgnoreCase(pushService)) {
            // The Pushy manager comes from PushManager.getInstance here, while onCreate fills
            // PushManager.instance directly; the FCM manager is created on first use in both
            // places.
            settingsManager = PushManager.getInstance(context);
        } else if ("FCM".equalsIgnoreCase(pushService)) {
            if (FcmSettingsManager.instance == null) {
                FcmSettingsManager.instance = new FcmSettingsManager(context);
            }
            settingsManager = FcmSettingsManager.instance;
        } else {
            settingsManager = null;
        }
        if (settingsManager != null && settingsManager.isUpdateDone())
            ((MainApplication)getApplication()).applyEnvironmentSettings();
        if (key.equals("high_alert_mode_active")) {
            boolean isHighAlertModeOn = preferences.getBoolean("high_alert_mode_active", false);
            if (isHighAlertModeOn) {
                showHighAlert();
            } else {
                dismissHighAlert();
            }
        }

    }

    /**
     * On API 28 and above the link service is started in the foreground only while
     * ServiceBase.servicesLink is false; on API 27 and below startService runs every time. The
     * shot detection service is started on every call.
     */
    public void startOmniService(){
        Intent serviceIntent = new Intent(this, OmniLinkService.class);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (!ServiceBase.servicesLink) {
                startForegroundService(serviceIntent);
            }
        }
        else {
            startService(serviceIntent);
        }
        startService(new Intent(this, ShotDetectionService.class));
    }

    public void dismissHighAlert() {
        // The null check makes repeated calls harmless, and clearing the field lets showHighAlert
        // build a fresh bar next time.
        if (snackbar == null) return;
        snackbar.dismiss();
        snackbar = null;
    }

    public void showHighAlert() {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        int colorAccent = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int colorDark = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;

        // LENGTH_INDEFINITE keeps the bar up until Cancel is pressed or the flag is cleared, which
        // ends in dismissHighAlert.
        snackbar = Snackbar.make(findViewById(R.id.myLinearLayout), "High alert mode activated", Snackbar.LENGTH_INDEFINITE);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(-643288811);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(android.graphics.Color.parseColor("#FFFFFF"));

        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));

        snackbar.setAction("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The committed false value fires onSharedPreferenceChanged, which already
                // dismisses the bar. The MovementService state is then reset, and the later
                // dismissHighAlert call finds snackbar null and returns.
                PreferenceManager.getDefaultSharedPreferences(MainActivity2.this).edit().putBoolean("high_alert_mode_active", false).commit();
                MovementService.serviceActive = false;
                MovementService.manDownActive = false;
                MovementService.steadyPosture  = MovementService.Posture.UNKNOWN;
                dismissHighAlert();
            }
        });
        snackbar.show();

    }

    public final void showAlertDialog(String title, String message)
    {
        // Builds a plain dialog whose single neutral "OK" button only dismisses it; no result is
        // returned to the caller.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for each attach of an AlertsFragment, including the reattach done by the tab
        // listener, so the listener is set again every time.
        if (fragment instanceof AlertsFragment) {
            AlertsFragment mAlertsFragment = (AlertsFragment) fragment;
            mAlertsFragment.alertCountListener = this;
        }
    }

    @Override
    public void onUnreadCountChanged(int countUnread) {

    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Unmatched item ids open nothing, but the drawer still closes and true is returned, so
        // every item counts as handled.
        int itemId = item.getItemId();
        if (itemId == R.id.navigation_about)
            startActivity(new Intent(this, AboutActivity.class));
        else if (itemId == R.id.link1)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://info.example/")));
        else if (itemId == R.id.self_report)
            startActivity(new Intent(this, SelfReportActivity.class));
        else if (itemId == R.id.navigation_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sent with no target package or component, so any receiver registered for "OMNI_EVENT" gets
     * the name and the current time in milliseconds.
     */
    public final void sendOmniEvent(String event) {
        Intent intent = new Intent();
        intent.setAction("com.HDWB.Intent.action.OMNI_EVENT");
        intent.putExtra("event_name", event);
        intent.putExtra("timestamp", System.currentTimeMillis());
        sendBroadcast(intent);
    }
    
    /**
     * Called only from onCreate, so later changes to "userName" or "deviceID" appear only after
     * the activity is recreated; missing keys show empty text.
     */
    public void updateNavHeader(SharedPreferences preferences) 
    {
        View headerLayout = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

        // You can use below views to set the values
        TextView personnelNameView = (TextView) headerLayout.findViewById(R.id.personnelName);
        TextView personnelIdView = (TextView) headerLayout.findViewById(R.id.personnelID);

        String personnelName =  preferences.getString("userName", "");

        String personnelID =    preferences.getString("deviceID", "");
        personnelNameView.setText(personnelName);
        personnelIdView.setText(personnelID);
    }
}
