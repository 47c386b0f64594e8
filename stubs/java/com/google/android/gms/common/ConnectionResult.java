// Stand-in for Google Play services (common): Play services is a host program on the phone, not here.
// Only the members this app calls, with the behaviour its callers need.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
