/*
 * Labels for the home, car selection, my-content and legal tabs.
 */
package app.tracking.labels;

public enum TabType {
    HOME_TAB,
    CAR_SELECTION_TAB,
    MY_CONTENT_TAB,
    LEGAL_TAB;
}
