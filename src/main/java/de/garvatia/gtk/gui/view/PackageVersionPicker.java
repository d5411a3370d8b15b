package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.labels.CarSelectionButton;
import adapter.connect.CarModelAdapter;
import app.download.model2.ModelEntry;
import app.renvitro.SearchTextWatcher;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.fonts.PorscheNextEditText;
import de.garvatia.gtk.fonts.PorscheNextTextView;

/**
 * Display the car model version selection list and interact with it.
 */
public class PackageVersionPicker extends LinearLayout {

	// ----------------------------------------------------------------------------------------------------
	public ImageView scrollUpButton;
	public ImageView scrollDownButton;
	public RecyclerView versionList;
	public ConstraintLayout filterLayout;
	public PorscheNextEditText filterInput;
	public ImageView filterClearButton;
	public PorscheNextTextView filterNoResultHint;
	public ItemSelectedListener itemSelectedListener;

	/**
	 * Loaded once per instance at construction; setScrollBtnImagesDependingOnPos swaps these four
	 * drawables onto the two scroll buttons.
	 */
	public Drawable arrowUpActive = getResources().getDrawable(R.drawable.arrowup_active);
	public Drawable arrowUpInactive = getResources().getDrawable(R.drawable.arrowup_inactive);
	public Drawable arrowDownActive = getResources().getDrawable(R.drawable.arrowdown_active);
	public Drawable arrowDownInactive = getResources().getDrawable(R.drawable.arrowdown_inactive);


	/**
	 * Index of the centred list entry; kept in step by button clicks, selectPosition and every
	 * snap, and read by getSelectedElement.
	 */
	public int selectedPosition = 0;

