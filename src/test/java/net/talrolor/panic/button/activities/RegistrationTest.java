/*
 * Drives the registration screen under Robolectric against a stub device and stub backend. Before
 * each test, Device.setUp supplies the server and the language preference is set to English. Each
 * test opens the screen, types into fields by view id and presses save. The open helper waits for
 * the screen's asynchronous prefill and its opening alert, then dismisses that alert. The submit
 * helper clears recorded dialogs before clicking, so the message it reads belongs to that click.
 * The tests cover validation order, language switching, state kept across recreation, location
 * capture, contact picking, failed and successful uploads, the SMS sent to a new contact and the
 * prefill on the next visit.
 */
package net.talrolor.panic.button.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import stubs.device.Device;
import stubs.server.BackendServer;

/**
 * Native graphics mode gives decoded bitmaps real pixel dimensions, which the uploaded-photo check
 * compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
    /**
     * Replaced before every test, so preference edits and started-activity records from one test
     * do not carry into the next.
     */
    private Application app;
    /**
     * Stub backend returned by Device.setUp; its users map, keyed by the device IMEI, holds
     * whatever the registration upload sent.
     */
    private BackendServer server;

    /** The phone's contacts: one person, whose number the picker hands back. */
    public static class Phones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection and selection and always returns one row, so any lookup the
         * screen makes resolves to that single contact; the stored number contains spaces, and the
         * test expects them stripped.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME});
            cursor.addRow(new Object[]{"082 555 0101", "Lerato"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are no-ops: insert returns null and delete and update report zero rows, as the
         * tests only read from this provider.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Device.setUp(app);
        // The file name is the package name plus "_preferences", the default shared-preferences
        // file; commit writes synchronously, so the screen sees the language before it is built.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("lang", "en").commit();
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs tasks that fall due in that window; idle(0)
        // runs only tasks already due, such as spinner selection callbacks.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Registration open() throws Exception {
        // setup() drives the activity to resumed; the wait then covers the prefill that fills the
        // emergency number and the alert shown on entry, which is dismissed so the form is left
        // without an open dialog.
        final Registration screen = Robolectric.buildActivity(Registration.class).setup().get();
        Wait.until(() -> ((EditText) screen.findViewById(R.id.emergency_number)).length() > 0
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return screen;
    }

    private static void type(Registration screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Returns the message of the dialog raised by this click, or null if none appeared; resetting
     * first stops an earlier dialog from being read as this click's result.
     */
    private static String submit(Registration screen) {
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btn_save_details).performClick();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Fills every field the validation checks, in the same order, then takes the location from GPS
     * so the form can pass the final location check.
     */
    private void fillValidForm(Registration screen) {
        type(screen, R.id.firstName, "Thandi");
        type(screen, R.id.lastName, "Mokoena");
        type(screen, R.id.email, "thandi@farm.example");
        type(screen, R.id.confirm_email, "thandi@farm.example");
        type(screen, R.id.mobile, "0821234567");
        type(screen, R.id.farm_name, "Rietvlei");
        type(screen, R.id.nearest_town, "Pretoria");
        ((Spinner) screen.findViewById(R.id.spinnerProvince)).setSelection(3);
        type(screen, R.id.contact1, "0820000001");
        // Lets the spinner's selection listener run before the GPS click.
        idle(0);
        screen.findViewById(R.id.ll_location_bygps).performClick();
    }

    @Test
    public void chosenLanguageIsApplied() throws Exception {
        // Clearing removes the language written in setUp, so the splash screen starts with no
        // language chosen.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Lets the splash screen's delayed start fire; the intent it recorded is then used to open
        // the language chooser.
        idle(1500);
        Intent language = shadowOf(app).getNextStartedActivity();
        LanguageSelectionActivity choose = Robolectric.buildActivity(LanguageSelectionActivity.class, language).setup().get();
        choose.onAfrikaan(null);
        choose.onProceed(null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Registration.class.getName(), next.getComponent().getClassName());
        // Built from the intent the chooser started, and the Afrikaans labels show that the choice
        // has already taken effect.
        Registration afrikaans = Robolectric.buildActivity(Registration.class, next).setup().get();
        assertEquals("Kies Landstreek*", ((Spinner) afrikaans.findViewById(R.id.spinnerProvince)).getItemAtPosition(0));
        assertEquals("Voornaam", ((EditText) afrikaans.findViewById(R.id.firstName)).getHint().toString());

        // With the returnToCall extra, proceeding opens PressButton instead of Registration.
        choose = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent(app, LanguageSelectionActivity.class).putExtra("returnToCall", "return")).setup().get();
        choose.onEnglish(null);
        choose.onProceed(null);
        assertEquals(PressButton.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Built with no intent extras, so the English labels show that the choice is stored rather
        // than passed along.
        Registration english = Robolectric.buildActivity(Registration.class).setup().get();
        assertEquals("Choose Region*", ((Spinner) english.findViewById(R.id.spinnerProvince)).getItemAtPosition(0));
    }

    @Test
    public void validationReportsTheFirstMissingOrWrongFieldInOrder() throws Exception {
        Registration screen = open();
        // Each row holds a field, a value to type and the message expected before that value is
        // typed, so each message reflects the form as earlier rows left it. For example, once
        // "thandi@" is typed the next submit reports "Email not valid !", and the mobile value
        // "000" is rejected as incorrect while the ten-digit number passes.
        Object[][] steps = {
                {R.id.firstName, "Thandi", "First name required !"},
                {R.id.lastName, "Mokoena", "Surname required !"},
                {R.id.email, "thandi@", "Email required !"},
                {R.id.email, "thandi@farm.example", "Email not valid !"},
                {R.id.confirm_email, "thandi", "Confirm email !"},
                {R.id.confirm_email, "other@farm.example", "Email not valid !"},
                {R.id.confirm_email, "thandi@farm.example", "Confirm email not matched !"},
                {R.id.mobile, "000", "Mobile number required !"},
                {R.id.mobile, "0821234567", "Please enter correct Mobile number required !"},
                {R.id.farm_name, "Rietvlei", "Farm name required !"},
                {R.id.nearest_town, "Pretoria", "Nearest Town required !"},
        };
        for (Object[] step : steps) {
            assertEquals(step[2], submit(screen));
            type(screen, (Integer) step[0], (String) step[1]);
        }
        // All text fields are now valid, but the spinner is still on its prompt.
        assertEquals("Please select a region !", submit(screen));
        ((Spinner) screen.findViewById(R.id.spinnerProvince)).setSelection(3);
        idle(0);
        assertEquals("First contact is required !", submit(screen));
        type(screen, R.id.contact1, "0820000001");
        // Location is checked last and is still unset, because neither GPS nor the map was used.
        assertEquals("Please Select Location", submit(screen));
    }

    @Test
    public void typedFieldsSurviveRecreation() {
        ActivityController<Registration> controller = Robolectric.buildActivity(Registration.class).setup();
        type(controller.get(), R.id.farm_name, "Rietvlei");
        // recreate() destroys the activity and builds a new one, so controller.get() returns the
        // new instance, whose text must come back from saved state.
        controller.recreate();
        assertEquals("Rietvlei", ((EditText) controller.get().findViewById(R.id.farm_name)).getText().toString());
    }

    @Test
    public void aFailedUploadSaysSoAndKeepsTheForm() throws Exception {
        Registration screen = open();
        fillValidForm(screen);
        // With the backend stopped, the upload fails; the toast arrives asynchronously, hence the
        // wait.
        BackendServer.stop();
        screen.findViewById(R.id.btn_save_details).performClick();
        Wait.until(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open and keeps its typed values, so the user can retry without
        // retyping.
        assertFalse(screen.isFinishing());
        assertEquals("Thandi", ((EditText) screen.findViewById(R.id.firstName)).getText().toString());
    }

    @Test
    public void homeLocationComesFromGpsOrAMapTap() throws Exception {
        Registration screen = open();
        // The GPS option copies the stub device's latitude into the private lat_ field, which is
        // read reflectively.
        screen.findViewById(R.id.ll_location_bygps).performClick();
        assertEquals(String.valueOf(Device.LATITUDE), Fields.get(screen, "lat_"));
        assertEquals("Location Update !", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.ll_location_bymap).performClick();
        GoogleMap map = Fields.get(screen, "map");
        // Takes the listener the screen registered on its map and calls it directly to simulate a
        // tap.
        GoogleMap.OnMapClickListener tap = Fields.get(map, "mapClickListener");
        tap.onMapClick(new LatLng(-25.80, 28.30));
        android.app.Dialog dialog = Fields.get(screen, "dialog");
        // The tap raises a confirmation dialog; only pressing ok commits the coordinates.
        dialog.findViewById(R.id.ok).performClick();
        // The fields hold the double's string form, so -25.80 becomes "-25.8" and 28.30 becomes
        // "28.3".
        assertEquals("-25.8", Fields.get(screen, "lat_"));
        assertEquals("28.3", Fields.get(screen, "log_"));
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("map_text", false));
    }

    @Test
    public void contactsArePickedExtraRowsAddedAndPrefilledWithoutAPhoto() throws Exception {
        // Registers the fake provider under the contacts authority, so the screen's lookup of the
        // picked uri reaches it.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
        Registration screen = open();
        screen.findViewById(R.id.add_cont2).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds back a phone uri with id 1; the provider ignores the id and returns its single
        // row.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // The spaces in the provider's number are removed before it is put in the field.
        assertEquals("0825550101", ((EditText) screen.findViewById(R.id.contact2)).getText().toString());

        screen.addMoreContacts(null);
        // Refused while contacts 3 to 5 are empty.
        assertEquals("Please provide the contact in above fields before accessing more!", ShadowToast.getTextOfLatestToast());
        for (int field : new int[]{R.id.contact3, R.id.contact4, R.id.contact5}) type(screen, field, "0821110000");
        screen.addMoreContacts(null);
        // Filling contacts 3 to 5 is enough to reveal the first extra row, even though contact 1
        // is still empty.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.other_layout1).getVisibility());
        screen.addMoreContacts(null);
        // A second call with the first extra row empty sets an error on it instead of opening
        // another row.
        assertEquals("Please provide the number to add more", ((EditText) screen.findViewById(R.id.other_contact1)).getError());
        type(screen, R.id.other_contact1, "0829990000");
        screen.addMoreContacts(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.other_layout2).getVisibility());
        // The second extra row is labelled as the seventh contact, after the five fixed fields and
        // the first extra row.
        assertEquals("Contact #7 number", ((EditText) screen.findViewById(R.id.other_contact2)).getHint().toString());

        type(screen, R.id.other_contact2, "0829990001");
        fillValidForm(screen);
        ((CheckBox) screen.findViewById(R.id.share_my_location)).setChecked(false);
        screen.findViewById(R.id.btn_save_details).performClick();
        // The upload and the screen closing happen asynchronously, so the test waits for both.
        Wait.until(() -> server.users.containsKey(Device.IMEI) && screen.isFinishing());
        assertEquals("0", server.users.get(Device.IMEI).get("share_my_location"));
        // A fresh screen prefills from the saved registration, rebuilding both extra rows with
        // their labels.
        final Registration profile = Robolectric.buildActivity(Registration.class).setup().get();
        Wait.until(() -> ((EditText) profile.findViewById(R.id.firstName)).length() > 0);
        assertEquals("0829990001", ((EditText) profile.findViewById(R.id.other_contact2)).getText().toString());
        assertEquals("Contact #6 number", ((EditText) profile.findViewById(R.id.other_contact1)).getHint().toString());
        assertEquals("Contact #7 number", ((EditText) profile.findViewById(R.id.other_contact2)).getHint().toString());
    }

    @Test
    public void registrationUploadsWithThePhotoTextsNewContactsAndPrefillsNextTime() throws Exception {
        final Registration screen = open();
        // Starts the capture; Photos.pickAndCrop then answers the pick and crop steps, and the
        // private photoTaken flag turns true once the cropped image is held.
        screen.captureImage(null);
        Photos.pickAndCrop(screen);
        Wait.until(() -> (Boolean) Fields.get(screen, "photoTaken"));
        fillValidForm(screen);
        // Write storage is denied before saving, and the upload below still succeeds with the
        // photo.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_save_details).performClick();

        Wait.until(() -> server.users.containsKey(Device.IMEI) && screen.isFinishing());
        Map<String, String> user = server.users.get(Device.IMEI);
        assertEquals("Thandi", user.get("user_fname"));
        assertEquals("Gauteng", user.get("user_province"));
        assertEquals(String.valueOf(Device.LATITUDE), user.get("home_latitude"));
        assertEquals("911 Security", user.get("security_company_name"));
        // user_photo holds a URL on the stub server; decoding it and finding equal width and
        // height shows the uploaded image is square.
        try (InputStream photo = new URL(user.get("user_photo")).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(photo);
            assertEquals(uploaded.getWidth(), uploaded.getHeight());
        }
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), main.getComponent().getClassName());
        // The main screen is told it was reached from registration through this extra.
        assertTrue(main.getBooleanExtra("FROM_REGISTRATION", false));
        // The SMS to the new contact is sent after the upload returns, so the test waits for the
        // SMS manager to record it.
        Wait.until(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        assertEquals("0820000001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The text may be split into parts, so the parts are joined before comparing.
        assertEquals("Thandi Mokoena (Rietvlei) added you as an emergency contact in Panic Button.",
                String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));

        // A second visit reads the stored profile back: the email, the province spinner position
        // and a saved latitude.
        final Registration again = Robolectric.buildActivity(Registration.class).setup().get();
        Wait.until(() -> ((EditText) again.findViewById(R.id.firstName)).length() > 0);
        assertEquals("thandi@farm.example", ((TextView) again.findViewById(R.id.email)).getText().toString());
        assertEquals("Gauteng", ((Spinner) again.findViewById(R.id.spinnerProvince)).getSelectedItem());
        assertNotNull(Fields.get(again, "lat_"));
    }
}
