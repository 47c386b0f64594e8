// Stand-in for Google Play services (analytics): Play services is a host program on the phone, not here.
// Only the members this app calls, with the behaviour its callers need.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's XML configuration; hits are kept in memory. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
