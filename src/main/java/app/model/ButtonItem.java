package app.model;

import android.view.View;

/**
 * An intro bubble: title, subtitle and example phrases that share one click listener.
 */
public class ButtonItem extends BaseItem {
    public String title;
    public String subtitle;
    public String[] options;
    public View.OnClickListener clickListener;
}
