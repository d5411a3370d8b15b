/*
 * Adapts one ContentNode as the single group of an expandable list, with its children as rows
 * beneath it. Group and child rows are built from the movie_row layout. Clicking a leaf group row
 * or any child row opens that node through the hosting ContentAreaActivity and then calls bindRows
 * to refresh the selection highlight on the visible rows. Expanding or collapsing a group is
 * written back into the node: its expanded flag is set and the parent's selectedIndex is updated.
 * getGroupView re-expands a group whose node is already marked expanded.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.model2.ContentNode;
import app.core.App;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.expandable.CustomListView;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Nav leaf Adapter
 */
public class NavLeafAdapter extends SelectableAdapter {
	/**
	 * Tag used for the Log calls in the child and group views.
	 */
	public  String logTag = "2nd level";

	public Activity activity;
	public LayoutInflater inflater;
	/**
	 * The constructor adds the one node it is given, so group position 0 is that node.
	 */
	public List<ContentNode> items = new ArrayList<>();

	/**
	 * The activity is later cast to ContentAreaActivity inside the click handlers. If it is
	 * another type, the cast failure is caught there and only printed.
	 */
	public NavLeafAdapter(final Activity activity, final ContentNode item) {
		super();

		this.items.add(item);
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
	}

	/**
	 * Child view 0 of the list is treated as the group row, so visible row i is mapped to child
	 * i-1 of group 0. For example, getChildAt(3) is paired with getChild(0, 2). Null children are
	 * skipped. The highlight is applied only on tablets.
	 */
	public final void bindRows(final CustomListView view) {
		// refresh the selection state of the 2nd level rows
		view.disableAutoScroll();

		for (int i = 1; i < view.getChildCount(); i++) { 
			final View itemView = view.getChildAt(i);
			final ContentNode item = (ContentNode) view.getExpandableListAdapter().getChild(0, i - 1); 
			if (item == null) {
				continue;
			}

			if (App.isTablet()) {
				setItemSelected(itemView, item.selected);
			}
		}
	}

