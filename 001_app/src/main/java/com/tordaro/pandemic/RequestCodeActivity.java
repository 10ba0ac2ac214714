/*
 * Chooses between two paths in onCreate: a stored authToken sends the user on to MainActivity2;
 * otherwise the registration form is shown. The button handler checks the phone number, stores it
 * as the device id both in MainApplication and in preferences, then calls requestCode. requestCode
 * posts {"phone": number} to the registration base URL plus MainApplication.requestCodePath, and
 * RequestCodeLoginCallback handles the reply. showAlertDialog and its static wrapper give other
 * code a way to show a message on this screen.
 */
package com.tordaro.pandemic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.network.ApiClient;
import app.ui.RequestCodeFinishListener;
import app.ui.RequestCodeLoginCallback;

import com.tordaro.pandemic.Services.MainApplication;

import org.json.JSONObject;

/**
 * The launcher: with a stored authToken it opens the main screen; otherwise it asks the server to
 * send a code to the phone number entered.
 */
public class RequestCodeActivity extends AppCompatActivity {
    public String tag = "RequestCodeActivity";
    public EditText phoneInput;

    /**
     * Forwards to showAlertDialog on the activity it is given.
     */
    public static void showAlertFor(RequestCodeActivity context, String title, String message) { context.showAlertDialog(title, message); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Any non-empty token skips registration; the empty default makes a missing key fall
        // through to the form.
        if (preferences.getString("authToken", "").length() > 0) {
            startActivity(new Intent(this, MainActivity2.class));
            // finish removes this screen, so Back from the main screen does not return here, and
            // return skips the layout setup below.
            finish();
            return;
        }
        // A stored URL replaces the static default, and without one the current static value is
        // kept; this runs before any request, so requestCode always reads the chosen value.
        MainApplication.registrationBaseUrl = preferences.getString("registrationBaseUrl", MainApplication.registrationBaseUrl);
        // requestWindowFeature has to come before setContentView, since the framework throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_request_code);

        phoneInput = (EditText) findViewById(R.id.phoneNumber);
        Button requestButton = (Button) findViewById(R.id.button_request_code);
        requestButton.setOnClickListener(v -> {
            String phone = phoneInput.getText().toString().trim();
            // Empty or whitespace-only input stops here with a dialog whose OK goes to
            // RequestCodeFinishListener, and no request is sent.
            if (phone.isEmpty()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Register");
                alertDialog.setMessage("Enter your phone number");
                alertDialog.setPositiveButton("OK", new RequestCodeFinishListener(this));
                alertDialog.create().show();
                return;
            }
            // The phone number serves as the device id, both in the static field and under the
            // deviceID preference that SelfReportActivity reads back; commit writes it before the
            // request starts.
            MainApplication.deviceId = phone;
            preferences.edit().putString("deviceID", phone).commit();
            requestCode(phone);
        });
    }

    private void requestCode(String phone) {
        try {
            String baseUrl = MainApplication.registrationBaseUrl;
            if (baseUrl.indexOf("http") < 0)
                baseUrl = "https://" + baseUrl;
            JSONObject requestData = new JSONObject();
            requestData.put("phone", phone);
            // The path is joined to the base with no separator added.
            ApiClient.request(this, baseUrl + MainApplication.requestCodePath, requestData, new RequestCodeLoginCallback(this));
        } catch (Throwable t) {
            // Joining with "" turns a null message into the text "null".
            Log.e(tag, "" + t.getLocalizedMessage());
        }
    }

    public final void showAlertDialog(String title, String message) {
        // A new dialog is built on every call, with one neutral OK button that only dismisses it.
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
}
