/*
 * Republishes Android style resource ids as public static final int fields. Each is copied
 * unchanged from the R.style field of the same name, and R resolves to the class of this package
 * because nothing is imported. The names fall under the prefixes Theme_, TextAppearance_ and
 * Widget_, and a few of them are Support and Compat entries read through the same R. No field
 * refers to another, so the order of the declarations and the blank lines between them do not
 * affect the values.
 */
package app.ui.resources;

/**
 * Holds only static fields and no methods. Reading any field that is not a compile-time constant
 * triggers initialization of this class, and its initializers then read R.style.
 */
public final class StyleResourceIds {

	/**
	 * Theme_ ids name whole themes, the kind of value Context.setTheme takes, rather than a style
	 * for a single view.
	 */
	public static final int Theme_Leanback_Browse = R.style.Theme_Leanback_Browse;
	public static final int Theme_Leanback_Details = R.style.Theme_Leanback_Details;

	/**
	 * Theme_Leanback and Theme_LeanbackBase are separate ids. A name ending in Base is just
	 * another resource name here, and this class records no parent link between styles.
	 */
	public static final int Theme_Leanback = R.style.Theme_Leanback;

	/**
	 * Each variant, such as _NoSharedElementTransition, is its own resource. If that style is
	 * removed from the resources, this line fails to compile, not only the callers that use it.
	 */
	public static final int Theme_Leanback_Details_NoSharedElementTransition = R.style.Theme_Leanback_Details_NoSharedElementTransition;

	public static final int Theme_Leanback_GuidedStep = R.style.Theme_Leanback_GuidedStep;

	public static final int Theme_Leanback_GuidedStep_Half = R.style.Theme_Leanback_GuidedStep_Half;

	public static final int Theme_Leanback_GuidedStep_HalfBase = R.style.Theme_Leanback_GuidedStep_HalfBase;

	public static final int Theme_Leanback_Onboarding = R.style.Theme_Leanback_Onboarding;

	public static final int Theme_LeanbackBase = R.style.Theme_LeanbackBase;

	public static final int Theme_Leanback_VerticalGrid = R.style.Theme_Leanback_VerticalGrid;

	public static final int Theme_Leanback_GuidedStepBase = R.style.Theme_Leanback_GuidedStepBase;

	/**
	 * TextAppearance_ ids are text appearance styles, the kind of value TextView.setTextAppearance
	 * takes. They are kept apart from the Widget_ entries that share the same suffixes, such as
	 * DetailsActionButton.
	 */
	public static final int TextAppearance_Leanback_DetailsActionButton = R.style.TextAppearance_Leanback_DetailsActionButton;

	public static final int TextAppearance_Leanback = R.style.TextAppearance_Leanback;

	public static final int TextAppearance_Leanback_SearchTextEdit = R.style.TextAppearance_Leanback_SearchTextEdit;

	public static final int TextAppearance_Leanback_Title = R.style.TextAppearance_Leanback_Title;

	public static final int TextAppearance_LeanbackBase = R.style.TextAppearance_LeanbackBase;

	public static final int TextAppearance_Leanback_Header = R.style.TextAppearance_Leanback_Header;

	public static final int TextAppearance_Leanback_Header_Section = R.style.TextAppearance_Leanback_Header_Section;

	public static final int TextAppearance_Leanback_Row_HoverCardTitle = R.style.TextAppearance_Leanback_Row_HoverCardTitle;

	public static final int TextAppearance_Leanback_Row_HoverCardDescription = R.style.TextAppearance_Leanback_Row_HoverCardDescription;

	public static final int TextAppearance_Leanback_Row_Header = R.style.TextAppearance_Leanback_Row_Header;

	public static final int TextAppearance_Leanback_Row_Header_Description = R.style.TextAppearance_Leanback_Row_Header_Description;

	public static final int TextAppearance_Leanback_ErrorMessage = R.style.TextAppearance_Leanback_ErrorMessage;

