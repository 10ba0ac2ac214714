/*
 * Puts a new SettingsFragment into the activity's root content view, with no layout of its own.
 */
package com.tordaro.pandemic;

import android.app.Activity;
import android.os.Bundle;

import app.alerts.SettingsFragment;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
