/*
 * Switches the locale of the JVM default, of the given context's resources, and of the application
 * context's resources when that is a different object, so strings loaded afterwards come from the
 * chosen language.
 */
package net.talrolor.panic.button.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Utility {
    /** Switches the app's resources to lang: "en" for English, "za" for Afrikaans (values-za). */
    public static void changeLanguage(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // When context is the application context itself, its resources were already updated
        // above, so the second update is skipped.
        if (context.getApplicationContext() != context) {
            Resources app = context.getApplicationContext().getResources();
            app.updateConfiguration(configuration, app.getDisplayMetrics());
        }
    }
}
