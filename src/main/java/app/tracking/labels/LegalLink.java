/*
 * Labels for the imprint, privacy settings, legal notice and version entries.
 */
package app.tracking.labels;

public enum LegalLink {
    LEGAL_IMPRINT,
    LEGAL_PRIVACY_SETTINGS,
    LEGAL_LEGAL_NOTICE,
    LEGAL_VERSION_NUMBER;
}
