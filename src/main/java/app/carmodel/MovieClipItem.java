/*
 * Models a single clip as a list row, parallel to MovieClipGroup but for one clip. getView reuses
 * or inflates the shared row layout, shows the title and formatted duration, and scales a
 * thumbnail decoded from the clip's stream to a fixed width. A touch listener is attached only
 * when that thumbnail decodes; it starts the video player with this clip or, in select mode,
 * collapses the selected group in the owning fragment. Errors while building the row produce an
 * error TextView.
 */
package app.carmodel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.carmodel.download.MovieClip;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.MovieListAreaActivity;
import de.garvatia.gtk.MovieListFragment;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the view of a single movie clip.
 */
public class MovieClipItem {

    public String packageId = "";

    public static long instanceCount = 0;
    /**
     * Separate from MovieClipGroup.thumbWidth; it is measured once as 30% of the display width and
     * then shared by all items.
     */
    public static int thumbWidth = -1;

    public MovieClipViewHolder holder;

    //when set, a touch collapses the selected group instead of playing the clip.
    public boolean selectMode = false;
    /**
     * Cast to MovieListFragment only when a select-mode touch arrives, so it may stay null while
     * selectMode is false.
     */
    public Object listFragment = null;

    public static class MovieClipViewHolder {
        public TextView titleView;
        public TextView durationView;
        public ImageView thumbnailView;
    }

    public MovieClip clip = null;

    public MovieClipItem(MovieClip mclip, String pkgId) throws IOException {
        // Counts every construction across all items.
        instanceCount++;
        clip = mclip;
        packageId = pkgId;

        float s = clip.start;
        float e = clip.getDuration();
    }

    public View getView(LayoutInflater inflater, final Context context, View convertView, ViewGroup parent) {
        try {
            View rowView = convertView;

            if (thumbWidth < 0) {
                android.util.DisplayMetrics metrics =new android.util.DisplayMetrics();
                ((android.view.WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(metrics);
                // Example: a display 720 px wide gives 216.
                thumbWidth = (int)(metrics.widthPixels*0.3);
            }

            // reuse views
            if (rowView == null) {

                rowView = inflater.inflate(R.layout.movie_fragment, parent, false);
                // configure view holder
                holder = new MovieClipViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.movieClipTitle);
                holder.durationView = (TextView) rowView.findViewById(R.id.movieClipDuration);
                holder.thumbnailView = (ImageView) rowView.findViewById(R.id.movieClipImage);
                rowView.setTag(R.layout.movie_fragment,holder);
            }
            else{
                // The holder is looked up with the layout id as tag key, matching the setTag call
                // above; the holder field then points at this row's views.
                holder = (MovieClipViewHolder) rowView.getTag(R.layout.movie_fragment);
            }

            holder.titleView.setText(clip.title);
            holder.durationView.setText(MovieClip.formatTime(clip.getDuration()));

            Bitmap bm = null;
            InputStream in = null;
            try {
                in = clip.openStream();
                bm = BitmapFactory.decodeStream(in);
            }
            catch(Throwable e){
                e.printStackTrace();
            }
            finally {
                if(in!=null)try{in.close();}catch (Exception e){}
            }

            if (bm != null) {
                double ratio = bm.getWidth() / (double) bm.getHeight();
                // Keeps the aspect ratio at the fixed width: a 640x480 image has a ratio of 1.33,
                // so at 216 px wide the height is 162.
                int height = (int) (thumbWidth / ratio);
                holder.thumbnailView.getLayoutParams().height = height;
                int width = thumbWidth;
                System.out.println("Creating scaledBitmap MovieClip w: "+width+" h:"+height);
                holder.thumbnailView.setImageBitmap(Bitmap.createScaledBitmap(bm, width, height, false));

                // Only rows whose thumbnail decoded get a touch listener. A recycled row loses any
                // earlier listener and image when decoding fails.
                rowView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            // selectMode, packageId, clip and listFragment are read from the item
                            // when the touch happens, not when the listener is created.
                            if (selectMode == false ) {
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    // The cast below needs the view's context to be the list-area
                                    // activity; with any other context the exception is caught and
                                    // nothing starts.
                                    Intent i = new Intent(v.getContext(), VideoPlayerActivity.class);
                                    i.putExtra("package", packageId);
                                    i.putExtra("pgMovieClip", clip);
                                    ((MovieListAreaActivity) (v.getContext())).startActivity(i);
                                    // The logged file name is the part from the last '/' onward,
                                    // slash included: '/a/b/clip.mp4' gives '/clip.mp4'. A path
                                    // without '/' makes substring(-1) throw after the player has
                                    // already started, and the catch below absorbs it.
                                    TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Clips, "'\"packageid\":\""+packageId+"\",\"vidfile\":\""+clip.file.toString().substring(clip.file.toString().lastIndexOf("/"))+"\",\"cliptitle\":\""+clip.title+"\"'");
                                }
                            }
                            else {
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    ((MovieListFragment)listFragment).collapseSelectedGroup();
                                }
                            }
                        }
                        catch(Throwable th){
                            th.printStackTrace();
                        }
                        // Consuming every event, ACTION_DOWN included, lets the later ACTION_UP
                        // reach this listener.
                        return true;
                    }
                });
            }
            else {
                holder.thumbnailView.setImageBitmap(null);
                rowView.setOnTouchListener(null);
            }

            return rowView;
        }
        catch(Throwable e){
            // Any error while building the row lands here; the localized error text is tried
            // first, and if even that fails, the original exception's message is shown.
            System.gc();
            e.printStackTrace();
            try {
                TextView errorView = new TextView(context);
                errorView.setText(context.getText(R.string.techErrorOnViewCreate));
                return errorView;
            }
            catch(Throwable e1){
                e1.printStackTrace();
                TextView errorView = new TextView(context);
                errorView.setText(e.getMessage());
                return errorView;
            }
        }
    }

    public String getTitle() {
        return this.clip.title;
    }
}