	/**
	 * Create the view (called by Android framework).
	 * 
	 * @param context
	 *            context
	 * @param attrs
	 *            attributes specified in XML layout file
	 */
	public PackageVersionPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Any failure while wiring views is only printed, so a layout lacking one of these ids
		// leaves the picker partly initialised rather than failing construction.
		try {
			// read layout
			View view = inflater.inflate(R.layout.rolling_chooser, this, true);

			// get handles to UI elements
			scrollUpButton = view.findViewById(R.id.wkdButtonUp);
			scrollUpButton.setContentDescription(CarSelectionButton.CAR_SELECTION_PICKER_UP_BUTTON.name());

			scrollDownButton = view.findViewById(R.id.wkdButtonDown);
			scrollDownButton.setContentDescription(CarSelectionButton.CAR_SELECTION_PICKER_DOWN_BUTTON.name());

			versionList = view.findViewById(R.id.wkdVersions);

			filterInput = view.findViewById(R.id.wkdFilterInput);
			filterInput.setContentDescription(CarSelectionButton.CAR_SELECTION_PICKER_FILTER_INPUT.name());

			filterClearButton = view.findViewById(R.id.wkdFilterInputClear);

			filterLayout = view.findViewById(R.id.wkdFilterLayout);

			filterNoResultHint = view.findViewById(R.id.wkdFilterNoResultHint);

			// init views
			versionList.setLayoutManager(new LinearLayoutManager(getContext()));

			// button event listeners
			if (scrollUpButton != null) {
				scrollUpButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Going below zero is ignored because selectPosition rejects positions
							// outside the adapter range.
							selectPosition(selectedPosition - 1);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}
			if (scrollDownButton != null) {
				scrollDownButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Going past the last entry is ignored by the same range check in
							// selectPosition.
							selectPosition(selectedPosition + 1);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}
			// see where snapping will leave the list and update accordingly
			final LinearSnapHelper myLsh = new LinearSnapHelper() {
				@Override
				public View findSnapView(final RecyclerView.LayoutManager layoutManager) {
					// The snap helper asks for the snap view after scrolls settle, so this is
					// where finger-driven scrolling updates the selection; the listener is called
					// without a null check, so it must be set before the user can scroll.
					View centerView = super.findSnapView(layoutManager);
					if (centerView != null) {
						selectedPosition = layoutManager.getPosition(centerView);
						setScrollBtnImagesDependingOnPos(selectedPosition);

						itemSelectedListener.onItemSelected(selectedPosition);
					}

					return centerView;
				}
			};
			// attach snap helper to recycler view, do the first snap
			myLsh.attachToRecyclerView(versionList);

			// add search text watcher
			filterInput.addTextChangedListener(new SearchTextWatcher(this));

			// accept only letters, digits and spaces, converted to upper case
			filterInput.setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
				// Whole input chunks with any other character are rejected, not stripped; while
				// the no-result hint is visible all typing is blocked until the clear button hides
				// it.
				if (source.toString().matches("[a-zA-Z0-9 ]+")
					&& filterNoResultHint.getVisibility() == View.INVISIBLE) {
					// Trimming drops spaces at the chunk edges, so a typed single space is
					// removed; spaces only survive inside a pasted chunk.
					return source.toString().trim().toUpperCase();
				} else {
					return "";
				}
			}});

			// set click listener for x in the filter EditText view
			filterClearButton.setOnClickListener(v -> {
				// Clearing the text before hiding the hint matters: with the hint still visible
				// the input filter would reject any input, but an empty replacement passes
				// regardless.
				filterInput.setText("");
				filterNoResultHint.setVisibility(View.INVISIBLE);
			});

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Select a package by absolute list position.
	 * 
	 * @param position
	 *            index in list to select
	 */
	public final void selectPosition(int position) {
		try {
			if (versionList != null) {
				if (itemSelectedListener != null) {
					try {
						// abort if the position isn't in range
						if (position >= 0 && position < versionList.getAdapter().getItemCount()) {
							// do selection
							RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext());
							smoothScroller.setTargetPosition(position);
							versionList.getLayoutManager().startSmoothScroll(smoothScroller);
							// Set immediately, not after the smooth scroll ends, so rapid clicks
							// step from the target position; the later snap callback then reports
							// the same position again.
							selectedPosition = position;

							// refresh controls state
							setScrollBtnImagesDependingOnPos(position);

							// notify listener of selection change
							itemSelectedListener.onItemSelected(position);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * If the list has an adapter and the selection is valid, the selected model is returned.
	 * 
	 * @return The selected model entry, or null if none could be found
	 */
	public ModelEntry getSelectedElement() {
		try {
			// abort if there is no adapter
			if (versionList.getAdapter() != null) {
				// read selected item
				ModelEntry model = getVersionSelectionAdapter().getModel(selectedPosition);
				if (model != null) {
					// log
					Log.d("RollingChooser", "Selected package version: " + model.label);
					return model;
				}
			}

			// not valid ModelEntry found
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Set adapter for list view to fill list entries.
	 */
	public void setAdapter(CarModelAdapter adapter) {
		if ((versionList != null) && (adapter != null)) {

			// add listener for filter operations
			adapter.filterListener = new CarModelAdapter.OnFilterChangeListener() {
				@Override
				public void onFilterChanged() {
					filterNoResultHint.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onNoMatch() {
					filterNoResultHint.setVisibility(View.VISIBLE);
				}
			};

			// attach and refresh list
			versionList.setAdapter(adapter);
			selectedPosition = 0;

			// set images (may have changed if list was refreshed)
			setScrollBtnImagesDependingOnPos(0);
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Set correct button images.
	 * 
	 * @param pos
	 *            position of list that is selected
	 */
	private void setScrollBtnImagesDependingOnPos(int pos) {
		try {
			// only one entry in list
			if (versionList.getAdapter().getItemCount() == 1) {
				scrollUpButton.setImageDrawable(arrowUpInactive);
				scrollDownButton.setImageDrawable(arrowDownInactive);
				// first entry selected
			} else if (pos == 0) {
				scrollUpButton.setImageDrawable(arrowUpInactive);
				scrollDownButton.setImageDrawable(arrowDownActive);
				// last entry selected
			} else if (pos == versionList.getAdapter().getItemCount() - 1) {
				scrollUpButton.setImageDrawable(arrowUpActive);
				scrollDownButton.setImageDrawable(arrowDownInactive);

			} else {
				// somewhere in the middle
				scrollUpButton.setImageDrawable(arrowUpActive);
				scrollDownButton.setImageDrawable(arrowDownActive);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// search filter implementation

	public final void applyFilter(String search) {
		try {
			// Only a missing adapter is caught; the search text is filtered asynchronously and
			// results arrive through the adapter.
			getVersionSelectionAdapter().getFilter().filter(search);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public CarModelAdapter getVersionSelectionAdapter() {
		try {
			// Throws ClassCastException, caught here, if the list holds an adapter of another
			// type, yielding null.
			return (CarModelAdapter) versionList.getAdapter();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public PorscheNextEditText getWkdFilterInput() {
		return filterInput;
	}

	public void setInputVisibility(boolean visible) {
		filterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Callback interface implemented by listeners to receive selection change events.
	 */
	public interface ItemSelectedListener {
		/**
		 * Function called when selection changes to new position.
		 * 
		 * @param position
		 *            new selection position
		 */
		void onItemSelected(int position);
	}

	/**
	 * Set object to receive selection changes.
	 * 
	 * @param listener
	 *            object to receive selection changes
	 */
	public void setOnItemSelectedListener(ItemSelectedListener listener) {
		// A null listener throws here; callers get an immediate callback for position 0 regardless
		// of the current selectedPosition.
		this.itemSelectedListener = listener;

		// inform user about selection
		itemSelectedListener.onItemSelected(0);
	}

}
