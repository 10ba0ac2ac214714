/*
 * Preference screen for the detection, button and alert settings, built from an XML resource and
 * kept in step with the default shared preferences. onCreate inflates the preferences and calls
 * updateSummaries once, which looks up preference objects into fields and writes their summaries.
 * onCreate then registers this fragment as a change listener and pushes stored values back into
 * the switches and text fields. Each later change reruns updateSummaries and tells the root
 * adapter to redraw, so category summaries follow the current values. updateSummaries must run
 * before the setChecked and setText calls in onCreate, because those fields are assigned only
 * there.
 */
package app.alerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.tordaro.pandemic.R;
import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.SettingsActivity;

@SuppressWarnings("ALL")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {



    /**
     * These preference fields are filled by updateSummaries, not by the constructor, so they are
     * null until it has run.
     */
    public EditTextPreference manDownInactivityPref;
    public EditTextPreference pttButtonDurationPref;
    public EditTextPreference manDownSensitivityPref;
    public EditTextPreference periodicUpdatePref;
    public EditTextPreference highImpactPref;
    public EditTextPreference lowImpactPref;
    public EditTextPreference highAlertRepeatIntervalPref;
    public EditTextPreference highAlertCancelIntervalPref;
    public EditTextPreference sosButtonDurationPref;
    public EditTextPreference freeFallIntervalPref;
    public EditTextPreference freeFallThresholdPref;

    public EditTextPreference nonVerticalImpactTimerPref;

    public ListPreference cameraStartModePref;
    public ListPreference cameraStopModePref;
    public ListPreference cameraPanicModePref;

    public ListPreference pttStartModePref;
    public ListPreference pttStopModeList;
    public ListPreference pttPanicModePref;

    public SwitchPreference manDownSwitch;
    public SwitchPreference impactSwitch;

    public SwitchPreference nonVerticalManDownSwitch;
    public SwitchPreference nonVerticalImpactSwitch;
    public SwitchPreference impactRequiredSwitch;

    public SwitchPreference videoOnManDownSwitch;
    public SwitchPreference videoOnPanicSwitch;
    public SwitchPreference videoOnImpactSwitch;
    /**
     * State of the high alert switch as read by the most recent updateSummaries call.
     */
    public boolean highAlertEnabled;
    public SwitchPreference videoOnShotsFiredSwitch;


    /**
     * Kept so that onDestroy can unregister the listener that onCreate registered on these same
     * preferences.
     */
    public SharedPreferences prefs;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds summaries from the current values, looking each preference up by key on every call.
     * A key absent from the inflated XML would return null and cause a NullPointerException in the
     * calls that follow.
     */
    public final void updateSummaries(){

        impactSwitch = (SwitchPreference) findPreference("enableImpact");

        lowImpactPref = (EditTextPreference) findPreference("lowImpactThreshold");
        highImpactPref = (EditTextPreference) findPreference("highImpactThreshold");

        nonVerticalImpactSwitch = (SwitchPreference) findPreference("enableNonVerticalImpactTimer");
        nonVerticalImpactTimerPref = (EditTextPreference) findPreference("nonVerticalImpactTimer");

        PreferenceScreen impactPref = (PreferenceScreen) findPreference("impact_category_key");

        boolean isImpactEnabled = impactSwitch.isChecked();

        // The impact status starts as "Disabled ". When the switch is on it becomes "Enabled, "
        // followed by both thresholds. Example: thresholds 2 and 6 with non-vertical on give
        // "Enabled, Lite: 2g, Hard: 6g, Non-Vertical Enabled ".
        String status = "Disabled ";

        if(isImpactEnabled)
            status = "Enabled, ";

        if(impactSwitch.isChecked())
            status += "Lite: " + lowImpactPref.getText() + "g, " +
                    "Hard: " + highImpactPref.getText() + "g";

        // The child summaries are written whether or not impact is enabled, so they stay current
        // while it is off.
        lowImpactPref.setSummary(lowImpactPref.getText());
        highImpactPref.setSummary(highImpactPref.getText());

        // The non-vertical part is appended in both states, so a disabled impact reads "Disabled ,
        // Non-Vertical Disabled ".
        if(nonVerticalImpactSwitch.isChecked())
            status += ", Non-Vertical Enabled ";
        else
            status += ", Non-Vertical Disabled ";

        nonVerticalImpactTimerPref.setSummary(nonVerticalImpactTimerPref.getText());

        impactPref.setSummary(status);

        EditTextPreference deviceIDPref =
                (EditTextPreference) findPreference("deviceID");
        deviceIDPref.setSummary(deviceIDPref.getText());

        manDownSwitch = (SwitchPreference) findPreference("enableManDown");

        nonVerticalManDownSwitch = (SwitchPreference) findPreference("enableNonVerticalManDown");

        impactRequiredSwitch = (SwitchPreference) findPreference("enableImpactRequiredForManDown");

        manDownSensitivityPref =
                (EditTextPreference) findPreference("manDownSensitivity");

        manDownInactivityPref =
                (EditTextPreference) findPreference("manDownInactivity");

        PreferenceScreen manDownPref = (PreferenceScreen) findPreference("mandown_category_key");

        // Both flags are turned into true/false text for the man-down summary below.
        String requireVert = nonVerticalManDownSwitch.isChecked() == true ? "true" : "false";
        String requireImpact = impactRequiredSwitch.isChecked() == true ? "true" : "false";

        status = "Disabled ";

        if(manDownSwitch.isChecked())
            status = "Enabled, ";

        // Example: sensitivity .3 and inactivity 90 give "Enabled, Movement Threshold: .3g,
        // Inactivity Duration: 90 seconds, Require prior impact: ..." followed by the non-vertical
        // flag. When disabled, only "Disabled " is shown.
        if(manDownSwitch.isChecked())
            status += "Movement Threshold: " + manDownSensitivityPref.getText() + "g, " +
                    "Inactivity Duration: " + manDownInactivityPref.getText() + " seconds, " +
                    "Require prior impact: " + requireImpact + ", " +
                    "Require non-vertical position: " + requireVert;

        manDownPref.setSummary(status);

        manDownSensitivityPref.setSummary(manDownSensitivityPref.getText() + "g");
        manDownInactivityPref.setSummary(manDownInactivityPref.getText() + " seconds");

        periodicUpdatePref =
                (EditTextPreference) findPreference("periodicUpdate");

        periodicUpdatePref.setSummary(periodicUpdatePref.getText() + " seconds");

        PreferenceScreen sosButtonPref = (PreferenceScreen) findPreference("SOS_category_key");

        cameraPanicModePref = (ListPreference) findPreference("cameraPanicButtonMode");
        // getEntry() returns the label of the selected list value, not the stored value itself.
        // When no entry matches it is null, and the concatenations below then print "null".
        cameraPanicModePref.setSummary(cameraPanicModePref.getEntry());

        cameraStartModePref = (ListPreference) findPreference("cameraStartRecordingButtonMode");
        cameraStartModePref.setSummary(cameraStartModePref.getEntry());

        cameraStopModePref = (ListPreference) findPreference("cameraStopRecordingButtonMode");
        cameraStopModePref.setSummary(cameraStopModePref.getEntry());

        cameraPanicModePref = (ListPreference) findPreference("cameraPanicButtonMode");
        cameraPanicModePref.setSummary(cameraPanicModePref.getEntry());

        sosButtonDurationPref =
                (EditTextPreference) findPreference("sosButtonDuration");

        sosButtonDurationPref.setSummary(sosButtonDurationPref.getText() +" seconds");

        // A multi-line summary joined with \n that repeats the button duration and the three mode
        // labels already set on the child preferences.
        sosButtonPref.setSummary("Button Press Duration: " + sosButtonDurationPref.getText() +
                " seconds\nPanic Button Mode: " + cameraPanicModePref.getEntry() +
                        "\nStart Recording Button Mode: " + cameraStartModePref.getEntry() +
                        "\nStop Recording Button Mode: " + cameraStopModePref.getEntry());

        PreferenceScreen pttButtonPref = (PreferenceScreen) findPreference("PTT_category_key");

        pttPanicModePref = (ListPreference) findPreference("pttPanicButtonMode");
        pttPanicModePref.setSummary(pttPanicModePref.getEntry());


        pttStartModePref = (ListPreference) findPreference("pttStartRecordingButtonMode");
        pttStartModePref.setSummary(pttStartModePref.getEntry());

        pttStopModeList = (ListPreference) findPreference("pttStopRecordingButtonMode");
        pttStopModeList.setSummary(pttStopModeList.getEntry());


        pttButtonDurationPref = (EditTextPreference) findPreference("pttButtonDuration");
        pttButtonDurationPref.setSummary(pttButtonDurationPref.getText() +" seconds");

        pttPanicModePref = (ListPreference) findPreference("pttPanicButtonMode");

        pttButtonDurationPref =
                (EditTextPreference) findPreference("pttButtonDuration");



        // Built the same way as the SOS summary, from the PTT duration and mode labels.
        pttButtonPref.setSummary("Button Press Duration: " + pttButtonDurationPref.getText() +
                " seconds\nPanic Button Mode: " + pttPanicModePref.getEntry() +
                "\nStart Recording Button Mode: " + pttStartModePref.getEntry() +
                "\nStop Recording Button Mode: " + pttStopModeList.getEntry());

        PreferenceScreen highAlertPref = (PreferenceScreen) findPreference("high_alert_category_key");

        SwitchPreference highAlertSwitch = (SwitchPreference) findPreference("enableHighAlert");

        // Unlike the other switch states here, this one is kept in a field.
        highAlertEnabled = highAlertSwitch.isChecked();


        status = "Disabled";

        if(highAlertEnabled == true)
            status = "Enabled, ";


        // The interval preferences are only looked up and summarized while high alert is on, so
        // while it is off their summaries keep whatever text they last had.
        if(highAlertEnabled == true) {
            highAlertRepeatIntervalPref =
                    (EditTextPreference) findPreference("highAlertRepeatInterval");

            highAlertRepeatIntervalPref.setSummary(highAlertRepeatIntervalPref.getText() + " Seconds");

            highAlertCancelIntervalPref =
                    (EditTextPreference) findPreference("highAlertCancelInterval");

            highAlertCancelIntervalPref.setSummary(highAlertCancelIntervalPref.getText() + " Seconds");

            status += "High Alert Update Inteval: " + highAlertRepeatIntervalPref.getText() + " Seconds, " +
                    "Cancel High Alert After: " + highAlertCancelIntervalPref.getText() + " Seconds";
        }

        highAlertPref.setSummary(status);

        videoOnManDownSwitch = (SwitchPreference) findPreference("enableVideoOnManDown");
        videoOnPanicSwitch = (SwitchPreference) findPreference("enableVideoOnPanic");
        videoOnShotsFiredSwitch = (SwitchPreference) findPreference("enableVideoOnShotsFired");

        videoOnImpactSwitch = (SwitchPreference) findPreference("enableVideoOnImpact");

        PreferenceScreen autoRecordPref = (PreferenceScreen) findPreference("autorecord_category_key");

        String manDownSwitchState = videoOnManDownSwitch.isChecked() ? "true " : "false ";
        String panicSwitchState = videoOnPanicSwitch.isChecked() ? "true " : "false ";

        String shotsFiredSwitchState = videoOnShotsFiredSwitch.isChecked() ? "true " : "false ";
        String impactSwitchState = videoOnImpactSwitch.isChecked() ? "true " : "false ";


        // Each state string carries its own trailing space, so the parts join as "Man Down: true
        // Panic: false Shots Fired: ..." with no separators.
        status = "Man Down: " + manDownSwitchState + "Panic: " + panicSwitchState + "Shots Fired: " + shotsFiredSwitchState + "Impact: " + impactSwitchState;

        autoRecordPref.setSummary(status);

        // freefall preferences
        PreferenceScreen freeFallPref = (PreferenceScreen) findPreference("freefall_category_key");

        SwitchPreference isEnabledSwitch = (SwitchPreference) findPreference("enableFreeFall");

        // The status starts as Enabled and is replaced when the switch is off, so a disabled
        // free-fall shows only "Disabled,".
        status = "Enabled, ";
        if(isEnabledSwitch.isChecked() == false)
            status = "Disabled,";


        // As with high alert, the interval and threshold preferences are fetched and summarized
        // only while free-fall is enabled.
        if(isEnabledSwitch.isChecked())
        {
            freeFallIntervalPref =
                    (EditTextPreference) findPreference("freeFallInterval");
            freeFallIntervalPref.setSummary(freeFallIntervalPref.getText() + " Seconds");

            freeFallThresholdPref =
                    (EditTextPreference) findPreference("freeFallThreshold");
            freeFallThresholdPref.setSummary(freeFallThresholdPref.getText() + " G");

            status += "Freefall Interval: " + freeFallIntervalPref.getText() + " Seconds, " +
            "Freefall Threshold: " + freeFallThresholdPref.getText() + "g";
        }

        freeFallPref.setSummary(status);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is only logged, so execution continues into the lookups below.
            addPreferencesFromResource(R.xml.preferences);
        }catch(Throwable t){
            Log.e(SettingsFragment.class.getSimpleName(), "caught: "+t, t);
        }



        // Sets the same summary that updateSummaries sets, but is guarded against a missing
        // preference.
        EditTextPreference deviceIDPref =
                (EditTextPreference) findPreference("deviceID");
       if(deviceIDPref != null)
            deviceIDPref.setSummary(deviceIDPref.getText());


       // Must come before the setChecked and setText calls below, because it assigns the fields
       // they use.
       updateSummaries();


        // Register a listener for any changes to the preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered before the values below are pushed back. Any of those calls that changes a
        // stored value fires onSharedPreferenceChanged and another full refresh.
        prefs.registerOnSharedPreferenceChangeListener(this);



        // update the preferences page to the current settings
        boolean isEnabled = prefs.getBoolean("enableManDown", false);
        if(isEnabled)
        {
            manDownSwitch.setChecked(true);
        }
        else
        {
            manDownSwitch.setChecked(false);
        }
        isEnabled = prefs.getBoolean("enableImpact", false);
        if(isEnabled)
        {
            impactSwitch.setChecked(true);
        }
        else
        {
            impactSwitch.setChecked(false);
        }

        isEnabled = prefs.getBoolean("enableNonVerticalImpactTimer", false);
        if(isEnabled)
        {
            nonVerticalImpactSwitch.setChecked(true);
        }
        else
        {
            nonVerticalImpactSwitch.setChecked(false);
        }

        isEnabled = prefs.getBoolean("enableVideoOnManDown", false);
        if(isEnabled)
        {
            videoOnManDownSwitch.setChecked(true);
        }
        else
        {
            videoOnManDownSwitch.setChecked(false);
        }

        isEnabled = prefs.getBoolean("enableVideoOnPanic", false);
        if(isEnabled)
        {
            videoOnPanicSwitch.setChecked(true);
        }
        else
        {
            videoOnPanicSwitch.setChecked(false);
        }

        isEnabled = prefs.getBoolean("enableVideoOnImpact", false);
        if(isEnabled)
        {
            videoOnImpactSwitch.setChecked(true);
        }
        else
        {
            videoOnImpactSwitch.setChecked(false);
        }

        isEnabled = prefs.getBoolean("enableVideoOnShotsFired", false);
        if(isEnabled)
        {
            videoOnShotsFiredSwitch.setChecked(true);
        }
        else
        {
            videoOnShotsFiredSwitch.setChecked(false);
        }


        SwitchPreference highAlertSwitch = (SwitchPreference) findPreference("enableHighAlert");
        isEnabled = prefs.getBoolean("enableHighAlert", false);
        if(isEnabled)
        {
            highAlertSwitch.setChecked(true);
        }
        else
        {
            highAlertSwitch.setChecked(false);
        }


        // set freefall preferences
        SwitchPreference freeFallSwitch = (SwitchPreference) findPreference("enableFreeFall");
        // Free-fall is the only switch here that defaults to true when no value is stored.
        isEnabled = prefs.getBoolean("enableFreeFall", true);
        if(isEnabled)
        {
            freeFallSwitch.setChecked(true);
        }
        else
        {
            freeFallSwitch.setChecked(false);
        }


        // The text fields fall back to 90 seconds of inactivity, the application-wide default
        // update interval and a sensitivity of .3 g.
        String timeoutSeconds = prefs.getString("manDownInactivity", "90");
        manDownInactivityPref.setText(timeoutSeconds);

        String periodicTimeoutSeconds = prefs.getString("periodicUpdate", MainApplication.defaultTimeoutSeconds);
        periodicUpdatePref.setText(periodicTimeoutSeconds);



        String manDownSensitivity = prefs.getString("manDownSensitivity", ".3");
        manDownSensitivityPref.setText(manDownSensitivity);
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy stops summary refreshes from reaching a fragment that is
        // being torn down.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) action starts SettingsActivity and reports the item as handled; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The changed key is ignored and every summary is rebuilt. The root adapter is then notified
     * so the list redraws the new summaries.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // refresh every summary, then redraw the list


        updateSummaries();


        ((BaseAdapter) this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }
}
