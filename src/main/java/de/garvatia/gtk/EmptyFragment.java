/*
 * Marks an unfilled details pane, which ContentAreaActivity.onCreate then fills.
 */
package de.garvatia.gtk;

import app.carmodel.TabFragment;

public class EmptyFragment extends TabFragment {
}
