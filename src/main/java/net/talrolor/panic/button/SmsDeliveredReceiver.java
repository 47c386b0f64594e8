/*
 * Shows a short toast saying whether an SMS reached its recipient, based on the delivery
 * broadcast's result code: RESULT_OK means delivered and any other code means not delivered.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Reports whether each SMS the app sent was delivered. */
public class SmsDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, getResultCode() == Activity.RESULT_OK ? R.string.sms_delivered
                : R.string.sms_not_delivered, Toast.LENGTH_SHORT).show();
    }
}
