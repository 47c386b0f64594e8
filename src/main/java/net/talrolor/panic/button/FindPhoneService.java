/*
 * Started service that, when it receives the toggle action, brings PressButton to the front with
 * the wear start action and then stops itself; any other action, or a null intent, only stops it.
 */
package net.talrolor.panic.button;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.util.Constants;

/** The watch's toggle: "action_toggle_alarm" starts or stops the phone's alarm in PressButton. */
public class FindPhoneService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any other action skip the launch and go straight to stopSelf.
        if (intent != null && "action_toggle_alarm".equals(intent.getAction())) {
            // NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT
            // reuses a PressButton already in the task instead of stacking a second one.
            startActivity(new Intent(this, PressButton.class).setAction(Constants.ACTION.WEAR_START_ACTION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        // Stopping with this startId ends the service only if no newer start request has arrived
        // since.
        stopSelf(startId);
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
