package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;

/**
 * RecyclerView for the movie list on tablets.
 */
public class TabletMovieListView extends RecyclerView {

	// state info
	public LinearLayoutManager layoutManager = null;

	// ---------------------------------------------------------------------------------------------------
	// create and init code

	public TabletMovieListView(Context context) {
		this(context, null);
	}

	public TabletMovieListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Uses the application context rather than the view context, so the layout manager does
		// not hold this view's activity.
		layoutManager = new LinearLayoutManager(App.appContext);

		// set list item orientation
		setOrientationVertical(false);
		setLayoutManager(layoutManager);
	}

	// ---------------------------------------------------------------------------------------------------

	/**
	 * Toggle orientation of the movie list items.
	 * 
	 * @param vertical
	 *            set true for vertical list, false for horizontal list orientation
	 */
	public void setOrientationVertical(boolean vertical) {
		layoutManager.setOrientation(vertical ? LinearLayoutManager.VERTICAL
			: LinearLayoutManager.HORIZONTAL);
	}

	// ---------------------------------------------------------------------------------------------------
}
