/*
 * Reacts to connectivity broadcasts. When a network is connected or connecting, is Wi-Fi, and the
 * "sharing-check" preference is true, it asks TrackingManager to send its events. Other states are
 * only logged, and any error is printed and swallowed.
 */
package de.garvatia.gtk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.carmodel.AppPrefs;
import app.tracking.TrackingManager;

/**
 * Network state receiver.
 * Receives network state change (connected, disconnected)
 */

@Deprecated public class NetworkStateReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        try {
            Log.d("NetworkStateReceiver", "Network connectivity change");
            // Broadcasts that carry no extras are ignored entirely.
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when no network is active; that case falls through to the no-connectivity
                // check.
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.isConnectedOrConnecting()) {
                    Log.i("NetworkStateReceiver", "Network " + ni.getTypeName() + " connected");

                    // tracking
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Defaults to false, so nothing is sent until the preference has been
                        // stored as true.
                        if (AppPrefs.getInstance().prefs.getBoolean("sharing-check", false)) {
                            TrackingManager.getInstance().sendEvents(false, false);
                        }
                    }

                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("NetworkStateReceiver", "There's no network connectivity");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
