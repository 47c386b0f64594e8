/*
 * Asks the user whether to route the panic button through the headset jack, then reports a wired
 * headset connection change to the platform audio system and starts or stops ForegroundService to
 * match. onCreate caches the context and AudioManager and loads the default SharedPreferences
 * before anything else runs. A "stopStreaming" extra skips the dialog and only records isKey as
 * false. Otherwise the dialog's Yes path calls setDefaultOutput(true), which sends the state
 * change through sendIntent's hidden, version-specific APIs. The No path records false and sends
 * the stop action. Headset name, address and microphone always come from the launching intent's
 * extras.
 */
package net.talrolor.panic.button.headjack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.util.Constants;

public class SelectAudioOutput extends AppCompatActivity {
    /**
     * Media usage for forced routing.
     */
    static final int FOR_MEDIA = 1 << 0;

    /**
     * Don't route audio.
     */
    static final int FORCE_NONE = 0;

    /**
     * Force audio to the built-in speaker.
     */
    static final int FORCE_SPEAKER = 1 << 0;
    /**
     * Set to this activity in onCreate; the dialog builder and the AudioManager lookup both read
     * it, so onCreate must run first.
     */
    private static Context context;
    public static boolean showHeadSetDialog = true;
    private String TAG = "SelectAudioOutput";
    private String headsetName = "DCS-headset";
    private String headsetAddress = "0x8";
    private int microphone;
    /**
     * Obtained in onCreate; on API 16 and later, sendIntent invokes its reflective methods against
     * this instance.
     */
    private AudioManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio_output);
        context = this;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // setDefaultOutput writes isKey through this shared field, so it is assigned before either
        // branch below can call that method.
        SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The return keeps onCreate from also showing the dialog after finish() has been
        // requested.
        if (getIntent().hasExtra("stopStreaming")) {
            setDefaultOutput(false);
            finish();
            return;
        }
        showAudioSelectionDialog();
    }

    public void showAudioSelectionDialog() {
        AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        // Not cancelable, so the activity only closes through one of the two buttons, and each of
        // them calls finish().
        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.audio_selection_title)+"\n"+context.getString(R.string.audio_selection));

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Needs ForegroundService's static audioManager and mediaComponent to be set
                // already, because setDefaultOutput(true) registers the media button receiver
                // through them.
                setDefaultOutput(true);
                dialog.cancel();
                Intent startIntent = new Intent(getApplicationContext(), ForegroundService.class);
                startIntent.setAction(Constants.ACTION.STARTNOTIFICATION_ACTION);
                startService(startIntent);
                finish();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setDefaultOutput(false);
                dialog.cancel();
                Intent stopIntent = new Intent(getApplicationContext(), ForegroundService.class);
                stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
                startService(stopIntent);
                finish();
            }
        });

        AlertDialog alert11 = builder.create();
        // show() comes before the message-view lookup on the next line, because the dialog's views
        // exist only once it has been shown.
        alert11.show();
        ((TextView)alert11.findViewById(android.R.id.message)).setTextSize(20);
    }
    /**
     * Both branches build an ACTION_HEADSET_PLUG intent from the launching intent's extras, with
     * microphone defaulting to 0. Only the true branch passes it to sendIntent and registers the
     * media button receiver. The chosen branch is stored as the isKey preference.
     */
    private void setDefaultOutput(boolean state) {
        if (state) {
            Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
            // The flag matters only on the pre-Jelly Bean path, the one path where the intent is
            // actually broadcast; later paths just read its extras.
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("state", 0);
            intent.putExtra("name", getIntent().getStringExtra("headsetName"));
            intent.putExtra("address", getIntent().getStringExtra("headsetAddress"));
            intent.putExtra("microphone", getIntent().getIntExtra("microphone", 0));
            // commit() writes synchronously, so isKey is stored before the routing call and the
            // service start that follow.
            SplashScreen.preferences.edit().putBoolean("isKey", true).commit();
            sendIntent(intent);

            ForegroundService.audioManager.registerMediaButtonEventReceiver(ForegroundService.mediaComponent);
        } else {
            Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("state", 1);
            intent.putExtra("name", getIntent().getStringExtra("headsetName"));
            intent.putExtra("address", getIntent().getStringExtra("headsetAddress"));
            intent.putExtra("microphone", getIntent().getIntExtra("microphone", 0));
            SplashScreen.preferences.edit().putBoolean("isKey", false).commit();
        }
    }

    /**
     * The intent is a carrier for microphone, state, address and name. The SDK level picks which
     * hidden method receives them. Reflection failures are printed and swallowed, so the caller
     * carries on as if the call had succeeded.
     */
    private void sendIntent(Intent intent) {
        Log.i(TAG, "Device sdk = " + Build.VERSION.SDK_INT);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Class ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Method broadcastStickyIntent = ActivityManagerNative.getMethod("broadcastStickyIntent", Intent.class, String.class);

                broadcastStickyIntent.setAccessible(true);
                // Sent as a sticky broadcast, so receivers that register later still get the last
                // headset state.
                broadcastStickyIntent.invoke(ActivityManagerNative, intent, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                Class AudioSystem = Class.forName("android.media.AudioSystem");
                Method setDeviceConnectionState = AudioSystem.getMethod("setDeviceConnectionState", int.class, int.class, String.class);
                setDeviceConnectionState.setAccessible(true);
                // Device type: 4 when a microphone is present, 8 otherwise.
                Object[] params = new Object[]{
                        intent.getIntExtra("microphone", FORCE_NONE) != 0 ? 4 : 8,
                        intent.getIntExtra("state", FORCE_NONE),
                        "BullHorns-headset"
                };
                // For example, a microphone extra of 1 and a state of 0 give the parameters (4, 0,
                // "BullHorns-headset").
                setDeviceConnectionState.invoke(am, params);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // From KITKAT_WATCH up to, but not including, M, AudioManager's own three-argument
                // method is used instead of the AudioSystem one.
                Method setWiredDeviceConnectionState = am.getClass().getMethod("setWiredDeviceConnectionState", int.class, int.class, String.class);
                setWiredDeviceConnectionState.setAccessible(true);
                Object[] params = new Object[]{
                        intent.getIntExtra("microphone", FORCE_NONE) != 0 ? 4 : 8,
                        intent.getIntExtra("state", FORCE_NONE),
                        "BullHorns-headset"
                };
                setWiredDeviceConnectionState.invoke(am, params);
            } else {
                // From M on, the four-argument variant takes the address and name from the intent
                // extras in place of the fixed device string.
                Method setWiredDeviceConnectionState = am.getClass().getMethod("setWiredDeviceConnectionState", int.class, int.class, String.class, String.class);
                setWiredDeviceConnectionState.setAccessible(true);
                Object[] params = new Object[]{
                        intent.getIntExtra("microphone", FORCE_NONE) != 0 ? 4 : 8,
                        intent.getIntExtra("state", FORCE_NONE),
                        intent.getStringExtra("address"),
                        intent.getStringExtra("name")
                };
                setWiredDeviceConnectionState.invoke(am, params);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
