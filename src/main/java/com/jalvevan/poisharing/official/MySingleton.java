/*
 * Creates one Volley queue lazily on first use and gives every caller that same queue; requests
 * added to it are run by Volley's own threads.
 */
package com.jalvevan.poisharing.official;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, and the location-share server it talks to.
 */
public class MySingleton {

    // Base address of the location-share server; a run may point it at another one.
    public static String serverUrl = "https://assistant.example";

    private static MySingleton instance = null;

    private RequestQueue requestQueue;

    private MySingleton(Context context) {
        // Uses the application context, so keeping the queue in a static does not hold on to the
        // activity that first asked.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
