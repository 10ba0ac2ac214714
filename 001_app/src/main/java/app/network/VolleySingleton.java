/*
 * Shares one process-wide Volley RequestQueue through getInstance. Requests go through
 * addToRequestQueue, which rebuilds the queue from the stored context if the field has been
 * cleared.
 */
package app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    public RequestQueue requestQueue;
    public static VolleySingleton instance;
    public static Context appContext;

    public VolleySingleton(Context context) {
        appContext = context;
        if (requestQueue == null) {
            // The application context lets the queue live as long as the process, not as long as
            // the caller.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Later calls ignore
     * their context argument.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        requestQueue.add(request);
    }
}
