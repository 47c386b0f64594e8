/*
 * Runs as a sticky started service that listens to the accelerometer and turns a strong shake into
 * PressButton's countdown. Each reading's magnitude is compared with the threshold. Readings at or
 * below it are ignored, as are all readings while the shake dialog is already up. If the in_front
 * preference is set and PressButton's static instance exists, the dialog is opened directly;
 * otherwise a flag is set and PressButton is brought forward. onDestroy unregisters the listener.
 */
package net.talrolor.panic.button.wear;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.util.Constants;

/**
 * Watches the accelerometer while running. A shake stronger than SHAKE_SENSTIVITY (m/s²) opens
 * PressButton's shake countdown: at once when that screen is in front, otherwise through
 * showTimerDialogBool when it comes back.
 */
public class ShakeService extends Service implements SensorEventListener {
    private SensorManager sensorManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reaches here, and the null check keeps the listener from being
        // registered more than once.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer no listener is registered and no readings ever
            // arrive.
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude includes gravity: a phone at rest reads about 9.8. As another example,
        // x=10, y=10, z=5 gives sqrt(225) = 15.
        if (Math.sqrt(x * x + y * y + z * z) <= Constants.SHAKE_SENSTIVITY || PressButton.isShakeDialogRunning) {
            return;
        }
        boolean inFront = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("in_front", false);
        if (inFront && PressButton.pressButtonCtx != null) {
            PressButton.pressButtonCtx.shakeServiceTimerDialog(PressButton.pressButtonCtx);
        } else {
            // The flag is set before the activity starts, so it is already true when PressButton
            // comes up.
            PressButton.showTimerDialogBool = true;
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service.
            // REORDER_TO_FRONT brings an existing PressButton forward instead of stacking a new
            // one.
            startActivity(new Intent(this, PressButton.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
