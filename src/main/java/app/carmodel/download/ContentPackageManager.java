/*
 * Keeps the app's catalogue of downloadable content packages in step with a JSON package index
 * fetched over HTTP, cached as JSON in shared preferences, and with the on-device download state
 * of each package. Gson parses the index into Pib objects. getPibPackages flattens the index's
 * models into pibPackages, and initPackages turns each entry into a ContentPackage in
 * packagesByName. PibUpdateTask fetches a new index in the background, stores it, updates known
 * packages, refreshes the legal package and configuration preferences, then notifies Observable
 * observers. readAllDownloads reconciles each package's saved state with files on disk and with
 * DownloadHelper's status, resuming, retrying or clearing downloads.
 */
package app.carmodel.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import app.carmodel.AppPrefs;
import c.a.f.images.BitmapCache;
import app.download.model2.CarSelectionBean;
import app.core.App;
import app.download.AppStorage;
import app.download.ChecksumException;
import app.download.HttpUtil;
import app.resources.ThemeSettings;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.util.FileUtil;

import com.google.gson.Gson;
import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.pib.Pib;
import de.garvatia.gtk.data.pib.PibConfiguration;
import de.garvatia.gtk.data.pib.PibDownloadModel;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.data.pib.PibLegalPackage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Observers registered on this Observable are only told about an index update when doInBackground
 * calls markChanged and then notifyObservers after a successfully parsed and stored index.
 */
