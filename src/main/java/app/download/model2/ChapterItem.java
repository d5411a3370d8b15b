package app.download.model2;

import android.app.Activity;

public class ChapterItem {
    public String title = "";
    public String name = "";
    public String error = null;
    public String description = "";

    /**
     * The context is not used; fields keep their defaults, with error null.
     */
    public ChapterItem(Activity context) {
    }

    public String getName() {
        return this.name;
    }

}
