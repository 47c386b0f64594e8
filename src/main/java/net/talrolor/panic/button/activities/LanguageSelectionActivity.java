/*
 * Lets the user pick one of two languages and then moves on to the next screen. The onEnglish and
 * onAfrikaan click handlers write "en" or "za" under the "lang" key of SplashScreen.preferences as
 * soon as a radio button is tapped. onProceed and the back button route to PressButton when the
 * launching intent carries "returnToCall", otherwise to Registration. Only onProceed then applies
 * the stored language through Utility.changeLanguage.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import net.talrolor.panic.button.R;

public class LanguageSelectionActivity extends AppCompatActivity {

    private static final String TAG = LanguageSelectionActivity.class.getName();
    RadioButton radioButtonEng, radioButtonAfrickaan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);
        getSupportActionBar().setTitle(getString(R.string.select_language));
        inItView();
    }

    private void inItView() {
        radioButtonEng = (RadioButton) findViewById(R.id.radioBtn_eng);
        radioButtonAfrickaan = (RadioButton) findViewById(R.id.radioBtn_hin);

        // A missing "lang" reads as "za", so this code checks the English button only when "en"
        // was explicitly saved and otherwise leaves both buttons as the layout sets them.
        if (SplashScreen.preferences.getString("lang", "za").equals("en")) {
            radioButtonEng.setChecked(true);
        }
    }

    public void onProceed(View view) {

        // Only the presence of the "returnToCall" extra decides the destination; its value is
        // never read.
        if (getIntent().hasExtra("returnToCall")) {
            Intent intent = new Intent(LanguageSelectionActivity.this, PressButton.class);
            intent.putExtra("FROM_LANGUAGE", true);
            startActivity(intent);
            finish();
            Log.e(TAG, "onProceed: Press button calls");
        } else {
            startActivity(new Intent(LanguageSelectionActivity.this, Registration.class));
            finish();
        }
        // Reads back the value committed by onEnglish or onAfrikaan, falling back to "za" if the
        // user never tapped either button.
        Utility.changeLanguage(this, SplashScreen.preferences.getString("lang", "za"));
        finish();
    }

    public void onEnglish(View view) {
        // commit writes synchronously, so a following onProceed reads the new value.
        SplashScreen.preferences.edit().putString("lang", "en").commit();
        Log.e(TAG, "onEnglish: ");
    }

    public void onAfrikaan(View view) {
        SplashScreen.preferences.edit().putString("lang", "za").commit();
        Log.e(TAG, "onAfrikaan: ");
    }

    @Override
    public void onBackPressed() {
        // Routes exactly like onProceed but does not call Utility.changeLanguage, so a language
        // tapped before pressing back is saved yet not applied here.
        if (getIntent().hasExtra("returnToCall")) {
            Intent intent = new Intent(LanguageSelectionActivity.this, PressButton.class);
            intent.putExtra("FROM_LANGUAGE", true);
            startActivity(intent);
            finish();
            Log.e(TAG, "onProceed: Press button calls");
        } else {
            startActivity(new Intent(LanguageSelectionActivity.this, Registration.class));
            finish();
        }

        super.onBackPressed();
    }
}
