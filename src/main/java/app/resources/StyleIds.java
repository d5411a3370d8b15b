package app.resources;

import com.porsche.de.goodtoknow.R;

/**
 * Style ids for text appearances set in code.
 */
public final class StyleIds {
    public static final int LinkText = R.style.LinkText;
}
