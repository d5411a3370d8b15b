/*
 * Models one chapter of clips as a list row. The constructor sums the clip durations, and getView
 * fills a recycled or newly inflated row with the title, the formatted total duration and a
 * thumbnail decoded from the first clip's stream. Rows whose thumbnail decodes get a
 * ClipGroupTouchListener bound to this group; other rows get no listener. Any failure while
 * building the row yields a plain error TextView instead of the row.
 */
package app.carmodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.carmodel.download.MovieChapterInfo;
import app.carmodel.download.MovieClip;

import com.porsche.de.goodtoknow.R;

import java.io.IOException;
import java.io.InputStream;

public class MovieClipGroup {

    /**
     * Shared by all groups and computed once, from the first context that asks, as 30% of the
     * display width; -1 means not yet measured.
     */
    public static int thumbWidth = -1;

    public MovieClip[] clips;
    public float totalDuration = 0;
    public long totalDurationMs;

    //passed on to the video player; the package id is also tracked.
    public String title;
    public String packageId = "";

    public ClipGroupViewHolder holder;

    //when set, a touch collapses the selected group instead of playing the first clip.
    public boolean selectMode = false;
    public Object listFragment = null;

    public static class ClipGroupViewHolder {
        public TextView titleView;
        public TextView durationView;
        public ImageView thumbnailView;
    }

    public MovieClipGroup(MovieChapterInfo group, String pkgId) throws IOException {
        this.title = group.title;
        this.clips = group.movieClips;
        // A null clip array throws here, out of the constructor.
        for (MovieClip clip : this.clips){
            this.totalDuration = this.totalDuration + clip.getDuration();
        }
        this.packageId = pkgId;
        // The field starts at 0 in a new object, so this sets it to the sum times 1000; a total of
        // 12.5 gives 12500.
        this.totalDurationMs += this.totalDuration * 1000;
    }

    public View getView(LayoutInflater inflater, final Context context, View convertView, ViewGroup parent){
        View rowView = convertView;
        try {
            // reuse views

            if (thumbWidth < 0) {
                android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(metrics);
                // Example: a display 1080 px wide gives 324.
                thumbWidth = (int) (metrics.widthPixels * 0.3);
            }
            if (rowView == null) {

                rowView = inflater.inflate(R.layout.movie_fragment, parent, false);
                // configure view holder
                this.holder = new ClipGroupViewHolder();
                this.holder.titleView = (TextView) rowView.findViewById(R.id.movieClipTitle);
                this.holder.durationView = (TextView) rowView.findViewById(R.id.movieClipDuration);
                this.holder.thumbnailView = (ImageView) rowView.findViewById(R.id.movieClipImage);
                // The holder is stored with the layout id as key, so the else branch can find it
                // when this row comes back as convertView.
                rowView.setTag(R.layout.movie_fragment, this.holder);
            } else {
                this.holder = (ClipGroupViewHolder) rowView.getTag(R.layout.movie_fragment);
            }

            this.holder.titleView.setText(this.title);

            this.holder.durationView.setText(this.getDurationText());

            Bitmap bm = null;
            InputStream in = null;
            try {
                in = this.clips[0].openStream();
                bm = BitmapFactory.decodeStream(in);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (in != null) try {
                    in.close();
                } catch (Exception e) {
                }
            }

            if (bm != null) {
                double ratio = bm.getWidth() / (double) bm.getHeight();
                // Height keeps the bitmap's aspect ratio at the fixed width: a 1920x1080 frame has
                // a ratio of about 1.78, so 324 px wide gives 182 px high.
                int height = (int) (thumbWidth / ratio);
                this.holder.thumbnailView.getLayoutParams().height = height;
                int width = thumbWidth;
                System.out.println("Creating scaledBitmap MovieClip w: " + width + " h:" + height);
                this.holder.thumbnailView.setImageBitmap(Bitmap.createScaledBitmap(bm, width, height, false));
                rowView.setOnTouchListener(new ClipGroupTouchListener(this));
            }
            else {
                this.holder.thumbnailView.setImageBitmap(null);
                rowView.setOnTouchListener(null);
            }
        }
        catch(Throwable th){
            // Reached on any error while building the row; the localized error text is tried
            // first, and the throwable's own message is the fallback.
            System.gc();
            th.printStackTrace();
            try {
                TextView errorView = new TextView(context);
                errorView.setText(context.getText(R.string.techErrorOnViewCreate));
                return errorView;
            }
            catch(Throwable e){
                e.printStackTrace();
                TextView errorView = new TextView(context);
                errorView.setText(th.getMessage());
                return errorView;
            }
        }
        // Reached also when the thumbnail failed to decode; the row then loses any image and
        // listener left over from recycling.
        return rowView;
    }

    /**
     * Formats the summed duration with the same helper that single clip rows use.
     */
    public String getDurationText(){
        return MovieClip.formatTime(this.totalDuration);
    }

}
