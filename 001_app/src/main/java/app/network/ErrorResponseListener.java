package app.network;

import c.a.b.k;

import com.android.volley.VolleyError;

public final class ErrorResponseListener implements k.a_2 {

    public final ResponseCallback callback;

    public ErrorResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(VolleyError volleyError) {
        // Only the error's toString text is passed on; unlike JsonErrorListener, the response body
        // is not read.
        callback.onError(volleyError.toString());
    }
}
