/*
 * Runs smoke checks on the app's secondary screens and its SMS status receivers. These cover the
 * text screens, the About and privacy web views, sharing, the recordings list and player, and the
 * rate dialog. Each test builds its activity with Robolectric after Device.setUp. It then checks a
 * view's text, the URL a WebView last loaded, or the intents, dialogs and toasts Robolectric
 * recorded.
 */
package net.talrolor.panic.button.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.talrolor.panic.button.Fields;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.WebAppInterface;
import net.talrolor.panic.button.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
    }

    @Test
    public void textScreensShowTheirContent() {
        HowToUse how = Robolectric.buildActivity(HowToUse.class).setup().get();
        ViewGroup content = how.findViewById(android.R.id.content);
        // The how-to text is the first child of the first child of the content frame, so this
        // depends on the layout's nesting.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.how_to_use_text), text.getText().toString());
        AdminNotification admin = Robolectric.buildActivity(AdminNotification.class,
                new Intent(app, AdminNotification.class).putExtra("message", "Road closed at the N1")).setup().get();
        assertEquals("Road closed at the N1", ((TextView) admin.findViewById(R.id.admin_message)).getText().toString());
    }

    @Test
    public void aboutLoadsItsPageWithTheInterfaceAndPrivacyPolicyItsUrl() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        WebView web = about.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
        // The page calls these methods through the interface named "Android"; the test calls them
        // directly, as page script would.
        WebAppInterface bound = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        bound.openWebBrowser("http://www.app-site.example/");
        assertEquals(Uri.parse("http://www.app-site.example/"), shadowOf(about).getNextStartedActivity().getData());
        bound.openShareIntent();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(about.getString(R.string.send_mail), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // A mailto URI is opaque, and getQueryParameter throws on opaque URIs, so the address part
        // is swapped for an http base to read the subject.
        assertEquals("Enquiry from Panic Button User", Uri.parse(mail.getData().toString()
                .replaceFirst("^mailto:[^?]*", "http://x/")).getQueryParameter("subject"));
        try (InputStream page = about.getAssets().open("about.html")) {
            String html = new String(page.readAllBytes(), "UTF-8");
            // Checks that the bundled page really calls both interface methods by that name.
            assertTrue(html.contains("Android.openWebBrowser(") && html.contains("Android.openShareIntent()"));
        }

        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        assertEquals(Constants.PRIVACY_POLICY_URL, shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void spreadTheWordSharesTheAppText() {
        SpreadWordActivity spread = Robolectric.buildActivity(SpreadWordActivity.class).setup().get();
        spread.findViewById(R.id.spread_word_share).performClick();
        Intent chooser = shadowOf(spread).getNextStartedActivity();
        // The share intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audioScreenPlaysTheTappedRecordingOrSaysThereAreNone() throws Exception {
        // Built before the recordings folder exists, so the status reports no recordings.
        AudioActivity empty = Robolectric.buildActivity(AudioActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_recordings), ((TextView) empty.findViewById(R.id.audio_status)).getText().toString());

        // Recordings are listed from this folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory() + "/911Security/");
        folder.mkdirs();
        File recording = new File(folder, "20261216_101500audio.3gpp");
        recording.createNewFile();
        // ShadowMediaPlayer only prepares sources it has media info for; this gives the empty file
        // a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        ListView list = audio.findViewById(R.id.audio_list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Reads the screen's private player to confirm that tapping item 0 started playback.
        MediaPlayer player = Fields.get(audio, "player");
        assertTrue(player.isPlaying());
        assertEquals("Playing 20261216_101500audio.3gpp", ((TextView) audio.findViewById(R.id.audio_status)).getText().toString());
    }

    @Test
    public void rateDialogOpensTheStoreWaitsOrNeverAsksAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Neutral leaves the never-ask flag unset, while negative and positive both set it.
        boolean[] expectedNever = {false, true, true};
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing before each run gives every button a fresh dialog and flag.
            app.getSharedPreferences("apprater", 0).edit().clear().commit();
            new AppRater().showRateDialog(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(buttons[i]).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(expectedNever[i], app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        }
        // The rate link is the first started activity recorded across the three runs: the store
        // page for the app's package.
        assertEquals(Uri.parse("market://details?id=net.talrolor.panic.button"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void smsReceiversReportSentFailedAndDelivered() {
        String[] expected = {"SMS sent", "SMS not sent: no service", "SMS not sent", "SMS delivered", "SMS not delivered"};
        int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
                Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < codes.length; i++) {
            // The first three codes go to the sent receiver and the last two to the delivered
            // receiver.
            Class<?> receiver = i < 3 ? SmsSentReceiver.class : SmsDeliveredReceiver.class;
            // An ordered broadcast with an explicit component delivers codes[i] as the initial
            // result code, which the receiver reads to choose its toast.
            app.sendOrderedBroadcast(new Intent(app, receiver), null, null, null, codes[i], null, null);
            shadowOf(app.getMainLooper()).idle();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
