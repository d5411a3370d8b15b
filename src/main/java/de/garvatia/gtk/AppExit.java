/*
 * Closes the app from whichever activity App reports as current; when none is recorded, nothing
 * happens.
 */
package de.garvatia.gtk;

import android.app.Activity;

import app.core.App;

/**
 * Leaves the app from the main screen: finishes the activity in front together with every
 * activity of its task below it.
 */
public class AppExit {

    public static void exit() {
        Activity activity = ((App) App.appContext).getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }
}
