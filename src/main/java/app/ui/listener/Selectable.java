package app.ui.listener;

/**
 * Marker interface with no members; types implement it only to be recognised.
 */
public interface Selectable {

}
