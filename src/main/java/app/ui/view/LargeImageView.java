/*
 * Self-inflating card that loads the large image layout into this ConstraintLayout and exposes its
 * thumbnail and title through holder. Setters change those views, and any failure is printed and
 * ignored.
 */
package app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.LayoutIds;
import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class LargeImageView extends ConstraintLayout {
	/**
	 * Plain container for the inflated child views, filled once in the constructor and read by the
	 * setters.
	 */
	public static class LargeImageViews {
		public ImageView thumb;
		public TextView title;
	}
	public final LargeImageViews holder = new LargeImageViews();

	public LargeImageView(Context context) {
		super(context);

		try {
			// With attachToRoot set to true the layout becomes this view's child, which is why
			// findViewById on this view can find the thumbnail and title.
			LayoutInflater.from(context).inflate(LayoutIds.selectable_image_large, this, true);

			this.holder.thumb = findViewById(ViewIds.thumbBackground);
			this.holder.title = findViewById(ViewIds.title);

			this.holder.title.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the given bitmap in the thumbnail view.
	 */
	public void setImage(Bitmap thumb) {
		try {
			holder.thumb.setImageBitmap(thumb);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String title) {
		try {
			holder.title.setText(title);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
