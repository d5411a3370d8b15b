/*
 * Self-inflating row that shows a single title in the theme typeface. setTitle collapses the title
 * when there is no text to show.
 */
package app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class SuccessorView extends RelativeLayout {
	public class SuccessorViews {
		public TextView title;
	}
	public final SuccessorViews holder = new SuccessorViews();

	/**
	 * The title view is found once, after the layout is inflated into this view, and the setter
	 * reuses it.
	 */
	public SuccessorView(Context context) {
		super(context);

		try {
			LayoutInflater.from(context).inflate(LayoutIds.selectable_successor, this, true);

			this.holder.title = findViewById(ViewIds.title);

			this.holder.title.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String title) {
		try {
			// Unlike the selectable views, a null or empty title uses GONE, so the title takes no
			// space.
			if(title != null && !title.isEmpty()) {
				holder.title.setVisibility(VISIBLE);
				holder.title.setText(title);
			} else {
				// The earlier text is not cleared; it stays in the hidden view until a title with
				// text replaces it and shows it again.
				holder.title.setVisibility(GONE);
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
