/*
 * Base for the list's row holders, which sets each row's width and padding from the screen width.
 * At construction it sets the minimum width to the screen width times ThemeSettings.scale, and
 * pads one side with an inset taken from ThemeSettings.progress.
 */
package app.ui.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ThemeSettings;
import app.ui.display.ScreenSizeProvider;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
	public ScreenSizeProvider displayHelper = new ScreenSizeProvider();

	public BaseViewHolder(View itemView, boolean alignedAtBegin) {
		super(itemView);

		int minWidth = -1;
		try {
			minWidth = (int)(displayHelper.getScreenSize(itemView.getContext()).x*ThemeSettings.scale);
		} catch(Throwable e) {
			e.printStackTrace();
		}
		itemView.setMinimumWidth(minWidth);

		int paddingStart, paddingEnd;
		// Rows aligned at the start keep their left padding and get the inset at the end; the
		// other rows get it at the start.
		if(alignedAtBegin) {
			paddingStart = itemView.getPaddingLeft();
			paddingEnd = getInsetWidth();
		} else {
			paddingStart = getInsetWidth();
			paddingEnd = itemView.getPaddingRight();
		}
		itemView.setPadding(paddingStart, itemView.getPaddingTop(), paddingEnd, itemView.getPaddingBottom());
	}

	/**
	 * Inset is the screen width times (1 - progress); for example, 1080 px at progress 0.25 gives
	 * 810 px. It is -1 if the lookup throws.
	 */
	public final int getInsetWidth() {
		try {
			return (int)(displayHelper.getScreenSize(itemView.getContext()).x*(1.0f-(ThemeSettings.progress)));
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}
}
