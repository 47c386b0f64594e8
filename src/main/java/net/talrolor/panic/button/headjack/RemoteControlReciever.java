/*
 * Handles media-button broadcasts from the headset. Each press (key down) of the hook key marks
 * ForegroundService.isStartedByHeadjack and, after 100 ms, opens PressButton with the
 * start-foreground action. Key up is only logged and other keys are ignored. launchApp opens the
 * first installed package whose name contains a given text, or shows a toast when none matches.
 */
package net.talrolor.panic.button.headjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.util.Constants;

public class RemoteControlReciever extends BroadcastReceiver {
    /**
     * Static, so it counts presses across receiver instances. It is never reset and only appears
     * in the log.
     */
    static int n_click = 0;
    public static String TAG = "RemoteControlReciever";
    public static final String CALCULATOR_PACKAGE = "com.android.calculator2";
    public static final String CALCULATOR_CLASS = CALCULATOR_PACKAGE + ".Calculator";
    String headsetName = "bull-headset";
    String headsetAddress = "";
    int microphone;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e(TAG, intent.getAction().toString());
        // Returns early for any other action, before the key event extra is read.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Broadcasts without a key event extra are ignored.
        if (null == keyEvent) {
            return;
        }
        int action = keyEvent.getAction();
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (action == KeyEvent.ACTION_DOWN) {
                n_click++;
                Log.e(TAG, "KeyCode_Headsethook:" + "ActionDown" + " " + n_click);
                // A Handler with no looper argument binds to the receiving thread's looper, the
                // main thread for broadcast receivers. Each press posts its own runnable, so a
                // double press starts PressButton twice.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        PreferenceManager.getDefaultSharedPreferences(context);
                        ForegroundService.isStartedByHeadjack = true;
                        Intent intent1 = new Intent(context, PressButton.class);
                        // Required when starting an activity from a receiver's context.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
                        context.startActivity(intent1);
                    }
                }, 100);

            } else if (action == KeyEvent.ACTION_UP) {
                Log.e(TAG, "onReceive: Key up called");
            }
        }
    }

    /**
     * Collects every installed package whose lowercased name contains packName. packName itself is
     * not lowercased, so "calculator" matches "com.android.calculator2" but "Calculator" matches
     * nothing. The first match in PackageManager's order is launched.
     */
    private void launchApp(Context context, String packName) {
        ArrayList result = new ArrayList();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo pi : packs) {
            if (pi.packageName.toString().toLowerCase().contains(packName)) {
                HashMap h = new HashMap();
                h.put("appName", pi.applicationInfo.loadLabel(pm));
                h.put("packageName", pi.packageName);
                result.add(h);
            }
        }

        if (result.size() >= 1) {
            String packages = (String) ((HashMap) result.get(0)).get("packageName");
            // Null when the package has no launcher activity; nothing is started and no toast is
            // shown.
            Intent i = pm.getLaunchIntentForPackage(packages);

            final Bundle bundle = new Bundle();
            if (i != null) {
                i.putExtras(bundle);
                // Reuses an existing instance at the top of the task instead of stacking a new
                // one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        } else {

            // The toast shows this app's title, not the name that was searched for.
            Toast.makeText(context, context.getResources().getString(R.string.app_title) + " not found", Toast.LENGTH_LONG).show();

        }
    }

}
