/*
 * Turns Volley failures into ResponseCallback.onError with the server's JSON "message" field. If
 * that cannot be read, it passes a fixed fallback text.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonErrorListener implements Response.ErrorListener {

    public final ResponseCallback callback;

    public JsonErrorListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // This fallback stays when there is no error, no network response, an empty body, invalid
        // JSON, or no "message" key.
        String error = "no error msg";

        try {
            if (volleyError != null) {
                NetworkResponse response = volleyError.networkResponse;

                if (response != null) {
                    String raw = new String(response.data, "utf-8");

                    // For example, the body {"message":"Bad token"} yields "Bad token".
                    if (!raw.isEmpty()) {
                        JSONObject data = new JSONObject(raw);
                        error = data.getString("message");
                    }
                }
            }
        } catch (JSONException | UnsupportedEncodingException ignored) {}

        // Runs exactly once per failure, including after a swallowed parse exception.
        callback.onError(error);
    }
}
