/*
 * Turns each incoming Firebase data message into one posted notification, choosing what a tap
 * opens from the payload's "type" and "message" fields. onMessageReceived stores this service in
 * the context field and then passes the trimmed text to generateNotification, which reads that
 * field. Type "3" opens AdminNotification with the text, text containing "==" opens a link, and
 * text containing "##" opens MapActivity at parsed coordinates. Any other text posts nothing. Each
 * posted notification takes the static NOTIFICATION_ID as its id, which then advances, and the map
 * branch also records the coordinates in the static latNotify and longNotify.
 */
package net.talrolor.panic.button;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Used both to create the channel and to build notifications on Android O and later, so both
     * places must use this same id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "911Security";

    public final static int notifyID = 9001;
    /**
     * Used as the notification id and as the PendingIntent request code, then increased by one
     * after each post. This keeps a new notification from replacing an earlier one. It is static,
     * so it is shared by every instance of the service within the process.
     */
    static int NOTIFICATION_ID = 0;

    /**
     * Set only by the "##" branch, holding the coordinates of the most recent map notification.
     */
    public static double latNotify, longNotify;

    Bitmap bitmap;

    NotificationCompat.Builder builder;

    /**
     * Separates the shown text from the link, as in "text==link". String.split reads it as a
     * regex, which is fine because "=" has no special meaning.
     */
    private static final String SPLITTER_FOR_PANIC = "==";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            // This must be assigned before generateNotification runs, because that method reads
            // the field for the package name and the preferences.
            context = this;

            Log.d(TAG, "Notification Message Body: " + remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        // A missing key gives null here, not an empty string.
        String msg = data.get("message");
        String type = data.get("type");

            // The text is trimmed before any prefix or separator checks. A push without "message"
            // passes null, which shows nothing unless its type is "3".
            generateNotification(msg != null ? msg.trim() : null, type);
    }

    /**
     * Holds this service once onMessageReceived has run.
     */
    Context context;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void generateNotification(String msg, String type) {

        // One timestamp is taken per call and shown as the time of whichever notification gets
        // built.
        long when = System.currentTimeMillis();


        Log.e("notificationManager", "" + msg);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String title = getString(R.string.app_title);

        // Points at the "siren" raw resource in this app's package. It is used both as the channel
        // sound and as the notification's own sound.
        Uri pushSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/siren");
        Log.e("notificationManager", "" + pushSoundUri);

        String description = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;



        // create the notification channel with the siren sound

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The channel is created on every call with app_name as its visible name. Once a
            // channel with this id exists, Android keeps its existing sound, so later calls cannot
            // change it.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);

            notificationChannel.setSound(pushSoundUri, attributes);

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }

        // The checks run in a fixed order. Type "3" wins even if the text contains "==" or "##",
        // and "==" is checked before "##", so text holding both opens a link.
        if(type != null && type.equals("3")) {
            Intent notificationIntent = new Intent(this, AdminNotification.class);

            notificationIntent.putExtra("message", msg);

            // The notification id as request code gives each notification its own PendingIntent,
            // so an older one still opens with its own message.
            PendingIntent intent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            // Build notification

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, the notification is tied to the channel, which supplies its
                // importance. The older builder below has no channel.
                notification = new Notification.Builder(this,
                        NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setContentText("" + msg)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msg))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .build();



            } else {

                notification = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setContentText("" + msg)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msg))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .build();
            }

            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= NotificationCompat.FLAG_AUTO_CANCEL;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With no "muteAlerts" value stored, the default false leaves the siren set on the
            // notification.
            boolean muteAlerts = sharedPreferences.getBoolean("muteAlerts", false);
            if(!muteAlerts)
                notification.sound = pushSoundUri;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // The notification is posted under the current id before the counter advances, so the
            // next one gets a new id.
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        } else if(msg != null && msg.contains(SPLITTER_FOR_PANIC)) {
            String createdMessage = msg.split(SPLITTER_FOR_PANIC)[0];
            String link = msg.split(SPLITTER_FOR_PANIC)[1];

            // This intent names no class, so the system picks an app that can view the link's URI.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(link));

            // Every link notification uses request code 0. Links that differ still get separate
            // PendingIntents because their data differs, while the same link reuses one and
            // updates it.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            // Build notification


            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this,
                        NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notifi_white)
                    .setContentText("" + createdMessage)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(createdMessage))
                    .setContentIntent(intent)
                    .setWhen(when)
                    .build();



            } else {

                notification = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setContentText("" + createdMessage)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(createdMessage))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .build();

            }

            notification.flags |= NotificationCompat.FLAG_AUTO_CANCEL;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean muteAlerts = sharedPreferences.getBoolean("muteAlerts", false);
            if(!muteAlerts)
                notification.sound = pushSoundUri;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        } else if(msg != null && msg.contains("##")) {
            String panicMessage = msg.split("##")[0];
            String coordinates = msg.split("##")[1];

            // coordinates come as "latitude@longitude"
            String[] coordinatesArray = coordinates.split("@");


            Intent notificationIntent = new Intent(this, MapActivity.class);


            notificationIntent.putExtra("isStartedByNotification", true);
            // If MapActivity is already at the top of the task, these flags reuse it and deliver
            // the new intent to it instead of stacking another copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The coordinates travel as extras for MapActivity. The next lines also copy them into
            // the static fields.
            notificationIntent.putExtra("latNotify", Double.parseDouble(coordinatesArray[0]));
            notificationIntent.putExtra("longNotify", Double.parseDouble(coordinatesArray[1]));
            latNotify = Double.parseDouble(coordinatesArray[0]);
            longNotify = Double.parseDouble(coordinatesArray[1]);

            // The action is the same for every message; the notification id as request code keeps
            // each map notification's coordinates apart.
            notificationIntent.setAction("intentAction");
            PendingIntent intent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            // Build notification

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this,
                        NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setContentText("" + panicMessage)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(panicMessage))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .build();



            } else {

                notification = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setContentText("" + panicMessage)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(panicMessage))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .build();

            }

            // These steps match the other branches: auto-cancel, the siren unless muted, default
            // vibration, then a post under the current id.
            notification.flags |= NotificationCompat.FLAG_AUTO_CANCEL;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean muteAlerts = sharedPreferences.getBoolean("muteAlerts", false);
            if(!muteAlerts)
                notification.sound = pushSoundUri;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            // The counter advances only in the three posting branches. Text that matches none of
            // them posts nothing and leaves the counter unchanged.
            NOTIFICATION_ID = NOTIFICATION_ID + 1;


        }


    }






}