	public static final int TextAppearance_Leanback_DetailsDescriptionTitle = R.style.TextAppearance_Leanback_DetailsDescriptionTitle;

	public static final int TextAppearance_Leanback_DetailsDescriptionSubtitle = R.style.TextAppearance_Leanback_DetailsDescriptionSubtitle;

	public static final int TextAppearance_Leanback_DetailsDescriptionBody = R.style.TextAppearance_Leanback_DetailsDescriptionBody;

	/**
	 * Widget_ ids name styles for single views. They can serve as the defStyleRes argument of
	 * obtainStyledAttributes or of a view constructor that takes one.
	 */
	public static final int Widget_Leanback_GuidanceContainerStyle = R.style.Widget_Leanback_GuidanceContainerStyle;

	public static final int Widget_Leanback_GuidanceIconStyle = R.style.Widget_Leanback_GuidanceIconStyle;

	public static final int Widget_Leanback_GuidanceTitleStyle = R.style.Widget_Leanback_GuidanceTitleStyle;

	public static final int Widget_Leanback_GuidanceDescriptionStyle = R.style.Widget_Leanback_GuidanceDescriptionStyle;

	public static final int Widget_Leanback_GuidanceBreadcrumbStyle = R.style.Widget_Leanback_GuidanceBreadcrumbStyle;

	/**
	 * The GuidedAction group has one id per part of an item: container, checkmark, content, title,
	 * description, icon and chevron. It also has list and selector styles, and each id must match
	 * a resource of the same name.
	 */
	public static final int Widget_Leanback_GuidedActionsContainerStyle = R.style.Widget_Leanback_GuidedActionsContainerStyle;

	public static final int Widget_Leanback_GuidedActionItemContainerStyle = R.style.Widget_Leanback_GuidedActionItemContainerStyle;

	public static final int Widget_Leanback_GuidedActionItemCheckmarkStyle = R.style.Widget_Leanback_GuidedActionItemCheckmarkStyle;

	public static final int Widget_Leanback_GuidedActionItemContentStyle = R.style.Widget_Leanback_GuidedActionItemContentStyle;

	public static final int Widget_Leanback_GuidedActionItemTitleStyle = R.style.Widget_Leanback_GuidedActionItemTitleStyle;

	public static final int Widget_Leanback_GuidedActionItemDescriptionStyle = R.style.Widget_Leanback_GuidedActionItemDescriptionStyle;

	public static final int Widget_Leanback_GuidedActionsListStyle = R.style.Widget_Leanback_GuidedActionsListStyle;

	public static final int Widget_Leanback_GuidedButtonActionsListStyle = R.style.Widget_Leanback_GuidedButtonActionsListStyle;

	public static final int Widget_Leanback_GuidedSubActionsListStyle = R.style.Widget_Leanback_GuidedSubActionsListStyle;

	public static final int Widget_Leanback_GuidedActionsSelectorStyle = R.style.Widget_Leanback_GuidedActionsSelectorStyle;

	public static final int Widget_Leanback_GuidedActionItemIconStyle = R.style.Widget_Leanback_GuidedActionItemIconStyle;

	public static final int Widget_Leanback_GuidedActionItemChevronStyle = R.style.Widget_Leanback_GuidedActionItemChevronStyle;

	/**
	 * Grid, header, row and hover-card ids follow. A Widget_ id and a TextAppearance_ id with the
	 * same suffix, for example Row_HoverCardTitle, are distinct values and cannot be swapped for
	 * each other.
	 */
	public static final int Widget_Leanback_GridItems_VerticalGridView = R.style.Widget_Leanback_GridItems_VerticalGridView;

	public static final int Widget_Leanback_Headers = R.style.Widget_Leanback_Headers;

	public static final int Widget_Leanback_Headers_VerticalGridView = R.style.Widget_Leanback_Headers_VerticalGridView;

	public static final int Widget_Leanback_Row_Header = R.style.Widget_Leanback_Row_Header;

	public static final int Widget_Leanback_Row_Header_Description = R.style.Widget_Leanback_Row_Header_Description;

