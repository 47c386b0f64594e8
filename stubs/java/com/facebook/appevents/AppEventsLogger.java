// Stand-in for the Facebook SDK's app events, an ad-analytics service that is not here. Events are
// written to the log and sent nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp: " + context.getPackageName());
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent: " + eventName);
    }
}
