/*
 * Holds a start-aligned row with a title and a body, both in the theme typeface. Callers can hide
 * or show each of the two views on its own.
 */
package app.ui.holder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class TitleBodyViewHolder extends BaseViewHolder {
	public TextView title, body;

	public TitleBodyViewHolder(View root) {
		super(root, true);

		try {
			RelativeLayout rootLayout = root.findViewById(ViewIds.rootLayout);
			title = root.findViewById(ViewIds.title);
			body =  root.findViewById(ViewIds.body);

			title.setTypeface(ThemeSettings.fontTypeface);
			body.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View visibility constant: VISIBLE, INVISIBLE (keeps its space) or GONE (frees its
	 * space). It affects only the body.
	 */
	public void setBodyVisibility(int visibility) {
		try {
			body.setVisibility(visibility);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTitleVisibility(int visibility) {
		try {
			title.setVisibility(visibility);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
