package app.download.model2;

import android.app.Activity;

public class ChapterItem {
    public String title = "";
    public String name = "";
    public String error = null;
    public String description = "";
    /** The tip page shown in the list, relative to the package. */
    public String details;
    /** The chapter file the tip belongs to, relative to the package. */
    public String file;
    public String content;
    /** file:// URL of details. */
    public String url;

    /**
     * The context is not used; fields keep their defaults, with error null.
     */
    public ChapterItem(Activity context) {
    }

    public String getDetails() {
        return this.details;
    }

    public String getName() {
        return this.name;
    }

}
