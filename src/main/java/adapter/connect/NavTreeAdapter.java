/*
 * Backs the top level of the navigation tree, an expandable list over a shared list of group
 * nodes. Each child row takes one of three forms. Under a leaf group it is a detail row that opens
 * content by title and file. A leaf child becomes a movie_row that opens by the group's target
 * type. A non-leaf child becomes a nested CustomListView driven by its own NavLeafAdapter.
 * pendingExpand names a node to reveal: the first nested list whose node contains it is expanded,
 * the previously expanded nested list is collapsed, and the pending node is cleared. rowHeight is
 * measured from the first group row built and passed to each nested list.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.carmodel.DidYouKnowFragment;
import app.download.model2.ContentNode;
import app.core.App;
import app.ipic.IPicSingleFragment;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.expandable.CustomListView;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;

import java.util.List;

/**
 * Nav Tree Adapter
 */
public class NavTreeAdapter extends SelectableAdapter {
	/**
	 * Tag used for the Log call in the child view.
	 */
	public String logTag = "1st level";

	public Activity activity;
	public LayoutInflater inflater;
	/**
	 * The list passed to the constructor is held by reference, not copied.
	 */
	public List<ContentNode> groups;
	/**
	 * -1 means not yet measured; getGroupView fills it once.
	 */
	public int rowHeight = -1;

	// 需要展开的文章
	public ContentNode pendingExpand;
	// 当前展开文章的view
	public CustomListView expandedView;

