/*
 * Binds video cards in a horizontal RecyclerView, showing either single clips or chapters
 * depending on which constructor ran. Each card's thumbnail is decoded once, scaled to thumbWidth
 * and stored in the bitmapCache of the parent TabletMovieListAdapter, which every card adapter of
 * that list shares. After an OutOfMemoryError, thumbWidth is halved and the shared cache is
 * dropped, so later thumbnails are decoded smaller.
 */
package adapter.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.carmodel.MovieClipGroup;
import app.carmodel.MovieClipItem;
import app.carmodel.download.MovieClip;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.gui.view.MovieClipView;

import java.io.InputStream;
import java.util.List;

public class MovieCardAdapter extends RecyclerView.Adapter<MovieCardAdapter.CardHolder> {

    public Context context;
    /**
     * Stays -1 until the first bind sets it to three quarters of the card width; halved after each
     * out-of-memory failure.
     */
    public int thumbWidth = -1;
    public List<MovieClipItem> movieClips;
    public MovieClipGroup[] chapters;
    /**
     * The parent list adapter whose bitmap cache this adapter reads and fills.
     */
    public TabletMovieListAdapter adapter;

    public static class CardHolder extends RecyclerView.ViewHolder {

        public GTKCardView card;

        public CardHolder(View v) {

            super(v);

            try {
                card = (GTKCardView) v.findViewById(R.id.card);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decodes, scales and caches the thumbnail under the key src@numberLabel, then gives the
     * cached bitmap to the card. The work runs while holding the lock of the cache map that is
     * current on entry.
     */
    public final void loadCardImage(GTKCardView card, MovieClip item)  {

        synchronized (adapter.bitmapCache) {

            String key = item.src + "@" + item.getNumberLabel();

            if (!adapter.bitmapCache.containsKey(key)) {

                Bitmap bitmap = null, bitmap2 = null;

                InputStream in = null;

                try {

                    in = item.openStream();

                    bitmap = BitmapFactory.decodeStream(in);

                } catch (Throwable ex) {

                    // When memory runs out during decoding, thumbnails shrink and the cache is
                    // dropped; the bitmap stays null and nothing is cached for this key.
                    if (ex instanceof OutOfMemoryError) {

                        if (adapter != null) {
                            thumbWidth = (thumbWidth / 2);
                            adapter.clearCache();
                            System.gc();
                        }
                    }

                    ex.printStackTrace();

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {

                        }
                    }
                }

                if (bitmap != null) {

                    // Keeps the aspect ratio: a 1600x900 image with thumbWidth 300 gives a factor
                    // of about 1.78 and a height of 168 after truncation.
                    double factor = (double) bitmap.getWidth() / (double) bitmap.getHeight();

                    int newWidth = thumbWidth;
                    int newHeight = (int) ((double) newWidth / factor);

                    try {
                        try {
                            // Passing false for filter selects nearest-neighbour scaling.
                            bitmap2 = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                        } catch (Throwable ex) {

                            if (ex instanceof OutOfMemoryError) {

                                if (adapter != null) {
                                    thumbWidth = (thumbWidth / 2);
                                    adapter.clearCache();
                                    System.gc();
                                }
                            }

                            ex.printStackTrace();
                        }

                        if (bitmap2 != null) {
                            adapter.bitmapCache.put(key, bitmap2);
                        }
                    } catch (Throwable ex) {

                        // out of memory while caching: shrink thumbnails and drop the cache
                        if (ex instanceof OutOfMemoryError && adapter != null) {
                            thumbWidth = (thumbWidth / 2);
                            adapter.clearCache();
                            System.gc();
                        }
                    }
                }
            }

            // Passes whatever is cached, which is null when decoding or scaling failed.
            card.setBackground(adapter.bitmapCache.get(key));
        }
    }

	@Override
	public void onBindViewHolder(final CardHolder holder, final int position) {

		try {

            // The last card, in either mode, loses its right margin.
            if ((movieClips != null && position + 1 >= movieClips.size()) || (chapters != null && position + 1 >= chapters.length)) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.card.getLayoutParams();
                lp.rightMargin = 0;
            }

            if (thumbWidth < 0) {
                // Computed once from the first bound card, e.g. a width of 400 gives 300; later
                // binds reuse the value.
                thumbWidth = (int) ((float) holder.card.getLayoutParams().width * 0.75f);
            }

            if (movieClips != null) {

                MovieClipItem item = movieClips.get(position);

                holder.card.setCaption(item.getTitle());
                holder.card.setDuration(item.clip.getFormattedDuration());

                ((MovieClipView) holder.itemView).setMovieClip(item);

                // In clip mode the caption, duration and the clip itself go onto the card view,
                // where the tap listener reads them back.
                loadCardImage(holder.card, item.clip);

            } else if (this.chapters != null) {

                MovieClipGroup group = chapters[position];

                holder.card.setCaption(group.title);
                holder.card.setDuration(group.getDurationText());

                ((MovieClipView) holder.itemView).setMovieClipChapter(group);

                // A chapter card shows the thumbnail of the chapter's first clip.
                loadCardImage(holder.card, group.clips[0]);
            }

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public CardHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

		CardHolder ret = null;

		try {

			MovieClipView movieListCardView = (MovieClipView) LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_list_item_card_tablet, parent, false);

			ret = new CardHolder(movieListCardView);

		} catch (Throwable ex) {
			ex.printStackTrace();

			// A bare TextView stands in when the card layout cannot be inflated.
			ret = new CardHolder(new TextView(parent.getContext()));
		}

		return ret;

	}

	@Override
	public int getItemCount() {

		// The clip list takes priority when both are set; when neither is set the list is empty.
		return movieClips != null ? movieClips.size() : (chapters != null ? chapters.length : 0);
	}

	public MovieCardAdapter(TabletMovieListAdapter adapterInstance, List<MovieClipItem> clips, Context context) {

        this.movieClips = clips;
        this.context = context;
        this.adapter = adapterInstance;
    }

    public MovieCardAdapter(TabletMovieListAdapter adapterInstance, MovieClipGroup[] chapters, Context context) {

        this.chapters = chapters;
        this.context = context;
        this.adapter = adapterInstance;
    }
}
