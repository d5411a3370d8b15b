/*
 * Stores the application context in a static field on start, records the package version name and
 * code, and registers an ActivityTracker for activity lifecycle callbacks. Static helpers read the
 * screen-size flags from resources once and cache them, hide the soft keyboard and compare display
 * width with height. Instance helpers query connectivity and roaming through system services
 * fetched on first use. The static helpers that use appContext need onCreate to have run first.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.porsche.de.goodtoknow.R;

/**
 * application context holder
 */
public class App extends Application {
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because is7Inch, isTablet, hideKeyboard and isRoaming all go through this
        // static context.
        appContext = getApplicationContext();
        Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        // If the package is not found, versionName stays null and versionCode stays 0.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        registerActivityLifecycleCallbacks(new ActivityTracker(this));
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            capitalize(model);
        } else {
            String deviceName = capitalize(manufacturer) + " " + model;
        }
        Log.w("App", "onCreate");
    }

    public final String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Only the first character changes: "samsung" becomes "Samsung", "Pixel" comes back as is,
        // and null or "" gives "".
        char charAt = text.charAt(0);
        return Character.isUpperCase(charAt) ? text : Character.toUpperCase(charAt) + text.substring(1);
    }

    @Override
    public void onTerminate() {
        try {
            // Errors while terminating are printed rather than thrown.
            super.onTerminate();
            Log.w("App", "onTerminate");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean is7Inch() {
        // A null flag means the resource has not been read yet; after the first read the cached
        // value is kept even if the configuration changes.
        if (is7InchFlag == null) {
            is7InchFlag = appContext.getResources().getBoolean(R.bool.is7Inch);
        }
        return is7InchFlag;
    }

    public static boolean isTablet() {
        if (tabletFlag == null) {
            tabletFlag = appContext.getResources().getBoolean(R.bool.isTablet);
        }
        return tabletFlag;
    }

    public static void hideKeyboard(IBinder iBinder) {
        ((InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(iBinder, 0);
    }

    public static boolean isLandscape(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A square display gives false, since width must be strictly greater than height.
        return displayMetrics.widthPixels > displayMetrics.heightPixels;
    }

    // empty hooks called when an activity pauses or resumes
    public static void onAppPaused() {
    }

    public static void onAppResumed() {
    }

    public boolean isNetworkConnected() {
        // The service is fetched once and kept in the field, which isWifiConnected shares.
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        boolean connected = false;
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, gives false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    public Boolean isRoaming() {
        if (this.roamingFlag == null) {
            // Roaming is read once and cached for the life of this App, so later changes in
            // roaming are not seen.
            this.roamingFlag = Boolean.valueOf(((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming());
        }
        return this.roamingFlag.booleanValue();
    }

    public boolean isWifiConnected() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        boolean connected = false;
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            // Only a connected Wi-Fi network gives true.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    public static Context appContext;
    public static Boolean tabletFlag;
    public static Boolean is7InchFlag;
    public static String versionName;
    public static int versionCode;
    /**
     * Null means roaming has not been read yet.
     */
    public Boolean roamingFlag = null;
    /**
     * Null until isNetworkConnected or isWifiConnected first fetches the service.
     */
    public ConnectivityManager connectivityManager = null;
}
