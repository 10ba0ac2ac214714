/*
 * Builds a plain text view in code that shows the app name and the version name of the installed
 * package, with no layout file.
 */
package com.tordaro.pandemic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and the version its package gives.
 */
public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            // Flags 0 asks for the basic package info, which includes versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup throws NameNotFoundException, the text ends in "Version " with
            // nothing after it.
            version = "";
        }
        TextView text = new TextView(this);
        // setPadding takes pixels on each side.
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.app_name) + "\nVersion " + version);
        setContentView(text);
    }
}