	/**
	 * Reads the group's children list directly, so an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).children.get(childPosition);
	}

	/**
	 * Every id is 0, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             final ViewGroup parent) {
		try {
			Log.d(logTag, "ChildView(groupPosition, childPosition, isLastChild): " + groupPosition + "  " + childPosition + "  " + isLastChild);

			if (convertView == null) {
				// Inflating against the parent without attaching gives the row layout params that
				// fit the list.
				convertView = inflater.inflate(R.layout.movie_row, parent, false);
			}

			// When the node is null, the view is returned without its title or listener being set.
			final ContentNode item = items.get(groupPosition).children.get(childPosition);
			if (item != null) {
				if (App.isTablet()) {
					setItemSelected(convertView, item.selected);
				}

				TextView name = (TextView) convertView.findViewById(R.id.movielistGroupName);
				name.setText(item.title);

				// openItem runs before bindRows, so the refresh reads whatever selected flags
				// openItem leaves. The click is tracked last with a quoted JSON-like string built
				// from the car's content id and the node's title, file and target.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							((ContentAreaActivity) activity).openItem(item);
							bindRows((CustomListView) parent);

							TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, "'" +
									"\"packageid\":\"" + ((GTKApp) App.appContext).getSelectedCar().contentId + "\"," +
									"\"navigation\":\"" + item.title + "\"," +
									"\"filepath\":\"" + item.file + "\"," +
									"\"targetpath\":\"" + item.target + "\"'");

						} catch (Throwable ex) {
							// Any failure while handling the click is only printed.
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Throwable e) {
			// On any failure the list gets an error row instead of the exception. The first choice
			// is a TextView holding the localized error text. If that fails too, a TextView
			// showing the exception message is returned.
			System.gc();
			e.printStackTrace();
			try {
				Context ctx = parent.getContext();
				TextView textView = new TextView(ctx);
				textView.setText(ctx.getText(R.string.techErrorOnViewCreate));
				return textView;
			} catch (Throwable mg) {
				mg.printStackTrace();
			}

			TextView textView = new TextView(parent.getContext());
			textView.setText(e.getMessage());
			return textView;
		}

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).children.size();

	}

	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	/**
	 * Normally 1, since the constructor adds one node.
	 */
	public int getGroupCount() {
		return items.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		try {
			final ContentNode groupNode = items.get(groupPosition);
			// The row is re-inflated when there is no recycled view, or when the recycled view is
			// tagged "leaf" but this node is not a leaf (&& binds before ||). A fresh inflate
			// drops the leaf click listener, so a non-leaf row never inherits it.
			if (convertView == null || "leaf".equals(convertView.getTag()) && !groupNode.leaf) {
				convertView = inflater.inflate(R.layout.movie_row, parent, false);
			}

			ImageView ivIndicator = (ImageView) convertView.findViewById(R.id.movielist_indicator);
			if (ivIndicator != null) {
				// The arrow is hidden when there are no children. Otherwise it points up while
				// expanded and down while collapsed.
				if (getChildrenCount(groupPosition) == 0) {
					ivIndicator.setVisibility(View.INVISIBLE);
				} else {
					int resId = isExpanded ? R.drawable.arrowup_focus : R.drawable.arrowdown_inactive;

					Log.w(logTag, "the Res-Id is: " + resId);

					ivIndicator.setImageResource(resId);
					ivIndicator.setVisibility(View.VISIBLE);
				}
			}

			final TextView name = (TextView) convertView.findViewById(R.id.movielistGroupName);

			// Only leaf group rows get a click listener; non-leaf rows are left to the list's own
			// expand and collapse handling.
			if (groupNode.leaf) {
				convertView.setTag("leaf");

				name.setText(groupNode.title);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							((ContentAreaActivity) activity).openItem(groupNode);
							bindRows((CustomListView) parent);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
			} else {
				name.setText(groupNode.title);
			}

			View lineUp = convertView.findViewById(R.id.movie_row_lineUp);

			View lineDown = convertView.findViewById(R.id.movie_row_lineDown);
			// While expanded, the title is red and the top line shows. While collapsed, the title
			// is grey if the node is dimmed, otherwise standard, and the top line is hidden.
			if (isExpanded) {
				name.setTextColor(activity.getResources().getColor(R.color.red));
				lineUp.setVisibility(View.VISIBLE);
			} else {
				int color;
				if (groupNode.isDimmed()) {
					color = activity.getResources().getColor(R.color.grey);
				} else {
					color = activity.getResources().getColor(R.color.txt_std);
				}
				name.setTextColor(color);
				lineUp.setVisibility(View.INVISIBLE);
			}

			// 这里的作用是第二次打开此view的时候，已经expanded
			if (groupNode.expanded) {
				((CustomListView) parent).expandGroup(groupPosition);
			}

			// The bottom line shows only when the row is collapsed, not dimmed, is the last child
			// of its parent, and the parent is expanded. For example, with 3 siblings, index 2 and
			// an expanded parent give a visible line.
			if (isExpanded || groupNode.isDimmed()) {
				lineDown.setVisibility(View.INVISIBLE);
			} else {
				ContentNode parentNode = groupNode.parent;
				boolean isLastGroup = (parentNode.children.size() - 1 == groupNode.index);
				boolean isPrevOpened = parentNode.expanded;
				if (isLastGroup && isPrevOpened) {
					lineDown.setVisibility(View.VISIBLE);
				} else {
					lineDown.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Throwable e) {
			System.gc();
			e.printStackTrace();
			try {
				Context ctx = parent.getContext();
				TextView textView = new TextView(ctx);
				textView.setText(ctx.getText(R.string.techErrorOnViewCreate));
				return textView;
			} catch (Throwable mg) {
				mg.printStackTrace();
			}

			TextView textView = new TextView(parent.getContext());
			textView.setText(e.getMessage());
			return textView;
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Child clicks are handled by each row's own listener, not by list selection.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);

		final ContentNode groupNode = items.get(groupPosition);
		// Collapse handling is left to the node's collapse method.
		groupNode.collapse();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);

		final ContentNode groupNode = items.get(groupPosition);
		// Setting this flag makes getGroupView expand the group again the next time the row is
		// built.
		groupNode.expanded = true;

		// remember which child of the parent is open
		if (groupNode.parent != null) {
			groupNode.parent.selectedIndex = groupNode.index;
		}
	}
}
