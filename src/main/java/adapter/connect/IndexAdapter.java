/*
 * Feeds an expandable A–Z index list from two JSON files in the selected content package. The
 * constructor reads a flat array of group titles and a nested array of child data, pairs them by
 * position into IndexGroup objects, and sorts them by title. The result is kept both in groups,
 * which is what the list shows, and in allGroups, the unfiltered source. getGroupView and
 * getChildView inflate the same row layout and pass titles through bindTitle, so an active filter
 * query is colored in every row. The inner IndexFilter copies matching groups out of allGroups,
 * and publishResults swaps them into groups, toggles the list header through the listener and
 * refreshes the list.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.App;
import app.core.carmodel.ListPage;
import app.carmodel.download.ContentManager;
import app.download.model2.IndexGroup;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows are addressed by position only: both id methods return 0 and hasStableIds returns false.
 */
public class IndexAdapter extends BaseExpandableListAdapter implements Filterable
{
    /**
     * Used to inflate rows, read the search input and start screens; non-video child taps cast it
     * to MCPActivity.
     */
    public Activity activity;
    public ContentManager repository;
    /**
     * Groups currently shown; publishResults replaces it with filtered results, and it stays null
     * if loading failed before it was assigned, which the count and view methods check.
     */
    public IndexGroup[] groups;
    /**
     * Full sorted set that every filter pass searches, so both narrowing and widening the query
     * start from all entries.
     */
    public IndexGroup[] allGroups;
    public IndexListener listener;
    /**
     * Created lazily by getFilter; while it is null, bindTitle writes plain titles with no
     * coloring.
     */
    public IndexFilter filter;
    /**
     * Integer.MIN_VALUE marks the color as not yet resolved; bindTitle fills it in on first use
     * and reuses it for every later row.
     */
    public int highlightColor = Integer.MIN_VALUE;

    /**
     * Reads index_main.json as an array of titles and index_sub.json as a three-level array with
     * one entry per group, then combines them position by position. Example: 3 titles with 4 sub
     * entries log a mismatch and leave groups[3] null, because only indexes below the title count
     * are filled.
     */
    public IndexAdapter(Activity activity)
    {
        this.activity = activity;

        // The selected package supplies basePath for locating the index files and contentId for
        // tracking and video launches.
        repository = ((GTKApp) App.appContext).getSelectedCar();
        try
        {
            if (repository != null)
            {
                Gson mapper = new Gson();
                String jsonMain = AppStorage.instance.readText(new File(repository.basePath, "index_main.json"));
                String jsonSub = AppStorage.instance.readText(new File(repository.basePath, "index_sub.json"));
                String[] index1 = mapper.fromJson(jsonMain, String[].class);
                String[][][] index2 = mapper.fromJson(jsonSub, String[][][].class);
                // A length mismatch is only logged; construction continues and sizes groups by the
                // sub index.
                if (index1.length != index2.length)
                {
                    Log.w(this.getClass().toString(), "Main and SubIndex doesn't match!!");
                }
                groups = new IndexGroup[index2.length];
                for (int i = 0; i < index2.length; i++)
                {
                    if (i < index1.length)
                    {
                        groups[i] = new IndexGroup(index1[i], index2[i]);
                    }
                }
            }
            // Sorting brings titles that share an initial letter next to each other, which
            // getGroupView needs in order to show each letter once. String.compareTo is
            // case-sensitive, so uppercase initials sort before lowercase ones.
            Arrays.sort(groups, (o1, o2) -> o1.title.compareTo(o2.title));
            // groups and allGroups share one array until the first filter result replaces groups.
            allGroups = groups;
        }
        catch (Throwable ex)
        {
            // Any failure here, such as unreadable files or bad JSON, is only printed, and the
            // adapter keeps whatever groups had been assigned by then.
            ex.printStackTrace();
        }
    }

