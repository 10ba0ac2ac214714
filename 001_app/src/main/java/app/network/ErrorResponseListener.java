/*
 * Turns Volley failures into ResponseCallback.onError, passing the error's toString text instead
 * of any response body.
 */
package app.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ErrorResponseListener implements Response.ErrorListener {

    public final ResponseCallback callback;

    public ErrorResponseListener(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        callback.onError(volleyError.toString());
    }
}
