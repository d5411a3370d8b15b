/*
 * Holds a row of body text. It passes false to the base class, so the inset padding goes at the
 * start, and it gives the body the theme typeface.
 */
package app.ui.holder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class BodyViewHolder extends BaseViewHolder {
	public TextView body;

	public BodyViewHolder(View root) {
		super(root, false);

		try {
			RelativeLayout rootLayout = root.findViewById(ViewIds.rootLayout);
			body =  root.findViewById(ViewIds.body);

			body.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure, such as the body view not being found at construction, is printed and then
	 * ignored.
	 */
	public void setBody(String body) {
		try {
			this.body.setText(body);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
