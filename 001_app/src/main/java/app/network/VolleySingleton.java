package app.network;

import a.c.h.a.u;

import android.content.Context;

import c.a.b.i;
import c.a.b.j;

public class VolleySingleton {
    public j requestQueue;
    public static VolleySingleton instance;
    public static Context appContext;

    public VolleySingleton(Context context) {
        appContext = context;
        if (requestQueue == null) {
            // The queue is built from the application context, not from the context passed in.
            requestQueue = u.a(appContext.getApplicationContext());
        }
    }

    /**
     * Synchronized so only one instance is ever created; the context passed on later calls is
     * ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public <T> void addToRequestQueue(i<T> request) {
        // Rebuilt here if requestQueue has been set to null since construction.
        if (requestQueue == null) {
            requestQueue = u.a(appContext.getApplicationContext());
        }

        requestQueue.a(request);
    }
}
