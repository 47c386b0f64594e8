/*
 * Exercises the crime map and the report screen against the stub backend. setUp registers the
 * device's user with a radius of 5 and stores the home position and company name in preferences.
 * crime() seeds server rows directly, while report() fills in ReportActivity as a user would.
 * openMap starts MapActivity as a notification would and waits for the load; markers, icons, zoom
 * and listeners are then read from the map's private fields through Fields.get. The tests cover
 * storing a report, marker choice and icons, blinking, the info panel and share link, zoom and
 * refresh, the current-location marker, and the user-not-found dialog.
 */
package net.talrolor.panic.button.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.talrolor.panic.button.Fields;
import net.talrolor.panic.button.Photos;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.device.Device;
import stubs.server.BackendServer;

/**
 * Native graphics give real bitmaps, so the cropped photo's width and pixel colour can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrimeMapTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
        Map<String, String> user = new LinkedHashMap<>();
        user.put("user_imei", Device.IMEI);
        user.put("home_latitude", String.valueOf(Device.LATITUDE));
        user.put("home_longitude", String.valueOf(Device.LONGITUDE));
        user.put("radius", "5");
        server.users.put(Device.IMEI, user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lat", String.valueOf(Device.LATITUDE)).putString("log", String.valueOf(Device.LONGITUDE))
                .putString("company_name", "911 Security").commit();
    }

    /**
     * Adds a crime row as the server would return it. crime_id follows the list size, so the first
     * crime gets 1. date and time are now minus minutesAgo; for example, 180 gives a time three
     * hours back. actual is 1 here, whereas a report made from the screen is stored with 0.
     */
    private void crime(String type, int minutesAgo, double lat, double lng) {
        Date when = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        Map<String, String> crime = new LinkedHashMap<>();
        crime.put("crime_id", String.valueOf(server.crimes.size() + 1));
        crime.put("dbName", "crimes");
        crime.put("type", type);
        crime.put("description", type.toLowerCase());
        crime.put("date", new SimpleDateFormat("MM-dd-yyyy").format(when));
        crime.put("time", new SimpleDateFormat("HH:mm:ss").format(when));
        crime.put("lat", String.valueOf(lat));
        crime.put("lng", String.valueOf(lng));
        crime.put("actual", "1");
        server.crimes.add(crime);
    }

    /** The map as a notification opens it, once its crimes have loaded. */
    private MapActivity openMap() throws Exception {
        final MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("isStartedByNotification", true)).setup().get();
        // Both conditions must hold before markers are counted: map.map is set once the map
        // exists, and isRefresh is taken as the sign that the crime load finished.
        Wait.until(() -> map.map != null && (Boolean) Fields.get(map, "isRefresh"));
        return map;
    }

    private static List<Marker> markers(MapActivity map) throws Exception {
        return Fields.get(map.map, "markers");
    }

    /**
     * This returns the first marker whose title starts with titleStart, or null when none does,
     * which is how an absent crime is asserted.
     */
    private static Marker marker(MapActivity map, String titleStart) throws Exception {
        for (Marker m : markers(map)) if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) return m;
        return null;
    }

    private static int icon(Marker marker) throws Exception {
        // The icon's resourceId field holds the drawable id given to the marker, so it can be
        // compared with R.drawable values.
        return Fields.get(Fields.get(marker, "icon"), "resourceId");
    }

    /** Reports a crime from ReportActivity, optionally with a photo through the cropper. */
    private ReportActivity report(String type, boolean withPhoto) throws Exception {
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class).setup().get();
        Spinner types = screen.findViewById(R.id.report_type);
        // This selects the spinner entry whose label equals type; with no match, the spinner keeps
        // its default selection.
        for (int i = 0; i < types.getCount(); i++) if (types.getItemAtPosition(i).equals(type)) types.setSelection(i);
        ((EditText) screen.findViewById(R.id.report_description)).setText("Two men at the gate");
        screen.findViewById(R.id.report_suspicious).performClick();
        if (withPhoto) {
            screen.findViewById(R.id.report_photo).performClick();
            Photos.pickAndCrop(screen);
        }
        screen.findViewById(R.id.report_submit).performClick();
        // The screen finishing is taken as the sign that the upload completed.
        Wait.until(screen::isFinishing);
        return screen;
    }

    @Test
    public void reportedCrimeIsStoredAtTheCurrentPositionAndTime() throws Exception {
        report("BURGLARY", false);
        Map<String, String> stored = server.crimes.get(0);
        assertEquals("BURGLARY", stored.get("type"));
        assertEquals("Two men at the gate", stored.get("description"));
        assertEquals("0", stored.get("actual"));
        // The position comes from Device's fixed location and the date from today, since the
        // report is stored at submission time.
        assertEquals(String.valueOf(Device.LATITUDE), stored.get("lat"));
        assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(new Date()), stored.get("date"));

        assertTrue(marker(openMap(), "BURGLARY") != null);
    }

    @Test
    public void nearbyCrimesShowWithTheirIconsRecentOnesRedAndBlinking() throws Exception {
        // Three crimes lie near home, and the MURDER lies far from it, so it must get no marker.
        crime("BURGLARY", 10, -25.7600, 28.2350);
        crime("FRAUD", 180, -25.7500, 28.2300);
        crime("MURDER", 5, -33.9249, 18.4241);
        crime("THEFT OF MOTOR VEHICLE", 0, -25.7560, 28.2330);
        // The fourth crime's date is blanked, yet it is still expected to get a marker with its
        // own type's icon.
        server.crimes.get(3).put("date", "");
        MapActivity map = openMap();

        // The 4 markers are the three nearby crimes plus the home marker.
        assertEquals(4, markers(map).size());
        assertEquals(R.drawable.ic_theft_of_motor_vehicle, icon(marker(map, "THEFT OF MOTOR VEHICLE")));
        assertTrue(marker(map, "MURDER") == null);
        Marker recent = marker(map, "BURGLARY"), old = marker(map, "FRAUD");
        // A crime 10 minutes old counts as recent and gets the red icon; one 180 minutes old keeps
        // the plain icon.
        assertEquals(R.drawable.ic_burglary_red, icon(recent));
        assertEquals(R.drawable.ic_fraud, icon(old));
        assertEquals(R.drawable.user_home, icon(marker(map, "User's location")));

        // After one clock second the recent marker has faded to alpha 0 while the old one stays at
        // 1; one second later the recent one is back at 1.
        shadowOf(map.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0f, recent.getAlpha(), 0);
        assertEquals(1f, old.getAlpha(), 0);
        shadowOf(map.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1f, recent.getAlpha(), 0);
    }

    @Test
    public void tappingACrimeFillsThePanelWithItsPhotoAndShareSendsItsLink() throws Exception {
        // The report includes the blue photo so the panel's image can be checked; being the first
        // crime, it gets id 1, which ends the share link.
        report("ARMED ROBBERY", true);
        final MapActivity map = openMap();
        Marker robbery = marker(map, "ARMED ROBBERY");
        // The listeners are taken from the map's fields and called directly, as a real tap would
        // call them.
        GoogleMap.OnMarkerClickListener tap = Fields.get(map.map, "markerClickListener");
        GoogleMap.OnInfoWindowClickListener window = Fields.get(map.map, "infoWindowClickListener");
        // Returning false from onMarkerClick leaves the map's default handling in place.
        assertFalse(tap.onMarkerClick(robbery));
        window.onInfoWindowClick(robbery);

        assertTrue(((ExpandableLinearLayout) map.findViewById(R.id.dragView)).isExpanded());
        assertTrue(((TextView) map.findViewById(R.id.info)).getText().toString().contains("Two men at the gate"));
        final ImageView photo = map.findViewById(R.id.info_image);
        // The photo loads in the background, so the wait checks for the 300-pixel width to know
        // that the picked picture itself has arrived.
        Wait.until(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 300);
        assertEquals(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(150, 100));

        shadowOf(app).clearNextStartedActivities();
        map.findViewById(R.id.share_crime_info_window).performClick();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and carried as the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_crime_text) + " " + BackendServer.BASE + "crime?crime_id=1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void zoomMovesTheCameraAndRefreshReloads() throws Exception {
        crime("FRAUD", 180, -25.7500, 28.2300);
        final MapActivity map = openMap();
        // Zoom in adds 1 and two zoom-outs subtract 2; from 12, for example, the value goes to 13
        // and then to 11, which is zoom - 1.
        float zoom = Fields.get(map.map, "zoom");
        map.findViewById(R.id.zoomin).performClick();
        assertEquals(zoom + 1, (Float) Fields.get(map.map, "zoom"), 0);
        map.findViewById(R.id.zoomout).performClick();
        map.findViewById(R.id.zoomout).performClick();
        assertEquals(zoom - 1, (Float) Fields.get(map.map, "zoom"), 0);

        // This crime is added after the load, so only the refresh button can bring it in; the
        // count is then 3: FRAUD, HIJACKING and home.
        crime("HIJACKING", 30, -25.7550, 28.2320);
        map.findViewById(R.id.refresh).performClick();
        Wait.until(() -> marker(map, "HIJACKING") != null);
        assertEquals(3, markers(map).size());
    }

    @Test
    public void currentLocationMarkerFollowsThePosition() throws Exception {
        MapActivity map = openMap();
        // After two moves there must be exactly one current-location marker, placed at the last
        // fix, so the old marker is replaced rather than a second one added.
        Device.moveTo(app, -25.7000, 28.1000);
        shadowOf(map.getMainLooper()).idle();
        Device.moveTo(app, -25.8000, 28.3000);
        shadowOf(map.getMainLooper()).idle();
        List<Marker> current = new ArrayList<>();
        for (Marker m : markers(map)) if (app.getString(R.string.current_location).equals(m.getTitle())) current.add(m);
        assertEquals(1, current.size());
        LatLng at = Fields.get(current.get(0), "position");
        assertEquals(-25.8, at.latitude, 1e-9);
        assertEquals(R.drawable.ic_device_gps_fixed, icon(current.get(0)));
    }

    @Test
    public void withoutPhoneStatePermissionTheMapOpensAndTheServerDoesNotKnowTheUser() throws Exception {
        // Both the app permission and the telephony shadow deny phone state. The server then
        // cannot match the user, and the map shows its not-found dialog, yet openMap still
        // completes its load.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        openMap();
        assertEquals("User not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // With no users on the server, the lookup fails there, and the dialog shows the server's
        // message.
        server.users.clear();
        openMap();
        assertEquals("User not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
