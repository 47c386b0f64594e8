// Stand-in for Google Play services (analytics): Play services is a host program on the phone, not here.
// Only the members this app calls, with the behaviour its callers need.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Keeps the hits it is sent, in memory. */
public class Tracker {
    final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
