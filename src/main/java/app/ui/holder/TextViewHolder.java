/*
 * Holds a start-aligned row with a single text line in the theme typeface. The text is set through
 * setText, and failures are printed and ignored.
 */
package app.ui.holder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class TextViewHolder extends BaseViewHolder {
	public TextView text;

	public TextViewHolder(View root) {
		super(root, true);

		try {
			RelativeLayout rootLayout = root.findViewById(ViewIds.rootLayout);
			text =  root.findViewById(ViewIds.text);

			text.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the shown text; if the view was not found at construction, the call only prints the
	 * error.
	 */
	public void setText(String text) {
		try {
			this.text.setText(text);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
