/*
 * Hides a VideoPlayerActivity's video surface when the screen turns off, and records in the static
 * screenOn when it turns back on.
 */
package app.carmodel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

public class ScreenReceiver extends BroadcastReceiver {

    public String tag = "de.garvatia.gtk.receivers.ScreenReceiver";

    public static boolean screenOff;
    public static boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reset on every broadcast, so screenOn is true only after the latest one was
            // ACTION_SCREEN_ON.
            screenOn = false;
            // The context must be the VideoPlayerActivity; any other context makes this cast
            // throw, which is caught, and nothing happens.
            VideoPlayerActivity act = (VideoPlayerActivity)context;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v(tag, "Screen turned off");
                act.hideSurface();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.v(tag, "Screen turned on");
                screenOn = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
