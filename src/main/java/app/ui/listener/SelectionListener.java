package app.ui.listener;

import android.view.View;

import app.model.BaseItem;

/**
 * Callback for a view's selection; the boolean result is left to implementers to define.
 */
public interface SelectionListener {
	/**
	 * @param item the item that shall be selected.
	 */
	boolean onSelect(View view, BaseItem item);
}
