package app.network;

import c.a.b.k;

public final class StringResponseListener implements k.b_2 {

    public final ResponseCallback callback;

    public StringResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {
        // A response that is not a String throws ClassCastException here, before the callback is
        // reached.
        String text = (String) response;
        callback.onResponse(text);
    }
}