public class ContentPackageManager
        extends Observable {
    public static ContentPackageManager instance;
    public Context context;

    /**
     * Model code to CarSelectionBean, filled by loadModels in the order of the resource array;
     * codes whose resource array is malformed have no entry.
     */
    public Map<String, CarSelectionBean> modelInfo;
    /**
     * Package name to ContentPackage; initPackages replaces the whole map, and getPackage,
     * getPackagesForModel and replacePackage read or write it while holding this object's monitor.
     */
    public LinkedHashMap<String, ContentPackage> packagesByName;
    /**
     * Flat list of every package entry across all index models; an empty list is taken to mean
     * "not loaded" and makes getPibPackages reload it from the cached JSON, and it is cleared and
     * refilled under its own monitor.
     */
    public List<PibDownloadModelPackage> pibPackages = new ArrayList<>();
    /**
     * Model codes from the resource array; their order decides the order of getModelsWithPackages.
     */
    public String[] modelNames;

    /**
     * Walks the indexed packages and repairs each saved state. The checks run one after another on
     * the same package, so a state set by one block is seen by the next: InProgressContent with no
     * download record but a zip on disk becomes InProgressMovie and is then handled by the movie
     * block in the same pass. Any exception is caught per package so the rest are still processed.
     */
    public void readAllDownloads() {
        long startTime = System.currentTimeMillis();
        for (PibDownloadModelPackage pibPackage : getPibPackages()) {
            try {
                ContentPackage contentPackage = getPackage(pibPackage.getName());
                if (contentPackage != null) {
                    if (contentPackage.getState() == ContentPackage.DownloadState.PGDownloadStateCompleted) {
                        // Completed only counts as present when the content folder exists and has
                        // at least one entry; otherwise the package drops back to Available so it
                        // can be downloaded again.
                        boolean contentExists = !FileUtil.isEmpty(contentPackage.pathContent) && new File(contentPackage.pathContent).exists() && new File(contentPackage.pathContent).listFiles().length > 0;
                        if (!contentExists) {
                            Log.d("ContentPackageManager", pibPackage.getName() + " changes to available");
                            contentPackage.state = ContentPackage.DownloadState.PGDownloadStateAvailable;
                            contentPackage.saveStateAsync();
                        }
                        // Even with content present, a missing movie file means the package is
                        // incomplete, so all of its files are removed.
                        if (!contentPackage.hasMovieFile()) {
                            Log.d("ContentPackageManager", pibPackage.getName() + " fullDelete videoNotFound");
                            contentPackage.removeAllFiles();
                        }
                    }
                    if (contentPackage.getState() == ContentPackage.DownloadState.PGDownloadStateDeleting) {


                        Log.d("ContentPackageManager", pibPackage.getName() + " status_deleting");

                        // A Deleting state left over from an interrupted delete is finished in the
                        // background.
                        new PendingDownloadTask(contentPackage).execute(PendingDownloadTask.PendingType.PENDING_DELETE);


                    }
                    if (contentPackage.getState() == ContentPackage.DownloadState.PGDownloadStateInProgressContent) {
                        Integer num = DownloadHelper.getInstance().getStatus(contentPackage.name, DownloadHelper.DownloadType.ContentPackage);
                        // A null status means DownloadHelper holds no download record for this
                        // package's content.
                        if (num == null) {
                            boolean zipExists;
                            // The content archive is expected as the package name plus ".zip"
                            // inside pathContent, e.g. package "x" looks for pathContent/x.zip.
                            if (!FileUtil.isEmpty(contentPackage.pathContent) && new File(contentPackage.pathContent, contentPackage.name + ".zip").exists()) {
                                zipExists = true;
                            } else {
                                zipExists = false;
                            }
                            // With no record and no archive there is nothing to resume, so the
                            // package is wiped.
                            if (!zipExists) {
                                Log.d("ContentPackageManager", pibPackage.getName() + " noContentZipOnDevice --> fullDelete");
                                contentPackage.removeAllFiles();
                            } else {
                                Log.d("ContentPackageManager", pibPackage.getName() + " change state InProgressMovie");
                                // With the archive on disk the content step is treated as done and
                                // the movie step comes next.
                                contentPackage.state = ContentPackage.DownloadState.PGDownloadStateInProgressMovie;
                                contentPackage.saveStateAsync();
                            }
                        } else if (num == DownloadManager.STATUS_FAILED) {
                            Log.d("ContentPackageManager", pibPackage.getName() + " download failed, startDownload");
                            contentPackage.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
                        } else if (num == DownloadManager.STATUS_SUCCESSFUL) {
                            // A finished but not yet processed content download: pathContent
                            // becomes the folder of the downloaded file before the pending task
                            // takes over unzipping it.
                            String localPath = DownloadHelper.getInstance().getLocalPath(contentPackage, DownloadHelper.DownloadType.ContentPackage);
                            contentPackage.pathContent = new File(localPath).getParent();
                            Log.d("ContentPackageManager", pibPackage.getName() + " PendingDownloads pending to unzip content");
                            new PendingDownloadTask(contentPackage).execute(PendingDownloadTask.PendingType.PENDING_CONTENT);
                        }
                    }
                    // else: the pending-content task above sets Unziping from its own thread, and a
                    // second unzip here would find the zip gone and delete the package.
                    else if (contentPackage.getState() == ContentPackage.DownloadState.PGDownloadStateUnziping) {
                        new UnzipTask(contentPackage).execute(new Void[0]);
                    }
                    // Also reached by packages that the content block just moved to
                    // InProgressMovie.
                    if (contentPackage.getState() == ContentPackage.DownloadState.PGDownloadStateInProgressMovie) {
                        Integer num = DownloadHelper.getInstance().getStatus(contentPackage.name, DownloadHelper.DownloadType.MovieFile);
                        // With no record: a present movie file falls through to the Completed step
                        // below; a missing one skips the package, first wiping it when a videoId
                        // is set.
                        if (num == null) {
                            if (!contentPackage.hasMovieFile()) {
                                if (contentPackage.videoId != null) {
                                    Log.d("ContentPackageManager", pibPackage.getName() + " noVideoDevice no AndroidDMVideoId fullDelete");
                                    contentPackage.removeAllFiles();
                                }
                                continue;
                            } else {
                                Log.d("ContentPackageManager", pibPackage.getName() + " change stateCompleted");
                            }
                        } else if (num == DownloadManager.STATUS_FAILED) {
                            Log.d("ContentPackageManager", pibPackage.getName() + " download failed, startLoadingMovie");
                            contentPackage.enqueueDownload(DownloadHelper.DownloadType.MovieFile, -1);
                            // After re-enqueueing, the loop moves on so the state stays
                            // InProgressMovie.
                            continue;
                        } else if (num == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d("ContentPackageManager", pibPackage.getName() + " PendingDownloadsTask Pending rename movie");
                            String localPath = DownloadHelper.getInstance().getLocalPath(contentPackage, DownloadHelper.DownloadType.MovieFile);
                            // pathVideo is set to the folder of the downloaded movie before the
                            // pending task handles it.
                            contentPackage.pathVideo = new File(localPath).getParentFile().getAbsolutePath();
                            new PendingDownloadTask(contentPackage).execute(PendingDownloadTask.PendingType.PENDING_MOVIE);
                        } else {
                            // Other statuses, such as pending, running or paused, leave the state
                            // untouched.
                            continue;
                        }
                        // Only reached when the movie file exists without a record, or after a
                        // successful movie download was handed to the pending task.
                        contentPackage.state = ContentPackage.DownloadState.PGDownloadStateCompleted;
                        contentPackage.saveStateAsync();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        long endTime = System.currentTimeMillis();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("readAllDownloads took: ");
        stringBuilder.append(endTime - startTime);
        stringBuilder.append("ms");
        Log.d("ContentPackageManager", stringBuilder.toString());
    }

    /**
     * For each model code, parses the cached index JSON and keeps the code when any index model's
     * tile title equals that code's display name from modelInfo. Example: modelNames [a, b], a's
     * name "X", and an index model titled "X" gives [a]. The JSON is parsed again for every code,
     * and a code appears once per matching index model.
     */
    public ArrayList<String> getModelsWithPackages() {
        ArrayList<String> modelList = new ArrayList<>();
        for (String name : modelNames) {
                PibDownloadModel[] downloadModel = null;
                try {
                    String modelFullInfo = AppPrefs.getInstance().prefs.getString("pg.dlinfo.allmodels", "");
                    downloadModel=new Gson().fromJson(modelFullInfo, Pib.class).getModels();
            } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    downloadModel = null;
                }


                for (int i = 0; i < downloadModel.length; i++) {
                    if (downloadModel[i].getTileTitle().equals(modelInfo.get(name).name)) {
                        modelList.add(name);
                    }
                }
        }
        return modelList;
    }

    /**
     * Loads the model tables on first use; a code without an entry is returned unchanged, so "abc"
     * yields "abc".
     */
    public String getModelTitle(String carName) {
        if (modelInfo == null) {
            loadModels();
        }
        return modelInfo.containsKey(carName) ? modelInfo.get(carName).name : carName;
    }

    /**
     * Creates the shared bitmap cache on first use, then checks it. On a miss, the drawable is
     * looked up by resource name and decoded through AppStorage; the decoded bitmap is returned
     * without being put into the cache here.
     */
    public Bitmap loadImage(String name) {
        if (BitmapCache.instance == null) {
            BitmapCache.instance = new BitmapCache(BitmapCache.getCacheSize(), true, App.appContext);
        }
        Bitmap bitmap = BitmapCache.instance.get(name);
        if (bitmap != null) {
            return bitmap;
        }
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return AppStorage.instance.decodeResource(resId);
    }

    /**
     * Collects the packages shown for a model code, keeping only packages that have their legal
     * file. Codes "718" and "911" also accept two extra brand codes each, e.g. "911" accepts
     * brands "991", "991turbo" and "911"; every other code needs an exact brand match. The result
     * follows packagesByName order, which follows index order.
     */
    public synchronized List<ContentPackage> getPackagesForModel(String name) {
        List<ContentPackage> packages;
        packages = new ArrayList<>();
        for (ContentPackage contentPackage : packagesByName.values()) {
                if (name.equals("718")) {
                    if (!(contentPackage.brand.equals("981") || contentPackage.brand.equals("c7nf")
                            || contentPackage.brand.equals(name))){
                        continue;
                    }
                    if (!contentPackage.hasLegalFile()){
                        continue;
                    }
                    packages.add(contentPackage);
                } else if (name.equals("911")) {
                    if (!(contentPackage.brand.equals("991") || contentPackage.brand.equals("991turbo")
                            || contentPackage.brand.equals(name))){
                        continue;
                    }
                    if (!contentPackage.hasLegalFile()){
                        continue;
                    }
                    packages.add(contentPackage);
                } else if (contentPackage.brand.equals(name)) {
                    if (!contentPackage.hasLegalFile()){
                        continue;
                    }
                    packages.add(contentPackage);
                }
        }
        return packages;
    }

    /**
     * Models are loaded at once so modelInfo is ready, while packagesByName stays empty until
     * getPackage or initPackages fills it. The shared download receiver is registered on the given
     * context for download-complete broadcasts.
     */
    public ContentPackageManager(Context ctx) {
        Log.v("ContentPackageManager", "INIT NEW CONTENT PACKAGE MANAGER");
        context = ctx;
        packagesByName = new LinkedHashMap<>();
        loadModels();
        this.context.registerReceiver(DownloadHelper.downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    }

    /**
     * Copies the index configuration into preferences and static settings, committing each value
     * synchronously. A null configuration only logs. The backend URL is only overwritten when it
     * is non-empty, so an empty value keeps the earlier one. When the dealer hint flag is on, the
     * message is stored if non-empty and removed otherwise; when the flag is off only the flag is
     * written and any stored message stays.
     */
    public final void applyConfiguration(PibConfiguration pibCInfo) {
        if (pibCInfo != null) {
            TrackingManager.getInstance().serverUrl = pibCInfo.getAnalyticsURL();
            AppPrefs appPrefs = AppPrefs.getInstance();
            String pictureServiceURL = pibCInfo.getPictureServiceURL();
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("pg.pictureServiceUrl", pictureServiceURL);
            editor.commit();
            String faqURL = pibCInfo.getFaqURL();
            SharedPreferences.Editor faqEditor = appPrefs.edit();
            faqEditor.putString("pg.faq.url", faqURL);
            faqEditor.commit();
            boolean feedbackSupport = pibCInfo.isFeedbackSupport();
            SharedPreferences.Editor feedbackEditor = appPrefs.edit();
            feedbackEditor.putBoolean("pg.feedbackSupport", feedbackSupport);
            feedbackEditor.commit();
            boolean bookmarkSharingSupport = pibCInfo.isBookmarkSharingSupport();
            SharedPreferences.Editor bookmarkEditor = appPrefs.edit();
            bookmarkEditor.putBoolean("pg.bookmarkSharingSupport", bookmarkSharingSupport);
            bookmarkEditor.commit();
            String psaBackendURL = pibCInfo.getPsaBackendURL();
            if (psaBackendURL != null && psaBackendURL.length() > 0) {
                SharedPreferences.Editor psaEditor = appPrefs.edit();
                psaEditor.putString("pg.psabackend.url", psaBackendURL);
                psaEditor.commit();
                ThemeSettings.backendUrl = psaBackendURL;
            }
            if (pibCInfo.hasShowDealerSearchHint()) {
                SharedPreferences.Editor hintEditor = appPrefs.edit();
                hintEditor.putBoolean("pg.showdealerserachhint", true);
                hintEditor.commit();
                String msg = pibCInfo.getDealerSearchInfoMessage();
                if (msg != null && msg.length() > 0) {
                    SharedPreferences.Editor msgEditor = appPrefs.edit();
                    msgEditor.putString("pg.dealerserachmessage", msg);
                    msgEditor.commit();
                } else {
                    appPrefs.remove("pg.dealerserachmessage");
                }
            } else {
                SharedPreferences.Editor hintEditor = appPrefs.edit();
                hintEditor.putBoolean("pg.showdealerserachhint", false);
                hintEditor.commit();
            }
        } else {
            Log.e("ContentPackageManager", "initConfiguration -> configuration was NULL!");
        }
    }

    /**
     * Rebuilds packagesByName from the current index entries, creating new ContentPackage objects
     * that replace any held before. When two entries share a name, the later one wins but keeps
     * the first one's position, as LinkedHashMap keeps insertion order on re-put. The async flag
     * is handed to each ContentPackage constructor.
     */
    public void initPackages(boolean async) {
        Long st = System.currentTimeMillis();
        List<PibDownloadModelPackage> pibModelsPackages = getPibPackages();
        packagesByName = new LinkedHashMap<>(pibModelsPackages.size());
        for (PibDownloadModelPackage pibPackage : pibModelsPackages) {
            ContentPackage contentPackage = new ContentPackage(pibPackage, async);
            packagesByName.put(contentPackage.name, contentPackage);
        }
        Long et = System.currentTimeMillis();
        Log.d("ContentPackageManager", "initPackages [async? " + async + "] took: " + (et - st) + "ms");
    }

    /**
     * The folder of a brand under the packages directory.
     */
    public String getStoragePath(String brand) {
        return new File(AppStorage.instance.getPackagesDir(), brand).getAbsolutePath();
    }

    public void setIntentFilterUrl(String path, String host) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        String intentUrl = "https://" + host + "/" + path;
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("pg.intent.filter.url", intentUrl);
        editor.commit();
        requestPibUpdate(null, false);
    }

    /**
     * Only entries with a content URL, wkd, name and movie URL are used. A name not yet in
     * packagesByName makes getPackage rebuild the whole map from pibPackages, which storePib has
     * just refilled, so a new entry gets a ContentPackage before it is updated.
     */
    public final void updatePackages(PibDownloadModelPackage[] packages) {
        for (PibDownloadModelPackage pibPackage : packages) {
            boolean contentUrlOK = pibPackage.getContentURL() != null;
            boolean wkdOK = pibPackage.getWkd() != null;
            boolean nameOK = pibPackage.getName() != null;
            boolean movieUrlOK = pibPackage.getMovieURL() != null;
            boolean packageValid = contentUrlOK && wkdOK && nameOK && movieUrlOK;
            if (packageValid) {
                ContentPackage contentPackage = getPackage(pibPackage.getName());
                if (contentPackage != null) {
                    contentPackage.updateFromPib(pibPackage, true);
                }
            }
        }
    }

    /**
     * The stored timestamp defaults to 0, so the first request always runs. Example: the last
     * update was 30000 ms ago; with skipWarning true the request is skipped, while with
     * skipWarning false it runs anyway.
     */
    public void requestPibUpdate(UpdateListener listener, boolean skipWarning) {
        AppPrefs aPrefs = AppPrefs.getInstance();
        long lastPibUp = aPrefs.prefs.getLong("pg.lastpibupdate", 0L);
        if (lastPibUp + 60000 < System.currentTimeMillis() || !skipWarning) {
            new PibUpdateTask(listener).execute(new Void[0]);
            return;
        }
        Log.w("ContentPackageManager", "SKIPPING PIB-UPDATE! - last PibUpdate was less then 1 minute ago... [" + new Date(lastPibUp) + "]");
    }

    /**
     * A stored intent URL always wins. Otherwise the base is chosen by region tag and the URL is
     * the base, then the tag, then "19", then ".json"; a null tag gives an empty string.
     */
    public String getPibUrl() {
        String brandregion = GTKApp.getRegionTag();
        Log.v("ContentPackageManager", "CURRENT PIB-CONFIGURATION: " + brandregion);
        String intentUrl = AppPrefs.getInstance().prefs.getString("pg.intent.filter.url", null);
        Log.v("ContentPackageManager", "INTENT PIB-URL: " + intentUrl);
        if (intentUrl != null) {
            return intentUrl;
        }
        String pibUrl = "";
        if (brandregion != null) {
            String baseUrl;
            if (brandregion.equals("_cn_")) {
                baseUrl = "http://gtk-cn.example/p/pib";
            } else {
                baseUrl = "https://gtk.example/p/pib";
            }
            pibUrl = baseUrl + brandregion + 19 + ".json";
        }
        Log.v("ContentPackageManager", "CURRENT PIB URL: [" + brandregion + "] " + pibUrl);
        return pibUrl;
    }

    /**
     * onPibFailed and onLegalPackageFailed are called from the background thread; onUpdateFinished
     * is called from onPostExecute on the main thread, which AsyncTask skips once the task is
     * cancelled.
     */
    public interface UpdateListener {
        void onLegalPackageFailed();

        void onPibFailed();

        void onUpdateFinished();
    }

    /**
     * pibUrl is filled in onPreExecute, before doInBackground reads it.
     */
    public class PibUpdateTask extends AsyncTask<Void, Void, Void> {
        public UpdateListener listener;
        public String pibUrl;

        public PibUpdateTask(UpdateListener listener) {
            this.listener = listener;
        }

        /**
         * Sets the new-car flag to true, then back to false only when a cached index already
         * exists, "j1" is among the models with packages, no "j1" packages are loaded, and the new
         * index has a model with that particular tile title and at least one package. It runs
         * before storePib, so the cached JSON and pibPackages still describe the previous index.
         */
        public final void applyNewPib(Pib newPib) {

                SharedPreferences.Editor editor = AppPrefs.getInstance().edit();
                editor.putBoolean("WhatsRenviTro_HIP_NEW_CAR_TAYCAN", true);
                editor.commit();
                String modelFullInfo = AppPrefs.getInstance().prefs.getString("pg.dlinfo.allmodels", "");
                Log.d("oldPib", String.valueOf(pibPackages.size()));

                Log.d("newPib", new Gson().toJson(newPib));
            if(!(modelFullInfo == null || modelFullInfo.equals(""))) {
                if (getModelsWithPackages().contains("j1")) {
                    List<ContentPackage> contentPackages = getPackagesForModel("j1");
                    if (contentPackages.isEmpty()) {
                        PibDownloadModel[] downloadModels = newPib.getModels();
                        for (int i = 0; i < downloadModels.length; i++) {
                            if (downloadModels[i].getTileTitle().equals("Taycan") && downloadModels[i].getPackages().length > 0) {

                                SharedPreferences.Editor taycanEditor = AppPrefs.getInstance().edit();
                                taycanEditor.putBoolean("WhatsRenviTro_HIP_NEW_CAR_TAYCAN", false);
                                taycanEditor.commit();
                            }
                        }
                    }
                }
            }
        }

        /**
         * The clear and refill share the monitor that getPibPackages uses, so a concurrent reader
         * cannot see the empty list and reload the old cached JSON mid-swap. applyPib also applies
         * the configuration before the JSON is persisted.
         */
        public final void storePib(Pib allPib) {
            synchronized (pibPackages) {
                pibPackages.clear();
                applyPib(allPib);
            }
            AppPrefs preferences = AppPrefs.getInstance();
            String pibData = new Gson().toJson(allPib);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pg.dlinfo.allmodels", pibData);
            editor.commit();
        }

        /**
         * Order: fetch, parse, applyNewPib against the old cache, storePib, update packages per
         * model, legal package, configuration, observers, then the timestamp. The optional steps
         * catch their own exceptions so the rest continue. The timestamp is only written when
         * nothing escaped to the outer handler. An empty response reports failure and cancels the
         * task, so onPostExecute and onUpdateFinished do not run.
         */
        @Override
        public Void doInBackground(Void... unused) {
            String pibData;
            try {
                pibData = HttpUtil.fetchText(this.pibUrl);
                if (pibData == null || pibData.length() <= 0) {
                    if (this.listener != null) {
                        this.listener.onPibFailed();
                    }
                    Log.e(PibUpdateTask.class.toString(), "Failed to receive pib");
                    cancel(true);
                    return null;
                }
            } catch (Throwable throwable) {
                // A fetch exception returns without calling the listener; the task is not
                // cancelled, so onPostExecute still reports onUpdateFinished.
                throwable.printStackTrace();
                return null;
            }
            Pib pib = null;
            try {
                try {
                    pib = new Gson().fromJson(pibData, Pib.class);
                    try {
                        applyNewPib(pib);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    storePib(pib);
                    PibDownloadModel[] models = pib.getModels();
                    for (PibDownloadModel model : models) {
                        updatePackages(model.getPackages());
                    }
                    try {
                        updateLegalPackage(pib.getLegalPackage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        applyConfiguration(pib.getConfiguration());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        markChanged(ContentPackageManager.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        notifyObservers();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AppPrefs preferences = AppPrefs.getInstance();
                    long time = System.currentTimeMillis();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("pg.lastpibupdate", time);
                    editor.commit();
                    return null;
                } catch (Exception e) {
                    // Logs the URL, size and whole response text so a bad index can be inspected;
                    // the listener then gets onPibFailed, and onUpdateFinished still follows in
                    // onPostExecute.
                    Log.i("ContentPackageManager", "Exception processing/handling\r\nUrl: '" + this.pibUrl + "'\r\nSize: " + pibData.length() + "\r\nData: " + pibData);
                    Log.i("ContentPackageManager", "OriginalTrace", e);
                    if (pib != null) {
                        Log.i("ContentPackageManager", "Pib DATA\r\nModel: '" + pib.getModels() + "'\r\nLegalData: '" + pib.getLegalPackage() + "'\r\nConfig: '" + pib.getConfiguration() + "'");
                    }
                    if (this.listener != null) {
                        this.listener.onPibFailed();
                    }
                    return null;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void voidResponse) {
            try {
                super.onPostExecute(voidResponse);
                if (this.listener != null) {
                    this.listener.onUpdateFinished();
                }
                TrackingManager.getInstance().trackEvent(EventCategory.General,
                        UserAction.Update,ScreenType.None,ContentSource.None,"'\"pib\":\"" + this.pibUrl + "\"'");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Downloads the legal package when the index version is above the stored one (default
         * "0"), or when the disclaimer folder has no file accepted by LegalFileFilter for the
         * current locale. Example: stored "3" with index 3 and a matching file skips the download;
         * index 4 downloads. On a checksum failure the version is not stored, so the next update
         * tries again, and the task is cancelled.
         */
        public final void updateLegalPackage(PibLegalPackage pibLegalInfo) {
            if (pibLegalInfo != null) {
                boolean downloadLegal = false;
                int newVersion = pibLegalInfo.getVersion();

                SharedPreferences prefs = AppPrefs.getInstance().prefs;
                String currentVersionText = "0";


                int currentVersion = Integer.parseInt(prefs.getString("pg.legalPackageVersion", currentVersionText));
                if (newVersion > currentVersion) {
                    downloadLegal = true;
                } else {
                    File destDir = AppStorage.instance.getDisclaimerDir();
                    boolean missingLegal = true;
                    if (destDir != null) {
                        String localeCode = GTKApp.getLocaleCode();
                        if (destDir.list(new LegalFileFilter(this, localeCode)).length > 0) {
                            missingLegal = false;
                        }
                    }
                    if (missingLegal) {
                        downloadLegal = true;
                    }
                }
                if (downloadLegal) {
                    Log.v("ContentPackageManager", "Update disclaimer package..");
                    File distFolder = AppStorage.instance.getDisclaimerDir();
                    try {
                        HttpUtil.downloadFile(pibLegalInfo.getPackageURL(), pibLegalInfo.getHash(), distFolder.getAbsolutePath());
                    } catch (ChecksumException e) {

                        if (this.listener != null) {
                            this.listener.onLegalPackageFailed();
                        }
                        Log.e(PibUpdateTask.class.toString(), "Failed to get legal package");
                        cancel(true);
                        return;
                    }
                    AppPrefs preferences = AppPrefs.getInstance();
                    String versionText = String.valueOf(newVersion);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pg.legalPackageVersion", versionText);
                    editor.commit();

                    // The privacy version is read from the freshly downloaded file and is 0 when
                    // it cannot be read.
                    int newPrivacySetVersion = getPrivacyVersion(ContentPackageManager.this);
                    Log.d("newPrivacySetVersion", String.valueOf(newPrivacySetVersion));
                    int localPrivacySetVersion = AppPrefs.getInstance().prefs.getInt("privacySettingsVersion", 1);
                    Log.d("localPrivacySetVersion", String.valueOf(localPrivacySetVersion));
                    // The stored privacy version is always replaced, even when it goes down.
                    AppPrefs.getInstance().edit().putInt("privacySettingsVersion", newPrivacySetVersion).apply();

                    // Example: local 2 and new 3 clear the sharing check and mark the privacy
                    // settings as unshown, so they are presented again; a new version of 1 never
                    // does.
                    if ((newPrivacySetVersion > 1) && (newPrivacySetVersion > localPrivacySetVersion)) {
                        AppPrefs.getInstance().remove("sharing-check");
                        AppPrefs.getInstance().edit().putBoolean("privacySettingsShown", false).commit();
                    }

                    // The tracked disclaimer version is read back from the preference just
                    // written.
                    TrackingManager.getInstance().trackEvent(EventCategory.General, UserAction.Update,ScreenType.None,ContentSource.None,"'\"disclaimer\":\"" + AppPrefs.getInstance().prefs.getString("pg.legalPackageVersion", currentVersionText) + "\"'");
                }
            } else {
                Log.e("ContentPackageManager", "updateLegalPackages -> pibLegalPackage was NULL!");
            }
        }

        @Override
        public void onPreExecute() {
            try {
                super.onPreExecute();
                // The URL is worked out on the main thread before the background work starts; a
                // failure leaves pibUrl null.
                this.pibUrl = getPibUrl();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public static int getPrivacyVersion(ContentPackageManager contentPackageManager) {
        return contentPackageManager.getPrivacyStatementVersion();
    }

    /**
     * Parses legal_privacy_<locale>.html from the disclaimer folder with Jsoup and returns, as an
     * int, the value of the first head meta named privacy-statement-version. A missing file, no
     * such meta, or a value such as "abc" that fails to parse all give 0.
     */
    public final int getPrivacyStatementVersion() {
        try {
            File destDir = AppStorage.instance.getDisclaimerDir();
            String localeCode = GTKApp.getLocaleCode();
            File privacySettingsFile = new File(destDir, "legal_privacy_" + localeCode + ".html");
            if (privacySettingsFile.exists()) {
                Document doc = Jsoup.parse(privacySettingsFile, "UTF-8", privacySettingsFile.getAbsolutePath());

                Elements metas = doc.head().select("meta");
                for (Element meta : metas) {
                    if(meta.attr("name").equals("privacy-statement-version")) {
                        String privacyVersion = meta.attr("value");
                        return Integer.valueOf(privacyVersion);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Observable.setChanged is protected; without it notifyObservers does nothing.
     */
    public static void markChanged(ContentPackageManager contentPackageManager) {
        contentPackageManager.setChanged();
    }

    /**
     * Walks the index entries in order and keeps packages whose state is one of the given states;
     * no states give an empty list. A name not yet in packagesByName makes getPackage rebuild the
     * map.
     */
    public List<ContentPackage> getPackagesByState(ContentPackage.DownloadState... states) {
        List<ContentPackage> packages = new LinkedList<>();
        List<ContentPackage.DownloadState> statesList = Arrays.asList(states);
        for (PibDownloadModelPackage pibPackage : getPibPackages()) {
            ContentPackage contentPackage = getPackage(pibPackage.getName());
            if (contentPackage != null && statesList.contains(contentPackage.getState())) {
                packages.add(contentPackage);
            }
        }
        return packages;
    }

    /**
     * Only replaces an existing entry; an unknown name is ignored, so the map never gains keys
     * here.
     */
    public synchronized void replacePackage(ContentPackage pkg, String fileId) {
        if (packagesByName.containsKey(fileId)) {
            packagesByName.put(fileId, pkg);
        }
    }

    /**
     * Appends to pibPackages without clearing it, so callers clear first (storePib) or call it
     * only on an empty list (getPibPackages). It also reapplies the configuration each time.
     */
    public final void applyPib(Pib pibContents) {
        if (pibContents != null) {
            applyConfiguration(pibContents.getConfiguration());
            PibDownloadModel[] models = pibContents.getModels();
            for (PibDownloadModel pibModel : models) {
                PibDownloadModelPackage[] downloadModelsPackage = pibModel.getPackages();
                for (PibDownloadModelPackage downloadModelPackage : downloadModelsPackage) {
                    pibPackages.add(downloadModelPackage);
                }
            }
        }
    }

    /**
     * Returns the live shared list, not a copy. When it is empty it is loaded from the cached
     * JSON; an empty cache makes Gson return null, which applyPib ignores, so the list stays
     * empty. Exceptions are printed and null is returned.
     */
    public List<PibDownloadModelPackage> getPibPackages() {
        try {
            synchronized (pibPackages) {
                if (pibPackages.size() == 0) {
                    String storedPib = AppPrefs.getInstance().prefs.getString("pg.dlinfo.allmodels", "");
                    applyPib(new Gson().fromJson(storedPib, Pib.class));
                }
            }
            return pibPackages;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * A null or empty name gives null. A miss rebuilds the whole map synchronously, replacing
     * every held ContentPackage, and the lookup is then tried once more, which can still give
     * null.
     */
    public synchronized ContentPackage getPackage(String packageId) {
        if (packageId != null && packageId.length() > 0) {
            if (packagesByName.containsKey(packageId)) {
                return packagesByName.get(packageId);
            }
            initPackages(false);
            return packagesByName.get(packageId);
        }
        return null;
    }

    /**
     * Each model code needs a "model_<code>" array resource with exactly four entries: entry 0 is
     * the display name, and entries 2, 1 and 3 are passed as resource ids in that order,
     * defaulting to -1. Arrays of any other length are logged and skipped, leaving that code
     * without a modelInfo entry.
     */
    public final void loadModels() {
        modelNames = context.getResources().getStringArray(R.array.porsche_models);
        modelInfo = new LinkedHashMap<>();
        String[] models = modelNames;
        if (models != null) {
            for (String carModel : models) {
                int carInfoId = context.getResources().getIdentifier("model_" + carModel, "array", context.getPackageName());
                String[] carInfo = context.getResources().getStringArray(carInfoId);
                if (carInfo != null && carInfo.length == 4) {
                    TypedArray typedArray = context.getResources().obtainTypedArray(carInfoId);
                    modelInfo.put(carModel, new CarSelectionBean(carModel, carInfo[0], typedArray.getResourceId(2, -1), typedArray.getResourceId(1, -1), typedArray.getResourceId(3, -1)));
                    typedArray.recycle();
                } else {
                    Log.w("ContentPackageManager", "strings.xml contains invalid info");
                }
            }
        }
    }
}
