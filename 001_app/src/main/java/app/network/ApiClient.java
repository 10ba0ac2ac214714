/*
 * Builds a Volley request for each call and queues it on the shared VolleySingleton queue. The GET
 * overload wraps the callback in string listeners and the POST overload in JSON listeners, so one
 * ResponseCallback type receives either kind of answer.
 */
package app.network;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * The app's REST calls: each request carries the stored authToken and hands its answer or error
 * to the callback on the main thread.
 */
public final class ApiClient {

    /**
     * No instances: every call is static.
     */
    private ApiClient() {}

    /** GET; the answer is the body as a String. */
    public static void request(Context context, String url, ResponseCallback callback) {
        VolleySingleton.getInstance(context).addToRequestQueue(new AuthStringRequest(Request.Method.GET, url,
                new StringResponseListener(callback), new ErrorResponseListener(callback), context));
    }

    /** POST of json; the answer is a JSONObject, an error carries the server's message. */
    public static void request(Context context, String url, JSONObject json, ResponseCallback callback) {
        // The method is fixed to POST; a JSON body with any other verb needs another overload.
        VolleySingleton.getInstance(context).addToRequestQueue(new AuthJsonRequest(Request.Method.POST, url, json,
                new JsonResponseListener(callback), new JsonErrorListener(callback), context));
    }
}
