/*
 * Runs the watch screen and the phone's main screen side by side against the stub backend. Tapping
 * the watch button and confirming its dialog starts FindPhoneService; that service's command
 * starts an activity intent, which the test delivers to the phone screen as a new intent. The
 * first round turns the alarm on and the second turns it off. The server's logged stop count ties
 * the rounds together: one from start-up, then two.
 */
package net.talrolor.panic.button;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PressButtonTest;
import net.talrolor.panic.button.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.device.Device;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private Application app;
    private BackendServer server;


    /** Taps the watch's button and confirms its dialog; returns the toggle it asks the phone for. */
    private Intent tapAndConfirm(WearMainActivity watch) {
        // The watch's views are static fields, so the button is reached through the class rather
        // than the instance passed in.
        WearMainActivity.btn.performClick();
        // Idling runs the click's posted work, so the dialog fragment exists before it is looked
        // up by its tag.
        shadowOf(app.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) watch.getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.ok_btn).performClick();
        shadowOf(app.getMainLooper()).idle();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(FindPhoneService.class.getName(), toggle.getComponent().getClassName());
        // The shadow only records the service start, so the service is built and given its command
        // by hand; that command starts the activity intent read next.
        Robolectric.buildService(FindPhoneService.class, toggle).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void watchTogglesThePhonesAlarmAndShowsTheCompany() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
        PressButtonTest.registered(server, app);
        WearMainActivity watch = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        ActivityController<PressButton> phone = Robolectric.buildActivity(PressButton.class).setup();
        // Start-up is done once the watch has the company name and the phone's start-up stop
        // request has been logged once.
        Wait.until(() -> "911 Security".equals(WearMainActivity.companyName) && Logged.count(server, "stop") == 1);
        // These records from start-up are cleared so that tapAndConfirm reads only the intents its
        // own tap causes.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();

        Intent start = tapAndConfirm(watch);
        assertEquals(Color.parseColor("#ff0202"), ((ColorDrawable) WearMainActivity.mainView.getBackground()).getColor());
        assertEquals(R.drawable.button_active, WearMainActivity.btn.getTag());
        assertEquals(Constants.ACTION.WEAR_START_ACTION, start.getAction());
        phone.newIntent(start);
        Wait.until(() -> Logged.count(server, "alert") == 1);

        Intent stop = tapAndConfirm(watch);
        assertEquals(Color.BLACK, ((ColorDrawable) WearMainActivity.mainView.getBackground()).getColor());
        phone.newIntent(stop);
        Wait.until(() -> Logged.count(server, "stop") == 2);

        WearMainActivity.updateNotification(app, "Alarm off");
        // The notification is expected under id 2.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Alarm off", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
