/*
 * Starts ForegroundService with the start-foreground action, which registers the headset
 * listeners, for any broadcast delivered to it; the action is not checked.
 */
package net.talrolor.panic.button.headjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talrolor.panic.button.util.Constants;

public class OnRebootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, ForegroundService.class);
        startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        context.startService(startIntent);
    }
}
