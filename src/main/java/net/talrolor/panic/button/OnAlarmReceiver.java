/*
 * Reports one position to panic_button_url each time the alarm fires. The position comes from a
 * short-lived GPSLocationService and is sent with NonEmergencyActivity's static imei and company
 * name. The HTTP post runs on a new thread, and goAsync keeps the broadcast alive until that post
 * finishes.
 */
package net.talrolor.panic.button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Each alarm set by NonEmergencyActivity reports the current position for that screen's alert to
 * panic_button_url, off the main thread.
 */
public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GPSLocationService gpsLocationService = new GPSLocationService(context);
        // Updates are removed on the next line, before any new fix can be delivered, so this is in
        // effect the newest last-known fix.
        Location location = gpsLocationService.getLocation();
        gpsLocationService.stopLocationUpdates();
        // With no fix or no imei, nothing is sent for this alarm.
        if (location == null || NonEmergencyActivity.imei == null) {
            return;
        }

        final String url = context.getString(R.string.panic_button_url);
        final HashMap<String, String> pair = new HashMap<>();
        pair.put("imei", NonEmergencyActivity.imei.trim());
        pair.put("latitude", String.valueOf(location.getLatitude()));
        pair.put("longitude", String.valueOf(location.getLongitude()));
        // String.valueOf turns a null company name into the text "null" instead of throwing.
        pair.put("security_company_name", String.valueOf(NonEmergencyActivity.company_name).trim());
        pair.put("new", "1");
        pair.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // finish runs after the post whether or not it succeeded, because getResponseNew returns
        // an empty string instead of throwing.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new RestApi().getResponseNew(url, pair);
                result.finish();
            }
        }).start();
    }
}
