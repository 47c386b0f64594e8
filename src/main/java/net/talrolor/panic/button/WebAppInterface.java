/*
 * Gives JavaScript in a WebView two methods through @JavascriptInterface: one opens a given link
 * in whatever app handles ACTION_VIEW. The other opens a chooser for an email with a fixed
 * recipient and a subject built from the app title. Both start activities from the context given
 * at construction.
 */
package net.talrolor.panic.button;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    Context mContext;
    private String tag = "WebAppInterface";

    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void openWebBrowser(String link) {
        Log.e(tag, "openWebBrowser:" + link);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openShareIntent() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // With an app title of X, the subject becomes "Enquiry from X User"; each part is
        // URI-encoded and the body is empty.
        String uriText = "mailto:" + Uri.encode("info@studio.example") +
                "?subject=" + Uri.encode(String.format("Enquiry from %s User", mContext.getResources().getString(R.string.app_title))) +
                "&body=" + Uri.encode("");
        Uri uri = Uri.parse(uriText);

        emailIntent.setData(uri);
        mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.send_mail)));
    }

}
