// Stand-in for the phone around the app, for the tests and the start: every permission that the
// manifest asks for granted, a device id and SIM operator able to call and text, an accelerometer, a connected network, GPS and network
// location on with a fix, the billing service bound, and the backend stand-in server started.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.server.BackendServer;

public class Device {
    public static final String IMEI = "356938035643809";
    /** Home of the tests' user, in Pretoria, where the server's data has police stations. */
    public static final double LATITUDE = -25.7545, LONGITUDE = 28.2314;

    public static BackendServer setUp(Application app) throws Exception {
        return setUp(app, new UnpaidBillingService());
    }

    public static BackendServer setUp(Application app, IBinder billing) throws Exception {
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) shadowOf(app).grantPermissions(asked);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(IMEI);
        shadowOf(phone).setSimOperatorName("Vodacom");
        shadowOf(phone).setNetworkOperatorName("Vodacom");
        shadowOf(phone).setSimCountryIso("za");
        shadowOf(phone).setNetworkCountryIso("za");
        shadowOf(phone).setIsSmsCapable(true);
        shadowOf(phone).setDeviceSmsCapable(true);
        shadowOf(phone).setVoiceCapable(true);
        // The isms service is the AIDL default, whose methods do nothing, so texts the app sends
        // go nowhere; the real service passes them on to the phone network.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });

        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(app, LATITUDE, LONGITUDE);

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);

        return BackendServer.start();
    }

    /** A new fix from both providers at this position. */
    public static void moveTo(Application app, double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
    }
}
