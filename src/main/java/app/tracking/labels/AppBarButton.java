/*
 * A single label constant naming the app bar's home button.
 */
package app.tracking.labels;

public enum AppBarButton {
    APP_BAR_HOME;
}
