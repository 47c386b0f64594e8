/*
 * Robolectric tests of the headset and background-service paths: a headset hook press, the audio
 * output dialog, headset detection by ForegroundService, its notification, restart at boot, and
 * shake detection by ShakeService. Each test drives the app through intents, sensor events or
 * shadowed system services, then reads the result back from Robolectric's queues of started
 * activities and services, its dialog and notification shadows, and the backend server. idle
 * advances the main looper for app-side work, and Wait.until polls for effects recorded on the
 * server. Several checks read static fields of ForegroundService and PressButton, which pass state
 * between the app's components.
 */
package net.talrolor.panic.button.headjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioDeviceInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import net.talrolor.panic.button.Logged;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.Wait;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PressButtonTest;
import net.talrolor.panic.button.util.Constants;
import net.talrolor.panic.button.wear.ShakeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import stubs.device.Device;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HeadsetAndServicesTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
        PressButtonTest.registered(server, app);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due; idle(0)
        // runs only what is already due, such as posted messages and queued broadcasts.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    private ServiceController<ForegroundService> startForeground() {
        // create then startCommand(0, 1) means no flags and start id 1; tests that chain more
        // startCommand calls use ids 2 and 3 for later starts of the same running service.
        return Robolectric.buildService(ForegroundService.class,
                new Intent(Constants.ACTION.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
    }

    @Test
    public void headsetHookStartsThePanicAlert() throws Exception {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The receiver is called directly, so no broadcast or intent filter is involved.
        new RemoteControlReciever().onReceive(app, press);
        // 100 ms lets a posted or delayed launch run before the started-activity queue is read.
        idle(100);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), main.getComponent().getClassName());
        assertTrue(ForegroundService.isStartedByHeadjack);

        // The receiver path sets the static flag, and setting up PressButton with that intent is
        // expected to clear it.
        Robolectric.buildActivity(PressButton.class, main).setup();
        idle(0);
        assertFalse(ForegroundService.isStartedByHeadjack);
        Wait.until(() -> Logged.count(server, "alert") == 1);
        Intent call;
        // Other activities may be started before the call, so the queue is drained until an
        // ACTION_CALL appears; if none does, call ends up null and getDataString throws.
        do {
            call = shadowOf(app).getNextStartedActivity();
        } while (call != null && !Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:0861911911", call.getDataString());
    }

    @Test
    public void audioOutputDialogTurnsTheHeadsetNotificationOnOrOff() {
        startForeground();
        // Positive first, then negative, so the second round also checks that a refusal overwrites
        // the true stored by the first.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Cleared each round so getNextStartedService below returns the service this click
            // started, not one left from an earlier round.
            shadowOf(app).clearStartedServices();
            Robolectric.buildActivity(SelectAudioOutput.class, new Intent(app, SelectAudioOutput.class)
                    .putExtra("headsetName", "DCS")).setup();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(button).performClick();
            idle(0);
            boolean yes = button == DialogInterface.BUTTON_POSITIVE;
            // The default is the opposite of the expected value, so this passes only if the click
            // actually wrote isKey.
            assertEquals(yes, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isKey", !yes));
            assertEquals(yes ? Constants.ACTION.STARTNOTIFICATION_ACTION : Constants.ACTION.STOPFOREGROUND_ACTION,
                    shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test
    public void aHeadsetOpensOneChooserHoweverOftenTheServiceStartedAndNoneOnceItStopped() {
        // The running service gets two start commands (ids 1 and 2) before a headset appears, and
        // one chooser is still expected.
        ServiceController<ForegroundService> service = startForeground().startCommand(0, 2);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Drops the activities queued so far, so only launches caused by the headset are counted.
        shadowOf(app).clearNextStartedActivities();
        // audioManager is static on ForegroundService, and true notifies the registered device
        // callbacks as a plug-in would.
        shadowOf(ForegroundService.audioManager).addOutputDevice(headset, true);
        idle(0);
        assertEquals(SelectAudioOutput.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        service.destroy();
        // Removed without notifying, so only the re-add below can fire callbacks, and after
        // destroy it must start nothing.
        shadowOf(ForegroundService.audioManager).removeOutputDevice(headset, false);
        shadowOf(ForegroundService.audioManager).addOutputDevice(headset, true);
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void foregroundNotificationStopsTheServiceFromItsAction() throws Exception {
        ServiceController<ForegroundService> service = startForeground();
        // withIntent replaces the intent that the next startCommand delivers; id 2 is a second
        // start of the running service.
        service.withIntent(new Intent(Constants.ACTION.STARTNOTIFICATION_ACTION)).startCommand(0, 2);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop Service", notification.actions[0].title);

        // Unwraps the action's PendingIntent to the intent it would send, then delivers that
        // intent to the service as start 3.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void rebootRestartsTheService() {
        // idle(0) lets the queued broadcast reach the receivers registered for it, which are
        // expected to start ForegroundService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, started.getAction());
    }

    @Test
    public void shakeOpensTheCountdownInFrontOrOnReturnAndItSendsTheAlert() throws Exception {
        ActivityController<PressButton> main = Robolectric.buildActivity(PressButton.class).setup();
        Wait.until(() -> server.activations.size() == 1);
        Robolectric.buildService(ShakeService.class).create().startCommand(0, 1);
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Both readings share z = 9.8 and differ only in x and y (9, 9 against 25, 20), so the
        // assertions place ShakeService's trigger between them.
        SensorEvent still = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{9f, 9f, 9.8f}).build();
        SensorEvent shaken = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{25f, 20f, 9.8f}).build();

        shadowOf(sensors).sendSensorEventToListeners(still);
        assertFalse(PressButton.isShakeDialogRunning);
        shadowOf(sensors).sendSensorEventToListeners(shaken);
        assertTrue(PressButton.isShakeDialogRunning);
        Dialog countdown = ShadowDialog.getLatestDialog();
        // The stop view must close the countdown and clear the running flag together.
        countdown.findViewById(R.id.tv_stop).performClick();
        assertFalse(countdown.isShowing() || PressButton.isShakeDialogRunning);

        // While paused, a shake is expected to set showTimerDialogBool and bring PressButton to
        // the front rather than show the dialog at once.
        main.pause();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(shaken);
        assertTrue(PressButton.showTimerDialogBool);
        assertEquals(PressButton.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.resume();
        assertTrue(PressButton.isShakeDialogRunning && ShadowDialog.getLatestDialog().isShowing());
        // Advances 21 s, which the test expects to outlast the countdown, so the alert reaches the
        // server.
        idle(21000);
        Wait.until(() -> Logged.count(server, "alert") == 1);
    }
}
