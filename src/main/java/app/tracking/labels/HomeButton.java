/*
 * Labels for the home screen's search, voice assistant, four corner and bookmark controls.
 */
package app.tracking.labels;

public enum HomeButton {
    HOME_SEARCH,
    HOME_CLEAR_SEARCH,
    HOME_VOICE_ASSISTANT_BUTTON,
    HOME_TOP_LEFT_BUTTON,
    HOME_TOP_RIGHT_BUTTON,
    HOME_BOTTOM_LEFT_BUTTON,
    HOME_BOTTOM_RIGHT_BUTTON,
    HOME_BOOKMARK;
}
