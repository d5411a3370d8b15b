/*
 * Holds the debug-menu operations that act on the whole app: wiping its data, relaunching it with
 * a fresh start state, and reporting the active PIB URL. One shared instance is kept in the public
 * static field. getInstance fills that field lazily, and DebugSettingsFragment's constructor fills
 * it the same way.
 */
package app.debug.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.core.App;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentPackageManager;

import de.garvatia.gtk.GTKApp;

public class DebugActions {
    public static DebugActions instance = null;
    /**
     * Taken from AppPrefs when the instance is built. DebugSettingsFragment and DebugConfigLoader
     * read and edit preferences through this field.
     */
    public AppPrefs preferences = AppPrefs.getInstance();

    /**
     * The shared instance, created on first use.
     */
    public static DebugActions getInstance() {
        if (instance == null)
            instance = new DebugActions();
        return instance;
    }

    public void clearAppData() {
        try {
            String packageName = App.appContext.getPackageName();
            // Runs the package manager's clear command on this app's own package, which erases all
            // of its stored data. Errors from starting the process are printed.
            Runtime.getRuntime().exec("pm clear " + packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartApp(Context context) {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.remove("pg.legalPackageVersion");

        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written with commit(), which is synchronous, so it is stored before the
        // process is killed below.
        editor.putBoolean("isInitialStart", true);
        editor.commit();
        prefs.remove("pg.lastpibupdate");

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An RTC alarm one second ahead fires the launch intent after this process has ended.
        // FLAG_CANCEL_CURRENT replaces any earlier pending restart.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

        // kill the current process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String getVersion() {
        final GTKApp app = (GTKApp) App.appContext;
        final ContentPackageManager appConfig = app.getCarStore();
        // Returns the car store's PIB URL, which the fragment shows as the PIB picker summary.
        return appConfig.getPibUrl();
    }
}
