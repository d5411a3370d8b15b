/*
 * Holds a start-aligned row with a title, a body and a layout that callers fill with example
 * views. The title and body use the theme typeface.
 */
package app.ui.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class TitleExamplesViewHolder extends BaseViewHolder {
	public TextView title, body;
	public LinearLayout examplesLayout;


	public TitleExamplesViewHolder(View itemView) {
		super(itemView, true);

		try {
			title = itemView.findViewById(ViewIds.title);
			body = itemView.findViewById(ViewIds.body);
			examplesLayout = itemView.findViewById(ViewIds.examplesLayout);

			title.setTypeface(ThemeSettings.fontTypeface);
			body.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the title has a setter here; the body and examplesLayout are reached directly through
	 * their public fields.
	 */
	public void setTitle(String title) {
		try {
			this.title.setText(title);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
