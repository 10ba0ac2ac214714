/*
 * Handles the server's reply to a login made from the registration screen. On success it reads the
 * token field of the JSON reply and saves it as authToken, with the device id, through the
 * activity's preferences editor. It then restarts the app from its launch activity. On error it
 * shows an alert with the error text.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.network.ResponseCallback;

import com.tordaro.pandemic.RegisterActivity;

import org.json.JSONObject;

public class RegisterLoginCallback implements ResponseCallback {
    public final RegisterActivity activity;
    public final String deviceId;

    public RegisterLoginCallback(RegisterActivity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override
    public void onResponse(Object response) {
        Log.d(activity.logTag, "Login Response:  "+response.toString());
        // A non-JSON reply or a missing token is only logged; the restart below happens anyway.
        try {
            JSONObject responseJson = (JSONObject)response;
            String authToken = responseJson.getString("token");
            activity.preferencesEditor.putString("authToken", authToken);
            activity.preferencesEditor.putString("deviceID", deviceId);
            // commit writes synchronously, so both values are stored before exit(0) below ends the
            // process.
            activity.preferencesEditor.commit();
        } catch (Throwable exc) {
            Log.e(activity.logTag, "caught: "+exc, exc);
        }

        Context context = activity.getBaseContext();
        context.startActivity(
                Intent.makeRestartActivityTask(
                        context.getPackageManager().getLaunchIntentForPackage(
                                context.getPackageName()
                        ).getComponent()
                )
        );
        // Ends this process after queuing the restart intent, so the launch activity comes up in a
        // new process.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onError(String error) {
        RegisterActivity.showAlert(activity, "Login Error", error);
    }
}
