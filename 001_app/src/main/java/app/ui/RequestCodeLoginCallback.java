/*
 * Moves from the request-code screen to the registration screen once the server answers, and shows
 * an alert with the error text on failure. The reply is only logged.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import app.network.ResponseCallback;

import com.tordaro.pandemic.RegisterActivity;
import com.tordaro.pandemic.RequestCodeActivity;

public class RequestCodeLoginCallback implements ResponseCallback {
    public final RequestCodeActivity activity;

    public RequestCodeLoginCallback(RequestCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        Log.d(activity.tag, "Login Response:  "+response.toString());

        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivity(intent);
        // Finishing takes the request-code screen off the back stack, so Back from registration
        // does not return to it.
        activity.finish();
    }

    @Override
    public void onError(String error) {
        RequestCodeActivity.showAlertFor(this.activity, "Login Error", error);
    }
}
