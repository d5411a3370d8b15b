/*
 * Republishes Android string resource ids as public static final int fields. Each field is copied
 * from the R.string field of the same name, so other code can reach the strings through this
 * class. R has no import here and the class has no superclass, so by Java's name rules it is the R
 * class of package app.ui.resources. There are no methods and no instance state: the class is a
 * flat table of aliases, one field per R.string name.
 */
package app.ui.resources;

/**
 * Fields are assigned during class initialization. If the R.string fields are themselves constant
 * expressions, Java inlines these values into callers at compile time, so callers must be
 * recompiled when R is regenerated. Otherwise callers read the values at run time.
 */
public final class StringResourceIds {
	/**
	 * Each value is an integer resource id, not text. Turning it into a string needs a resource
	 * lookup at the call site, such as Context.getString.
	 */
	public static final int lb_navigation_menu_contentDescription = R.string.lb_navigation_menu_contentDescription;
	public static final int lb_search_bar_hint = R.string.lb_search_bar_hint;

	/**
	 * The hint ids come in plain and _speech variants, each with and without _with_title. Each is
	 * a separate resource, so the caller picks the variant; this class does not choose between
	 * them.
	 */
	public static final int lb_search_bar_hint_speech = R.string.lb_search_bar_hint_speech;
	public static final int lb_search_bar_hint_with_title = R.string.lb_search_bar_hint_with_title;
	public static final int lb_search_bar_hint_with_title_speech = R.string.lb_search_bar_hint_with_title_speech;

	public static final int lb_media_player_error = R.string.lb_media_player_error;
	public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

	public static final int lb_control_display_fast_forward_multiplier = R.string.lb_control_display_fast_forward_multiplier;
	public static final int lb_control_display_rewind_multiplier = R.string.lb_control_display_rewind_multiplier;

	public static final int lb_guidedaction_continue_title = R.string.lb_guidedaction_continue_title;
	public static final int lb_guidedaction_finish_title = R.string.lb_guidedaction_finish_title;

	/**
	 * Several playback ids come in pairs or sets, such as _enable/_disable,
	 * thumb_up/thumb_up_outline and repeat_all/none/one. Each member is an independent id, so
	 * adding a state means adding both the resource and a field here.
	 */
	public static final int lb_playback_controls_closed_captioning_disable = R.string.lb_playback_controls_closed_captioning_disable;
	public static final int lb_playback_controls_closed_captioning_enable = R.string.lb_playback_controls_closed_captioning_enable;
	public static final int lb_playback_controls_fast_forward = R.string.lb_playback_controls_fast_forward;
	public static final int lb_playback_controls_fast_forward_multiplier = R.string.lb_playback_controls_fast_forward_multiplier;
	public static final int lb_playback_controls_hidden = R.string.lb_playback_controls_hidden;
	public static final int lb_playback_controls_high_quality_disable = R.string.lb_playback_controls_high_quality_disable;
	public static final int lb_playback_controls_high_quality_enable = R.string.lb_playback_controls_high_quality_enable;
	public static final int lb_playback_controls_more_actions = R.string.lb_playback_controls_more_actions;
	public static final int lb_playback_controls_pause = R.string.lb_playback_controls_pause;
	public static final int lb_playback_controls_picture_in_picture = R.string.lb_playback_controls_picture_in_picture;
	public static final int lb_playback_controls_play = R.string.lb_playback_controls_play;
	public static final int lb_playback_controls_repeat_all = R.string.lb_playback_controls_repeat_all;
	public static final int lb_playback_controls_repeat_none = R.string.lb_playback_controls_repeat_none;
	public static final int lb_playback_controls_repeat_one = R.string.lb_playback_controls_repeat_one;
	public static final int lb_playback_controls_rewind = R.string.lb_playback_controls_rewind;
	public static final int lb_playback_controls_rewind_multiplier = R.string.lb_playback_controls_rewind_multiplier;
	public static final int lb_playback_controls_shown = R.string.lb_playback_controls_shown;
	public static final int lb_playback_controls_shuffle_disable = R.string.lb_playback_controls_shuffle_disable;
	public static final int lb_playback_controls_shuffle_enable = R.string.lb_playback_controls_shuffle_enable;
	public static final int lb_playback_controls_skip_next = R.string.lb_playback_controls_skip_next;
	public static final int lb_playback_controls_skip_previous = R.string.lb_playback_controls_skip_previous;
	public static final int lb_playback_controls_thumb_down = R.string.lb_playback_controls_thumb_down;
	public static final int lb_playback_controls_thumb_down_outline = R.string.lb_playback_controls_thumb_down_outline;
	public static final int lb_playback_controls_thumb_up = R.string.lb_playback_controls_thumb_up;
	public static final int lb_playback_controls_thumb_up_outline = R.string.lb_playback_controls_thumb_up_outline;
	public static final int lb_playback_time_separator = R.string.lb_playback_time_separator;

	public static final int lb_onboarding_get_started = R.string.lb_onboarding_get_started;
	public static final int lb_onboarding_accessibility_next = R.string.lb_onboarding_accessibility_next;

	public static final int orb_search_action = R.string.orb_search_action;
}
