/*
 * Builds Volley string requests that attach the saved "authToken" preference as the Authorization
 * header. The header is looked up each time Volley asks for headers, so the request always uses
 * the latest stored token.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AuthStringRequest extends StringRequest {

    public final Context context;

    public AuthStringRequest(
            int method,
            String url,
            Response.Listener listener,
            Response.ErrorListener errorListener,
            Context context
    ) {

        super(method, url, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String token = sharedPreferences.getString("authToken", null);
        // Copying an empty map yields a new, mutable empty HashMap; an empty result means no extra
        // headers are sent.
        Map<String, String> params = new HashMap<>(Collections.emptyMap());

        if (token != null) {
            // The header is added only when a token exists. Otherwise the request is sent
            // unauthenticated.
            params.put("Authorization", token);
        }

        return params;
    }
}
