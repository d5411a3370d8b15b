/*
 * Feeds an expandable movie list in one of two modes, chosen by repository.isMovieClipMode(). In
 * clip mode each group is one of the repository's clip groups, wrapped on demand by getMovieGroup,
 * and its children are views from that builder. Otherwise the constructor reads the videoClusters
 * chapters. Exactly one chapter makes the list flat, with each clip as its own childless row. Any
 * other count puts the main movie header at position 0 and each cluster at its index plus one,
 * with the cluster's clips as children. Rows that fail to build are replaced by a text view
 * showing an error.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.App;
import app.carmodel.MovieClipGroupBuilder;
import app.carmodel.MovieClipItem;
import app.carmodel.download.ClipGroup;
import app.carmodel.download.ContentManager;
import app.download.model2.VideoCluster;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.manifest.ManifestComponent;

import app.util.FileUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class MovieListAdapter extends BaseExpandableListAdapter
{
    /**
     * Clusters in chapter order, shown at group positions 1 and up because position 0 holds the
     * header.
     */
    public ArrayList<VideoCluster> clusters = new ArrayList<>();
    /**
     * Filled only in flat mode, where each item is its own group row.
     */
    public ArrayList<MovieClipItem> singleClusterItems = new ArrayList<>();
    public boolean singleCluster = false;
    public ContentManager repository;
    public Activity activity;
    /**
     * Main movie row shown at position 0; it is set only when the list is neither flat nor in clip
     * mode.
     */
    public MovieClipItem headerItem;
    public LayoutInflater inflater;
    /**
     * Holder of the most recently bound movie_row. It is adapter-wide state that every
     * getGroupView call on that path overwrites.
     */
    public MovieViewHolder currentHolder;
    /**
     * Becomes true after the first movie_row is inflated; until then getGroupView inflates a fresh
     * row even when a recycled view is passed in.
     */
    public boolean holderCreated = false;
    /**
     * When true, the header row makes its movie_thumb_layer overlay visible; it is read each time
     * the header is built.
     */
    public boolean showThumbLayer = false;

    /**
     * Declares IOException, which reaches the caller uncaught. In clip mode nothing is loaded
     * here, because groups come from getClipGroups at bind time.
     */
    public MovieListAdapter(Activity activity) throws IOException
    {

        this.activity = activity;
        inflater = activity.getLayoutInflater();

        repository = ((GTKApp) App.appContext).getSelectedCar();
        if(!repository.isMovieClipMode())
        {
            ManifestComponent.Chapter[] clusterChapters = repository.getChaptersByComponent("videoClusters");
            // Builds a chapters-by-2 String array: column 0 holds each chapter's target and column
            // 1 its title.
            String[][] clusterPairs = (String[][]) Array.newInstance(String.class, clusterChapters.length, 2);
            String target, title;
            for (int i = 0; i < clusterChapters.length; i++)
            {

                ManifestComponent.Chapter c = clusterChapters[i];
                target = c.getTarget();
                clusterPairs[i][0] = target;
                title = c.getTitle();
                clusterPairs[i][1] = title;
            }
            // With no cluster chapters only the main movie header is listed.
            if (clusterPairs.length == 1)
            {
                // a single cluster is listed as flat clips
                singleCluster = true;
                // VideoCluster takes the title first and then the target, the reverse of the
                // pair's column order.
                VideoCluster cluster = new VideoCluster(clusterPairs[0][1], clusterPairs[0][0], repository);
                for (int i = 0; i < cluster.items.length; i++)
                {
                    singleClusterItems.add(cluster.items[i]);
                }
            }
            else
            {
                // The header pairs the main movie clip with the manifest name as its label.
                headerItem = new MovieClipItem(repository.getMainMovieClip(), repository.getManifestName());
                for (int i = 0; i < clusterPairs.length; i++)
                {
                    target = clusterPairs[i][0];
                    title = clusterPairs[i][1];
                    // Inserting at i appends, because clusters starts empty and i counts up from
                    // 0.
                    clusters.add(i, new VideoCluster(title, target, repository));
                }
            }
        }
    }


    /**
     * Clip mode counts the repository's clip groups, flat mode counts the clips, and otherwise the
     * count is the clusters plus one for the header. Example: three cluster chapters give 4
     * groups, with clusters at positions 1 to 3.
     */
    @Override
    public int getGroupCount()
    {
        int i;
        if(repository.isMovieClipMode())
        {
            i = repository.getClipGroups().length;
        }
        else
        {
            i = singleCluster ? singleClusterItems.size() : clusters.size() + 1;
        }
        Log.d("ListMovieAdapter", "getGroupCount(): " + i);
        return i;
    }

    /**
     * Flat mode and the header at position 0 have no children. In clip mode the count is the
     * chapter count of the matching clip group, or 0 when the array, the group or its chapters are
     * null. Otherwise it is the item count of cluster groupPosition − 1, and an out-of-range
     * position is printed and counted as 0.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;
        if (!singleCluster)
        {
            if(repository.isMovieClipMode())
            {
                ClipGroup[] groups = repository.getClipGroups();
                if(groups != null && groups[groupPosition] != null && groups[groupPosition].chapters != null )
                    count = groups[groupPosition].chapters.length;
            }
            else
            {
                if (!(groupPosition == 0))
                {
                    try
                    {
                        // This path returns at once, so the debug log below is written only in the
                        // other cases.
                        return clusters.get(groupPosition - 1).items.length;
                    } catch (IndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.d("ListMovieAdapter", "getChildrenCounti(): " + groupPosition + " ::: " + count);
        return count;
    }

    /**
     * Flat mode and clip mode read singleClusterItems. Otherwise position 0 is the header and
     * position p is cluster p − 1. An out-of-range list index is printed and returns null.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        try
        {
            Log.d("ListMovieAdapter", "getGroup(): " + groupPosition);
            return (singleCluster||repository.isMovieClipMode()) ? singleClusterItems.get(groupPosition) : (groupPosition == 0) ? headerItem : clusters.get(groupPosition-1);
        } catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new MovieClipGroupBuilder on each call from the clip group at groupPosition and the
     * manifest name, and returns null past the end. Example: with 2 clip groups, position 1 passes
     * because 2 >= 2, while position 2 gives null.
     */
    public MovieClipGroupBuilder getMovieGroup(int groupPosition) throws IOException
    {
        try
        {
            Log.d("ListMovieAdapter", "getMovieGroup(): " + groupPosition);

            ClipGroup[] groups = repository.getClipGroups();
            return groups.length >= groupPosition+1 ? new MovieClipGroupBuilder(groups[groupPosition],repository.getManifestName()): null;

        } catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only non-header positions outside flat mode have children: position p maps to item
     * childPosition of cluster p − 1. An index past the items array throws
     * ArrayIndexOutOfBoundsException, which this catch handles because that class extends
     * IndexOutOfBoundsException.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        if(!singleCluster)
        {
            if (groupPosition == 0)
            {
                return null;
            }
            try {
                return clusters.get(groupPosition - 1).items[childPosition];
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            return null;
        }

    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * All group and child ids are 0, and this returns false to match.
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Builds one of three row kinds: a clip row in flat mode, the main movie header at position 0
     * outside clip mode, or a collapsible movie_row for clusters and clip groups.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        Object group;

        try
        {
            //render as media header element
            if (singleCluster)
            {
                // Flat rows are built by the clip's own getView with no view passed in for reuse,
                // so convertView is not used here.
                MovieClipItem clip = (MovieClipItem)getGroup(groupPosition);
                View view = clip.getView(inflater, activity, null, null);

                if(groupPosition == 0)
                {//little space on top to move down highlighter
                    // Extra top padding on the first row only, converted by FileUtil.dp from 25.
                    view.setPadding(view.getPaddingLeft(),FileUtil.dp(25, activity),view.getPaddingRight(),view.getPaddingBottom());
                }

                return view;
            }
            else if (groupPosition == 0 && !repository.isMovieClipMode())
            {
                // first group shows the main movie clip
                View view = headerItem.getView(inflater, activity, null, parent);
                // The header's clip block copies its left padding to its top and bottom, and its
                // separator line is shown with that same padding below it.
                View block = view.findViewById(R.id.movieClipBlock);
                int padding = block.getPaddingLeft();
                block.setPadding(padding, padding, block.getPaddingRight(), padding);
                View header = view.findViewById(R.id.movieClipLine);
                header.setVisibility(View.VISIBLE);
                header.setPadding(0, 0, 0, padding);


                if(showThumbLayer)
                {
                    view.findViewById(R.id.movie_thumb_layer).setVisibility(View.VISIBLE);
                }

                return view;
            }
            else
            {
                if(repository.isMovieClipMode())
                {
                    group = getMovieGroup(groupPosition);
                }
                else
                {
                    group = getGroup(groupPosition);
                }
                Log.d("ListMovieAdapter", "getGroupView: " + groupPosition + " " + isExpanded);
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.movie_row, parent, false);
                }

                // A recycled view may be a flat or header row without this tag, so this lookup can
                // return null.
                currentHolder = (MovieViewHolder) convertView.getTag(R.layout.movie_row);

                // A fresh movie_row replaces any convertView when the tag is missing and also on
                // the very first call. The holder is stored as a tag under the movie_row layout id
                // as key.
                if (!holderCreated || currentHolder == null)
                {
                    holderCreated = true;
                    convertView = inflater.inflate(R.layout.movie_row, parent, false);
                    currentHolder = new MovieViewHolder();
                    currentHolder.indicatorView = (ImageView) convertView.findViewById(R.id.movielist_indicator);

                    currentHolder.nameView = (TextView) convertView.findViewById(R.id.movielistGroupName);
                    convertView.setTag(R.layout.movie_row, currentHolder);
                }
                // Rows without children hide the indicator completely. Other rows show an up arrow
                // when expanded and a down arrow when collapsed.
                if (getChildrenCount(groupPosition) == 0)
                {
                    currentHolder.indicatorView.setVisibility(View.GONE);
                }
                else
                {
                    int indicator = isExpanded ? R.drawable.arrowup_focus : R.drawable.arrowdown_inactive;
                    currentHolder.indicatorView.setImageResource(indicator);
                    currentHolder.indicatorView.setVisibility(View.VISIBLE);
                }

                // group is cast by mode; a null from getMovieGroup throws here and the error view
                // is returned.
                String title = repository.isMovieClipMode()? ((MovieClipGroupBuilder) group).title: ((VideoCluster)group).key;
                currentHolder.nameView.setText(title);
                // The text color is set in both branches because a reused row may still carry the
                // other state's color.
                if (isExpanded)
                {
                    currentHolder.nameView.setTextColor(activity.getResources().getColor(R.color.txt_highlight));

                }
                else
                {
                    currentHolder.nameView.setTextColor(activity.getResources().getColor(R.color.txt_std));
                }

                // Position 1 copies its left padding to its top and bottom.
                if (groupPosition == 1)
                {
                    int padding = convertView.getPaddingLeft();
                    convertView.setPadding(padding, padding, convertView.getPaddingRight(), padding);
                }
            }
        }
        catch(Throwable ex)
        {
            // On any failure the row becomes a TextView with the techErrorOnViewCreate string,
            // after a System.gc() request. If even that lookup fails, the exception message is
            // shown instead.
            System.gc();
            ex.printStackTrace();
            try
            {
                Context context = parent.getContext();
                TextView txt = new TextView(context);
                txt.setText(context.getText(R.string.techErrorOnViewCreate));
                return txt;
            }
            catch (Throwable ex2)
            {
                ex2.printStackTrace();
                TextView txt = new TextView(parent.getContext());
                txt.setText(ex.getMessage());
                return txt;
            }
        }
        return convertView;
    }

    /**
     * In clip mode the child is view childPosition from the builder's groups, built anew on each
     * call. Outside clip mode, flat lists and the header return null, and cluster children come
     * from getChild. Any case that binds nothing returns convertView as it was passed in.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {


        try
        {
            if(repository.isMovieClipMode())
            {
                // getMovieGroup returns null for a position past the end; the exception that
                // follows is turned into the error view by the catch.
                MovieClipGroupBuilder item = getMovieGroup(groupPosition);
                if (item.groups != null)
                {
                    return item.groups[childPosition].getView(inflater, activity, convertView, parent);
                }
            }
            else
            {
                if (singleCluster)
                {
                    return null;
                }
                if (groupPosition == 0)
                {
                    return null;
                }
                MovieClipItem item = (MovieClipItem) getChild(groupPosition, childPosition);
                if (item != null)
                {
                    return item.getView(inflater, activity, convertView, parent);
                }
            }


        }
        catch (Throwable ex)
        {
            System.gc();
            ex.printStackTrace();
            try
            {
                Context context = parent.getContext();
                TextView txt = new TextView(context);
                txt.setText(context.getText(R.string.techErrorOnViewCreate));
                return txt;
            }
            catch (Throwable ex2)
            {
                ex2.printStackTrace();
                TextView txt = new TextView(parent.getContext());
                txt.setText(ex.getMessage());
                return txt;
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }


    /**
     * Holds a movie_row's indicator and name views; it is stored as the row's tag under the
     * movie_row layout id.
     */
    public static class MovieViewHolder
    {
        public ImageView indicatorView;
        public TextView nameView;

    }
}
