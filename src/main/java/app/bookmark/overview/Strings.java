/*
 * Holds integer string-resource identifiers as static constants, and BookmarkRepository passes
 * database_name to Context.getString to get the database name. Constants with an initializer are
 * compile-time constants, so the compiler copies their values into every class that reads them.
 * _new and database_name get their values in the static block instead, so other classes read them
 * from this class at run time.
 */
package app.bookmark.overview;

public final class Strings {
    /**
     * Declared without a value, so the static block must assign it exactly once, and it is
     * therefore not a compile-time constant.
     */
    public static final int _new;
    public static final int abc_action_bar_home_description = 2131886084;
    public static final int abc_action_bar_up_description = 2131886085;
    public static final int abc_action_menu_overflow_description = 2131886086;
    public static final int abc_action_mode_done = 2131886087;
    public static final int abc_activity_chooser_view_see_all = 2131886088;
    public static final int abc_activitychooserview_choose_application = 2131886089;
    public static final int abc_capital_off = 2131886090;
    public static final int abc_capital_on = 2131886091;
    public static final int abc_menu_alt_shortcut_label = 2131886092;
    public static final int abc_menu_ctrl_shortcut_label = 2131886093;
    public static final int abc_menu_delete_shortcut_label = 2131886094;
    public static final int abc_menu_enter_shortcut_label = 2131886095;
    public static final int abc_menu_function_shortcut_label = 2131886096;
    public static final int abc_menu_meta_shortcut_label = 2131886097;
    public static final int abc_menu_shift_shortcut_label = 2131886098;
    public static final int abc_menu_space_shortcut_label = 2131886099;
    public static final int abc_menu_sym_shortcut_label = 2131886100;
    public static final int abc_prepend_shortcut_label = 2131886101;
    public static final int abc_search_hint = 2131886102;
    public static final int abc_searchview_description_clear = 2131886103;
    public static final int abc_searchview_description_query = 2131886104;
    public static final int abc_searchview_description_search = 2131886105;
    public static final int abc_searchview_description_submit = 2131886106;
    public static final int abc_searchview_description_voice = 2131886107;
    public static final int abc_shareactionprovider_share_with = 2131886108;
    public static final int abc_shareactionprovider_share_with_application = 2131886109;
    public static final int abc_toolbar_collapse_description = 2131886110;
    /**
     * The values do not form one unbroken run (2131886110 is followed by 2131886114), so no
     * identifier can be found by adding an offset to another.
     */
    public static final int appbar_scrolling_view_behavior = 2131886114;
    public static final int bookmarks = 2131886121;
    public static final int bottom_sheet_behavior = 2131886130;
    public static final int cancel = 2131886132;
    public static final int character_counter_content_description = 2131886135;
    public static final int character_counter_pattern = 2131886137;
    /**
     * Assigned in the static block like _new; because readers fetch it at run time, a new value
     * here reaches them without recompiling them.
     */
    public static final int database_name;
    public static final int delete = 2131886171;
    public static final int delete_bookmarks_hint = 2131886172;
    public static final int empty_list = 2131886182;
    public static final int fab_transformation_scrim_behavior = 2131886188;
    public static final int fab_transformation_sheet_behavior = 2131886189;
    public static final int hide_bottom_view_on_scroll_behavior = 2131886207;
    public static final int mtrl_chip_close_icon_content_description = 2131886276;
    public static final int ok = 2131886331;
    public static final int password_toggle_content_description = 2131886339;
    public static final int path_password_eye = 2131886340;
    public static final int path_password_eye_mask_strike_through = 2131886341;
    public static final int path_password_eye_mask_visible = 2131886342;
    public static final int path_password_strike_through = 2131886343;
    public static final int rename = 2131886364;
    public static final int rename_message = 2131886365;
    public static final int search_menu_title = 2131886372;
    public static final int send = 2131886373;
    public static final int status_bar_notification_info_overflow = 2131886377;

    static {
        _new = 2131886083;
        database_name = 2131886169;
    }
}
