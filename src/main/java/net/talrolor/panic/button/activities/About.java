/*
 * Shows the bundled about.html in a WebView with JavaScript enabled, and exposes a WebAppInterface
 * as the script object "Android" so the page's links can call into the app.
 */
package net.talrolor.panic.button.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.WebAppInterface;

/** The about page from assets; its links call WebAppInterface, bound as "Android". */
public class About extends AppCompatActivity {
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView web = (WebView) findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so the page can use it as soon as it loads; the
        // name must match the one the page's script uses.
        web.addJavascriptInterface(new WebAppInterface(this), "Android");
        web.loadUrl("file:///android_asset/about.html");
    }
}
