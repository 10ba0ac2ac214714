package app.network;

import c.a.b.k;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonErrorListener implements k.a_2 {

    public final ResponseCallback callback;

    public JsonErrorListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(VolleyError volleyError) {
        // Kept when there is no error, no response, an empty body, a body that is not JSON, or no
        // "message" key.
        String error = "no error msg";

        try {
            if (volleyError != null) {
                c.a.b.h response = volleyError.b;

                if (response != null) {
                    // UTF-8 is a charset every Java platform must support, so the encoding
                    // exception is not expected in practice.
                    String raw = new String(response.b, "utf-8");

                    if (!raw.isEmpty()) {
                        JSONObject data = new JSONObject(raw);
                        // getString throws JSONException when "message" is absent; the catch below
                        // then leaves the default text.
                        error = data.getString("message");
                    }
                }
            }
        } catch (JSONException | UnsupportedEncodingException ignored) {}

        callback.onError(error);
    }
}
