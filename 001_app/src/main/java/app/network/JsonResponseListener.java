/*
 * Passes a Volley success result to ResponseCallback.onResponse as a JSONObject. Use it only with
 * requests that produce one, or the cast throws ClassCastException.
 */
package app.network;

import com.android.volley.Response;

import org.json.JSONObject;

public final class JsonResponseListener implements Response.Listener {

    public final ResponseCallback callback;

    public JsonResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        callback.onResponse(json);
    }
}
