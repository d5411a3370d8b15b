/*
 * Wraps Android's DownloadManager for three kinds of download: content packages, movie files and
 * connect-service packages. enqueueDownload saves each file under the package's storage folder and
 * records its id in activeDownloads. A ProgressChecker thread polls that map every half second to
 * broadcast progress. The static downloadReceiver drops finished ids, unpacks or registers the
 * file on a background task, and broadcasts a ready or fail notice. Every notice is a broadcast
 * whose action is DOWNLOAD_INFO_ plus a package or service name. getInstance must run first, since
 * its constructor sets appData, which the receiver and getStatus read.
 */
package app.carmodel.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.download.model2.ConnectServiceRequest;
import app.download.model2.DownloadRequest;
import app.download.model2.MovieRequest;
import app.core.App;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;

import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class DownloadHelper {

    /**
     * Set before a ProgressChecker starts and cleared by that thread once activeDownloads is
     * empty. It is volatile so enqueueDownload, on another thread, sees the current value before
     * deciding whether to start a checker.
     */
    public static volatile boolean progressCheckerRunning = false;

    /**
     * Created lazily by getInstance. The receiver and getStatus read the static appData that its
     * constructor sets, so they depend on this having been built.
     */
    public static DownloadHelper      instance        = null;
    /**
     * Cached system service filled by getDownloadManager; it stays null until App.appContext
     * exists.
     */
    public static DownloadManager     downloadManager = null;
    /**
     * Package store taken from the application in the constructor, used to find a package by
     * folder name or by name.
     */
    public static ContentPackageManager appData       = null;
    /**
     * Maps a DownloadManager id to a two-element array {name, DownloadType}. The name becomes the
     * suffix of the progress broadcast action: the service path for connect downloads, otherwise
     * the request title. Every access synchronizes on the map itself, because the progress thread,
     * the receiver and enqueue calls reach it from different threads.
     */
    public static HashMap<Long, Object[]> activeDownloads = new HashMap<Long, Object[]>();

    /**
     * Reacts to DownloadManager broadcasts. Whatever the action, the id is first dropped from
     * activeDownloads, which stops its progress broadcasts and lets ProgressChecker end once no
     * ids remain. Only a completed download with successful status goes further, and the remaining
     * work runs in an AsyncTask so unzipping happens off the main thread.
     */
    public static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();

                Log.d("ContentDownloadManager", "ContentDownloadManager.onReceive action: " + action);

                // Defaults to 0 when the intent carries no id extra.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                synchronized (activeDownloads) {
                    activeDownloads.remove(downloadId);
                }

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    Log.d("ContentDownloadManager", "Download completed Id: " + downloadId);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    final Cursor downloadCursor = getDownloadManager().query(query);
                    // If the manager has no row for this id, there is nothing to process.
                    if (!downloadCursor.moveToFirst()) {
                        return;
                    }
                    int columnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = downloadCursor.getInt(columnIndex);
                    if (DownloadManager.STATUS_SUCCESSFUL != status) {
                        return;
                    }
                    Log.d("ContentDownloadManager", "Download status successful id:" + downloadId);
                    columnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String localString = downloadCursor.getString(columnIndex);
                    if (localString != null) {
                        localString = new File(Uri.parse(localString).getPath()).getAbsolutePath();
                    }
                    // ContentPath supplies the folder name used to find the owning package, the
                    // file path, and the DownloadType that picks the branch below.
                    final ContentPath localPath = localString != null ? new ContentPath(localString) : null;
                    final ContentPackage contentPackage = appData.getPackage(localPath.folderName);
                    final File pathFile = new File(localPath.path);
                    final AsyncTask<Void, Integer, Object> task = new AsyncTask<Void, Integer, Object>() {
                        @Override
                        public Object doInBackground(Void... params) {
                            // Stays null when no branch builds a notice, and onPostExecute then
                            // sends nothing.
                            Intent I = null;
                            switch (localPath.type) {
                                // Records the folder holding the archive as the package's content
                                // path, then starts UnzipTask on it. The contentReady notice is
                                // built as soon as execute() returns.
                                case ContentPackage:
                                    contentPackage.setPathContent(pathFile.getParent());
                                    UnzipTask unzipTask = new UnzipTask(contentPackage);
                                    unzipTask.execute();
                                    I = new Intent(new StringBuilder("DOWNLOAD_INFO_").append(contentPackage.name).toString());
                                    I.putExtra("dlType", localPath.type.toString());
                                    I.putExtra("downloadId", downloadId);
                                    I.putExtra("infoType", "contentReady");
                                    break;
                                // Connect downloads carry the service path as their description,
                                // so it is read back here and compared with the package's service
                                // names. The archive is unpacked into its own folder and then
                                // deleted, even if unzipping threw.
                                case ConnectServicePackage:
                                    String serviceName = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                    for (ConnectService service : contentPackage.connectServices) {
                                        if (service != null && service.getName().equals(serviceName)) {
                                            File targetPath = pathFile.getParentFile();
                                            try {
                                                FileUtil.unzip(pathFile, targetPath, false, true);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {
                                                pathFile.delete();
                                            }
                                            // Success is judged only by the target folder holding
                                            // at least one entry after extraction. Otherwise the
                                            // service state is reset and a connectFail notice is
                                            // built.
                                            if (targetPath.exists() && targetPath.list().length > 0) {
                                                service.setDownloadFinished();
                                                I = new Intent("DOWNLOAD_INFO_" + serviceName);
                                                I.putExtra("dlType", localPath.type.toString());
                                                I.putExtra("downloadId", downloadId);
                                                I.putExtra("infoType", "connectReady");
                                            } else {
                                                service.resetDownloadState();
                                                I = new Intent("DOWNLOAD_INFO_" + serviceName);
                                                I.putExtra("dlType", localPath.type.toString());
                                                I.putExtra("downloadId", downloadId);
                                                I.putExtra("infoType", "connectFail");
                                            }
                                        }
                                    }
                                    break;
                                // A movie downloaded as .zip is unpacked into a sibling movie
                                // folder, e.g. /x/pkg/movie.zip into /x/pkg/movie; any other
                                // extension is kept as downloaded. If unpacking throws, the task
                                // returns null, so no notice or tracking event is sent and the
                                // state is not marked completed.
                                case MovieFile:
                                    contentPackage.setPathVideo(pathFile.getParent());
                                    // lastIndexOf finds the final dot, so movie.zip yields .zip.
                                    if (localPath.path.substring(localPath.path.lastIndexOf(".")).equals(".zip")) {
                                        try {
                                            FileUtil.unzip(pathFile,
                                                    new File(pathFile.getParentFile().getPath() + "/" + "movie"), false, true);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            return null;
                                        }
                                        contentPackage.cancelVideoDownload();
                                    }
                                    // Zipped and plain movies both reach this point. The completed
                                    // state is persisted through saveStateAsync before the
                                    // movieReady notice is built.
                                    contentPackage.state = ContentPackage.DownloadState.PGDownloadStateCompleted;
                                    contentPackage.saveStateAsync();
                                    I = new Intent(new StringBuilder("DOWNLOAD_INFO_").append(contentPackage.name).toString());
                                    I.putExtra("dlType", localPath.type.toString());
                                    I.putExtra("downloadId", downloadId);
                                    I.putExtra("infoType", "movieReady");
                            }
                            // A success tracking event is sent for every type that gets here,
                            // connect downloads included, whichever notice they produced.
                            TrackingManager.getInstance().trackEvent(
                                    EventCategory.General,
                                    UserAction.SuccDL,
                                    ScreenType.None,
                                    ContentSource.None,
                                    new StringBuilder("'\"packageid\":\"").append(contentPackage.name).append('"').append("'").toString()
                            );
                            return I;
                        }

                        @Override
                        public void onPostExecute(Object result) {
                            if (result != null) {
                                context.sendBroadcast((Intent) result);
                            }
                            super.onPostExecute(intent);
                        }
                    };
                    task.execute();

                } else {
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Fetches the system service once and caches it. It returns null while App.appContext is
     * unset, and most callers then end up in their catch blocks.
     */
    public static DownloadManager getDownloadManager() {
        if (downloadManager == null && App.appContext != null) {
            downloadManager = (DownloadManager)App.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    public static DownloadHelper getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new DownloadHelper();
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor cursor = getDownloadManager().query(query);
            try {
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    if (DownloadManager.STATUS_RUNNING != status) {
                        continue;
                    }
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    Long downloadId = cursor.getLong(columnIndex);
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                    String description = cursor.getString(columnIndex);
                    if (description.startsWith("@@@")) {
                        String[] parsed = description.substring(3).split("@@@");
                        String typeString = parsed[0];
                        String name = parsed[1];
                        DownloadType type = null;
                        // Matches DownloadType constant names as enqueueDownload writes them; an
                        // unknown token leaves the type null.
                        switch (typeString) {
                            case "ContentPackage":
                                type = DownloadType.ContentPackage;
                                break;
                            case "MovieFile":
                                type = DownloadType.MovieFile;
                                break;
                            case "ConnectServicePackage":
                                type = DownloadType.ConnectServicePackage;
                                break;
                        }
                        activeDownloads.put(downloadId, new Object[] { name, type });
                    }
                }
            } finally {
                cursor.close();
            }
            // Starts polling only when something is running; this call does not check
            // progressCheckerRunning.
            if (activeDownloads.size() > 0) {
                startProgressChecker();
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }

        return instance;

    }

    /**
     * Returns a percentage for the progress broadcasts. A successful download gives 101, one above
     * any running value, so listeners can tell completion apart. Otherwise it is bytes so far over
     * total, rounded: 2,500,000 of 10,000,000 bytes gives 25. A null id, an unknown id or any
     * failure gives 0.
     */
    public static int getProgress(Long downloadId) {
        if (downloadId == null) {
            return 0;
        }
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = getDownloadManager().query(query);
            int progress = 0;
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        progress = 101;
                    } else {
                        int bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        float frac = bytesSoFar * 100f / totalBytes;
                        progress = Math.round(frac);
                    }
                }
                return progress;
            } finally {
                cursor.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public String getLocalPath(ContentPackage contentPackage, DownloadType type) {
        String localString = null;
        if (contentPackage == null) {
            return localString;
        }

        try {
            DownloadManager.Query query = new DownloadManager.Query();
            Long Id = null;
            switch(type) {
                case ContentPackage :
                    Id = contentPackage.contentId != null ? contentPackage.contentId : null;
                    break;
                case MovieFile :
                    Id = contentPackage.videoId != null ? contentPackage.videoId : null;
                    break;
                case ConnectServicePackage :
                    Id = contentPackage.connectServiceId != null? contentPackage.connectServiceId : null;
            }

            if (Id != null) {
                query.setFilterById(Id.longValue());
                Cursor cursor = getDownloadManager().query(query);
                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    localString = cursor.getString(columnIndex);
                    if (localString != null) {
                        localString = new File(Uri.parse(localString).getPath()).getAbsolutePath();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }

        return localString;

    }

    /**
     * Looks up the package by name and returns the manager's raw status code, such as
     * STATUS_RUNNING or STATUS_SUCCESSFUL, for its download of the given type. Returns null when
     * the package, its id or the row is missing, or when the lookup fails.
     */
    public Integer getStatus(String packageName, DownloadType type) {
        Integer status = null;
        try {
            ContentPackage contentPackage = appData.getPackage(packageName);

            if (contentPackage == null) {
                return status;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            Long Id = null;
            switch (type) {
                case ContentPackage :
                    Id = contentPackage.contentId != null ? contentPackage.contentId : null;
                    break;
                case MovieFile :
                    Id = contentPackage.videoId != null ? contentPackage.videoId : null;
                    break;
                case ConnectServicePackage :
                    Id = contentPackage.connectServiceId != null? contentPackage.connectServiceId : null;
            }

            if (Id != null) {
                query.setFilterById(Id.longValue());
                Cursor cursor = getDownloadManager().query(query);
                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    status = cursor.getInt(columnIndex);
                }
            }

            return status;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Marks the checker as running before the thread starts.
     */
    public static void startProgressChecker() {
        progressCheckerRunning = true;
        new ProgressChecker("DownloadProgressChecker").start();
    }

    public final Uri buildDestinationUri(String filename, String localname, String extension, String folder) {
        File sd = AppStorage.instance.getSubDir(filename);

        return Uri.parse(folder != null ?
                new StringBuilder("file://").append(sd.getAbsolutePath()).append(File.separator).append(folder).append(File.separator).append(localname)
                        .append(".").append(extension).toString() :
                new StringBuilder("file://").append(sd.getAbsolutePath()).append(File.separator).append(localname)
                        .append(".").append(extension).toString()
        );

    }

    /**
     * Queues a download and starts tracking it. The request's class sets the type and destination,
     * all inside the subfolder for the request title. A movie is saved as movie.<ext>, a connect
     * package under connect/package/<path>/<path>.<ext>, and anything else as <title>.<ext>.
     * Returns the manager's id, or null if anything throws.
     */
    public Long enqueueDownload(final DownloadRequest download) {
        try {
            String filename = download.title;
            Uri uri = download.uri;
            String title = download.subtitle;
            String extension = download.getMediaType();
            DownloadType type = null;
            Uri dest = null;
            if (download instanceof MovieRequest) {
                type = DownloadType.MovieFile;
                dest = buildDestinationUri(filename, "movie", extension, null);
            } else if (download instanceof ConnectServiceRequest) {
                type = DownloadType.ConnectServicePackage;
                String folder = ((ConnectServiceRequest)download).path;
                dest = buildDestinationUri(filename, folder, extension, "connect" + File.separator + "package" + File.separator + folder);
            } else {
                type = DownloadType.ContentPackage;
                dest = buildDestinationUri(filename, filename, extension, null);
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // Sets whether the download should display a progress UI.
            request.setDescription(type == DownloadType.ConnectServicePackage ?
                    ((ConnectServiceRequest)download).path : new StringBuilder("@@@").append(type.toString()).append("@@@").append(filename).toString());
            //Set the local destination for the downloaded file
            request.setDestinationUri(dest);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(title);

            // The description set above is what the receiver and getInstance read back: the bare
            // service path for connect downloads, otherwise @@@<type>@@@<title>, e.g.
            // @@@ContentPackage@@@pkg1.
            Long id = getDownloadManager().enqueue(request);
            // The map value mirrors the description. Connect downloads are tracked under their
            // service path, so progress broadcasts use DOWNLOAD_INFO_<path>, the same action as
            // the receiver's ready and fail notices.
            synchronized(activeDownloads) {
                if (type.equals(DownloadType.ConnectServicePackage)) {
                    activeDownloads.put(id, new Object[] { ((ConnectServiceRequest) download).path, type });
                } else {
                    activeDownloads.put(id, new Object[] { filename, type });
                }
            }
            // Starts a checker if none is running, setting the flag before start() so the next
            // enqueue sees it.
            if (!progressCheckerRunning) {
                progressCheckerRunning = true;
                new ProgressChecker("DownloadProgressChecker").start();
            }
            return id;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;

    }

    /**
     * Removes the download from the manager only; its entry in activeDownloads is left as it is.
     */
    public void cancel(long downloadId) {
        try {
            getDownloadManager().remove(downloadId);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Removes all given downloads from the manager, when one is available, and drops them from
     * activeDownloads so their progress broadcasts stop.
     */
    public void cancelAll(long... downloadIds) {
        try {
            if (getDownloadManager() != null) {
                getDownloadManager().remove(downloadIds);
            }
            synchronized(activeDownloads) {
                Long downloadId;
                for (long Id : downloadIds) {
                    downloadId = Id;
                    activeDownloads.remove(downloadId);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Polling thread that runs while activeDownloads has entries and pauses 500 ms between passes.
     * Each pass sends one broadcast per tracked id, with action DOWNLOAD_INFO_<name> and extras
     * infoType progress, dlType, dlProgress (a float from getProgress) and downloadId. It clears
     * progressCheckerRunning when it finds the map empty.
     */
    public static final class ProgressChecker extends Thread {
        public ProgressChecker(String name) {
            super(name);
        }

        @Override
        public void run() {
            Context context = App.appContext;

            while(activeDownloads.size() > 0) {
                synchronized(activeDownloads) {
                    // Iterates while holding the map lock, so enqueue and the receiver wait for a
                    // full pass, including each getProgress query.
                    for (Long id : activeDownloads.keySet()) {
                        Object[] value = activeDownloads.get(id);
                        String name = (String)value[0];
                        DownloadType type = (DownloadType)value[1];
                        float progress = getProgress(id);
                        Intent intent = new Intent();
                        intent.setAction("DOWNLOAD_INFO_" + name);
                        intent.putExtra("infoType", "progress");
                        intent.putExtra("dlType", type.toString());
                        intent.putExtra("dlProgress", progress);
                        intent.putExtra("downloadId", id.longValue());
                        context.sendBroadcast(intent);
                    }
                }
                try {
                    Thread.sleep(500);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            progressCheckerRunning = false;

        }

    }

    /**
     * Constant names double as text. They go into @@@ descriptions and dlType extras through
     * toString and are matched as strings in getInstance, so renaming one changes both.
     */
    public enum DownloadType {
        ContentPackage,
        MovieFile,
        ConnectServicePackage,
    }

    /**
     * Runs on the first getInstance call. App.appContext must be the GTKApp application object,
     * since it is cast to reach the package store.
     */
    public DownloadHelper() {
        appData = ((GTKApp)App.appContext).getCarStore();
        getDownloadManager();
    }

}
