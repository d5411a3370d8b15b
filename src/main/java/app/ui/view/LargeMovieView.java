/*
 * Self-inflating movie card that loads its layout into this RelativeLayout and fills a holder with
 * the thumbnail, title and duration views. The title and duration use the theme typeface. Setters
 * change those views, and failures are printed and ignored.
 */
package app.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ThemeSettings;
import app.resources.ViewIds;

public class LargeMovieView extends RelativeLayout {
	public static class LargeMovieViews {
		public ImageView thumb;
		public TextView title;
		public TextView duration;
	}
	public final LargeMovieViews holder = new LargeMovieViews();

	public LargeMovieView(Context context) {
		super(context);

		try {
			LayoutInflater.from(context).inflate(LayoutIds.selectable_movie_large, this, true);

			this.holder.thumb = findViewById(ViewIds.thumbBackground);
			this.holder.title = findViewById(ViewIds.title);
			this.holder.duration = findViewById(ViewIds.duration);

			this.holder.title.setTypeface(ThemeSettings.fontTypeface);
			this.holder.duration.setTypeface(ThemeSettings.fontTypeface);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void setBackgroundThumb(Drawable thumbImage) {
		try {
			holder.thumb.setImageDrawable(thumbImage);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats a second count as minutes and two-digit seconds, with no hours field.
	 */
	public void setDuration(int durationSeconds) {
		try {
			// Example: 125 gives 2 minutes and 5 seconds, shown as "2:05"; 59 gives "0:59"; 3725
			// gives "62:05", because minutes are never split into hours.
			int minutes = durationSeconds/60;
			int seconds = durationSeconds%60;

			// %02d pads single-digit seconds with a zero, while the minutes are shown unpadded.
			holder.duration.setText(minutes+":"+String.format("%02d",seconds));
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
