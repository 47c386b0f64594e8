package net.talrolor.panic.button;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    @Test
    public void opensTheLinkInABrowserAndTheMailDraftInAChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppInterface web = new WebAppInterface(activity);

        web.openWebBrowser("https://www.app-site.example/about");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.app-site.example/about"), view.getData());

        web.openShareIntent();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.send_mail), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Enquiry from Panic Button User", Uri.parse(mail.getData().toString()
                .replaceFirst("^mailto:[^?]*", "http://x/")).getQueryParameter("subject"));
    }
}
