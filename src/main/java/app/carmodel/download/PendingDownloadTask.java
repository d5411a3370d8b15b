/*
 * Runs one pending action on a content package in the background, where the first argument picks
 * whether to unzip, cancel the video download or remove all files.
 */
package app.carmodel.download;

import android.os.AsyncTask;
import android.util.Log;

import app.core.App;

import de.garvatia.gtk.GTKApp;

public class PendingDownloadTask extends AsyncTask {
  public static enum PendingType {
    PENDING_CONTENT(1L),
    PENDING_MOVIE(2L),
    PENDING_DELETE(3L);

    PendingType(final long id) {
      //
    }
  }

  public static ContentPackageManager sharedManager;
  public ContentPackage contentManager = null;

  public PendingDownloadTask(final ContentPackage manager) {
    this.contentManager = manager;
    // The shared manager is taken from the application only once and is then reused by every later
    // task.
    if (sharedManager == null) {
      sharedManager = ((GTKApp) App.appContext).getCarStore();
    }
  }

  @Override
  public Object doInBackground(final Object[] types) {
    Object[] pendingTypes = types;
    try {
      // Only the first argument is read. If it is not a PendingType or the array is empty, the
      // error is caught below and the task still returns "OK".
      PendingType typeFirst = (PendingType) pendingTypes[0];
      Log.d("PendingDownloadsTask", "PendingDownloasTaskAsync.doInBackGround: " + typeFirst);
      switch (typeFirst) {
        case PENDING_CONTENT:
          UnzipTask unzipTask = new UnzipTask(contentManager);
          unzipTask.execute(new Void[0]);
          break;
        case PENDING_MOVIE:
          contentManager.cancelVideoDownload();
          break;
        case PENDING_DELETE:
          contentManager.removeAllFiles();
          break;
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return "OK";
  }

}
