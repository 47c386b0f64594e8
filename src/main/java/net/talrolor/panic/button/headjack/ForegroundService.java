/*
 * A started service that listens for headset plugging and headset-button presses, and shows an
 * ongoing notification on request. onStartCommand dispatches on the intent action. The
 * start-foreground action registers the listeners through setButtonReciever and prepares the
 * content and stop pending intents. The start-notification action builds the notification from
 * those pending intents and enters the foreground; if it comes first, both pending intents are
 * still null. Static fields set in onCreate (context, mediaComponent) and in setButtonReciever
 * (audioManager, session) are shared with the receivers in this package. onDestroy undoes the
 * registrations.
 */
package net.talrolor.panic.button.headjack;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.util.Constants;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    public static boolean isHeadSetPermissionAsked;
    /**
     * Set to the service in onCreate. The receivers build intents and start components through it,
     * so they rely on the service having been created.
     */
    public static Context context;
    public static ComponentName mediaComponent;
    public static AudioManager audioManager;
    /**
     * Set to true by RemoteControlReciever before it opens PressButton.
     */
    public static boolean isStartedByHeadjack;
    /**
     * Only assigned below API 23; onDestroy checks it before unregistering.
     */
    private static BroadcastReceiver reciever;
    private static HeadSetJackReciever jackCallback;
    /**
     * Only used from API 23 on; it stays null until setButtonReciever runs there.
     */
    private static MediaSession session;
    /**
     * Both pending intents are created by the start-foreground action and consumed when the
     * notification is built.
     */
    private PendingIntent pendingIntent;
    private PendingIntent stopPI;
    private Notification notification;

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The component used for the legacy media-button registration below API 23.
        mediaComponent = new ComponentName(getPackageName(),
                RemoteControlReciever.class.getName());

    }

    /**
     * From API 23, registers an audio device callback and an active MediaSession whose
     * media-button receiver is RemoteControlReciever, in place of those of an earlier call. Below
     * that, registers a headset-plug receiver and the legacy media-button registration. Each call
     * registers again.
     */
    public static void setButtonReciever() {

        // Needs the static context, so this throws NullPointerException if the service has not
        // been created yet.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Drops any previous session and device callback so that a repeated start-foreground
            // command does not leave an old session active beside the new one.
            releaseSession();
            jackCallback = new HeadSetJackReciever();
            audioManager.registerAudioDeviceCallback(jackCallback, null);
            PlaybackState.Builder pb = new PlaybackState.Builder();
            pb.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_PLAY_PAUSE);

            // Reports the session as playing at position 0 and normal speed, so it is treated as
            // an active player that can receive media-button events.
            pb.setState(PlaybackState.STATE_PLAYING, 0, 1.f, SystemClock.elapsedRealtime());
            PlaybackState playbackState = pb.build();

            session = new MediaSession(context, context.getPackageName());
            Intent i = new Intent(context, RemoteControlReciever.class);
            i.setAction(Intent.ACTION_MEDIA_BUTTON);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse and update the same
            // broadcast PendingIntent.
            PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            session.setMediaButtonReceiver(mediaButtonIntent);
            session.setPlaybackState(playbackState);
            session.setActive(true);
        } else {
            IntentFilter f = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Because the headset-plug broadcast is sticky, registering delivers the last plug
            // state at once to MusicIntentReceiver.
            f.setPriority(10000);
            reciever = new MusicIntentReceiver();
            context.registerReceiver(reciever, f);
            audioManager.registerMediaButtonEventReceiver(mediaComponent);
        }
    }

    /**
     * Does nothing when no session exists. Otherwise it releases the device callback together with
     * the session, since both are created in the same branch.
     */
    private static void releaseSession() {
        if (session != null) {
            audioManager.unregisterAudioDeviceCallback(jackCallback);
            session.release();
            session = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, which the system passes when it restarts a sticky service, or a null
            // action throws here and is swallowed by the catch below.
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                setButtonReciever();

                Log.i(LOG_TAG, "Received Start Foreground Intent ");
                Intent notificationIntent = new Intent(this, PressButton.class);
                notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
                // Tapping the notification starts PressButton in a cleared task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                Intent stopIntent = new Intent(this, ForegroundService.class);
                stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
                // The notification's stop button sends the stop-foreground action back to this
                // service.
                stopPI = PendingIntent.getService(this, 0,
                        stopIntent, 0);

            } else if (intent.getAction().equals(Constants.ACTION.PREV_ACTION)) {
                // nothing to do for this action
            } else if (intent.getAction().equals(Constants.ACTION.STARTNOTIFICATION_ACTION)) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                // Uses pendingIntent and stopPI from an earlier start-foreground command.
                // setOngoing keeps the user from swiping the notification away.
                notification = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.app_title))
                        .setTicker(getString(R.string.app_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_txt)))
                        .setSmallIcon(R.drawable.ic_notifi_white)
                        .setLargeIcon(
                                Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_action_stop, "Stop Service",
                                stopPI).build();
                // Clears the SelectAudioOutput flag whenever the notification is shown.
                SelectAudioOutput.showHeadSetDialog = false;
                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                        notification);
            } else if (intent.getAction().equals(Constants.ACTION.STOPNOTIFICATION_ACTION)) {
                // Removes the notification and leaves foreground mode, but the service keeps
                // running; the stop-foreground action below also stops it.
                stopForeground(true);
            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the system to recreate the service after it is killed. The recreated service gets a
        // null intent, which the catch above absorbs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // the receivers are only registered below API 23 (see setButtonReciever)
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M && reciever != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaComponent);
            context.unregisterReceiver(reciever);
        }
        // From API 23 on, this also unregisters the audio device callback.
        releaseSession();


        Log.i(LOG_TAG, "In onDestroy");
    }
}
