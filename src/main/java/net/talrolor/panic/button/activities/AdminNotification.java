/*
 * Displays the text from the starting intent's "message" extra in a single TextView; if the extra
 * is missing, the view is left empty.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.talrolor.panic.button.R;

/** Shows a message pushed by the administrator (the "message" extra). */
public class AdminNotification extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        ((TextView) findViewById(R.id.admin_message)).setText(getIntent().getStringExtra("message"));
    }
}
