/*
 * Holds int identifiers, one per layout name, as public static final fields of a final class. Most
 * fields get their value in their own declaration. Thirteen are declared blank and assigned in the
 * static initializer below, so those thirteen are not constant expressions and take their values
 * only when the class is initialized. Within each name group the values rise in contiguous runs,
 * with gaps between some groups.
 */
package app.ui.resid;

/**
 * No constructor is declared, so Java supplies a default one; instances hold no state of their
 * own, since every field is static.
 */
public final class LayoutIds {
    /**
     * Identifiers in this group step by one per name: the first is 2131623936 and the
     * twenty-eighth, abc_tooltip, is 2131623936 + 27 = 2131623963, with no value skipped.
     */
    public static final int abc_action_bar_title_item = 2131623936;
    public static final int abc_action_bar_up_container = 2131623937;
    public static final int abc_action_menu_item_layout = 2131623938;
    public static final int abc_action_menu_layout = 2131623939;
    public static final int abc_action_mode_bar = 2131623940;
    public static final int abc_action_mode_close_item_material = 2131623941;
    public static final int abc_activity_chooser_view = 2131623942;
    public static final int abc_activity_chooser_view_list_item = 2131623943;
    public static final int abc_alert_dialog_button_bar_material = 2131623944;
    public static final int abc_alert_dialog_material = 2131623945;
    public static final int abc_alert_dialog_title_material = 2131623946;
    public static final int abc_cascading_menu_item_layout = 2131623947;
    public static final int abc_dialog_title_material = 2131623948;
    public static final int abc_expanded_menu_layout = 2131623949;
    public static final int abc_list_menu_item_checkbox = 2131623950;
    public static final int abc_list_menu_item_icon = 2131623951;
    public static final int abc_list_menu_item_layout = 2131623952;
    public static final int abc_list_menu_item_radio = 2131623953;
    public static final int abc_popup_menu_header_item_layout = 2131623954;
    public static final int abc_popup_menu_item_layout = 2131623955;
    public static final int abc_screen_content_include = 2131623956;
    public static final int abc_screen_simple = 2131623957;
    public static final int abc_screen_simple_overlay_action_mode = 2131623958;
    public static final int abc_screen_toolbar = 2131623959;
    public static final int abc_search_dropdown_item_icons_2line = 2131623960;
    public static final int abc_search_view = 2131623961;
    public static final int abc_select_dialog_material = 2131623962;
    public static final int abc_tooltip = 2131623963;
    /**
     * The value jumps by 37 after abc_tooltip, so no field in this class holds a value between
     * 2131623963 and 2131624000.
     */
    public static final int custom_dialog = 2131624000;
    public static final int design_bottom_navigation_item = 2131624005;
    public static final int design_bottom_sheet_dialog = 2131624006;
    public static final int design_layout_snackbar = 2131624007;
    public static final int design_layout_snackbar_include = 2131624008;
    /**
     * These blank finals must each be assigned exactly once in the static block, or the class will
     * not compile. Because they are not constant expressions, code in other classes reads them at
     * run time instead of having the number copied in, and they cannot serve as switch case
     * labels.
     */
    public static final int design_layout_tab_icon;
    public static final int design_layout_tab_text;
    public static final int design_menu_item_action_area = 2131624011;
    public static final int design_navigation_item = 2131624012;
    public static final int design_navigation_item_header = 2131624013;
    public static final int design_navigation_item_separator = 2131624014;
    public static final int design_navigation_item_subheader = 2131624015;
    public static final int design_navigation_menu = 2131624016;
    public static final int design_navigation_menu_item;
    public static final int design_text_input_end_icon;
    public static final int design_text_input_start_icon;
    /**
     * Counting the statically assigned fields, the mtrl group runs without a gap from 2131624110
     * to 2131624137; for example, mtrl_calendar_day at 2131624116 fills the slot between
     * mtrl_alert_select_dialog_singlechoice at 2131624115 and mtrl_calendar_days_of_week at
     * 2131624118.
     */
    public static final int mtrl_alert_dialog = 2131624110;
    public static final int mtrl_alert_dialog_actions = 2131624111;
    public static final int mtrl_alert_dialog_title = 2131624112;
    public static final int mtrl_alert_select_dialog_item = 2131624113;
    public static final int mtrl_alert_select_dialog_multichoice = 2131624114;
    public static final int mtrl_alert_select_dialog_singlechoice = 2131624115;
    public static final int mtrl_calendar_day;
    public static final int mtrl_calendar_day_of_week;
    public static final int mtrl_calendar_days_of_week = 2131624118;
    public static final int mtrl_calendar_horizontal;
    public static final int mtrl_calendar_month = 2131624120;
    public static final int mtrl_calendar_month_labeled;
    public static final int mtrl_calendar_month_navigation = 2131624122;
    public static final int mtrl_calendar_months = 2131624123;
    public static final int mtrl_calendar_vertical;
    public static final int mtrl_calendar_year;
    public static final int mtrl_layout_snackbar = 2131624126;
    public static final int mtrl_layout_snackbar_include = 2131624127;
    public static final int mtrl_picker_actions = 2131624128;
    public static final int mtrl_picker_dialog;
    public static final int mtrl_picker_fullscreen;
    public static final int mtrl_picker_header_dialog = 2131624131;
    public static final int mtrl_picker_header_fullscreen = 2131624132;
    public static final int mtrl_picker_header_selection_text = 2131624133;
    public static final int mtrl_picker_header_title_text = 2131624134;
    public static final int mtrl_picker_header_toggle = 2131624135;
    public static final int mtrl_picker_text_input_date = 2131624136;
    public static final int mtrl_picker_text_input_date_range = 2131624137;
    /**
     * Unlike most groups, the notification values skip numbers: 2131624143 is followed by
     * 2131624150, and 2131624151 by 2131624155.
     */
    public static final int notification_action = 2131624142;
    public static final int notification_action_tombstone = 2131624143;
    public static final int notification_template_custom_big = 2131624150;
    public static final int notification_template_icon_group = 2131624151;
    public static final int notification_template_part_chronometer = 2131624155;
    public static final int notification_template_part_time = 2131624156;
    public static final int select_dialog_item_material = 2131624179;
    public static final int select_dialog_multichoice_material = 2131624180;
    public static final int select_dialog_singlechoice_material = 2131624181;
    public static final int support_simple_spinner_dropdown_item = 2131624189;
    /**
     * The test and text_view groups form one contiguous run from 2131624191 to 2131624202.
     */
    public static final int test_action_chip = 2131624191;
    public static final int test_design_checkbox = 2131624192;
    public static final int test_reflow_chipgroup = 2131624193;
    public static final int test_toolbar = 2131624194;
    public static final int test_toolbar_custom_background = 2131624195;
    public static final int test_toolbar_elevation = 2131624196;
    public static final int test_toolbar_surface = 2131624197;
    public static final int text_view_with_line_height_from_appearance = 2131624198;
    public static final int text_view_with_line_height_from_layout = 2131624199;
    public static final int text_view_with_line_height_from_style = 2131624200;
    public static final int text_view_with_theme_line_height = 2131624201;
    public static final int text_view_without_line_height = 2131624202;

    static {
        // These assignments keep the design run contiguous from 2131624005 to 2131624019. tab_icon
        // and tab_text take 2131624009 and 2131624010, between snackbar_include at 2131624008 and
        // menu_item_action_area at 2131624011.
        design_layout_tab_icon = 2131624009;
        design_layout_tab_text = 2131624010;
        design_navigation_menu_item = 2131624017;
        design_text_input_end_icon = 2131624018;
        design_text_input_start_icon = 2131624019;
        // These eight values interleave with the mtrl constants declared with initializers; for
        // example, mtrl_calendar_horizontal at 2131624119 sits between days_of_week at 2131624118
        // and month at 2131624120.
        mtrl_calendar_day = 2131624116;
        mtrl_calendar_day_of_week = 2131624117;
        mtrl_calendar_horizontal = 2131624119;
        mtrl_calendar_month_labeled = 2131624121;
        mtrl_calendar_vertical = 2131624124;
        mtrl_calendar_year = 2131624125;
        mtrl_picker_dialog = 2131624129;
        mtrl_picker_fullscreen = 2131624130;
    }
}
