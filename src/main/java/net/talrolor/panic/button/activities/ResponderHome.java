/*
 * Responder home screen that reports the device location to a server and, on pre-Lollipop devices,
 * asks every two minutes whether the responder is on duty. onCreate stores the company name, push
 * token, IMEI, a GPSLocationService and the activity itself in static fields, and the static
 * updateResponder depends on all of them. updateResponder sends a ResponderUpdateAsync request on
 * the first fix and afterwards only when the device has moved more than 5 metres from the last
 * reported point. The duty timer hands each tick to the main thread, which shows a dialog when the
 * app counts as foreground and a notification otherwise. isResponderHomeRunning is true from
 * onCreate until onDestroy.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Timer;
import java.util.TimerTask;

import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.ResponderUpdateAsync;

public class ResponderHome extends AppCompatActivity {
    private static final String TAG = ResponderHome.class.getSimpleName();
    /**
     * Holds the most recently created instance; updateResponder and the notification builder use
     * it in place of an instance reference.
     */
    static Context context;
    private static GPSLocationService gpsLocationService;
    private static String companyName, latitude, longitude, imei;
    /**
     * tempLoc is the last location actually sent to the server, and location is the latest fix
     * read.
     */
    private static Location tempLoc, location;
    private static String token;
    private TextView logout;
    private TextView moveScreen;
    private Timer mTimer;
    private TimerTask mOnDutyTimer;
    private Handler mTimerHandler = new Handler();
    /**
     * Set to false while a duty dialog is showing and back to true by either of its buttons, so
     * timer ticks never stack a second dialog.
     */
    boolean isDialogClose = true;
    public static boolean isResponderHomeRunning;
    /**
     * Set by the duty dialog to "1" for Yes or "0" for No.
     */
    String isAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_home);
        intiView();
        // Null when the launching intent has no "COMPANY" extra; it is passed on unchanged to
        // every update request.
        companyName = getIntent().getStringExtra("COMPANY");
        isResponderHomeRunning = true;

        context = this;

        token = FirebaseInstanceId.getInstance().getToken();
        imei = getIMEI();

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gpsLocationService = new GPSLocationService(ResponderHome.this);
        moveScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        /**This if condition is for checking on duty / off duty for Pre 5.0 device*/
        if (isAppInForeground(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startTimer();

        }
    }

    private void intiView() {
        logout = (TextView) findViewById(R.id.res_home_logout_btn);
        moveScreen = (TextView) findViewById(R.id.move_screen);
    }

    /**
     * Requires onCreate to have run first, because it dereferences the static gpsLocationService
     * and context.
     */
    public static void updateResponder() {

        location = gpsLocationService.getLocation();

        // Distance is measured from the last sent point rather than the previous fix, so small
        // moves add up. For example, a 3 m move sends nothing, but a further 3 m puts the device 6
        // m from tempLoc and triggers a send.
        if (location != null && tempLoc != null) {
            String difference = Float.toString(tempLoc.distanceTo(location));
            Log.e(TAG, "updateResponder: Difference= " + difference);
            if (tempLoc.distanceTo(location) > 5) {

                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                tempLoc = location;

                // The request is identical in both branches except for the latitude and longitude
                // strings.
                new ResponderUpdateAsync(context, context.getString(R.string.responder_update_url), companyName, null, null, null, null, null, token, latitude, longitude, null, imei, "1").execute();
            }
        } else {

            // Reached on the first call, when tempLoc is still null, or when no fix was available.
            // With no fix it returns without sending anything and leaves tempLoc unchanged.
            location = gpsLocationService.getLocation();
            if (location == null) {
                return;
            }

            tempLoc = location;
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

            new ResponderUpdateAsync(context, context.getString(R.string.responder_update_url), companyName, null, null, null, null, null, token, latitude, longitude, null, imei, "1").execute();
        }
    }

    /**
     * Returns null when READ_PHONE_STATE is not granted, and that null is then sent as the IMEI.
     */
    private String getIMEI() {
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return mTelephony.getDeviceId(); //*** use for mobiles
    }

    private void stopTimer() {
        if (mTimer != null) {
            // cancel stops all future runs and purge drops the cancelled task from the queue; a
            // cancelled Timer cannot be rescheduled, which is why startTimer always creates a new
            // one.
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Runs the on duty check every 2 minutes.
     */
    private void startTimer() {
        mTimer = new Timer();
        mOnDutyTimer = new TimerTask() {
            public void run() {
                // TimerTask.run executes on the Timer's background thread, and posting to
                // mTimerHandler, created on the main thread with the activity, moves the dialog
                // and notification work onto the UI thread.
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        if (isAppInForeground(context)) {
                            if (isDialogClose) {
                                isDialogClose = false;
                                showDutyDialog(context);
                            }
                        } else {
                            showOnDutyCheckNotification(context);
                        }
                    }
                });
            }
        };

        // The first check runs after 1 ms, then every 2 × 1000 × 60 = 120,000 ms.
        mTimer.schedule(mOnDutyTimer, 1, 2 * 1000 * 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the timer from posting dialogs for an activity that no longer
        // exists.
        stopTimer();
        isResponderHomeRunning = false;
    }

    private boolean isAppInForeground(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On older APIs it compares the package of the top activity in the most recent task
            // with this app's package, ignoring case.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
            return foregroundTaskPackageName.toLowerCase().equals(context.getPackageName().toLowerCase());
        } else {
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // Fills in the importance of this process; both foreground and visible importance
            // count as foreground.
            ActivityManager.getMyMemoryState(appProcessInfo);
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                return true;
            }

            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A locked screen also counts as foreground
            return km.inKeyguardRestrictedInputMode();
        }

    }

    /**
     * Used both to create the channel and to build notifications on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "911Security";


    /**
     * On Duty Notification
     */
    public void showOnDutyCheckNotification(Context context) {

        Intent intent = new Intent(context, ResponderHome.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // that reopens this activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        Notification notification;

        // Points at the raw resource named siren in this package; only the Android O channel uses
        // it.
        Uri defaultSoundUri = Uri.parse("android.resource://" + ResponderHome.context.getPackageName() + "/raw/siren");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.app_name);
        String Description = "Info";
        // On O and later, sound, lights and vibration belong to the channel, and Android keeps
        // those settings from the first creation of a channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            mChannel.setSound(defaultSoundUri, att);
            if (nm != null) {
                nm.createNotificationChannel(mChannel);
            }
            builder = new Notification.Builder(ResponderHome.context, NOTIFICATION_CHANNEL_ID);

            notification = builder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("On Duty Check")
                    .setContentText("Are you on Duty ?")
                    .setContentIntent(contentIntent)
                    .build();

        } else {
            builder = new Notification.Builder(ResponderHome.context);
            // The second setDefaults call replaces the first, so this notification uses only the
            // default sound and lights.
            notification = builder.setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("On Duty Check")
                    .setContentText("Are you on Duty ?")
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent)
                    .setContentInfo("Info")
                    .build();

        }
        // The fixed ID 1 makes each new duty notification replace the previous one instead of
        // stacking.
        nm.notify(1, notification);
    }

    /**
     * On duty dialog
     */
    public void showDutyDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you on duty?");
        // The dialog cannot be dismissed without answering, and answering is the only thing that
        // resets isDialogClose.
        builder.setCancelable(false);
        builder.setTitle("On Duty Check");
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        isAvailable = "1";
                        isDialogClose = true;
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        isDialogClose = true;
                        isAvailable = "0";
                        // Answering No ends the periodic checks until the activity is created
                        // again.
                        stopTimer();
                    }
                });

        AlertDialog assessmentAlert = builder.create();
        assessmentAlert.show();
    }
}
