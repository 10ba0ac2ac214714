/*
 * Holds one process-wide Volley request queue built on the application context, so requests added
 * from any screen share it. getInstance is synchronized and builds the instance on first call.
 * addToRequestQueue rebuilds the queue if it is null.
 */
package app.push;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    public static RequestManager instance;
    public static Context appContext;
    public RequestQueue requestQueue;

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored in a static field, so no activity is kept alive by
            // it.
            instance = new RequestManager(context.getApplicationContext());
        }
        return instance;
    }

    public RequestManager(Context context) {
        RequestManager.appContext = context;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        requestQueue.add(request);
    }
}