	public NavTreeAdapter(final Activity activity, final List<ContentNode> groups, final ContentNode pendingExpand) {
		super();
		this.groups = groups;
		this.activity = activity;
		this.pendingExpand = pendingExpand;
		this.inflater = activity.getLayoutInflater();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             final ViewGroup parent) {
		try {
			Log.d(logTag, "ChildView(groupPosition, childPosition, isLastChild): " + groupPosition + "  " + childPosition + "  " + isLastChild);

			final ContentNode groupNode = groups.get(groupPosition);
			if (groupNode != null) {
				// Under a leaf group, children are detail rows inflated with no parent, and
				// clicking one opens a content view by title and file.
				if (groupNode.leaf) {
					final ContentNode tmpNode = groups.get(groupPosition).children.get(childPosition);

					if (convertView == null) {
						convertView = inflater.inflate(R.layout.listrow_details, null);
					}

					TextView name = convertView.findViewById(R.id.contenlistGroupName);
					name.setText(tmpNode.title);

					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								((ContentAreaActivity) activity).openContentView(tmpNode.title, tmpNode.file);
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					});
				} else {
					final ContentNode movie = (ContentNode) getChild(groupPosition, childPosition);
					if (movie != null) {

						if (movie.leaf) /* 子项为叶子节点时 */{
							// A fresh row is always inflated here. A recycled view may be a nested
							// list from the other branch, which has no movielistGroupName view.
							convertView = inflater.inflate(R.layout.movie_row, parent, false);
							TextView name = convertView.findViewById(R.id.movielistGroupName);
							name.setText(movie.title);

							convertView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										// For "Hybrid" targets, .html files open as a content view
										// with every "/content" removed, so "a/content/x.html"
										// becomes "a/x.html". Other files are shown as a fragment,
										// and the node is marked visited. For any other target,
										// the node is opened and the click is tracked.
										if(groupNode.target.contains("Hybrid")){

											if (movie.file.contains(".html")) {
												((ContentAreaActivity) activity).openContentView(movie.title, movie.file.replaceAll("/content", ""));
											} else {
												Fragment fragment = null;
												// The "ipic/" test comes first, so a path that also
												// contains "dyk" still gets the image fragment.
												if (movie.file.contains("ipic/")) {
													fragment = new IPicSingleFragment();
													Bundle args = new Bundle(1);
													args.putString("IPIC_THUMB_DEST", movie.file);
													fragment.setArguments(args);
												}else if(movie.file.contains("dyk")){
													fragment = new DidYouKnowFragment();
													Bundle args = new Bundle(1);
													// All slashes are removed from the path, so "dyk/12"
													// is passed as "dyk12".
													args.putString("DYK", movie.file.replaceAll("/", ""));
													fragment.setArguments(args);
												}
												((ContentAreaActivity) activity).showFragment(fragment);
											}

											movie.setVisited(true);
										}else {
											((ContentAreaActivity) activity).openItem(movie);

											TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, "'" +
													"\"packageid\":\"" + ((GTKApp) App.appContext).getSelectedCar().contentId + "\"," +
													"\"navigation\":\"" + movie.title + "\"'");
										}

										// 刷新工作项目导航树，选中高亮
										NavTreeAdapter.this.notifyDataSetInvalidated();
									} catch (Throwable ex) {
										// Any failure while handling the click is only printed.
										ex.printStackTrace();
									}
								}
							});

							// 改变左边的树型的显示
							View lineDown = convertView.findViewById(R.id.movie_row_lineDown);
							// The bottom line shows only under the last child of an expanded
							// group.
							if (groupNode.children.size() - 1 == childPosition && groupNode.expanded) {
								lineDown.setVisibility(View.VISIBLE);
							} else {
								lineDown.setVisibility(View.INVISIBLE);
							}

							// Selection highlight is applied only on tablets.
							if (App.isTablet()) {
								setItemSelected(convertView, movie.selected);
							}
						}
						else /* 子项不是叶子节点任然是组节点 */{
							// generate child view
							CustomListView nestedList = new CustomListView(activity.getApplicationContext(),
                                    (ExpandableListView) parent, groupPosition, childPosition);
							//设置自定义的属性
							nestedList.setRowHeight(rowHeight);
							// Removing the default indicator leaves the movie_row arrow as the
							// only indicator.
							nestedList.setGroupIndicator(null);

							// A new nested list and adapter are built on every call, and
							// convertView is ignored for this case.
							NavLeafAdapter navLeafAdapter = new NavLeafAdapter(activity, movie);
							nestedList.setAdapter(navLeafAdapter);

							// The pending node is revealed only once: its nested list expands
							// group 0 and the previous expanded list collapses. The pending field
							// is then cleared, and the outer list is told its data changed.
							if (pendingExpand != null && movie.containsNode(pendingExpand)) {
								nestedList.expandGroup(0);

								if (expandedView != null) {
									expandedView.collapseGroup(0);
								}
								expandedView = nestedList;
								pendingExpand = null;

								this.notifyDataSetChanged();
							}
							convertView = nestedList;
						}
					}else{

						// A null child gets a detail row with no content set.
						if (convertView == null) {
							convertView = inflater.inflate(R.layout.listrow_details, null);
						}
					}
				}
			} else {
				// A null group gets a detail row with no content set.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listrow_details, null);
				}
			}
		} catch (Throwable e) {
			// On any failure, an error row is returned the same way as in NavLeafAdapter.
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
		return groups.get(groupPosition).children.size();

	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	} 

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		try {
			final ContentNode groupNode = groups.get(groupPosition);

			// The row is re-inflated when there is no recycled view, or when a view tagged "leaf"
			// is reused for a non-leaf group.
			if (convertView == null || "leaf".equals(convertView.getTag()) && !groupNode.leaf) {
				convertView = inflater.inflate(R.layout.movie_row, parent, false);
			}

			ImageView ivIndicator = (ImageView) convertView.findViewById(R.id.movielist_indicator);
			if (ivIndicator != null) {
				if (getChildrenCount(groupPosition) == 0) {
					ivIndicator.setVisibility(View.INVISIBLE);
				} else {
					// The arrow points up while expanded and down while collapsed; it is hidden
					// when there are no children.
					ivIndicator.setImageResource(isExpanded ? R.drawable.arrowup_focus : R.drawable.arrowdown_inactive);
					ivIndicator.setVisibility(View.VISIBLE);
				}
			}

			final TextView name = convertView.findViewById(R.id.movielistGroupName);

			if (groupNode.leaf) {
				convertView.setTag("leaf");
			}

			// 判断item title 的字体的颜色
			name.setText(groupNode.title);
			// An expanded empty group gets grey text and the inactive up arrow, overriding the
			// arrow set above. A collapsed group is grey when dimmed, otherwise standard.
			if (isExpanded) {
				if (groupNode.isEmptyGroup()) {
					name.setTextColor(activity.getResources().getColor(R.color.grey));
					ivIndicator.setImageResource(R.drawable.arrowup_inactive);
				} else {
					int color = activity.getResources().getColor(R.color.red);
					name.setTextColor(color);
				}
			} else {
				int color;
				if (!isExpanded && groupNode.isDimmed()) {
					color = activity.getResources().getColor(R.color.grey);
				} else {
					color = activity.getResources().getColor(R.color.txt_std);
				}
				name.setTextColor(color);
			}

			// Measured once, with width at most the parent's width and a height spec of 0, which
			// is UNSPECIFIED. Nested lists built after this get the measured height.
			if (rowHeight < 0) {
				convertView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST), 0);
				rowHeight = convertView.getMeasuredHeight();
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
	 * Child clicks are handled by each row's own listener.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);

		final ContentNode groupNode = groups.get(groupPosition);
		// Collapse handling is left to the node's collapse method.
		groupNode.collapse();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);

		final ContentNode groupNode = groups.get(groupPosition);
		// The node's parent records this node's index as its selectedIndex.
		groupNode.expanded = true;

		// remember which child of the parent is open
		if (groupNode.parent != null) {
			groupNode.parent.selectedIndex = groupNode.index;
		}
	}
}
