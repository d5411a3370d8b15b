/*
 * Holds an LRU cache of drawable bitmaps keyed by resource name, weighed in kilobytes so that its
 * capacity is a memory budget. The constructor can start a BitmapPreloader that fills the cache in
 * the background. loadBitmap resolves a name to a drawable id through the stored context and
 * decodes it via AppStorage. getCacheSize returns a budget in the same kilobyte unit that sizeOf
 * uses.
 */
package c.a.f.images;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import app.core.App;
import app.download.AppStorage;

public class BitmapCache extends LruCache<String, Bitmap> {

    public static BitmapCache instance;
    public Context context ;
    public BitmapCache(int maxSize, boolean preload, Context c) {
        super(maxSize);
        context = c;
        if(preload)
            new BitmapPreloader(this, "BitMapsInitAssets").start();
    }

    public static Bitmap loadBitmap(BitmapCache cache, String resName) {
        // getIdentifier returns 0 when no drawable has that name, and the id is passed on
        // unchanged.
        int resId = cache.context.getResources().getIdentifier(resName, "drawable", cache.context.getPackageName());
        return AppStorage.instance.decodeResource(resId);
    }

    @Override
    public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    @Override
    public int sizeOf(String key, Bitmap value) {
        // The cache size will be measured in kilobytes rather than number of items.
        int byteCount = (value.getByteCount() / 1024);
        Log.d("BitmapsLruCache", "sizeOf: " + byteCount);
        // A bitmap under 1 KB would weigh 0, so it counts as 1. For example, 512 / 1024 = 0, which
        // is returned as 1.
        return byteCount == 0 ? 1 : byteCount;
    }



    /**
     * get also marks an existing entry as recently used. put runs only on a miss, so a stored
     * bitmap is not replaced.
     */
    public void cacheIfAbsent(String key, Bitmap b) {
        Bitmap ret = get(key);
        if (ret == null) {
            put(key, b);
        }
    }

    public static int getCacheSize() {
        ActivityManager am = ((ActivityManager) App.appContext
                .getSystemService(Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        Log.d("BitmapsLruCache", "memClass MB: " + (memClass / 8));
        // memClass is in megabytes, so 192 gives 196608 KB.
        return 1024 * memClass;
    }


}
