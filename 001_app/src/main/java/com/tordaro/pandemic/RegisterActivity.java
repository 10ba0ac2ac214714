/*
 * Runs the verification screen. It shows the code field, asks for missing permissions, and on the
 * verify button saves the stored device id and posts it with the typed code to the verify
 * endpoint. RegisterLoginCallback handles the reply. resend posts the same id to the request-code
 * endpoint, and its errors appear in a dialog. A preference listener hides the code field once
 * "enableSecureLogin" is changed to false.
 */
package com.tordaro.pandemic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.network.ApiClient;
import app.network.ResponseCallback;
import app.ui.RegisterFinishListener;
import app.ui.RegisterLoginCallback;

import com.tordaro.pandemic.Services.MainApplication;

import io.sentry.Sentry;
import io.sentry.event.User;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public SharedPreferences.Editor preferencesEditor;
    public SharedPreferences preferences;
    public String enteredCode;
    public String logTag = "RegisterActivity";
    public EditText codeInput;
    /**
     * Set only from onSharedPreferenceChanged, so it stays false until "enableSecureLogin" changes
     * while this screen is listening.
     */
    public boolean secureLoginEnabled;

    public static void showAlert(RegisterActivity context, String title, String message) { context.showAlertDialog(title, message); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_verify);

        codeInput = (EditText) findViewById(R.id.verificationCode);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // An empty id means none was stored; the hint then keeps its layout default, and the
        // verify button shows an error dialog instead of logging in.
        MainApplication.deviceId = preferences.getString("deviceID", "");

        if(MainApplication.deviceId.length() > 0)
        {
            String cc = "Enter code sent to " + MainApplication.deviceId;
            codeInput.setHint(cc);
        }

        // Asked here and again on each verify press while anything is missing; a press only
        // requests the permissions and returns, so no login is sent until all are granted.
        if(MainApplication.hasMissingPermissions(this))
        {
            this.requestPermissions(MainApplication.requiredPermissions, MainApplication.runningWindowSize);
        }

        Button verifyButton = (Button) findViewById(R.id.button_verify_app);

        verifyButton.setOnClickListener(v -> {
            if(MainApplication.hasMissingPermissions(this))
            {
                this.requestPermissions(MainApplication.requiredPermissions, MainApplication.runningWindowSize);
                return;
            }

            if(MainApplication.deviceId == null || MainApplication.deviceId.equals("")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Register");
                alertDialog.setMessage("Invalid Authorization code: Contact SafeLine");
                alertDialog.setPositiveButton("OK", new RegisterFinishListener(this));
                alertDialog.create().show();
            }
            else
            {
                // Sentry is tagged with the device id before the login request, so errors raised
                // during login carry it.
                Sentry.getContext().setUser(new User(
                        MainApplication.deviceId, null, null, null, null));

                // commit() stores the id and version_code 2 synchronously before the network
                // request starts.
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("deviceID", MainApplication.deviceId);
                preferencesEditor.putInt("version_code", 2);
                preferencesEditor.commit();

                // The stored device id serves as the phone value sent to the server.
                this.logIn(MainApplication.deviceId, new JSONObject());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Only "enableSecureLogin" is acted on, with true assumed when the key is missing; a false
        // value hides the code field, and nothing here shows it again.
        if ("enableSecureLogin".equals(key)) {
            secureLoginEnabled = pref.getBoolean("enableSecureLogin", true);

            if (!secureLoginEnabled)
                    codeInput.setVisibility(View.GONE);
        }
    }

    private void logIn(String phone, JSONObject authenticationRequest) {
        // The code is read when the button is pressed; an empty field is sent as an empty string.
        enteredCode = codeInput.getText().toString();

        try
        {
            if(MainActivity2.preferences == null)
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            String baseUrl = MainApplication.registrationBaseUrl;
            if (baseUrl.indexOf("http") < 0)
                baseUrl = "https://" + baseUrl;

            String requestCodeUrl = baseUrl + MainApplication.verifyCodePath;

            JSONObject requestData = new JSONObject();
            requestData.put("phone", phone);
            requestData.put("code", enteredCode);
            // The request is asynchronous, and RegisterLoginCallback gets the activity and phone
            // to act on the reply. Any exception while building the request is logged and
            // swallowed, with no dialog.
            ApiClient.request(this, requestCodeUrl, requestData,new RegisterLoginCallback(this, phone) );
        }
        catch (Throwable t)
        {
            Log.e(RegisterActivity.class.toString(), String.valueOf(t.getLocalizedMessage()));
        }
    }

    public void resend(View view) {
        try
        {
            if(MainActivity2.preferences == null)
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String baseUrl = MainApplication.registrationBaseUrl;
            if (baseUrl.indexOf("http") < 0)
                        baseUrl = "https://" + baseUrl;

            String requestCodeUrl = baseUrl + MainApplication.requestCodePath;
            JSONObject requestData = new JSONObject();
            // The new-code request sends only the saved device id, not the typed code.
            requestData.put("phone", MainApplication.deviceId);
            ApiClient.request(this, requestCodeUrl, requestData,
                    new ResponseCallback() {
                        @Override
                        public void onResponse(Object res) {
                            String responseString = res.toString();
                            Log.d(logTag,"Login Response:  " + responseString);
                    }
                        @Override
                        public void onError(String message){
                            showAlert(RegisterActivity.this, "Login Error", message);
                }
                    }
            );
        }
        catch (Throwable t)
        {
            Log.e(RegisterActivity.class.toString(), String.valueOf(t.getLocalizedMessage()));
        }
    }

    public final void showAlertDialog(String title, String message) {

        // Builds a plain dialog whose single neutral "OK" button only dismisses it.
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