	public static final int Widget_Leanback_Row = R.style.Widget_Leanback_Row;

	public static final int Widget_Leanback_Rows_VerticalGridView = R.style.Widget_Leanback_Rows_VerticalGridView;

	public static final int Widget_Leanback_Header_Section = R.style.Widget_Leanback_Header_Section;

	public static final int Widget_Leanback_Row_HoverCardTitle = R.style.Widget_Leanback_Row_HoverCardTitle;

	public static final int Widget_Leanback_Row_HoverCardDescription = R.style.Widget_Leanback_Row_HoverCardDescription;

	public static final int Widget_Leanback_Header = R.style.Widget_Leanback_Header;

	public static final int Widget_Leanback_Rows = R.style.Widget_Leanback_Rows;

	/**
	 * Playback control ids for buttons, time and labels sit here, while their matching
	 * TextAppearance_ entries appear near the end of the class. When editing such a pair, search
	 * by suffix rather than by position.
	 */
	public static final int Widget_Leanback_PlaybackControlsButtonStyle = R.style.Widget_Leanback_PlaybackControlsButtonStyle;

	public static final int Widget_Leanback_PlaybackControlsTimeStyle = R.style.Widget_Leanback_PlaybackControlsTimeStyle;

	public static final int Widget_Leanback_PlaybackControlLabelStyle = R.style.Widget_Leanback_PlaybackControlLabelStyle;

	public static final int Widget_Leanback_Row_HorizontalGridView = R.style.Widget_Leanback_Row_HorizontalGridView;

	public static final int Widget_Leanback_GridItems = R.style.Widget_Leanback_GridItems;

	public static final int Widget_Leanback_PlaybackMediaItemRowStyle = R.style.Widget_Leanback_PlaybackMediaItemRowStyle;

	/**
	 * This initializer is split over two lines only for width. It is the same single-field
	 * assignment as its neighbours.
	 */
	public static final int Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle =
			R.style.Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle;

	public static final int Widget_Leanback_Title = R.style.Widget_Leanback_Title;

	public static final int Widget_Leanback_Title_Text = R.style.Widget_Leanback_Title_Text;

	public static final int Widget_Leanback_Title_Icon = R.style.Widget_Leanback_Title_Icon;

	/**
	 * Widget_Leanback_ImageCardView, Widget_Leanback_ImageCardViewStyle and
	 * Widget_Leanback_BaseCardViewStyle are distinct ids despite their similar names, so choose
	 * one by its exact name.
	 */
	public static final int Widget_Leanback_ImageCardView = R.style.Widget_Leanback_ImageCardView;

	public static final int Widget_Leanback_BaseCardViewStyle = R.style.Widget_Leanback_BaseCardViewStyle;
	public static final int Widget_Leanback = R.style.Widget_Leanback;

	/**
	 * Both members of Base and non-Base pairs, such as DetailsActionButtonStyleBase and
	 * DetailsActionButtonStyle, are exposed, so callers can reference either one directly.
	 */
	public static final int Widget_Leanback_DetailsActionButtonStyleBase = R.style.Widget_Leanback_DetailsActionButtonStyleBase;
	public static final int Widget_Leanback_DetailsActionButtonStyle = R.style.Widget_Leanback_DetailsActionButtonStyle;
	public static final int Widget_Leanback_TitleView = R.style.Widget_Leanback_TitleView;
	public static final int Widget_Leanback_PlaybackMediaItemDetailsStyle = R.style.Widget_Leanback_PlaybackMediaItemDetailsStyle;

	public static final int Widget_Leanback_PlaybackMediaItemSeparatorStyle = R.style.Widget_Leanback_PlaybackMediaItemSeparatorStyle;

	public static final int Widget_Leanback_PlaybackMediaItemNumberStyle = R.style.Widget_Leanback_PlaybackMediaItemNumberStyle;

	/**
	 * Entries for PlaybackMediaItem and PlaybackMediaList parts are spread over this stretch and
	 * an earlier one. The class keeps no grouping rule, so a new field can go anywhere in it.
	 */
	public static final int Widget_Leanback_Row_HeaderDock = R.style.Widget_Leanback_Row_HeaderDock;

