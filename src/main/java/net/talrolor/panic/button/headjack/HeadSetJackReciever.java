/*
 * Watches audio device changes from API 23 on. When a wired headset is added, it opens the
 * SelectAudioOutput popup with the device type, a fixed name and the device address. When any
 * device is removed, it asks ForegroundService to show its notification if the stored isKey
 * preference is true, or to remove it otherwise. ForegroundService.setButtonReciever registers
 * this callback, and it uses ForegroundService.context, so the service must exist.
 */
package net.talrolor.panic.button.headjack;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.util.Constants;

@TargetApi(Build.VERSION_CODES.M)
public class HeadSetJackReciever extends AudioDeviceCallback {
    public static boolean isAudioChecked;

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        if (addedDevices.length != 0) {
            // Each wired headset in one batch starts its own popup, so two in the same array would
            // open two.
            for (int i = 0; i < addedDevices.length; i++) {
                if (addedDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Log.e("TEST", "onAudioDevicesAdded");
                    AudioDeviceInfo audioDeviceInfo = addedDevices[i];

                    // Holds the device type constant, which is passed on under the "microphone"
                    // extra.
                    int microphone = audioDeviceInfo.getType();
                    String headsetName = "DCS";
                    String headsetAddress = "";
                    try {
                        // getAddress is looked up by reflection. On a platform without it, or if
                        // the call fails, the address stays the empty string.
                        Method method = audioDeviceInfo.getClass().getMethod("getAddress");
                        method.setAccessible(true);
                        headsetAddress = (String) method.invoke(audioDeviceInfo);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    Log.e("TEST", "microphone:" + microphone);
                    Log.e("TEST", "headsetName:" + headsetName);
                    Log.e("TEST", "headsetAddress:" + headsetAddress);

                    // start the popup activity
                    Intent intent = new Intent(ForegroundService.context, SelectAudioOutput.class);
                    // Needed because the start comes from the service's context rather than from
                    // an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("microphone", microphone);
                    intent.putExtra("headsetName", headsetName);
                    intent.putExtra("headsetAddress", headsetAddress);
                    ForegroundService.context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        // Fires for the removal of any device type, not only wired headsets.
        if (removedDevices.length != 0) {
            Log.e("TEST", "onAudioDevicesRemoved");
            try {
                // When preferences have not been loaded, the notification is removed.
                if (SplashScreen.preferences != null && SplashScreen.preferences.getBoolean("isKey", false)) {
                    Intent startIntent = new Intent(ForegroundService.context, ForegroundService.class);
                    startIntent.setAction(Constants.ACTION.STARTNOTIFICATION_ACTION);
                    ForegroundService.context.startService(startIntent);
                } else {
                    Intent startIntent = new Intent(ForegroundService.context, ForegroundService.class);
                    startIntent.setAction(Constants.ACTION.STOPNOTIFICATION_ACTION);
                    ForegroundService.context.startService(startIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
