/*
 * Labels for the privacy screen's root, checkbox and continue button.
 */
package app.tracking.labels;

public enum PrivacyButton {
    PRIVACY_ROOT,
    PRIVACY_CHECKBOX,
    PRIVACY_CONTINUE_BUTTON;
}
