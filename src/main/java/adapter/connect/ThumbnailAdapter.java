/*
 * Shows one card per content id, each with a thumbnail read from the selected package and a size
 * derived from a fixed item width. getView reloads the image through loadThumbnail on every bind,
 * and no bitmap is kept between calls.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStream;

import app.core.App;
import app.carmodel.download.ContentManager;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.GTKCardView;

public class ThumbnailAdapter extends BaseAdapter
{
    public Activity activity;
    public LayoutInflater inflater;
    /**
     * Content ids. A null array gives an empty adapter, and each id is joined directly to
     * "thumb.png" to name its image.
     */
    public String[] uuids;
    /**
     * Card width in pixels; 0 or less keeps the layout's own card size.
     */
    public int itemWidth;

    public ThumbnailAdapter(Activity activity, String[] uuids, int itemWidth)
    {
        this.activity = activity;
        this.uuids = uuids;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemWidth = itemWidth;
    }

    @Override
    public int getCount()
    {
        return uuids != null ? uuids.length : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return uuids[position];
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Opens the id's thumb.png from the selected package, decodes it, and closes the stream in
     * finally even when decoding fails. Any exception gives null, as does a stream BitmapFactory
     * cannot decode.
     */
    public final Bitmap loadThumbnail(int position)
    {
        Bitmap bitmap = null;
        try
        {
            if (uuids != null)
            {
                ContentManager repository = ((GTKApp) App.appContext).getSelectedCar();
                InputStream stream = repository.openContentStream(uuids[position] + "thumb.png");
                try
                {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {

        View convertView = view;
        try
        {
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.ipic_thumbnail, null);
            }

            GTKCardView cardView = convertView.findViewById(R.id.iPicCard);
            // keep a 3:2 aspect ratio for the card
            if (itemWidth > 0)
            {
                cardView.getLayoutParams().width = itemWidth;
                // The integer division happens first: a width of 100 gives 100 / 3 = 33, then 66,
                // not 67.
                cardView.getLayoutParams().height = itemWidth / 3 * 2;
            }
            Bitmap thumbBitmap = loadThumbnail(position);

            if (thumbBitmap != null)
            {
                // With no bitmap, a recycled card keeps the background from its previous use.
                cardView.setBackground(thumbBitmap);
            }

        }
        catch (Throwable ex)
        {
            // Any failure returns a TextView with the techErrorOnViewCreate text, or with the
            // exception message if that lookup fails too.
            System.gc();
            ex.printStackTrace();
            try
            {
                Context context = viewGroup.getContext();
                TextView txt = new TextView(context);
                txt.setText(context.getText(R.string.techErrorOnViewCreate));
                return txt;
            }
            catch (Throwable ex2)
            {
                ex2.printStackTrace();
                TextView txt = new TextView(viewGroup.getContext());
                txt.setText(ex.getMessage());
                return txt;
            }
        }
        return convertView;
    }


}
