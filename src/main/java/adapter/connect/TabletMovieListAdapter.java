/*
 * Lists video groups as tablet rows, each holding a horizontal RecyclerView of cards fed by a
 * MovieCardAdapter built for that row. The group count and contents come from the MovieListAdapter
 * in dataSource: clip groups when the repository is in movie-clip mode, clusters otherwise, and a
 * single row when there is only one cluster. All card adapters share bitmapCache. Tapping a card
 * starts VideoPlayerActivity with the clip, or with a chapter's first clip plus opener titles, and
 * sends a tracking event.
 */
package adapter.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.carmodel.MovieClipGroup;
import app.carmodel.MovieClipGroupBuilder;
import app.carmodel.MovieClipItem;
import app.carmodel.download.ClipGroup;
import app.carmodel.download.MovieClip;
import app.renvitro.RecyclerTapListener;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.MovieListAreaActivity;
import de.garvatia.gtk.gui.view.MovieClipView;
import de.garvatia.gtk.gui.view.TabletMovieListView;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class TabletMovieListAdapter extends BaseAdapter {

    public Activity activity;
    public MovieListAdapter dataSource;
    public LayoutInflater inflater = null;
    /**
     * Thumbnails shared by the card adapters, keyed by source and number label. Because it is a
     * WeakHashMap, an entry can vanish once nothing else holds its key, and the card adapter then
     * decodes that thumbnail again.
     */
    public WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();

    /**
     * Builds the card adapter for one row. In movie-clip mode it uses the chapters of the row's
     * clip group; otherwise it uses the items of the row's cluster, or the single cluster's list.
     * Returns null on any failure.
     */
    public final MovieCardAdapter buildCardAdapter(final int groupPos) {

        try {

        if (this.dataSource.repository.isMovieClipMode()) {

            MovieClipGroupBuilder ret = dataSource.getMovieGroup(groupPos);

            return new MovieCardAdapter(this, ret.groups, activity);
        }

        List<MovieClipItem> currClips = new ArrayList<MovieClipItem>();

        if (this.dataSource.singleCluster) {
            // The list is shared with dataSource, not copied.
            currClips = this.dataSource.singleClusterItems;
        } else {
            for (int i = 0; i < this.dataSource.clusters.get(groupPos).items.length; i++) {
                currClips.add(this.dataSource.clusters.get(groupPos).items[i]);
            }
        }

        return new MovieCardAdapter(this, currClips, activity);

        }catch(Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public void clearCache() {
        // Drops all thumbnails by swapping in a new empty map.
        bitmapCache = new WeakHashMap<>();
    }

    /**
     * Gives the row count for the current mode; any failure counts as zero rows.
     */
    @Override
    public int getCount() {

        try {

            if (this.dataSource.repository.isMovieClipMode()) {

                return this.dataSource.repository.getClipGroups().length;

            } else {

                if (this.dataSource.singleCluster) {
                    return 1;
                } else {
                    return this.dataSource.clusters.size();
                }
            }

        }catch(Throwable ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // No row object is exposed; rows are built from dataSource by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        try {

            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Check if convertView is not null, if it's null inflate your
            // layout.
            boolean newRow = convertView == null;
            // The check comes before inflation so that the tap listener below is attached only
            // once per row.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.movie_list_item_tablet, parent, false);
            }

            final TextView groupText = (TextView) convertView.findViewById(R.id.textGroup);
            int clipCount = 0;
            // Stays empty in single-cluster mode, so that row shows no title.
            String groupText2 = "";

            if (this.dataSource.repository.isMovieClipMode()) {

                ClipGroup[] cm = this.dataSource.repository.getClipGroups();

                groupText2 = cm[position].group;
                clipCount = cm[position].chapters.length;

            } else {

                if (!this.dataSource.singleCluster) {
                    groupText2 = this.dataSource.clusters.get(position).key;
                    clipCount = this.dataSource.clusters.get(position).items.length;
                } else {
                    clipCount = this.dataSource.singleClusterItems.size();
                }
            }

            groupText.setText(groupText2);

            final TextView clipCountText = (TextView) convertView
                    .findViewById(R.id.textGroupCount);
            clipCountText.setText("" + clipCount);

            final RecyclerView tabletMovieListView = (TabletMovieListView) convertView
                    .findViewById(R.id.tabletListView);
            // A fresh card adapter is set on every bind; if building one fails, the row keeps its
            // previous adapter.
            MovieCardAdapter ala = buildCardAdapter(position);

            if (ala != null) {
                tabletMovieListView.setAdapter(ala);
            }

            // The touch listener is added once, when the row is created; a recycled row keeps it.
            if (newRow)
            tabletMovieListView.addOnItemTouchListener(new RecyclerTapListener(activity, new RecyclerTapListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        MovieClipView movieClipView = (MovieClipView) view;
                        MovieClipItem item = movieClipView.getMovieClip();
                        TrackingManager tracker = TrackingManager.getInstance();
                        // A card bound to a clip returns that clip; a chapter card returns null
                        // and is handled in the else branch.
                        if (item != null) {

                            MovieClip v = item.clip;
                            String pkg = movieClipView.getMovieClip().packageId;

                            // The view's context must be a MovieListAreaActivity; otherwise the
                            // cast fails, and the click is logged and dropped.
                            Intent inte = new Intent(view.getContext(), VideoPlayerActivity.class);
                            inte.putExtra("package", pkg);
                            inte.putExtra("pgMovieClip", v);
                            ((MovieListAreaActivity) view.getContext()).startActivity(inte);

                            // vidfile is the file name after the last slash, e.g.
                            // "/movies/a/intro.mp4" gives "intro.mp4".
                            tracker.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Clips, "'\"packageid\":" + "\"" + pkg + "\",\"vidfile\":\"" + v.file.toString().substring(v.file.toString().lastIndexOf("/") + 1) + "\",\"cliptitle\":\"" + v.title + "\"'");
                        } else {
                            MovieClipGroup group = movieClipView.getMovieClipChapter();
                            String pkg = group.packageId;

                            Intent inte = new Intent(view.getContext(), VideoPlayerActivity.class);
                            inte.putExtra("package", pkg);
                            // A chapter plays from its first clip; the chapter title and that
                            // clip's title go along as opener texts.
                            inte.putExtra("pgMovieClip", group.clips[0]);

                            inte.putExtra("VIDEO_OPENER_TITLE", group.title);
                            inte.putExtra("VIDEO_OPENER_SUBTITLE", group.clips[0].title);

                            ((MovieListAreaActivity) view.getContext()).startActivity(inte);

                            tracker.trackEvent(EventCategory.Click, UserAction.OpenVideoAnimation, ScreenType.VideoClips, ContentSource.VideoClip, "'\"packageid\":" + "\"" + pkg + "\",\"vidfile\":\"" + group.clips[0].src + "\",\"animationtitle\":\"" + group.clips[0].title + "\"'");
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }));

            return convertView;

        } catch (Throwable ex) {

            // On any failure a garbage collection is requested and a TextView with an error
            // message is returned as the row.
            System.gc();

            ex.printStackTrace();

            try {
                Context context = parent.getContext();

                TextView text = new TextView(context);
                text.setText(context.getText(R.string.techErrorOnViewCreate));

                return text;
            } catch (Throwable ex2) {
                ex2.printStackTrace();

                TextView text = new TextView(parent.getContext());
                text.setText(ex.getMessage());

                return text;
            }
        }
    }

    public TabletMovieListAdapter(Activity activ) throws IOException {
        // The data source is built from the same activity; the constructor is declared to throw
        // IOException.
        activity = activ;

        // initialize MovieListAdapter
        this.dataSource = new MovieListAdapter(activ);
    }

}
