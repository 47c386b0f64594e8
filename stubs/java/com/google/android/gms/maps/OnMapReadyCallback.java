// Stand-in for Google Play services (maps): Play services is a host program on the phone, not here.
// Only the members this app calls; the map keeps its markers, camera and listeners and draws no tiles.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
