package app.network;

import c.a.b.k;

import org.json.JSONObject;

public final class JsonResponseListener implements k.b_2 {

    public final ResponseCallback callback;

    public JsonResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {
        // A response that is not a JSONObject throws ClassCastException here, before the callback
        // is reached.
        JSONObject json = (JSONObject) response;
        callback.onResponse(json);
    }
}
