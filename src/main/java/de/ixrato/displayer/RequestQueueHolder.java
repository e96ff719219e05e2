/*
 * Lazily creates one process-wide holder with one Volley request queue. The queue is built from
 * the application context of the first context passed to getInstance, and later contexts are
 * ignored.
 */
package de.ixrato.displayer;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {

    private static RequestQueueHolder instance;
    private static Context appContext;

    private RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {

        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two holders.
     */
    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null)
            instance = new RequestQueueHolder(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }
}
