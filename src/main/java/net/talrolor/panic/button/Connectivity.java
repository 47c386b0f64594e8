/*
 * Answers whether the device has a connected network by asking the system connectivity service for
 * its active network on every call to isAvailable, so the result reflects the moment of the call
 * and nothing is cached between calls.
 */
package net.talrolor.panic.button;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network right now. */
public class Connectivity {
    private final Context context;

    public Connectivity(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both end up as null here, so
        // either case makes isAvailable return false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
