/*
 * Handles headset-plug broadcasts below API 23 in the same way HeadSetJackReciever does from API
 * 23 on. State 0 (unplugged) asks ForegroundService to show its notification if the isKey
 * preference is set, or to remove it otherwise. State 1 (plugged) opens the SelectAudioOutput
 * popup with the broadcast's name and microphone extras. ForegroundService.setButtonReciever
 * registers it.
 */
package net.talrolor.panic.button.headjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.util.Constants;

public class MusicIntentReceiver extends BroadcastReceiver {
    String headsetName = "bull-headset";
    String headsetAddress = "";
    int microphone;
    private String TAG = "HeadSetReciever";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("MusicIntentReceiver:", "Inside MusicIntent!");
        Log.e(TAG, intent.getAction().toString());
        // Reloads the shared static preferences on every broadcast, so the isKey read below does
        // not depend on SplashScreen having run first.
        SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            Log.e(TAG, "Let's turn the sound on!");
        }
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

            // Overwritten by each plug broadcast; headsetAddress keeps its initial empty value.
            headsetName = intent.getStringExtra("name");
            microphone = intent.getIntExtra("microphone", 0);
            // A broadcast without a state extra yields -1 and falls to the default case, which
            // does nothing.
            switch (intent.getIntExtra("state", -1)) {
                case 0:
                    Log.d(TAG, "Headset unplugged");

                    if (SplashScreen.preferences.getBoolean("isKey", false)) {
                        // Building the intent calls getPackageName on ForegroundService.context,
                        // so it throws if the service has not been created. The start itself uses
                        // the receiver's context.
                        Intent startIntent = new Intent(ForegroundService.context, ForegroundService.class);
                        startIntent.setAction(Constants.ACTION.STARTNOTIFICATION_ACTION);
                        context.startService(startIntent);
                    } else {
                        Intent startIntent = new Intent(ForegroundService.context, ForegroundService.class);
                        startIntent.setAction(Constants.ACTION.STOPNOTIFICATION_ACTION);
                        context.startService(startIntent);
                    }

                    break;
                case 1:
                    Log.d(TAG, "Headset plugged");
                    Log.e("TEST", "microphone:" + microphone);
                    Log.e("TEST", "headsetName:" + headsetName);
                    Log.e("TEST", "headsetAddress:" + headsetAddress);
                    // start the popup activity
                    Intent intent1 = new Intent(ForegroundService.context, SelectAudioOutput.class);
                    // Required to start an activity from a broadcast receiver's context.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra("microphone", microphone);
                    intent1.putExtra("headsetName", headsetName);
                    intent1.putExtra("headsetAddress", headsetAddress);
                    context.startActivity(intent1);
                    break;
                default:
                    break;
            }

        }
    }
}
