// Stand-in for Google Play services (maps): Play services is a host program on the phone, not here.
// Only the members this app calls; the map keeps its markers, camera and listeners and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A change of the camera, applied to a map's target and zoom. */
public abstract class CameraUpdate {
    abstract void apply(GoogleMap map);

    static CameraUpdate to(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.target = target;
                map.zoom = zoom;
            }
        };
    }

    static CameraUpdate by(final float delta) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.zoom = Math.max(2f, Math.min(map.getMaxZoomLevel(), map.zoom + delta));
            }
        };
    }

    /** Centres on the bounds; the zoom is the largest whose 256-pixel tiles show their span. */
    static CameraUpdate toBounds(final LatLngBounds bounds) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                        bounds.northeast.longitude - bounds.southwest.longitude);
                map.target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                map.zoom = span <= 0 ? map.getMaxZoomLevel()
                        : (float) Math.min(map.getMaxZoomLevel(), Math.floor(Math.log(360 / span) / Math.log(2)));
            }
        };
    }
}
