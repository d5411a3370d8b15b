/*
 * Phone movie list built as an expandable list added to the base fragment's view, with at most one
 * group open at a time. A click collapses the previously open group, toggles the clicked one and
 * scrolls it to the top. The open index is kept in a static field shared by every instance, and
 * the adapter's thumbnail flag follows whether a group is open. If building the view throws, an
 * error text view is returned instead.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.carmodel.BaseFragment;
import adapter.connect.MovieListAdapter;

import com.porsche.de.goodtoknow.R;

public class MovieListFragment extends BaseFragment
{
	/**
	 * Static, so the value outlives each fragment instance and is shared by all of them; -1 means
	 * no group is open.
	 */
	public static int selectedGroupPosition = -1;

	public ExpandableListView groupListView = null;
	public MovieListAdapter adapter = null;

	@Override
	public void onResume()
	{
		super.onResume();
		getNavigation().setTitle(getResources().getString(R.string.video_instructions));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    /**
     * Needs onCreateView to have run first, because groupListView starts as null.
     */
    public void collapseSelectedGroup()
    {
        groupListView.collapseGroup(selectedGroupPosition);
        selectedGroupPosition = -1;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View view = super.onCreateView(inflater, container, savedInstanceState);
			groupListView = new ExpandableListView(getContext());
			groupListView.setGroupIndicator(null);
			groupListView.setDivider(null);
			groupListView.setDividerHeight(0);
			adapter = new MovieListAdapter(getActivity());
			groupListView.setAdapter(adapter);
			groupListView.setTag(this);
			groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
			{
				@Override
				public boolean onGroupClick(ExpandableListView listView, View clickedView, int position, long id)
				{
					try
					{
						if(listView != null && adapter != null)
						{
							// Example: with group 2 open, a click on group 5 collapses 2, expands
							// 5 and sets the index to 5. A second click on 5 collapses it and
							// resets the index to -1.
							if(selectedGroupPosition != -1 && selectedGroupPosition != position)
								listView.collapseGroup(selectedGroupPosition);
							if (listView.isGroupExpanded(position))
							{
								listView.collapseGroup(position);
								selectedGroupPosition = -1;
								adapter.showThumbLayer = false;
							}
							else
							{
								listView.expandGroup(position);
								selectedGroupPosition = position;
								adapter.showThumbLayer = true;
							}
							listView.smoothScrollToPositionFromTop(position, 0);
						}
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						listView = null;
						clickedView = null;
						return false;
					}

					listView = null;
					clickedView = null;

					// Returning true consumes the click, so the list's default expand handling
					// does not toggle the group a second time.
					return true;
				}
			});
			// Relies on the base fragment's view being a ViewGroup; a failed cast lands in the
			// fallback below.
			ViewGroup vg = (ViewGroup) view;
			vg.addView(groupListView);
			return view;
		}
		catch (Throwable tError)
		{
			System.gc();
			tError.printStackTrace();

			// The fallback shows the generic error string. If even that fails, a new text view
			// shows the original error's message.
			try
			{
				Context context = getActivity();
				TextView tv = new TextView(context);
				CharSequence text = context.getText(R.string.techErrorOnViewCreate);
				tv.setText(text);
				return tv;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				TextView tv = new TextView(getActivity());
				tv.setText(tError.getMessage());
				return tv;
			}
		}
	}
}
