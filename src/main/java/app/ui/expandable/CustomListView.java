/*
 * Shows one expandable group as a nested list inside a row of an outer expandable list. It sizes
 * itself to a fixed row height times its visible rows. A click on its group collapses whichever
 * nested list the outer adapter last recorded as expanded, makes this one the recorded list, and
 * sends a tracking event. Expanding or collapsing scrolls the outer list. setAdapter must run
 * before the first measure, because onMeasure reads the stored adapter.
 */
package app.ui.expandable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import app.download.model2.ContentNode;
import app.core.App;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import adapter.connect.NavLeafAdapter;
import adapter.connect.NavTreeAdapter;

import de.garvatia.gtk.GTKApp;

public class CustomListView extends ExpandableListView
		implements
			ExpandableListView.OnGroupClickListener,
			ExpandableListView.OnGroupExpandListener,
			ExpandableListView.OnGroupCollapseListener {

	/**
	 * Outer list scrolled on expand and collapse; its adapter holds the currently expanded nested
	 * list.
	 */
	public ExpandableListView parentList;
	/**
	 * Added to groupPosition to pick the outer-list scroll target on expand.
	 */
	public int childCount = 0;
	public int groupPosition = 0;

	public NavLeafAdapter navAdapter;

	public boolean autoScroll = true;

	@SuppressLint("NewApi")
	public CustomListView(Context context, ExpandableListView parent, int partent_group_pos, int child_count) {
		super(context);
		this.parentList = parent;
		this.setOnGroupClickListener(this);
		this.setOnGroupExpandListener(this);
		this.setOnGroupCollapseListener(this);
		this.groupPosition = partent_group_pos;
		this.childCount = child_count;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		try {
			// Any adapter that is not a NavTreeAdapter throws ClassCastException, caught below,
			// which skips both the collapse bookkeeping and the tracking event.
			NavTreeAdapter expAdapter = (NavTreeAdapter) this.parentList.getExpandableListAdapter();
			if (expAdapter != null) {
				// only one nested list stays expanded at a time
				if (expAdapter.expandedView != null)
					expAdapter.expandedView.collapseGroup(0);
				expAdapter.expandedView = this;
				expAdapter.notifyDataSetChanged();
			}

			String packageId = ((GTKApp) App.appContext).getSelectedCar().contentId;
			String groupIds = "'\"packageid\":\"" + packageId + "\",\"navigation\":\""
					+ navAdapter.items.get(groupPosition).title + "\"'";
			TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, groupIds);

		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Returning false lets the default handling expand or collapse the group.
		return false;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// height covers the group row plus its children when expanded
		int expandedRows = 1;
		ContentNode group = (ContentNode) this.navAdapter.getGroup(0);
		if (group.expanded)
			expandedRows += this.getExpandableListAdapter().getChildrenCount(0);
		// Keeps the width from super.onMeasure but ignores the height spec, so the outer row gets
		// the full content height.
		setMeasuredDimension(this.getMeasuredWidth(), (int) (expandedRows * rowHeight));

		Log.d(CustomListView.class.getSimpleName(),
				"onMeasure " + this + ": width: " + measureSpecToString(widthMeasureSpec) + "; height: " + measureSpecToString(heightMeasureSpec)
						+ "; measuredHeight: " + getMeasuredHeight() + "; measuredWidth: " + getMeasuredWidth());
	}

	/**
	 * Formats a spec as mode and size, for example "EXACTLY 400", for the debug logs.
	 */
	public final String measureSpecToString(int measureSpec) {
		StringBuilder result = new StringBuilder();
		int measureSpecMode = MeasureSpec.getMode(measureSpec);
		switch (measureSpecMode) {
			case MeasureSpec.AT_MOST :
				result.append("AT_MOST ");
				break;
			case MeasureSpec.EXACTLY :
				result.append("EXACTLY ");
				break;
			case MeasureSpec.UNSPECIFIED :
				result.append("UNSPECIFIED ");
				break;
			default :
				result.append("<> ");
				break;

		}
		int measureSpecSize = MeasureSpec.getSize(measureSpec);
		result.append(Integer.toString(measureSpecSize));
		return result.toString();
	}

	public void disableAutoScroll() {
		autoScroll = false;
	}

	/**
	 * Pixel height of each row used by onMeasure; stays 100 until setRowHeight is called.
	 */
	public float rowHeight = 100.0f;

	@Override
	public void onGroupCollapse(int groupPosition) {
		try {
			// Brings this list's outer position to the top over 300 ms, unless disableAutoScroll
			// was called.
			if (autoScroll)
				this.parentList.smoothScrollToPositionFromTop(this.groupPosition, 0, 300);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		try {
			if (autoScroll) {
				// For example, groupPosition 2 and childCount 3 give top 5 and a scroll target of
				// 6.
				int top = this.groupPosition + childCount;
				this.parentList.smoothScrollToPositionFromTop(top + 1, 0, 300);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.d(CustomListView.class.getSimpleName(),
				"onLayout " + this + ": changed: " + changed + "; left: " + l + "; top: " + t + "; right: " + r + "; bottom: " + b);

	}

	public void setAdapter(NavLeafAdapter navAdapter) {
		super.setAdapter(navAdapter);
		// Kept as the narrower type so onMeasure and onGroupClick can read group 0 and items.
		this.navAdapter = navAdapter;
	}

	public void setRowHeight(float rowHeight) {
		this.rowHeight = rowHeight;
	}

}
