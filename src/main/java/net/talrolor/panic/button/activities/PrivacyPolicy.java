/*
 * Shows the privacy policy page at Constants.PRIVACY_POLICY_URL in a WebView inside the app.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.util.Constants;

/** The privacy policy page, shown in the app. */
public class PrivacyPolicy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView web = (WebView) findViewById(R.id.web_view);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(Constants.PRIVACY_POLICY_URL);
    }
}
