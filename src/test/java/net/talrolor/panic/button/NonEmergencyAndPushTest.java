/*
 * Drives NonEmergencyActivity, the alarm receiver and the Firebase messaging service under
 * Robolectric, and counts the alert and stop requests the backend server logs. Before each test,
 * setUp registers the device, stores a company name and sets the activity's static alert and
 * location flags. The location tests advance the main looper by hand to fire the six-second
 * resend, then check that no more alerts follow a stop. The push tests start the service with
 * built events and read back the newest notification's text, sound and target intent.
 */
package net.talrolor.panic.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButtonTest;
import net.talrolor.panic.button.activities.ReportActivity;
import net.talrolor.panic.button.activities.SpreadWordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.device.Device;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NonEmergencyAndPushTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Device.setUp returns the server whose activations list every assertion below reads.
        server = Device.setUp(app);
        PressButtonTest.registered(server, app);
        // This name is expected back as security_company_name in the alarm test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company_name", "911 Security").commit();
        // Both flags are static, so they are set here before each screen is built.
        NonEmergencyActivity.alert = true;
        NonEmergencyActivity.location_boolean = true;
    }


    @Test
    public void locationSharingSendsEverySixSecondsUntilTurnedOff() throws Exception {
        NonEmergencyActivity screen = Robolectric.buildActivity(NonEmergencyActivity.class).setup().get();
        ImageView share = screen.findViewById(R.id.imgview_home_location);
        // One click starts sharing: a toast, the active icon, and a first alert request.
        share.performClick();
        assertEquals("Start sending location..", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.follow_active, shadowOf(share.getDrawable()).getCreatedFromResId());
        Wait.until(() -> Logged.count(server, "alert") == 1);
        assertEquals(String.valueOf(Device.LATITUDE), server.activations.get(0).get("latitude"));
        // Advancing the main looper by 6000 ms fires the next scheduled send, which becomes the
        // second alert.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(6000));
        Wait.until(() -> Logged.count(server, "alert") == 2);

        share.performClick();
        assertEquals("Stop sending location..", ShadowToast.getTextOfLatestToast());
        Wait.until(() -> Logged.count(server, "stop") == 1);
        // 18000 ms would cover three more sends had sharing continued, so a count still at 2 shows
        // the stop cancelled them.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(18000));
        // A short real sleep gives any late request from another thread time to reach the server
        // before the final count.
        Thread.sleep(300);
        assertEquals(2, Logged.count(server, "alert"));
    }

    @Test
    public void sharingStartsAndStopsWithoutPhoneStatePermission() {
        // With READ_PHONE_STATE denied, the toggle must still switch on and off.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NonEmergencyActivity screen = Robolectric.buildActivity(NonEmergencyActivity.class).setup().get();
        screen.findViewById(R.id.imgview_home_location).performClick();
        assertEquals("Start sending location..", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.imgview_home_location).performClick();
        assertEquals("Stop sending location..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfirmedAlertIsLoggedAsANewAlert() throws Exception {
        NonEmergencyActivity screen = Robolectric.buildActivity(NonEmergencyActivity.class).setup().get();
        // Pressing the confirm dialog's positive button must log an alert and no stop.
        screen.showConformation();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> Logged.count(server, "alert") == 2);
        assertEquals(0, Logged.count(server, "stop"));
    }

    @Test
    public void recordingReportMapSpreadTheWordAndBack() throws Exception {
        NonEmergencyActivity screen = Robolectric.buildActivity(NonEmergencyActivity.class).setup().get();
        ImageView record = screen.findViewById(R.id.img_audio_recoding);
        record.performClick();
        assertEquals("Start recording...", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record_active, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals("Stop recording...", ShadowToast.getTextOfLatestToast());

        // buttons and screens are paired by index. Each click must start the matching activity,
        // taken in order from the queue of started intents.
        int[] buttons = {R.id.addAlerts, R.id.viewAlert, R.id.spread_word_footer};
        Class<?>[] screens = {ReportActivity.class, MapActivity.class, SpreadWordActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The emergency header closes this screen instead of starting another.
        screen.findViewById(R.id.emergency_header).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachAlarmReportsTheCurrentPosition() throws Exception {
        Robolectric.buildActivity(NonEmergencyActivity.class).setup();
        // The position is moved before the broadcast, so the alert must carry the new latitude,
        // which the server logs as "-25.7".
        Device.moveTo(app, -25.7000, 28.1000);
        // Sending to OnAlarmReceiver directly triggers it without waiting for a scheduled alarm.
        app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
        Wait.until(() -> Logged.count(server, "alert") == 1);
        assertEquals("-25.7", server.activations.get(0).get("latitude"));
        assertEquals("911 Security", server.activations.get(0).get("security_company_name"));
    }

    /**
     * Asserts that the manifest routes MESSAGING_EVENT to MyFirebaseMessagingService, starts that
     * service with the event, and returns the last notification shown. A null argument leaves that
     * extra out.
     */
    private Notification push(String type, String message) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        if (message != null) event.putExtra("message", message);
        if (type != null) event.putExtra("type", type);
        // The service is built and started directly instead of being delivered through Firebase.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        // The last entry of getAllNotifications is taken as the one this push produced.
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void pushedMessagesNotifyAndOpenTheirTarget() {
        // Type "3" must open AdminNotification with the message trimmed of its outer spaces and
        // play the raw siren sound.
        Notification admin = push("3", " Road closed at the N1 ");
        Intent opens = shadowOf(admin.contentIntent).getSavedIntent();
        assertEquals(AdminNotification.class.getName(), opens.getComponent().getClassName());
        assertEquals("Road closed at the N1", opens.getStringExtra("message"));
        assertEquals(Uri.parse("android.resource://net.talrolor.panic.button/raw/siren"), admin.sound);

        // Without a type, text of the form "text==URL" splits into the shown text and a view
        // intent for the URL.
        Notification link = push(null, "Fire drill==https://www.app-site.example/drill");
        assertEquals("Fire drill", link.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://www.app-site.example/drill"), shadowOf(link.contentIntent).getSavedIntent().getData());

        // With muteAlerts on, the next notification must carry no sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("muteAlerts", true).commit();
        // Text of the form "text##lat@lng" must open MapActivity with latNotify -25.75 and
        // isStartedByNotification set.
        Notification map = push(null, "Need help##-25.75@28.23");
        Intent atCrime = shadowOf(map.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), atCrime.getComponent().getClassName());
        assertEquals(-25.75, atCrime.getDoubleExtra("latNotify", 0), 1e-9);
        assertTrue(atCrime.getBooleanExtra("isStartedByNotification", false));
        assertNull(map.sound);
        // A second map push must leave the first notification's intent alone, so its latNotify
        // stays -25.75.
        push(null, "Fire##-26.10@28.05");
        assertEquals(-25.75, shadowOf(map.contentIntent).getSavedIntent().getDoubleExtra("latNotify", 0), 1e-9);

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        int shown = shadowOf(manager).size();
        // A push with neither message nor type must show nothing, so the notification count is
        // unchanged.
        push(null, null);
        assertEquals(shown, shadowOf(manager).size());
    }
}
