// Stand-in for Google Play services (location): Play services is a host program on the phone, not here.
// Only the members this app calls, with the behaviour its callers need.
package com.google.android.gms.location;

/** Only declared by the app, never filled. */
public class LocationRequest {
}
