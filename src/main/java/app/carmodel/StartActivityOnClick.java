/*
 * Dialog button listener that starts the given intent and then finishes the launching activity, so
 * it does not stay behind on the back stack.
 */
package app.carmodel;

import android.content.DialogInterface;
import android.content.Intent;

import de.garvatia.gtk.LaunchActivity;

public class StartActivityOnClick implements DialogInterface.OnClickListener {

    public final LaunchActivity activity;

    public final Intent intent;

    public StartActivityOnClick(LaunchActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(intent);
        activity.finish();
    }
}