	public static final int Widget_Leanback_PlaybackMediaItemDurationStyle = R.style.Widget_Leanback_PlaybackMediaItemDurationStyle;

	public static final int Widget_Leanback_PlaybackMediaItemNameStyle = R.style.Widget_Leanback_PlaybackMediaItemNameStyle;

	public static final int Widget_Leanback_PlaybackMediaListHeaderTitleStyle = R.style.Widget_Leanback_PlaybackMediaListHeaderTitleStyle;

	public static final int Widget_Leanback_PlaybackMediaListHeaderStyle = R.style.Widget_Leanback_PlaybackMediaListHeaderStyle;

	public static final int Widget_Leanback_PlaybackControlsActionIconsStyle = R.style.Widget_Leanback_PlaybackControlsActionIconsStyle;

	/**
	 * ImageCardView sub-style ids for badge, title, content, image and info area follow. Each is a
	 * separate style resource that must exist under the same name in R.style.
	 */
	public static final int Widget_Leanback_ImageCardViewStyle = R.style.Widget_Leanback_ImageCardViewStyle;

	public static final int Widget_Leanback_ImageCardView_BadgeStyle = R.style.Widget_Leanback_ImageCardView_BadgeStyle;

	public static final int Widget_Leanback_ImageCardView_TitleStyle = R.style.Widget_Leanback_ImageCardView_TitleStyle;

	public static final int Widget_Leanback_ImageCardView_ContentStyle = R.style.Widget_Leanback_ImageCardView_ContentStyle;

	public static final int Widget_Leanback_ImageCardView_ImageStyle = R.style.Widget_Leanback_ImageCardView_ImageStyle;

	public static final int Widget_Leanback_ImageCardView_InfoAreaStyle = R.style.Widget_Leanback_ImageCardView_InfoAreaStyle;

	public static final int Widget_Leanback_SearchOrbViewStyle = R.style.Widget_Leanback_SearchOrbViewStyle;

	public static final int Widget_Leanback_PlaybackRow = R.style.Widget_Leanback_PlaybackRow;

	public static final int Widget_Leanback_DetailsDescriptionTitleStyle = R.style.Widget_Leanback_DetailsDescriptionTitleStyle;

	public static final int Widget_Leanback_DetailsDescriptionSubtitleStyle = R.style.Widget_Leanback_DetailsDescriptionSubtitleStyle;

	public static final int Widget_Leanback_DetailsDescriptionBodyStyle = R.style.Widget_Leanback_DetailsDescriptionBodyStyle;

	public static final int Widget_Leanback_ErrorMessageStyle = R.style.Widget_Leanback_ErrorMessageStyle;

	/**
	 * The Onboarding widget ids cover main icon, header, description, page indicator, title, logo,
	 * start button and navigator container. They are tied to Theme_Leanback_Onboarding, declared
	 * earlier, only by name.
	 */
	public static final int Widget_Leanback_OnboardingMainIconStyle = R.style.Widget_Leanback_OnboardingMainIconStyle;

	public static final int Widget_Leanback_OnboardingHeaderStyle = R.style.Widget_Leanback_OnboardingHeaderStyle;

	public static final int Widget_Leanback_OnboardingDescriptionStyle = R.style.Widget_Leanback_OnboardingDescriptionStyle;

	public static final int Widget_Leanback_OnboardingPageIndicatorStyle = R.style.Widget_Leanback_OnboardingPageIndicatorStyle;

	public static final int Widget_Leanback_OnboardingTitleStyle = R.style.Widget_Leanback_OnboardingTitleStyle;

	public static final int Widget_Leanback_OnboardingLogoStyle = R.style.Widget_Leanback_OnboardingLogoStyle;

	public static final int Widget_Leanback_OnboardingStartButtonStyleBase = R.style.Widget_Leanback_OnboardingStartButtonStyleBase;

