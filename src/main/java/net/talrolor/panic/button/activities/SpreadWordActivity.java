/*
 * Shows a screen with one share button. A tap sends the share_app_text string as plain text
 * through the system chooser, titled with spread_the_word, and the user picks which app carries
 * it.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.talrolor.panic.button.R;

/** Asks the user to tell others about the app, and shares share_app_text. */
public class SpreadWordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread_word);
        findViewById(R.id.spread_word_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
                // createChooser makes the system ask for a target every time instead of going
                // straight to a remembered default app.
                startActivity(Intent.createChooser(share, getString(R.string.spread_the_word)));
            }
        });
    }
}
