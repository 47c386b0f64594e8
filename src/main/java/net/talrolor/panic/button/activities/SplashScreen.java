/*
 * Starts the app by applying the saved language at once. After a 1.5 second pause it opens the
 * language screen on the first run and the main screen on every later one. The preferences are
 * kept in a public static field that this screen fills.
 */
package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import net.talrolor.panic.button.R;

/**
 * The launcher. Owns the app's shared preferences; on the first run it opens the language screen,
 * afterwards the main screen.
 */
public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the next screen opens.
     */
    private static final long SPLASH_TIME = 1500;
    public static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When no language has been stored yet, "za" is used.
        Utility.changeLanguage(this, preferences.getString("lang", "za"));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean firstRun = preferences.getBoolean("first_run", true);
                // commit writes synchronously, so the flag is already false on disk before the
                // next screen starts, and later launches skip the language screen.
                preferences.edit().putBoolean("first_run", false).commit();
                startActivity(new Intent(SplashScreen.this, firstRun ? LanguageSelectionActivity.class : PressButton.class));
                finish();
            }
        }, SPLASH_TIME);
    }
}
