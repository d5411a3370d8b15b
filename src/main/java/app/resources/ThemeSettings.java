package app.resources;

import android.graphics.Typeface;

public class ThemeSettings {

    /**
     * Shared by every caller, since all fields here are static.
     */
    public static float scale = 1f;

    /**
     * Current progress in the range 0 - 1.
     */
    public static float progress = 0f;

    public static String backendUrl;
    public static Typeface fontTypeface = Typeface.DEFAULT;

    /**
     * Sets the global progress, clamped to the range 0 to 1.
     */
    public static void setProgress(float progress) {
        // Clamps the value, so 1.5 is stored as 1 and -0.2 as 0. NaN fails both comparisons and is
        // stored unchanged.
        if (progress > 1f) {
            progress = 1f;
        } else if (progress < 0f) {
            progress = 0f;
        }
        ThemeSettings.progress = progress;
    }

    /**
     * Returns a delay of 5000 milliseconds.
     */
    public static int getDelayMillis() {
        return 5000;
    }

}
