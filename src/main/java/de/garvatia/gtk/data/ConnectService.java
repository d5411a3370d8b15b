/*
 * Describes one downloadable service for a car package, read from JSON through the serialized
 * names, plus runtime download state. init binds it to a car id, restores the persisted finished
 * flag and loads the cover; it must run before any method that builds folders or preference keys
 * from carPackage. Downloads go through DownloadHelper, the finished flag is mirrored in AppPrefs
 * under "<carPackage>_<name>", and deletions and cover loads are announced by app-wide broadcasts.
 * Once a package is finished, its table of contents is read from disk and cached.
 */
package de.garvatia.gtk.data;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.core.App;
import app.carmodel.AppPrefs;
import app.carmodel.download.DownloadHelper;
import app.download.model2.ConnectServiceRequest;
import app.download.AppStorage;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ConnectService implements Comparable<ConnectService> {

    /**
     * Folder layout under the car's package dir: downloads target "/connect/", while service
     * folders and cover images live under "/connect/package/".
     */
    public static final String CONNECT_SERVICE_SUBFOLDER = File.separator + "connect" + File.separator;
    public static final String CONNECT_SERVICE_PACKAGE_SUBFOLDER = CONNECT_SERVICE_SUBFOLDER + "package" + File.separator;

    //region Broadcast Messages and Extras
    /**
     * Broadcast action sent when a cover image finished loading.
     */
    public static final String CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX = "gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX_";
    public static final String CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_EXTRA = "gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_EXTRA";

    /**
     * Sends broadcast when a package gets deleted.
     */
    public static final String CONNECT_SERVICE_PACKAGE_DELETED = "gtk.CONNECT_SERVICE_PACKAGE_DELETED";
    public static final String CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA = "gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA";
    //endregion

    @SerializedName("name") public String name;
    @SerializedName("title") public String title;
    @SerializedName("cover") public String coverUrl;
    @SerializedName("package") public String packageUrl;
    @SerializedName("priorityOrder") public int  priorityOrder;
    @SerializedName("autoDownload") public boolean autoDownload;
    @SerializedName("videos") public ConnectServiceVideo[] videos;
    @SerializedName("lastModified") public Long lastModified;
    public String      carPackage;

    // Runtime state, not part of the JSON: transient keeps Gson from reflecting into these types.
    public transient Bitmap coverBitmap;
    /**
     * Set while a download runs and cleared by setDownloadFinished and resetDownloadState; unlike
     * downloadFinished it is not persisted.
     */
    public boolean downloadStarted;
    public boolean downloadFinished;

    /**
     * Empty until getPackageToc loads it; if the file has an empty "children" array, the file is
     * read again on every call.
     */
    public transient JSONArray packageToc = new JSONArray();
    /**
     * Guards loadCover against a second load while one is in progress; a call during that time
     * gets null.
     */
    public boolean   mCoverLoadTriggered = false;

    /**
     * The broadcast receiver for cover image loading
     */
    public transient BroadcastReceiver imageDownloadReceiver;

    /**
     * Returns the cover from the local cache file when it exists and is non-empty; otherwise it
     * downloads the cover on an AsyncTask and waits for the result with get(), so the calling
     * thread blocks until the download ends. Returns null when a load is already running or any
     * step throws.
     */
    private Bitmap loadCover(final String url) {
        if (mCoverLoadTriggered) {
            return null;
        } else {
            mCoverLoadTriggered = true;
        }

        try {
            String path = AppStorage.MovieFiles.getPackageDir(carPackage) + CONNECT_SERVICE_PACKAGE_SUBFOLDER + "coverimages";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Keeps the leading slash: a url ending in "/front.jpg" gives "/front.jpg". A url
            // without any "/" makes substring(-1) throw, and the outer catch turns that into null.
            String fileName = url.substring(url.lastIndexOf("/"));
            final String filePath = path + File.separator + fileName;
            final File coverFile = new File(filePath);
            // A zero-length file counts as missing, so an earlier empty write is downloaded again.
            if (coverFile.exists() && coverFile.length() > 0) {
                mCoverLoadTriggered = false;
                return BitmapFactory.decodeFile(filePath);
            }

            return new AsyncTask<Void, Void, Bitmap>() {
                @Override protected Bitmap doInBackground(Void... params) {
                    try {
                        // Starts from a fresh empty file so no bytes from an earlier write remain.
                        if (coverFile.exists()) {
                            coverFile.delete();
                        }
                        coverFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (coverFile.canWrite()) {

                        try (FileOutputStream out = new FileOutputStream(coverFile)) {
                            // decodeStream returns null for data it cannot decode; the file then
                            // stays empty and the next call downloads again.
                            Bitmap bitmapResult = BitmapFactory.decodeStream(new URL(url).openStream());
                            if (bitmapResult != null) {
                                bitmapResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }

                            // Sent whether or not decoding produced a bitmap. The action is the
                            // prefix constant with no suffix, and the name goes under the literal
                            // key "serviceName".
                            Intent intent = new Intent();
                            intent.setAction(CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX);
                            intent.putExtra("serviceName", getName());
                            App.appContext.sendBroadcast(intent);
                            mCoverLoadTriggered = false;
                            out.flush();
                            out.close();
                            return bitmapResult;
                        } catch (Throwable t) {
                            mCoverLoadTriggered = false;
                        }

                    } else {
                        Log.d("ConnectService", "Could not write to file: '" + coverFile + "'");
                    }

                    return null;
                }
            }.execute().get();

        } catch (Throwable t) {
            mCoverLoadTriggered = false;
            t.printStackTrace();
            return null;
        }
    }

    /**
     * With changeConfig false, deletes the service folder and broadcasts the service name. In both
     * cases the persisted and in-memory download flags are cleared.
     */
    public void deleteServicePackage(boolean changeConfig) {
        if (!changeConfig) {
            File serviceDir = getServiceFolder();
            AppStorage.MovieFiles.deleteRecursively(serviceDir);
            Intent intent = new Intent();
            intent.setAction(CONNECT_SERVICE_PACKAGE_DELETED);
            intent.putExtra(CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA, name);
            App.appContext.sendBroadcast(intent);
        }
        resetDownloadState();
    }

    /**
     * Queues a download of the package URL into the car's connect folder and returns the id from
     * enqueueDownload, or null when the service has no package URL.
     */
    public Long downloadServicePackage() {
        if (hasPackage()) {
            String path = AppStorage.MovieFiles.getPackageDir(carPackage) + CONNECT_SERVICE_SUBFOLDER;
            File targetFolder = new File(path);
            Uri uri = Uri.parse(packageUrl);

            ConnectServiceRequest request = new ConnectServiceRequest(carPackage, name, title, uri, targetFolder);
            return DownloadHelper.getInstance().enqueueDownload(request);
        } else {
            return null;
        }
    }

    /**
     * For example, service "nav" resolves to <packageDir>/connect/package/nav.
     */
    public File getServiceFolder() {
        return new File(AppStorage.MovieFiles.getPackageDir(carPackage) + CONNECT_SERVICE_PACKAGE_SUBFOLDER, name);
    }

    /**
     * Finished downloads sort before unfinished ones, and within a group titles compare ignoring
     * case. Example: a finished "Zeta" comes before an unfinished "Alpha", while two unfinished
     * services "beta" and "Alpha" order as Alpha, beta.
     */
    @Override public int compareTo(@NonNull ConnectService another) {
        if (downloadFinished && !another.isDownloadFinished()) {
            return -1;
        } else if (!downloadFinished && another.isDownloadFinished()) {
            return 1;
        } else {
            return title.compareToIgnoreCase(another.getTitle());
        }
    }

    public String getCarPackage() {
        return carPackage;
    }

    public Bitmap getCoverBitmap() {
        // A cover that init could not load is loaded again here and kept.
        if (coverBitmap == null) {
            coverBitmap = loadCover(coverUrl);
        }
        return coverBitmap;
    }

    public String getName() {
        return name;
    }

    /**
     * Works only for a service that has a package and a finished download, and returns null
     * otherwise. Reads BAL/toc.json in the service folder once and caches its "children" array; on
     * a read or JSON error the empty array stays and is returned.
     */
    public JSONArray getPackageToc() {
        if (hasPackage() && isDownloadFinished()) {
            if (packageToc.length() == 0) {
                File tocFile = new File(getServiceFolder() + File.separator + "BAL" + File.separator + "toc.json");
                try {
                    InputStream is = new FileInputStream(tocFile);
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    String text = new String(buffer, "UTF-8");
                    JSONObject jsonObject = new JSONObject(text);
                    packageToc = jsonObject.getJSONArray("children");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return packageToc;
        }
        return null;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public int getPriority() {
        return priorityOrder;
    }

    public String getTitle() {
        return title;
    }

    public ConnectServiceVideo[] getVideos() {
        // Never returns null, so callers can loop over the result without a check.
        return videos == null ? new ConnectServiceVideo[0] : videos;
    }

    public boolean hasPackage() {
        return packageUrl != null;
    }

    public boolean hasVideos() {
        return videos != null && videos.length != 0;
    }

    /**
     * Must run before any method that uses carPackage. The cover is loaded synchronously through
     * loadCover, and the same car id is passed on to every video.
     */
    public void init(String carId) {
        carPackage = carId;
        downloadFinished = AppPrefs.getInstance().getBoolean(carPackage + "_" + name, false);
        coverBitmap = loadCover(coverUrl);
        for (ConnectServiceVideo video : getVideos()) {
            video.init(carId);
        }
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    /**
     * A service without a package always counts as complete. With a package, complete means the
     * service folder exists and lists at least one entry; otherwise the download state is reset as
     * a side effect.
     */
    public boolean isDownloadCompleted() {
        if (hasPackage()) {
            boolean result = getServiceFolder().exists() && getServiceFolder().list().length > 0;
            if (!result) {
                resetDownloadState();
            }
            return result;
        } else {
            return true;
        }
    }

    public boolean isDownloadFinished() {
        return downloadFinished;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    /**
     * The first call for a car and service only records lastModified and returns false. Later
     * calls return true when lastModified is newer than the stored value and store it, so a repeat
     * call returns false until the value grows again. Example: stored 100, lastModified 150 gives
     * true and stores 150; the next call gives false.
     */
    public boolean isUpdateNeeded() {
        String key = carPackage + "_" + name + "_downloadDate";
        if (AppPrefs.getInstance().contains(key)) {
            boolean isUpdateNeeded = lastModified > AppPrefs.getInstance().getLong(key, 0L);

            if (isUpdateNeeded) {
                AppPrefs.getInstance().putLong(key, lastModified);
            }

            return isUpdateNeeded;
        } else {
            AppPrefs.getInstance().putLong(carPackage + "_" + name + "_downloadDate", lastModified);
        }

        return false;
    }

    /**
     * Writes false under the same key that init reads, so the reset survives a restart.
     */
    public void resetDownloadState() {
        AppPrefs.getInstance().putBoolean(carPackage + "_" + name, false);
        downloadStarted = false;
        downloadFinished = false;
    }

    /**
     * Persists true so that init restores the finished state on the next run.
     */
    public void setDownloadFinished() {
        this.downloadFinished = true;
        this.downloadStarted = false;
        AppPrefs.getInstance().putBoolean(carPackage + "_" + name, true);

    }

    public void setDownloadStarted(boolean active) {
        this.downloadStarted = active;
    }

    public void setPriority(int priority) {
        this.priorityOrder = priority;
    }

    public void setVideos(ConnectServiceVideo[] videos) {
        this.videos = videos;
    }
}
