/*
 * Holds a start-aligned row with a text line and three layouts, for large selections, successors
 * and ordinary selections. Callers add child views to these layouts, and clearLayouts empties
 * them. The text gets the theme typeface.
 */
package app.ui.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class SelectionViewHolder extends BaseViewHolder {
	public TextView text;
	public LinearLayout largeSelectionLayout, successorsLayout, selectionLayout;

	public SelectionViewHolder(View root) {
		super(root, true);

		try {
			RelativeLayout rootLayout = root.findViewById(ViewIds.rootLayout);
			LinearLayout textLayout = root.findViewById(ViewIds.textLayout);
			text = root.findViewById(ViewIds.text);
			largeSelectionLayout =  root.findViewById(ViewIds.largeSelectionLayout);
			successorsLayout =  root.findViewById(ViewIds.successorsLayout);
			selectionLayout =  root.findViewById(ViewIds.selectionLayout);

			text.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setText(String text) {
		try {
			this.text.setText(text);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call this before filling a reused holder for a new item; otherwise the children from its
	 * previous binding stay in place.
	 */
	public void clearLayouts() {
		try {
			// If one layout is null, the exception stops the clearing there: the layouts before it
			// are emptied and the ones after it are left as they are.
			largeSelectionLayout.removeAllViews();
			successorsLayout.removeAllViews();
			selectionLayout.removeAllViews();
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
