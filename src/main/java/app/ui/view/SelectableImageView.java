/*
 * Self-inflating row with a preview image, a title and a subtitle, the two texts in the theme
 * typeface. setTitleAndSubtitle uses the same rules as the content row, and setPreviewImage sets
 * the image. The child views are found once, at construction, and kept in views.
 */
package app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class SelectableImageView extends RelativeLayout {
	/**
	 * Non-static inner class that holds the preview, title and subtitle views found after
	 * inflation.
	 */
	public class ImageViews {
		public ImageView preview;
		public TextView title;
		public TextView subtitle;
	}
	public final ImageViews views = new ImageViews();

	public SelectableImageView(Context context) {
		super(context);

		try {
			LayoutInflater.from(context).inflate(LayoutIds.selectable_image, this, true);

			this.views.preview = findViewById(ViewIds.preview);
			this.views.title = findViewById(ViewIds.title);
			this.views.subtitle = findViewById(ViewIds.subtitle);

			this.views.title.setTypeface(ThemeSettings.fontTypeface);
			this.views.subtitle.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTitleAndSubtitle(String title, String subtitle) {
		try {
			// A title with text becomes VISIBLE. A null or empty title becomes INVISIBLE and
			// blank, so it keeps its space and shows no stale text.
			if(title != null && !title.isEmpty()) {
				views.title.setVisibility(VISIBLE);
				views.title.setText(title);
			} else {
				views.title.setVisibility(INVISIBLE);
				views.title.setText("");
			}

			// The subtitle follows the same rule on its own; for example, ("", "2 photos") shows
			// only the subtitle, under a blank area of the title's height.
			if(subtitle != null && !subtitle.isEmpty()) {
				views.subtitle.setVisibility(VISIBLE);
				views.subtitle.setText(subtitle);
			} else {
				views.subtitle.setVisibility(INVISIBLE);
				views.subtitle.setText("");
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the given bitmap in the preview view; if the preview was not found at construction,
	 * only the error is printed.
	 */
	public void setPreviewImage(Bitmap preview) {
		try {
			this.views.preview.setImageBitmap(preview);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
