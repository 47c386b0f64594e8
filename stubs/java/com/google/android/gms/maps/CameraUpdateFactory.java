// Stand-in for Google Play services (maps): Play services is a host program on the phone, not here.
// Only the members this app calls; the map keeps its markers, camera and listeners and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.to(latLng, zoom);
    }

    /** padding is in pixels, and a map that draws nothing has none to keep. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds);
    }

    public static CameraUpdate zoomIn() {
        return CameraUpdate.by(1);
    }

    public static CameraUpdate zoomOut() {
        return CameraUpdate.by(-1);
    }
}