	public static final int Widget_Leanback_OnboardingStartButtonStyle = R.style.Widget_Leanback_OnboardingStartButtonStyle;

	public static final int Widget_Leanback_OnboardingNavigatorContainerStyle = R.style.Widget_Leanback_OnboardingNavigatorContainerStyle;

	/**
	 * Widget_LeanbackBase stands apart from Widget_Leanback, and neither is derived from the other
	 * in this class.
	 */
	public static final int Widget_LeanbackBase = R.style.Widget_LeanbackBase;

	/**
	 * The remaining TextAppearance_Leanback_ ids pair by suffix with Widget_ entries above, for
	 * example PlaybackControlsTime with PlaybackControlsTimeStyle.
	 */
	public static final int TextAppearance_Leanback_PlaybackControlsTime = R.style.TextAppearance_Leanback_PlaybackControlsTime;

	public static final int TextAppearance_Leanback_PlaybackMediaItemDuration = R.style.TextAppearance_Leanback_PlaybackMediaItemDuration;

	public static final int TextAppearance_Leanback_PlaybackMediaItemName = R.style.TextAppearance_Leanback_PlaybackMediaItemName;

	public static final int TextAppearance_Leanback_PlaybackMediaListHeaderTitle = R.style.TextAppearance_Leanback_PlaybackMediaListHeaderTitle;

	public static final int TextAppearance_Leanback_PlaybackControlLabel = R.style.TextAppearance_Leanback_PlaybackControlLabel;

	public static final int TextAppearance_Leanback_ImageCardView_Title = R.style.TextAppearance_Leanback_ImageCardView_Title;

	public static final int TextAppearance_Leanback_ImageCardView_Content = R.style.TextAppearance_Leanback_ImageCardView_Content;

	public static final int TextAppearance_Leanback_ImageCardView = R.style.TextAppearance_Leanback_ImageCardView;

	public static final int TextAppearance_Leanback_PlaybackMediaItemNumber = R.style.TextAppearance_Leanback_PlaybackMediaItemNumber;

	/**
	 * The Support and Compat ids come from the same R class, so that R must carry those styles as
	 * well as the Leanback ones, or these lines fail to compile.
	 */
	public static final int Widget_Support_CoordinatorLayout = R.style.Widget_Support_CoordinatorLayout;

	public static final int Widget_Compat_NotificationActionContainer = R.style.Widget_Compat_NotificationActionContainer;

	public static final int Widget_Compat_NotificationActionText = R.style.Widget_Compat_NotificationActionText;

	/**
	 * Notification text appearances come in plain and _Media forms, for example Time and
	 * Time_Media. Each is a separate id, and the class does not choose between them.
	 */
	public static final int TextAppearance_Compat_Notification_Time = R.style.TextAppearance_Compat_Notification_Time;

	public static final int TextAppearance_Compat_Notification_Title = R.style.TextAppearance_Compat_Notification_Title;

	public static final int TextAppearance_Compat_Notification_Info = R.style.TextAppearance_Compat_Notification_Info;

	public static final int TextAppearance_Compat_Notification = R.style.TextAppearance_Compat_Notification;

	public static final int TextAppearance_Compat_Notification_Line2 = R.style.TextAppearance_Compat_Notification_Line2;

	public static final int TextAppearance_Compat_Notification_Line2_Media = R.style.TextAppearance_Compat_Notification_Line2_Media;

	public static final int TextAppearance_Compat_Notification_Media = R.style.TextAppearance_Compat_Notification_Media;

	public static final int TextAppearance_Compat_Notification_Time_Media = R.style.TextAppearance_Compat_Notification_Time_Media;

	public static final int TextAppearance_Compat_Notification_Title_Media = R.style.TextAppearance_Compat_Notification_Title_Media;

	/**
	 * Like every field here, this value is fixed once class initialization completes and cannot be
	 * reassigned, since it is final.
	 */
	public static final int TextAppearance_Compat_Notification_Info_Media = R.style.TextAppearance_Compat_Notification_Info_Media;
}
