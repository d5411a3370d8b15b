/*
 * Worker thread that decodes the normal and grey pad thumbnail drawables for each model name in a
 * string array resource and adds them to the shared cache. Resource names are built from fixed
 * prefixes plus the model name, and the same names serve as cache keys.
 */
package c.a.f.images;

import android.graphics.Bitmap;

import com.porsche.de.goodtoknow.R;

/*
 * Fills the cache with the normal and grey pad thumbnails of every model.
 */
public class BitmapPreloader extends Thread {

    public final BitmapCache cache;

    public BitmapPreloader(BitmapCache cache, String name) {
        super(name);
        this.cache = cache;
    }

    @Override
    public void run() {
        String[] modelnames = cache.context.getResources().getStringArray(R.array.porsche_models);

        for (String modelName : modelnames) {

            final String usePadResName = "movie_thumb_car_pad_" + modelName;
            final String greyPadResName = "movie_thumb_grey_car_pad_" + modelName;

            Bitmap usePadBitmap = BitmapCache.loadBitmap(cache, usePadResName);
            Bitmap gpadBitmap = BitmapCache.loadBitmap(cache, greyPadResName);

            // cacheIfAbsent keeps any bitmap already stored under that name.
            cache.cacheIfAbsent(usePadResName, usePadBitmap);
            cache.cacheIfAbsent(greyPadResName, gpadBitmap);
        }
    }


}
