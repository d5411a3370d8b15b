package app.model;

import app.ui.listener.SelectionListener;

/**
 * One bubble of the voice assistant chat; ChatAdapter picks the bubble layout by the subclass. A
 * long press on the bubble goes to its parent listener.
 */
public abstract class BaseItem {
    public SelectionListener parent;
}
