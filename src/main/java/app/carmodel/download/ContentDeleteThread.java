/*
 * Runs ContentPackage.deleteFiles for one package away from the calling thread and logs the result
 * it reports. The caller starts it with start(). Any exception from the deletion is swallowed, so
 * the thread simply ends.
 */
package app.carmodel.download;

import android.util.Log;

/*
 * Deletes the files of a content package on a background thread.
 */
public class ContentDeleteThread extends Thread {
    public final ContentPackage contentPackage;
    public final boolean movies;

    public ContentDeleteThread(ContentPackage contentPackage, String name, boolean movies) {
        super(name);
        this.contentPackage = contentPackage;
        this.movies = movies;
    }

    @Override
    public void run() {
        try {
            boolean ok = ContentPackage.deleteFiles(contentPackage, movies);
            Log.i("ContentPackage", "Deleted Content Files for Package: "+contentPackage.name+" = " + ok );
        }catch (Exception e){
        }
    }
}
