/*
 * Drives the main panic screen against the stub backend and stub device. registered() gives a
 * known user with one SMS contact and a company number, and openMain waits out the start-up
 * requests, then clears what they recorded. Tests press buttons or answer dialogs, then read the
 * shadows: started activities, sent multipart SMS, toasts, dialogs and the server's activations,
 * which sent() filters by action and by the panic and medical flags. Repeats are triggered by
 * moving the main looper clock 10 seconds. Stopped repeats are checked by moving the clock 30
 * seconds and confirming that the counts stay the same.
 */
package net.talrolor.panic.button.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import net.talrolor.panic.button.Fields;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.device.Device;
import stubs.device.UnpaidBillingService;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PressButtonTest {
    /**
     * This is the one contact stored under numbers, and waitForSms checks that each text was sent
     * to it.
     */
    static final String CONTACT = "0820000001";
    private Application app;
    private BackendServer server;
    /**
     * The controller is kept so that a test can drive the screen's lifecycle, as the closing test
     * does.
     */
    private ActivityController<PressButton> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
        // registered is public and static so that WearTest can reuse the same user.
        registered(server, app);
    }

    /** A user who registered before: known to the server, with a contact and a company number. */
    public static void registered(BackendServer server, Application app) {
        // The server knows the user only by IMEI. The name, farm, company number, language and
        // contact live in default preferences, and the alert SMS text shows the stored name and
        // farm.
        Map<String, String> user = new LinkedHashMap<>();
        user.put("user_imei", Device.IMEI);
        server.users.put(Device.IMEI, user);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fname", "Thandi")
                .putString("lname", "Mokoena").putString("farm_name", "Rietvlei")
                .putString("company_number", "0861911911").putString("lang", "en")
                .putStringSet("numbers", Collections.singleton(CONTACT)).commit();
    }

    /** The main screen once its start-up requests (trial check, user lookup, stop request) are done. */
    private PressButton openMain() throws Exception {
        controller = Robolectric.buildActivity(PressButton.class).setup();
        PressButton main = controller.get();
        // Start-up counts as done when the trial check has started an activity and exactly one
        // activation has reached the server. Both records are cleared so each test counts only its
        // own.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null && server.activations.size() == 1);
        shadowOf(app).clearNextStartedActivities();
        server.activations.clear();
        return main;
    }

    /**
     * Collects the latitude of each activation that matches the action and both flags; for
     * example, sent("alert", "1", "1") finds medical alerts. Iteration holds the list's lock
     * because background requests may add to the list meanwhile.
     */
    private List<String> sent(String action, String panic, String medical) {
        List<String> found = new ArrayList<>();
        synchronized (server.activations) {
            for (Map<String, String> a : server.activations) {
                if (a.get("action").equals(action) && a.get("isPanic").equals(panic)
                        && a.get("is_medical_emergency").equals(medical)) found.add(a.get("latitude"));
            }
        }
        return found;
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Waits until the last multipart SMS, with its parts joined, contains part, then checks that
     * it went to the contact. Clearing it afterwards stops the next wait from matching the same
     * message.
     */
    private static String waitForSms(String part) throws Exception {
        Wait.until(() -> sms().getLastSentMultipartTextMessageParams() != null
                && String.join("", sms().getLastSentMultipartTextMessageParams().getParts()).contains(part));
        String text = String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
        assertEquals(CONTACT, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        sms().clearLastSentMultipartTextMessageParams();
        return text;
    }

    /** Presses a button of the dialog on top; its listener runs from the main looper. */
    private void answer(int button) {
        // The button is taken from the latest dialog, and idle(0) runs the listener's posted work
        // without moving the clock.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the looper clock by millis and runs everything that is then due, which
        // fires the 10-second repeats without real waiting.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void panicAlertCallsTextsTheLinkSendsEveryTenSecondsAndCancels() throws Exception {
        PressButton main = openMain();
        main.findViewById(R.id.active_panic_img).performClick();
        assertEquals("Do you really want to send alert?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        // Confirming dials the company number first, then texts the contact a position link that
        // carries the device IMEI.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0861911911", call.getDataString());
        String alert = waitForSms(BackendServer.BASE + "position?imei=" + Device.IMEI);
        assertTrue(alert.startsWith("EMERGENCY: Thandi Mokoena needs help at Rietvlei."));
        // The first alert goes out with the device's latitude; 10 more clock seconds bring the
        // second.
        Wait.until(() -> sent("alert", "1", "0").size() == 1);
        assertEquals(String.valueOf(Device.LATITUDE), sent("alert", "1", "0").get(0));
        idle(10000);
        Wait.until(() -> sent("alert", "1", "0").size() == 2);

        main.findViewById(R.id.deactive_panic_img).performClick();
        assertEquals(app.getString(R.string.panic_alert_stop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thandi Mokoena is safe now. Please ignore the earlier panic alert.", waitForSms("safe now"));
        Wait.until(() -> sent("stop", "1", "0").size() == 1);
        // Thirty clock seconds would hold three more sends if the repeat were still running. The
        // real sleep gives any late background request time to land before the count.
        idle(30000);
        Thread.sleep(300);
        assertEquals(2, sent("alert", "1", "0").size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.active_panic_img).getVisibility());
    }

    @Test
    public void medicalAlertStartsAndStops() throws Exception {
        PressButton main = openMain();
        // alertEmergency is called directly with a null view, as its click handler would be; one
        // medical send is awaited after the clock moves 10 seconds.
        main.alertEmergency(null);
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emergency_button_active).getVisibility());
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        idle(10000);
        Wait.until(() -> sent("alert", "1", "1").size() == 1);

        // A second call while the alert is active asks to stop instead of starting again.
        main.alertEmergency(null);
        assertEquals(app.getString(R.string.medical_emergency_alert_stop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.emergency_button_active).getVisibility());
        Wait.until(() -> sent("stop", "1", "1").size() == 1);
        assertEquals("Thandi Mokoena is safe now. Please ignore the earlier panic alert.", waitForSms("safe now"));
        // Stopping returns the root background to black.
        assertEquals(app.getColor(R.color.black), ((ColorDrawable) main.findViewById(R.id.root_layout).getBackground()).getColor());
        idle(30000);
        Thread.sleep(300);
        assertEquals(1, sent("alert", "1", "1").size());
    }

    @Test
    public void closingTheScreenDuringAPanicEndsItsSends() throws Exception {
        PressButton main = openMain();
        main.findViewById(R.id.active_panic_img).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> sent("alert", "1", "0").size() == 1);
        // Destroying the screen must end the repeat, so 30 clock seconds later the count is still
        // 1.
        controller.pause().stop().destroy();
        idle(30000);
        Thread.sleep(300);
        assertEquals(1, sent("alert", "1", "0").size());
    }

    @Test
    public void withTheServerDownPoliceAsksToTryAgainAndAlertsSayTheyWereNotSent() throws Exception {
        PressButton main = openMain();
        main.findViewById(R.id.local_police_img_btn).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog stations = ShadowAlertDialog.getLatestAlertDialog();
        // The server is stopped after the station list has loaded. Picking a station then fails
        // and shows the try-again toast, the list stays open, and a fresh search fails the same
        // way.
        BackendServer.stop();
        shadowOf(stations).clickOnItem(0);
        Wait.until(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stations.isShowing());
        ShadowToast.reset();
        main.findViewById(R.id.local_police_img_btn).performClick();
        Wait.until(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.active_panic_img).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the server down, the text carries a place link with zero coordinates instead of the
        // server position link.
        assertEquals("EMERGENCY: Thandi Mokoena needs help at Rietvlei. Follow my location:\n"
                + " https://www.google.co.in/maps/place/0.0000,0.0000", waitForSms("0.0000"));
        // Failed sends are reported by toast, with separate messages for panic and medical alerts.
        Wait.until(() -> ShadowToast.showedToast("Panic alert not sent to the server."));
        main.alertEmergency(null);
        idle(10000);
        Wait.until(() -> ShadowToast.showedToast("Medical alert not sent to the server."));
    }

    @Test
    public void medicalAlertWithLocationOffTextsFixedCoordinates() throws Exception {
        PressButton main = openMain();
        LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);
        // With both the GPS and network providers off, the medical text carries the same zero
        // coordinates.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.alertEmergency(null);
        idle(0);
        assertEquals("EMERGENCY: Thandi Mokoena needs help at Rietvlei. Follow my location:\n"
                + " https://www.google.co.in/maps/place/0.0000,0.0000", waitForSms("0.0000"));
    }

    @Test
    public void followMeSendsEveryTenSecondsUntilTurnedOff() throws Exception {
        PressButton main = openMain();
        main.findViewById(R.id.iv_follow_me).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.follow_active, shadowOf(((ImageView) main.findViewById(R.id.iv_follow_me)).getDrawable()).getCreatedFromResId());
        idle(10000);
        // Flags 0 and 0 mark follow-me alerts, which are neither panic nor medical.
        Wait.until(() -> sent("alert", "0", "0").size() == 1);
        idle(10000);
        Wait.until(() -> sent("alert", "0", "0").size() == 2);

        // A second tap stops follow-me without a dialog, and the stop carries the alert type
        // "follow me".
        main.findViewById(R.id.iv_follow_me).performClick();
        Wait.until(() -> sent("stop", "0", "0").size() == 1);
        assertEquals("follow me", server.activations.get(server.activations.size() - 1).get("alert_type"));
        idle(30000);
        Thread.sleep(300);
        assertEquals(2, sent("alert", "0", "0").size());
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        PressButton main = openMain();
        ImageView record = main.findViewById(R.id.audioRecordingBtn);
        record.performClick();
        assertEquals("Start recording...", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record_active, shadowOf(record.getDrawable()).getCreatedFromResId());
        // outputFile is read from the screen's private field; its folder and file name are checked
        // while recording runs.
        String file = Fields.get(main, "outputFile");
        assertTrue(file.endsWith("audio.3gpp") && file.contains("/911Security/"));
        record.performClick();
        assertEquals("Stop recording...", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record_inactive, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void policeSearchDialsTheChosenStationAndMedicalAndFireDialTheirNumbers() throws Exception {
        PressButton main = openMain();
        main.findViewById(R.id.local_police_img_btn).performClick();
        // The station search answers in the background, so the test waits until the dialog's list
        // holds both stub stations.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        AlertDialog stations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Brooklyn Police Station", stations.getListView().getAdapter().getItem(0));
        shadowOf(stations).clickOnItem(0);
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number keeps its spaces, encoded as %20 in the Uri, so they are decoded
        // before comparing.
        assertEquals("tel:012 366 1700", dial.getData().toString().replace("%20", " "));

        // Medical and fire are both expected to dial one and the same number.
        main.findViewById(R.id.medical_img_btn).performClick();
        assertEquals("tel:10177", shadowOf(app).getNextStartedActivity().getDataString());
        main.findViewById(R.id.fire_img_btn).performClick();
        assertEquals("tel:10177", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatsAppShareAndRate() throws Exception {
        PressButton main = openMain();
        // The message intent is addressed to a single app package and carries the share text as
        // EXTRA_TEXT.
        main.findViewById(R.id.whatsappMsgBtn).performClick();
        Intent whatsapp = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(app.getString(R.string.whats_app_text_share), whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.shareAppBtn).performClick();
        assertEquals(app.getString(R.string.share_app_text), shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.rateAppBtn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsMenuOpensEachScreenAndOnlyWhileNoAlertIsActive() throws Exception {
        PressButton main = openMain();
        // items and screens are parallel arrays, so each menu item must start the screen at the
        // same index.
        int[] items = {R.id.how_to, R.id.about, R.id.policy, R.id.update_profile, R.id.change_language};
        Class<?>[] screens = {HowToUse.class, About.class, PrivacyPolicy.class, Registration.class, LanguageSelectionActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.settingsBtn).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // At least one of these items also finishes the main screen.
        assertTrue(main.isFinishing());
        main.findViewById(R.id.settingsBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // With no recording made, playing audio only shows a toast.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.play_audio));
        assertEquals("No audio file available !", ShadowToast.getTextOfLatestToast());

        // Resetting the latest menu to null lets the last check prove that no menu opens while a
        // medical alert is active.
        ShadowPopupMenu.setLatestPopupMenu(null);
        main.alertEmergency(null);
        main.findViewById(R.id.settingsBtn).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void panelsSlideWhenTheirHeadersAreTapped() throws Exception {
        PressButton main = openMain();
        View nonEmergency = main.findViewById(R.id.frame_non_emergency), spread = main.findViewById(R.id.frame_spread_word);
        // footerHeight comes from the screen's private field and is the expected Y of a
        // pushed-down panel; after each header tap, one clock second lets the slide finish.
        float footer = Fields.get(main, "footerHeight");
        main.findViewById(R.id.emergency_layout_header).performClick();
        idle(1000);
        assertEquals(footer, nonEmergency.getY(), 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_non_emergency_arrow).getVisibility());

        main.findViewById(R.id.non_emergency_header).performClick();
        idle(1000);
        assertEquals(main.findViewById(R.id.emergency_layout_header).getHeight(), nonEmergency.getY(), 1);
        assertEquals(footer, spread.getY(), 1);

        // Opening the last panel stacks the others at the top: non-emergency sits at 0,
        // spread-word sits just below its header, and the emergency header is hidden.
        main.findViewById(R.id.spread_word_header).performClick();
        idle(1000);
        assertEquals(0, nonEmergency.getY(), 1);
        assertEquals(main.findViewById(R.id.non_emergency_header).getHeight(), spread.getY(), 1);
        assertEquals(View.GONE, main.findViewById(R.id.emergency_layout_header).getVisibility());
    }

    @Test
    public void trialCheckOpensThePurchaseScreenWhichStaysUnpaid() throws Exception {
        // A fresh main screen's trial check opens the purchase screen. With the default unpaid
        // store, that screen shows the price, buying fails, nothing is stored as purchased and no
        // payment reaches the server.
        Robolectric.buildActivity(PressButton.class).setup();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), purchase.getComponent().getClassName());

        InAppActivity screen = Robolectric.buildActivity(InAppActivity.class, purchase).setup().get();
        idle(0);
        assertEquals("Monthly subscription: R 29.99", ((android.widget.TextView) screen.findViewById(R.id.in_app_status)).getText().toString());
        screen.findViewById(R.id.in_app_buy).performClick();
        assertEquals(app.getString(R.string.purchase_not_completed), ((android.widget.TextView) screen.findViewById(R.id.in_app_status)).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPurchased", false));
        assertTrue(server.payments.isEmpty());
    }

    /** Test code only: a store that reports an active subscription. */
    static class PaidBillingService extends UnpaidBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // This adds one purchase record to the list the unpaid store returns; its orderId is
            // what the server payment is expected to carry.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(
                    "{\"orderId\":\"GPA.1234\",\"productId\":\"monthlySubscription\",\"purchaseTime\":1765900000000}");
            return answer;
        }
    }

    @Test
    public void buyOpensThePurchaseScreenAndAPaidSubscriptionIsStoredAndSent() throws Exception {
        // Setup is redone with the paid store, so the user must be registered again on the new
        // server object.
        server = Device.setUp(app, new PaidBillingService());
        registered(server, app);
        PressButton main = openMain();
        main.buy_click(null);
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
        // The done status and the stored flag are checked right after setup, and only the payment
        // upload is awaited.
        assertEquals(app.getString(R.string.purchase_done), ((android.widget.TextView) screen.findViewById(R.id.in_app_status)).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPurchased", false));
        Wait.until(() -> server.payments.size() == 1);
        assertEquals("GPA.1234", server.payments.get(0).get("order_id"));
        assertEquals("911 Security", server.payments.get(0).get("security_company"));
    }
}
