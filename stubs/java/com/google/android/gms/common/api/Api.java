// Stand-in for Google Play services (common api): Play services is a host program on the phone, not here.
// Only the members this app calls, with the behaviour its callers need.
package com.google.android.gms.common.api;

/** An API a client asks for. */
public final class Api {
}
