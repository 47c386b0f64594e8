/*
 * Shows the how-to-use screen: on creation it only sets the activity_how_to_use layout, with no
 * state of its own.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.talrolor.panic.button.R;

/** How to use the app, as text. */
public class HowToUse extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
    }
}
