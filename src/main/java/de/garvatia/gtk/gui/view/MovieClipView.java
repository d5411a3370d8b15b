/*
 * A RelativeLayout that only carries a movie clip and the group it belongs to, as public fields
 * with getters and setters; it adds no drawing or behaviour of its own.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.carmodel.MovieClipGroup;
import app.carmodel.MovieClipItem;

public class MovieClipView extends RelativeLayout {

	/**
	 * Both fields stay null until a caller sets them; none of the three constructors assigns them.
	 */
	public MovieClipGroup movieClipChapter;
	public MovieClipItem  movieClip;

	public MovieClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MovieClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieClipView(Context context) {
		super(context);
	}

	public MovieClipItem getMovieClip() {
		return movieClip;
	}

	public void setMovieClip(MovieClipItem movieClip) {
		this.movieClip = movieClip;
	}

	public MovieClipGroup getMovieClipChapter() {
		return movieClipChapter;
	}

	public void setMovieClipChapter(MovieClipGroup movieClipChapter) {
		this.movieClipChapter = movieClipChapter;
	}
}
