/*
 * Self-inflating content row with a title and a subtitle in the theme typeface.
 * setTitleAndSubtitle shows or hides each line by whether it has text, and getTitle reads back the
 * title that is currently shown.
 */
package app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class SelectableContentView extends RelativeLayout {
	/**
	 * Non-static inner class that holds the two text views found after inflation.
	 */
	public class ContentViews {
		public TextView title;
		public TextView subtitle;
	}
	public final ContentViews holder = new ContentViews();

	public SelectableContentView(Context context) {
		super(context);

		try {
			LayoutInflater.from(context).inflate(LayoutIds.selectable_content, this, true);

			this.holder.title = findViewById(ViewIds.title);
			this.holder.subtitle = findViewById(ViewIds.subtitle);

			this.holder.title.setTypeface(ThemeSettings.fontTypeface);
			this.holder.subtitle.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTitleAndSubtitle(String title, String subtitle) {
		try {
			// A title that is null or empty makes the view INVISIBLE, not GONE, so its space is
			// kept and the layout does not shift. The text is also cleared.
			if(title != null && !title.isEmpty()) {
				holder.title.setVisibility(VISIBLE);
				holder.title.setText(title);
			} else {
				holder.title.setVisibility(INVISIBLE);
				// Clearing the text means a reused view never keeps the previous title, and
				// getTitle then returns "".
				holder.title.setText("");
			}

			// The subtitle is handled separately, so a subtitle can appear under an invisible
			// title.
			if(subtitle != null && !subtitle.isEmpty()) {
				holder.subtitle.setVisibility(VISIBLE);
				holder.subtitle.setText(subtitle);
			} else {
				holder.subtitle.setVisibility(INVISIBLE);
				holder.subtitle.setText("");
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the displayed title text, which is "" after an empty title or when reading the view
	 * throws.
	 */
	public String getTitle() {
		String title = "";
		try {
			title = holder.title.getText().toString();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return title;
	}
}
