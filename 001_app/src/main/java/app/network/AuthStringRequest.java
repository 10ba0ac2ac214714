package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import c.a.b.n.k;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AuthStringRequest extends k {

    public final Context context;

    public AuthStringRequest(
            int method,
            String url,
            c.a.b.k.b_2 listener,
            c.a.b.k.a_2 errorListener,
            Context context
    ) {

        super(method, url, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> c() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // Read on every call, so a token stored or removed later applies to the next request built
        // from here.
        String token = sharedPreferences.getString("authToken", null);
        Map<String, String> params = new HashMap<>(Collections.emptyMap());

        if (token != null) {
            // The stored token is sent as the whole header value, with no prefix added; with no
            // token the map stays empty.
            params.put("Authorization", token);
        }

        return params;
    }
}
