/*
 * Wraps the system LocationManager for one caller: the constructor subscribes this object to
 * whichever of the GPS and network providers are enabled, with no minimum time or distance, so
 * every fix is delivered. onLocationChanged caches each fix, refreshes ResponderHome while its
 * static running flag is set, and passes the fix on when the context is itself a LocationListener.
 * getLocation prefers that cached fix and otherwise picks the newest last-known fix from the two
 * providers. The registration stays in place until stopLocationUpdates is called, which
 * OnAlarmReceiver and ReportActivity both do.
 */
package net.talrolor.panic.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import net.talrolor.panic.button.activities.ResponderHome;

/**
 * Listens to the GPS and network providers from construction until stopLocationUpdates. Each new
 * fix goes to ResponderHome.updateResponder while that screen runs, and to the context when it is
 * a LocationListener.
 */
public class GPSLocationService implements LocationListener {
    private static final String TAG = GPSLocationService.class.getSimpleName();
    private final Context context;
    private final LocationManager locationManager;
    /**
     * Most recent fix delivered to onLocationChanged; stays null until the first one arrives.
     */
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSLocationService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at construction are subscribed; onProviderEnabled does nothing,
        // so a provider switched on later is never added.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "no location permission for " + provider);
            }
        }
    }

    /** The last fix received, else the newest last known one; null if there is none. */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // A cached fix is returned whatever its age, ahead of any last-known fix.
        if (location != null) {
            return location;
        }
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the later of the two by fix time; for example, a GPS fix at time 1000 and
                // a network fix at time 2000 returns the network fix.
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "no location permission for " + provider);
            }
        }
        return newest;
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        if (ResponderHome.isResponderHomeRunning) {
            ResponderHome.updateResponder();
        }
        // Lets an activity that created this service with itself as the context receive each fix
        // directly as well.
        if (context instanceof LocationListener) {
            ((LocationListener) context).onLocationChanged(newLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
