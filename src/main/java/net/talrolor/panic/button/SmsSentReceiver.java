/*
 * Shows a short toast with the outcome of sending an SMS, read from the result code of the sent
 * broadcast.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

/** Reports whether each SMS the app sends went out. */
public class SmsSentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int message;
        // OK, no service and radio off each get their own message; every other code, such as a
        // generic failure or a null PDU, falls to the single failed message.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                message = R.string.sms_sent;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                message = R.string.sms_no_service;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                message = R.string.sms_radio_off;
                break;
            default:
                message = R.string.sms_failed;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
