/*
 * Keeps a single Volley RequestQueue for the process, created lazily on the first getInstance
 * call. It is built from the application context, so it holds no activity. getInstance is
 * synchronized, so concurrent first calls still build only one queue, and later context arguments
 * are ignored.
 */
package net.talrolor.panic.button.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** One Volley request queue for the whole app. */
public class MyVolley {
    private static MyVolley instance;
    private final RequestQueue requestQueue;

    private MyVolley(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MyVolley getInstance(Context context) {
        if (instance == null) {
            instance = new MyVolley(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
