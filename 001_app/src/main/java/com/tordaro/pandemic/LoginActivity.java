/*
 * Shows a single button as the whole content view; its click goes to ContactsPermissionListener,
 * which is handed this activity.
 */
package com.tordaro.pandemic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import app.ui.ContactsPermissionListener;

/**
 * Asks for the contacts permission through its one button.
 */
public class LoginActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Allow contacts");
        button.setOnClickListener(new ContactsPermissionListener(this));
        setContentView(button);
    }
}
