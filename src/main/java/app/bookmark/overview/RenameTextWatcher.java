package app.bookmark.overview;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.porsche.de.goodtoknow.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * listener for text input (enable ok only if text has been entered)
 */
public final class RenameTextWatcher implements TextWatcher {
	@Override
	public final void afterTextChanged(Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		if (charSequence != null) {
			Button button = (Button) dialog.findViewById(ViewIds.positive);
			Intrinsics.checkExpressionValueIsNotNull(button, "dialog.positive");
			// The text is trimmed before its length is checked. OK is enabled and red only
			// when the result is not empty; otherwise it is disabled and gray.
			button.setEnabled(StringsKt.trim(charSequence).length() > 0);
			i = StringsKt.trim(charSequence).length() <= 0 ? 0 : 1;
			Button button2 = (Button) dialog.findViewById(ViewIds.positive);
			View view = RenameTextWatcher.this.view;
			Intrinsics.checkExpressionValueIsNotNull(view, "it");
			Context context = view.getContext();
			Intrinsics.checkExpressionValueIsNotNull(context, "it.context");
			button2.setTextColor(context.getResources().getColor(i != 0 ? R.color.red : android.R.color.darker_gray));
		}
	}

	public RenameTextWatcher(AlertDialog alertDialog, View view) {
		this.dialog = alertDialog;
		this.view = view;
	}

	public final AlertDialog dialog;
	public final View view;
}
