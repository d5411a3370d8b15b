/*
 * Closes the dialog it was built with when its view is clicked; the rename dialog uses it for
 * Cancel.
 */
package app.bookmark.overview;

import android.app.AlertDialog;
import android.view.View;

/**
 * dismiss the dialog
 */
public final class DismissClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		this.dialog.dismiss();
	}

	public DismissClickListener(AlertDialog alertDialog) {
		this.dialog = alertDialog;
	}

	public final AlertDialog dialog;
}
