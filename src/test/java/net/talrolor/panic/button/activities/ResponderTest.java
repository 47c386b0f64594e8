/*
 * Exercises the responder side against the stub backend: login, registration, and location
 * reporting while on duty. The backend's responders map is keyed by contact number, and its
 * responderUpdates list records each location upload in order. openLogin checks that the responder
 * action resolves to the login screen and waits for the company list to load. addResponder seeds
 * an account whose password is hashed by the app's own md5Password, so a password typed at login
 * can match it. The tests then assert on the server's records, recorded dialogs and started
 * intents.
 */
package net.talrolor.panic.button.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.Wait;
import net.talrolor.panic.button.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.device.Device;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
    }

    /** The login screen as the host starts it: by the responder action, companies loaded. */
    private ResponderLoginActivity openLogin() throws Exception {
        Intent intent = new Intent(Constants.ACTION.ACTIVATE_RESPONDER);
        // resolveActivity matches the action against the manifest's intent filters, so this fails
        // if the login screen stops declaring the action.
        assertEquals(ResponderLoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final ResponderLoginActivity login = Robolectric.buildActivity(ResponderLoginActivity.class, intent).setup().get();
        // Companies arrive asynchronously from the backend; the spinner is empty until then.
        Wait.until(() -> ((Spinner) login.findViewById(R.id.responder_company_spinner)).getCount() > 0);
        return login;
    }

    /**
     * put replaces any existing entry with the same contact number.
     */
    private void addResponder(String contact, String password) {
        Map<String, String> responder = new LinkedHashMap<>();
        responder.put("contact_no", contact);
        responder.put("password", ResponderRegistration.md5Password(password));
        responder.put("security_company", "Veld Watch");
        server.responders.put(contact, responder);
    }

    private void logIn(ResponderLoginActivity login, String contact, String password) {
        ((Spinner) login.findViewById(R.id.responder_company_spinner)).setSelection(1);
        // Runs the spinner's selection listener before the fields are typed and the button is
        // pressed.
        shadowOf(login.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.responder_contact_num)).setText(contact);
        ((EditText) login.findViewById(R.id.responder_password)).setText(password);
        login.findViewById(R.id.responder_login_btn).performClick();
    }

    @Test
    public void responderRegisters() throws Exception {
        openLogin().findViewById(R.id.responder_registration_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        final ResponderRegistration screen = Robolectric.buildActivity(ResponderRegistration.class, next).setup().get();
        // Three entries must have loaded before index 2 exists; that index is the company expected
        // in the stored record.
        Wait.until(() -> ((Spinner) screen.findViewById(R.id.responder_reg_company_spinner)).getCount() == 3);
        ((Spinner) screen.findViewById(R.id.responder_reg_company_spinner)).setSelection(2);
        ((EditText) screen.findViewById(R.id.responder_first_name)).setText("Sipho");
        ((EditText) screen.findViewById(R.id.responder_last_name)).setText("Dlamini");
        ((EditText) screen.findViewById(R.id.responder_contact)).setText("0825550000");
        ((EditText) screen.findViewById(R.id.responder_email)).setText("sipho@guard.example");
        ((EditText) screen.findViewById(R.id.responder_reg_password)).setText("s3cret");
        screen.findViewById(R.id.responder_register_btn).performClick();

        Wait.until(() -> server.responders.containsKey("0825550000"));
        Map<String, String> stored = server.responders.get("0825550000");
        assertEquals("Cape Guard", stored.get("security_company"));
        // The server receives a digest rather than the typed password.
        assertEquals("3333f68d413618c6985ea177ad855397", stored.get("password"));
        assertEquals(Device.IMEI, stored.get("imei"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneOpensHome() throws Exception {
        addResponder("0821112222", "right");
        ResponderLoginActivity login = openLogin();
        logIn(login, "0821112222", "wrong");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password or company", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A failed login starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        logIn(login, "0821112222", "right");
        // peekNextStartedActivity does not consume the record, so the following get still returns
        // the home intent.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ResponderHome.class.getName(), home.getComponent().getClassName());
        assertEquals("Veld Watch", home.getStringExtra("COMPANY"));
    }

    @Test
    public void emptyContactOrPasswordShowsTheFieldError() throws Exception {
        ResponderLoginActivity login = openLogin();
        // The required-field errors are set synchronously on the EditText, with no server call.
        logIn(login, "", "x");
        assertEquals("Contact is required!", ((EditText) login.findViewById(R.id.responder_contact_num)).getError());
        logIn(login, "0821112222", "");
        assertEquals("Password is required!", ((EditText) login.findViewById(R.id.responder_password)).getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onDutyFixesFurtherThanFiveMetresAreSentAndLogoutCloses() throws Exception {
        ActivityController<ResponderHome> controller = Robolectric.buildActivity(ResponderHome.class,
                new Intent(app, ResponderHome.class).putExtra("COMPANY", "Veld Watch")).setup();
        ResponderHome home = controller.get();
        // The first fix is always uploaded.
        Device.moveTo(app, -25.7600, 28.2300);
        Wait.until(() -> server.responderUpdates.size() == 1);
        // Moving 0.00001 degrees of latitude is about 1.1 m, under the five-metre threshold, so no
        // upload is expected.
        Device.moveTo(app, -25.76001, 28.2300);
        shadowOf(home.getMainLooper()).idle();
        // A move of 0.001 degrees from the first fix is about 111 m, so this fix is uploaded as
        // the second update.
        Device.moveTo(app, -25.7610, 28.2300);
        Wait.until(() -> server.responderUpdates.size() == 2);
        // The sleep and idle give any stray upload time to land before the count is checked again.
        Thread.sleep(300);
        shadowOf(home.getMainLooper()).idle();
        assertEquals(2, server.responderUpdates.size());
        Map<String, String> update = server.responderUpdates.get(1);
        assertEquals("-25.761", update.get("lat"));
        // The longitude is sent under the key "lang".
        assertEquals("28.23", update.get("lang"));
        assertEquals("Veld Watch", update.get("security_company"));
        assertEquals(Device.IMEI, update.get("imei"));

        home.findViewById(R.id.res_home_logout_btn).performClick();
        assertTrue(home.isFinishing());
        // Runs the remaining lifecycle once logout has finished the activity.
        controller.destroy();
    }

    @Test
    public void anUpdateBeforeAnyFixSendsNothing() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // Clearing both providers' last known fixes means the screen has no location when the
        // update runs.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Robolectric.buildActivity(ResponderHome.class, new Intent(app, ResponderHome.class).putExtra("COMPANY", "Veld Watch")).setup();
        // Calls the static update directly; with no fix it must send nothing, which the sleep and
        // idle give time to show.
        ResponderHome.updateResponder();
        Thread.sleep(300);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(server.responderUpdates.isEmpty());
    }
}
