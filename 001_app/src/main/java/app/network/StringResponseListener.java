/*
 * Passes a Volley success result to ResponseCallback.onResponse as a String. Use it with string
 * requests such as AuthStringRequest.
 */
package app.network;

import com.android.volley.Response;

public final class StringResponseListener implements Response.Listener {

    public final ResponseCallback callback;

    public StringResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        String text = (String) response;
        callback.onResponse(text);
    }
}
