/*
 * Holds one string identifier, assigned when the class is initialized.
 */
package app.ui.resid;

public final class StringIds {
    public static final int mtrl_badge_content_description;

    static {
        mtrl_badge_content_description = 2131755008;
    }
}
