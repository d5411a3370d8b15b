package app.tracking.labels;

/**
 * One holder for the accessibility labels that the screens set as content descriptions; each
 * nested group names the constants of the label enum in this package.
 */
public final class Accessibility {

    public static final class TabType {
        public static final app.tracking.labels.TabType HOME_TAB = app.tracking.labels.TabType.HOME_TAB;
        public static final app.tracking.labels.TabType CAR_SELECTION_TAB = app.tracking.labels.TabType.CAR_SELECTION_TAB;
        public static final app.tracking.labels.TabType MY_CONTENT_TAB = app.tracking.labels.TabType.MY_CONTENT_TAB;
        public static final app.tracking.labels.TabType LEGAL_TAB = app.tracking.labels.TabType.LEGAL_TAB;
    }

    public static final class PrivacyButton {
        public static final app.tracking.labels.PrivacyButton PRIVACY_CONTINUE_BUTTON = app.tracking.labels.PrivacyButton.PRIVACY_CONTINUE_BUTTON;
    }

    public static final class AppBarButton {
        public static final app.tracking.labels.AppBarButton APP_BAR_HOME = app.tracking.labels.AppBarButton.APP_BAR_HOME;
    }

    public static final class HomeButton {
        public static final app.tracking.labels.HomeButton HOME_SEARCH = app.tracking.labels.HomeButton.HOME_SEARCH;
        public static final app.tracking.labels.HomeButton HOME_CLEAR_SEARCH = app.tracking.labels.HomeButton.HOME_CLEAR_SEARCH;
        public static final app.tracking.labels.HomeButton HOME_VOICE_ASSISTANT_BUTTON = app.tracking.labels.HomeButton.HOME_VOICE_ASSISTANT_BUTTON;
        public static final app.tracking.labels.HomeButton HOME_TOP_LEFT_BUTTON = app.tracking.labels.HomeButton.HOME_TOP_LEFT_BUTTON;
        public static final app.tracking.labels.HomeButton HOME_TOP_RIGHT_BUTTON = app.tracking.labels.HomeButton.HOME_TOP_RIGHT_BUTTON;
        public static final app.tracking.labels.HomeButton HOME_BOTTOM_LEFT_BUTTON = app.tracking.labels.HomeButton.HOME_BOTTOM_LEFT_BUTTON;
        public static final app.tracking.labels.HomeButton HOME_BOTTOM_RIGHT_BUTTON = app.tracking.labels.HomeButton.HOME_BOTTOM_RIGHT_BUTTON;
        public static final app.tracking.labels.HomeButton HOME_BOOKMARK = app.tracking.labels.HomeButton.HOME_BOOKMARK;
    }

    public static final class LegalLink {
        public static final app.tracking.labels.LegalLink LEGAL_IMPRINT = app.tracking.labels.LegalLink.LEGAL_IMPRINT;
        public static final app.tracking.labels.LegalLink LEGAL_PRIVACY_SETTINGS = app.tracking.labels.LegalLink.LEGAL_PRIVACY_SETTINGS;
        public static final app.tracking.labels.LegalLink LEGAL_LEGAL_NOTICE = app.tracking.labels.LegalLink.LEGAL_LEGAL_NOTICE;
        public static final app.tracking.labels.LegalLink LEGAL_VERSION_NUMBER = app.tracking.labels.LegalLink.LEGAL_VERSION_NUMBER;
    }

    public static final class CarSelectionButton {
        public static final app.tracking.labels.CarSelectionButton CAR_SELECTION_DOWNLOAD_BUTTON = app.tracking.labels.CarSelectionButton.CAR_SELECTION_DOWNLOAD_BUTTON;
        public static final app.tracking.labels.CarSelectionButton CAR_SELECTION_OPEN_BUTTON = app.tracking.labels.CarSelectionButton.CAR_SELECTION_OPEN_BUTTON;
        public static final app.tracking.labels.CarSelectionButton CAR_SELECTION_HELP_BUTTON = app.tracking.labels.CarSelectionButton.CAR_SELECTION_HELP_BUTTON;
        public static final app.tracking.labels.CarSelectionButton CAR_SELECTION_PICKER = app.tracking.labels.CarSelectionButton.CAR_SELECTION_PICKER;
    }
}
