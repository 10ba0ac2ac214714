/*
 * Runs the beacon library's availability check once, in onCreate. When Bluetooth is on, nothing is
 * shown. Otherwise one of two dialogs is shown, and both hand their dismissal to
 * DismissExitListener, which is given this activity.
 */
package com.tordaro.pandemic.Services;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.movement.DismissExitListener;

import org.altbeacon.beacon.BeaconManager;

/**
 * The beacon library's Bluetooth check: a dialog that, once dismissed, closes the app when
 * Bluetooth is off or has no LE.
 */
public class MonitoringActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A false result leads to the "not enabled" dialog; an exception from this call goes
            // to the catch below instead.
            if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings and restart this application.");
                // The OK button has no listener of its own; pressing it dismisses the dialog,
                // which then fires the dismiss listener.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DismissExitListener(this));
                builder.show();
            }
        } catch (RuntimeException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DismissExitListener(this));
            builder.show();
        }
    }
}
