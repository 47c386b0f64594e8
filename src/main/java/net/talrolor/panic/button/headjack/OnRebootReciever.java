package net.talrolor.panic.button.headjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the service with the startforeground action after boot. That action registers the
 * headset receivers and builds the notification intents.
 */
public class OnRebootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, ForegroundService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        context.startService(startIntent);
    }
}