    /**
     * Children are themselves IndexGroup objects taken from the group's children list. A
     * childPosition at or past that list's size returns convertView unbound, and it may be null.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        try
        {
            if (groups == null)
            {
                return convertView;
            }
            IndexViewHolder viewHolder;
            final IndexGroup group = groups[groupPosition];
            if (childPosition < groups[groupPosition].children.size())
            {
               final IndexGroup hit = groups[groupPosition].children.get(childPosition);
                if (convertView != null)
                {
                    // Recycled rows carry the IndexViewHolder that was set as their tag when they
                    // were first inflated.
                    viewHolder = (IndexViewHolder) convertView.getTag();
                } else
                {
                    convertView = activity.getLayoutInflater().inflate(R.layout.az_index_group, parent, false);
                    viewHolder = new IndexViewHolder();
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.az_text);
                    viewHolder.letterView = (TextView) convertView.findViewById(R.id.az_a);
                    viewHolder.previewView = (ImageView) convertView.findViewById(R.id.az_preview);
                    viewHolder.bottomLine = convertView.findViewById(R.id.az_bottomline);
                    viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.az_arrow);

                    // The grey child background is set only at inflation; a recycled child view
                    // keeps the background it already has.
                    convertView.setBackgroundColor(convertView.getResources().getColor(R.color.light_grey));
                    convertView.setTag(viewHolder);
                }

                // indent child entries below their group
                ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
                // The margin is in pixels, and it is reapplied on every bind because recycled rows
                // reuse the same layout params object.
                layoutParams.leftMargin = 75;
                viewHolder.titleView.setLayoutParams(layoutParams);
                bindTitle(viewHolder, hit);

                // A new listener is set on each bind so that it captures this row's group and hit
                // rather than those from the view's earlier use.
                convertView.setOnClickListener((view) ->{
                    try {
                        // The tracking label is built by hand from the package id, the current
                        // text of the search input, the group and child titles, and the child id
                        // as target path, all wrapped in single quotes.
                        TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Index,
                                "\'\"packageid\":\"" + repository.contentId + "\",\"searchstring\":\"" + ((EditText) activity.findViewById(R.id.indexSearchInput)).getText() + "\",\"hit1\":\"" + group.title + "\",\"hit2\":\"" + hit.title + "\",\"targetpath\":\"" + hit.id + "\"\'");
                        // The type is compared ignoring case. Any other type opens the content
                        // view by title and id.
                        if ("video".equalsIgnoreCase(hit.type)) {
                            // a video hit plays its clip, as the movie list does
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.putExtra("package", repository.contentId);
                            // getMovieClip resolves the child id to the clip that the player
                            // receives under pgMovieClip.
                            intent.putExtra("pgMovieClip", repository.getMovieClip(hit.id));
                            activity.startActivity(intent);
                        } else {
                            ((MCPActivity) activity).openContentView(hit.title, hit.id);
                        }
                    }
                    catch (Throwable ex)
                    {
                        // Failures while tracking or navigating are only printed, so a failed tap
                        // shows nothing to the user.
                        ex.printStackTrace();
                    }
                });
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * groupPosition must be below getGroupCount(). The method returns 0 only when groups is null
     * or empty.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        int result = 0;
        if (groups != null && groups.length > 0)
        {
            result = groups[groupPosition].children.size();
        }
        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * A single IndexFilter is kept for the adapter's lifetime, so its query persists between
     * passes and is what bindTitle colors.
     */
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new IndexFilter();
        }
        return filter;
    }

    /**
     * Positions past the end of groups or of the group's children give null instead of an
     * exception.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        if (groups != null)
        {
            if (groupPosition < groups.length && childPosition < groups[groupPosition].children.size())
            {
                return groups[groupPosition].children.get(childPosition);
            }
        }
        return null;
    }

    /**
     * Returns null only when groups is null; an index out of range still throws.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        if (groups != null)
        {
            return groups[groupPosition];
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    /**
     * Binds a group row with its colored title, thumbnail, background by expansion state, section
     * letter and arrow.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        IndexGroup group;
        try
        {
            if (groups == null)
            {
                return convertView;
            }
            group = groups[groupPosition];
            IndexViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = activity.getLayoutInflater().inflate(R.layout.az_index_group, parent, false);
                viewHolder = new IndexViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.az_text);
                viewHolder.letterView = (TextView) convertView.findViewById(R.id.az_a);
                viewHolder.previewView = (ImageView) convertView.findViewById(R.id.az_preview);
                viewHolder.bottomLine = convertView.findViewById(R.id.az_bottomline);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.az_arrow);
                convertView.setTag(viewHolder);
            } else
            {
                viewHolder = (IndexViewHolder) convertView.getTag();
            }
            bindTitle(viewHolder, group);
            viewHolder.previewView.setImageBitmap(group.thumbnail);

            // Grey only when the list reports the row expanded and the group has children.
            if (isExpanded && group.hasChildren())
            {
                convertView.setBackgroundColor(convertView.getResources().getColor(R.color.light_grey));
            }
            else
            {
                convertView.setBackgroundColor(convertView.getResources().getColor(R.color.white));
            }
            // the initial letter is shown only on the first group starting with it
            if (group.title != null && group.title.length() >= 1)
            {
                String letter = null;
                if (groupPosition >= 1)
                {
                    // Example: with sorted titles Airbag, Alarm and Brakes, position 1 compares A
                    // with A, so Alarm gets no letter and a hidden line. Position 2 compares A
                    // with B and shows B with its line. The comparison ignores case.
                    if (groups[groupPosition - 1].title != null && groups[groupPosition - 1].title.length() >= 1)
                    {
                        letter = groups[groupPosition - 1].title.substring(0, 1);
                        String groupLetter = groups[groupPosition].title.substring(0, 1);
                        if (letter.equalsIgnoreCase(groupLetter))
                        {
                            viewHolder.letterView.setText("");
                            // INVISIBLE rather than GONE keeps the line's space, so rows with and
                            // without a letter have the same height.
                            viewHolder.bottomLine.setVisibility(View.INVISIBLE);
                        } else
                        {
                            viewHolder.letterView.setText(groupLetter);
                            viewHolder.bottomLine.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    // The first row always shows its letter and the divider line.
                    letter = group.title.substring(0, 1);
                    viewHolder.letterView.setText(letter);
                    viewHolder.bottomLine.setVisibility(View.VISIBLE);
                }
            }
            // The arrow points down for groups with children, not by the isExpanded argument.
            if(group.hasChildren()) {
                viewHolder.arrowView.setRotation(90);
            } else {
                viewHolder.arrowView.setRotation(0);
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * Sets the title text and colors the first case-insensitive occurrence of the filter query
     * when the title matches it. Example: with query "rake" and title "Brakes", indexOf on the
     * lowercased title gives 1, so characters 1 to 5 ("rake") are colored. A null title leaves the
     * text view as it was.
     */
    public final void bindTitle(IndexViewHolder viewHolder, IndexGroup group)
    {
        try
        {
            if (group.title != null)
            {
                // matches is false for an empty query, so before any search text is entered titles
                // stay plain.
                if (filter != null && filter.matches(group.title))
                {
                    TextView txt = viewHolder.titleView;
                    String query = filter.query;
                    String fullText = group.title;

                    View anchor = viewHolder.titleView;
                    // resolve the highlight color once, falling back to plain red
                    if (highlightColor == Integer.MIN_VALUE)
                    {
                        highlightColor = Color.RED;
                        if (anchor != null)
                        {
                            Resources r = anchor.getResources();
                            if (r != null)
                            {
                                int color = r.getColor(R.color.red);
                                // A color of 0, fully transparent, counts as unusable, and the red
                                // fallback stays.
                                if (color != 0)
                                {
                                    highlightColor = color;
                                }
                            }
                        }
                    }
                    int color = highlightColor;
                    Spannable s = new SpannableString(fullText);
                    // The query is already lowercased and trimmed by the filter, so lowercasing
                    // the title makes the search case-insensitive.
                    int start = fullText.toLowerCase().indexOf(query);
                    int end = start + query.length();
                    // This check rejects -1 and also covers lowercasing that changes the string's
                    // length, where an index found in the lowercased text may not fit the original
                    // title.
                    if (start < fullText.length() && start >= 0 && end > 0 && end <= fullText.length())
                    {
                        s.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    txt.setText(s);

                }
                else
                {
                    viewHolder.titleView.setText(group.title);
                }
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Zero when groups is null, so a failed load shows an empty list.
     */
    @Override
    public int getGroupCount()
    {
        int result = 0;
        if (groups != null)
        {
            result = groups.length;
        }
        return result;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Children report themselves as not selectable; taps are handled by the click listener set
        // on each child row.
        return false;
    }

    /**
     * Holds the query that performFiltering sets and that matches and bindTitle read.
     */
    public class IndexFilter extends Filter
    {
        /**
         * Stored lowercased and trimmed. It starts empty, so nothing matches and nothing is
         * colored before the first search.
         */
        public String query = "";

        public IndexFilter()
        {
        }

        /**
         * Reads only allGroups and collects a copy of each group whose title contains the query.
         * An empty query matches nothing, so clearing the search produces an empty result, not the
         * full list.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint)
        {
            // A null constraint keeps the previous query.
            if (constraint != null)
            {
                query = constraint.toString().toLowerCase().trim();
            }
            List<IndexGroup> outList = new ArrayList<>();
            try
            {
                if (allGroups != null)
                {
                    for (IndexGroup group : allGroups)
                    {
                        // Each group is passed through IndexGroup's copy constructor before the
                        // test, and the copies, not the entries of allGroups, go into the result.
                        IndexGroup copy = new IndexGroup(group);
                        if (matches(copy.title))
                        {
                            outList.add(copy);
                        }
                    }
                }
            } catch (Throwable ex)
            {
                ex.printStackTrace();
            }
            FilterResults results = new FilterResults();
            results.count = outList.size();
            results.values = outList;
            return results;
        }

        /**
         * Replaces the shown groups with the filtered list, updates the header and then asks the
         * list to redraw.
         */
        @Override
        public void publishResults(CharSequence constraint, FilterResults results)
        {
            if (results != null)
            {
                try
                {
                    if (results.values == null)
                    {
                        // A null values list leaves both the current groups and the header
                        // unchanged.
                        return;
                    }
                    groups = ((List<IndexGroup>) results.values).toArray(new IndexGroup[results.count]);

                    if (listener != null)
                    {
                        int length = groups.length;
                        if (length != 0)
                        {
                            // The listener is cast to ListPage.ListPageCallback. When there are
                            // hits, its outer page's header shows the result view and hides the
                            // empty view; zero hits go to showEmpty.
                            ListPage.ListPageCallback callback = (ListPage.ListPageCallback) listener;
                            callback.outer.listHeader.resultView.setVisibility(View.VISIBLE);
                            callback.outer.listHeader.emptyView.setVisibility(View.INVISIBLE);
                        } else
                        {
                            ((ListPage.ListPageCallback) listener).showEmpty();
                        }
                    }
                    // Makes the list ask again for counts and views, now from the new groups.
                    notifyDataSetChanged();
                } catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * True only when the text is non-null, the query is non-empty, and the text contains the
         * query regardless of case. Example: query "bag" matches "Airbag" but not "Brakes".
         */
        public boolean matches(String txt)
        {
            return (txt != null && query.length() > 0 && txt.toLowerCase().indexOf(query) > -1);
        }
    }
    /**
     * Caches a row's child views once at inflation. Group and child rows share it because they use
     * the same layout.
     */
    public static class IndexViewHolder
    {
        public ImageView previewView;
        public TextView titleView;
        public TextView letterView;
        public View bottomLine;
        public ImageView arrowView;

    }

    /**
     * Anything assigned to listener must also be a ListPage.ListPageCallback, because
     * publishResults casts it to that type.
     */
    public static interface IndexListener
    {
        void onEmptyList();
    }

}
