/*
 * Builds Volley JSON requests that add an Authorization header. The header is read from default
 * shared preferences each time Volley asks for headers, so a token saved after the request was
 * built is still sent.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthJsonRequest extends JsonObjectRequest {

    /**
     * Used only to reach the default shared preferences in getHeaders.
     */
    public final Context context;

    public AuthJsonRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener listener,
            Response.ErrorListener errorListener,
            Context context
    ) {

        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The stored "authToken" value is sent exactly as saved, with no scheme prefix. When it is
        // missing, the map stays empty and the request goes out without the header instead of
        // failing.
        String token = sharedPreferences.getString("authToken", null);
        Map<String, String> params = new HashMap<>();

        if (token != null) {
            params.put("Authorization", token);
        }

        return params;
    }
}
