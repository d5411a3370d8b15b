/*
 * Models one downloadable car-content package built from a PIB entry. It holds the package's URLs,
 * download-manager ids, local paths and a DownloadState. The state is persisted in AppPrefs under
 * "pg.dl.<name>" (the numeric state code) and "pg.dlinfo.<name>" (a Gson-serialized
 * DownloadModelPackage). State is restored either synchronously or through StateLoadTask, which
 * leaves the placeholder PGDownloadStateLoadFromDiskAsync for getState to resolve; saveStateAsync
 * records previousState before StateSaveTask writes and then clears it. Downloads go to
 * DownloadHelper through enqueueDownload, while PackageDownloader runs on its own thread to fetch
 * the connect-service and marketing-clip PIB files and the shared FAQ, then posts its callbacks to
 * the main looper.
 */
package app.carmodel.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.App;
import app.carmodel.AppPrefs;
import app.carmodel.download.DownloadHelper.DownloadType;
import app.download.model.ContentItem;
import app.download.model.DetailedContentItem;
import app.download.AppStorage;
import app.download.HttpUtil;
import app.download.model2.ConnectServiceRequest;
import app.download.model2.ContentRequest;
import app.download.model2.DownloadRequest;
import app.download.model2.MovieRequest;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.marketingclips.MarketingVideoClip;
import de.garvatia.gtk.data.pib.DownloadModelPackage;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;

import app.util.FileUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPackage {

    /**
     * Current download state; it is null until updateFromPib returns and the constructor's load
     * runs, and it holds PGDownloadStateLoadFromDiskAsync while a StateLoadTask is pending.
     */
    public DownloadState state;
    /**
     * Snapshot taken by saveStateAsync and cleared by StateSaveTask once its write ends, so
     * getState can answer from it while state is still the async-load placeholder; transient keeps
     * it out of Java serialization and default Gson output.
     */
    public transient DownloadState previousState = null;

    /**
     * Lazily built by getConnectServicePib and cached, so the path is computed once per instance.
     */
    public File connectPibFile;
    public File marketingClipsFile;

    /**
     * Server timestamp as a string of seconds; updateFromDownloadModel parses it with
     * Long.parseLong and multiplies it by 1000 to get milliseconds.
     */
    public String lastModified;

    public String name;

    public String brand;
    public String modelYearText;
    public int modelYear;

    public String modelName;

    /**
     * Starts equal to modelName and gets a "_legacy" suffix for older model years in the
     * constructor; updateFromPib never touches it.
     */
    public String legacyModelName;

    public String wkd;
    public String contentUrl;
    public String movieUrl;
    public String connectUrl;
    public String pictureServiceVinPattern;
    public String marketingClipsUrl;
    /**
     * Overwritten by every updateFromPib call that passes the progress check, unlike the URL
     * fields, which keep their old value when the PIB value is null.
     */
    public boolean psaSupport = false;

    public String sublabel;
    /**
     * Download size in bytes; getSizeText and hasEnoughSpace both scale it by 1.5, while
     * getSizeString divides it by 1,000,000.
     */
    public long displaySize;

    /**
     * DownloadHelper ids returned by enqueueDownload for the content, movie and connect-service
     * downloads; null means nothing is enqueued for that type, and removeAllFiles resets all
     * three.
     */
    public Long contentId = null;
    public Long videoId = null;
    public Long connectServiceId = null;

    /**
     * Folder holding the unpacked content; the zip, the "dyk" marker and the ".delete" rename
     * target are all derived from it.
     */
    public String pathContent;
    public String pathVideo;

    public ContentPackage(PibDownloadModelPackage pib, boolean loadAsync) {

        name = pib.getName();
        // The name must contain a hyphen, or substring(0, -1) throws and construction fails; for a
        // name "abc-def", brand and modelName both become "abc".
        brand = name.substring(0, name.indexOf("-"));
        modelYear = pib.getModelYear();
        modelName = name.substring(0, name.indexOf("-"));
        modelYearText = new StringBuilder("").append(modelYear).toString();

        legacyModelName = modelName;

        // older model years use a separate legacy model name
        if (modelName.equals("911") && modelYear < 2017) {
            // For example, modelName "911" with modelYear 2016 becomes "911_legacy", while 2017 or
            // later keeps "911".
            legacyModelName = modelName + "_legacy";
        } else if (modelName.equals("991turbo") && modelYear < 2017) {
            // This branch must come before the combined check below: "991turbo" from before 2017
            // gets "991turbo_legacy_legacy", and 2017 to 2019 falls through to the next branch and
            // gets "991turbo_legacy".
            legacyModelName = modelName + "_legacy_legacy";
        } else if ((modelName.equals("991") || modelName.equals("991turbo")) && modelYear < 2020) {
            legacyModelName = modelName + "_legacy";
        } else if (modelName.equals("991") && modelYear < 2020) {
            legacyModelName = modelName + "_legacy";
        } else if (modelName.equals("e2") && modelYear < 2015) {
            legacyModelName = modelName + "_legacy";
        } else if (modelName.equals("g1") && modelYear < 2017) {
            legacyModelName = modelName + "_legacy";
        }


        // Passing all=false copies every non-null URL and size field whatever the state.
        // legacyModelName has already been computed from the name prefix, so a different modelName
        // from the PIB doesn't change it.
        updateFromPib(pib, false);

        try {
            // The placeholder state is set before the task starts, so any getState call made
            // before the background load finishes notices the pending load instead of seeing null.
            if (loadAsync) {
                state = DownloadState.PGDownloadStateLoadFromDiskAsync;
                new StateLoadTask(this).execute();
            } else {
                loadStateFromDisk();
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    // Services and Marketing package

    public ConnectService connectServices[] = null;
    /**
     * Filled by parseMarketingClips, with content clips first and video clips after them; a slot
     * is set to null when its thumbnail download fails with an IOException, so readers must expect
     * null entries.
     */
    public ContentItem marketingClips[] = null;

    // ******** PUBLIC METHODS ********
    public static boolean deleteFiles(ContentPackage pack, boolean async) {

        // Returns true only when the target directory existed and a recursive delete was started;
        // an empty pathContent returns false and also skips deleting the connect-service packages.
        boolean result = false;

        if (!FileUtil.isEmpty(pack.pathContent)) {
            File targetDir;
            // The async path expects removeAllFiles to have already renamed the folder to
            // "<pathContent>.delete", so it deletes that renamed copy instead of the live path.
            if (async) {
                targetDir = new File(pack.pathContent + ".delete");
            } else {
                targetDir = new File(pack.pathContent);
            }

            if (targetDir.exists()) {
                result = true;
                AppStorage.instance.deleteRecursively(targetDir);
            }

            if (pack.connectServices != null) {
                for (ConnectService s : pack.connectServices) {
                    s.deleteServicePackage(true);
                }
            }
        }

        return result;
    }

    /**
     * Renames the content folder first so the slow recursive delete in ContentDeleteThread runs on
     * the ".delete" copy. The async flag is true only when that rename succeeded; otherwise the
     * thread is told to delete the original path.
     */
    public void removeAllFiles() {
        boolean async = false;
        if (!FileUtil.isEmpty(pathContent)) {
            File dir = new File(pathContent);
            if (dir.exists()) {
                async = dir.renameTo(new File(dir.getAbsolutePath() + ".delete"));
            }
        }

        new ContentDeleteThread(this, "RemoveAllFilesFromFS_" + name + " [" + pathContent + "]",
                async).start();

        // State and ids are reset immediately, before the delete thread finishes, and no
        // saveStateAsync call is made here, so the stored prefs keep the old state until another
        // save happens.
        state = DownloadState.PGDownloadStateAvailable;
        contentId = null;
        videoId = null;
        connectServiceId = null;
    }

    /**
     * Builds "<subDir>/connect/connect.pib" once; java.io.File normalizes the doubled separator. A
     * NullPointerException from AppStorage is only logged, and the method then returns the
     * possibly null cached field.
     */
    public File getConnectServicePib() {
        try {
            if (connectPibFile == null) {
                File subDir = AppStorage.instance.getSubDir(name);
                final String dir = subDir + File.separator + "connect" + File.separator;
                final String fpath = dir + File.separator + "connect.pib";
                connectPibFile = new File(fpath);
            }

        } catch (NullPointerException e) {
            Log.e("getConnectServicePib", e.getLocalizedMessage());
        }

        return connectPibFile;
    }

    /**
     * Resolves "legal_<name>.html" inside the shared disclaimer folder; hasLegalFile checks this
     * same path.
     */
    public String getLegalPagePath() {
        StringBuilder sb;
        File disclaimerDir = AppStorage.instance.getDisclaimerDir();
        sb = new StringBuilder();
        sb.append(disclaimerDir.getAbsolutePath());
        sb.append(System.getProperty("file.separator"));
        sb.append("legal_");
        sb.append(name);
        sb.append(".html");
        return sb.toString();
    }

    /**
     * Returns the package's marketing folder with a trailing separator, so callers append file
     * names directly.
     */
    public String getMarketingPath() {
        return (AppStorage.instance.getSubDir(name) + File.separator + "marketing" + File.separator);
    }

    public String getSizeText() {
        long displayedBytes = this.displaySize;

        // Adds 50 percent headroom to the size and truncates to whole MiB; for example,
        // 104,857,600 bytes gives 157,286,400, divided by 1,048,576, which is "150 MB".
        return ((displayedBytes + (displayedBytes / 2)) / (1024 * 1024)
                + " MB");
    }

    public String getFreeSpaceText() {
        // Usable space on the volume of the package's subfolder, truncated to whole MiB.
        long freeSpace = AppStorage.instance.getSubDir(name)
                .getUsableSpace();
        return freeSpace / (1024 * 1024) + " MB";

    }

    /**
     * The FAQ file is shared by all packages in the packages folder, not stored per package;
     * saveFaq writes the same path.
     */
    public boolean hasFaq() {
        File prefs_dir = AppStorage.instance.getPackagesDir();
        boolean result = false;
        try {
            File file = new File(prefs_dir.getAbsolutePath()
                    + File.separator + "faq.json");
            return file.exists();
        } catch (NullPointerException e) {
            Log.e("hasFAQ", e.getLocalizedMessage());
        }
        return result;
    }

    public boolean hasEnoughSpace() {
        long freeSpace = AppStorage.instance.getSubDir(name)
                .getUsableSpace();
        // Uses the same 1.5 factor as getSizeText, so the displayed size equals the space
        // required; a displaySize of 200,000,000 needs at least 300,000,000 usable bytes.
        return freeSpace >= this.displaySize + this.displaySize / 2;

    }

    /**
     * Maps the JSON "services" array to ConnectService objects with Gson, calls init(name) on
     * each, stores them in connectServices and re-registers this package with the car store. Any
     * failure is logged and yields null, which leaves connectServices as it was if the failure
     * came before the assignment.
     */
    public ConnectService[] parseConnectServices(String connectServiceJSON) {
        ConnectService[] result = null;

        try {

            Gson jsonMapper = new Gson();
            JSONObject json = new JSONObject(connectServiceJSON);
            result = jsonMapper.fromJson(json.getJSONArray("services").toString(),
                    ConnectService[].class);
            connectServices = result;

            for (int i = 0; i < connectServices.length; i++) {
                connectServices[i].init(name);
            }

            GTKApp app = (GTKApp) App.appContext;
            app.getCarStore().replacePackage(this, name);
            result = connectServices;

        } catch (Throwable x) {
            x.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Runs loadStateFromDisk off the calling thread; it is paired with the LoadFromDiskAsync
     * placeholder that the constructor sets before execute.
     */
    public static class StateLoadTask extends AsyncTask<Void, Void, Void> {

        public ContentPackage owner;

        public StateLoadTask(ContentPackage owner) {
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... params) {

            owner.loadStateFromDisk();
            return null;
        }

    }

    /**
     * Writes the state code, then either stores the serialized download info or, when the state is
     * Available, removes it, so an available package leaves no stale ids or paths in prefs.
     */
    public static class StateSaveTask extends AsyncTask<Void, Void, Void> {

        public ContentPackage owner;

        public StateSaveTask(ContentPackage owner) {
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                AppPrefs prefs = AppPrefs.getInstance();

                {
                    final String prop = "pg.dl." + owner.name;
                    // A null state skips the code write, so the previously stored code stays in
                    // prefs.
                    if (owner.state != null)
                        prefs.putString(prop, "" + owner.state.code);
                }

                {
                    final String prop = "pg.dlinfo." + owner.name;

                    if (owner.state != DownloadState.PGDownloadStateAvailable) {
                        String serializedString = null;
                        try {
                            Gson jsonMapper = new Gson();
                            // A serialization failure leaves serializedString null, and the
                            // existing "pg.dlinfo" entry is then kept rather than overwritten.
                            serializedString = jsonMapper.toJson(buildPackageModel());
                        } catch (Exception e) {
                            serializedString = null;
                        }

                        if (serializedString != null) {
                            prefs.putString(prop, serializedString);
                        }
                    } else {
                        if (prefs.contains(prop)) {
                            prefs.remove(prop);
                        }
                    }
                }

            } catch (Throwable x) {
                x.printStackTrace();
            }

            // Cleared after the write whether or not it succeeded, so getState no longer has this
            // snapshot and falls back to loadStateFromDisk if the placeholder state is still set.
            owner.previousState = null;
            return null;
        }

        /**
         * Copies only the download-manager ids, paths and lastModified; these are the fields
         * loadStateFromDisk feeds back through updateFromDownloadModel.
         */
        public final DownloadModelPackage buildPackageModel() {
            DownloadModelPackage pack = new DownloadModelPackage();
            pack.setAndroidDMContentId(owner.contentId);
            pack.setAndroidDMVideoId(owner.videoId);
            pack.setAndroidDMConnectServiceId(owner.connectServiceId);
            pack.setAndroidPathContent(owner.pathContent);
            pack.setAndroidPathVideo(owner.pathVideo);
            pack.setPibDownloadPackageLastModified(owner.lastModified);
            return pack;
        }

    }

    /**
     * Builds a request for the given type and hands it to DownloadHelper. serviceIndex is used
     * only for ConnectServicePackage and must index the already parsed connectServices array; a
     * null movie or content URL leaves request null, and then nothing is enqueued.
     */
    public void enqueueDownload(DownloadType type, int serviceIndex) {

        Uri uri = null;
        DownloadRequest request = null;

        switch (type) {
            case MovieFile:
                if (movieUrl == null) {
                    break;
                }

                uri = Uri.parse(movieUrl);
                request = new MovieRequest();
                break;

            case ConnectServicePackage:
                uri = Uri.parse(connectServices[serviceIndex].getPackageUrl());
                request = new ConnectServiceRequest(connectServices[serviceIndex].getName());
                break;

            case ContentPackage:
                if (contentUrl == null) {
                    break;
                }

                uri = Uri.parse(contentUrl);
                request = new ContentRequest();

                if (connectUrl != null) {
                    // Starts the connect and marketing PIB fetch alongside the content download.
                    // The null context means no receiver is registered, but auto-download services
                    // are still enqueued.
                    downloadInBackground(null, null, null);
                }

                // The in-progress state is set and saved before DownloadHelper is called, so it is
                // stored even if no id comes back.
                state = DownloadState.PGDownloadStateInProgressContent;
                saveStateAsync();
                break;
        }

        if (request != null) {
            request.uri = uri;
            request.title = name;

            GTKApp app = (GTKApp) App.appContext;

            // The brand's storage path is passed as the request subtitle, not as a destination URI
            // object.
            String destinationUri = app.getCarStore().getStoragePath(brand);

            request.subtitle = destinationUri;

            Long id = DownloadHelper.getInstance().enqueueDownload(request);

            // Only a non-null id is stored in the field matching the type, followed by a second
            // save so the id reaches "pg.dlinfo".
            if (id != null) {
                switch (type) {
                    case ContentPackage:
                        contentId = id;
                        break;
                    case MovieFile:
                        videoId = id;
                        break;
                    case ConnectServicePackage:
                        connectServiceId = id;
                        break;
                }
                saveStateAsync();
            }

            Log.d("ContentPackage", "Package " + name + " type: " + type + " has beeen enqueed with DM id: " + id);

        }

    }

    /**
     * The receiver is registered only when both context and runnable are given; the
     * connect-service download is enqueued in either case.
     */
    public void registerDownloadListener(Context context, int index, String sname, Runnable runnable) {

        // download info broadcast receiver
        if (context != null && runnable != null) {
            // The action is specific to the service name, so each service's receiver reacts only
            // to broadcasts for that service.
            IntentFilter filter = new IntentFilter("DOWNLOAD_INFO_" + sname);
            DownloadReceiver receiver = new ContentPackage.DownloadReceiver(runnable);
            context.registerReceiver(receiver, filter);
        }

        // initialize download with download manager (even when listener is
        // null)
        enqueueDownload(DownloadType.ConnectServicePackage, index);
    }

    public static class DownloadReceiver extends BroadcastReceiver {

        public Runnable listener = null;

        public DownloadReceiver(Runnable listener) {
            this.listener = listener;
        }

        /**
         * Acts only on a ConnectServicePackage broadcast whose infoType is "connectReady": it
         * posts the listener to the main looper and unregisters itself, so the listener fires at
         * most once per receiver. Missing extras throw inside the try and are only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String dlType = intent.getStringExtra("dlType");

                if (dlType.equals(DownloadType.ConnectServicePackage.toString())) {
                    String infoType = intent.getStringExtra("infoType");

                    switch (infoType) {
                        case "connectReady":
                            if (listener != null) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(listener);
                            }
                            try {
                                // Unregistering can fail if the receiver was registered on another
                                // context; that failure is only logged.
                                context.unregisterReceiver(this);
                            } catch (Exception e) {
                                Log.d("Exception", e.getLocalizedMessage());
                            }

                            break;
                    }
                }

            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    // ******** NETWORK *********

    public class PackageDownloader implements Runnable {

        public Context context;
        public String connectPibUrl;
        public String marketingUrl;
        public Runnable onPibLoaded;
        public Runnable onConnectReady;

        public PackageDownloader(Context context, String connectPibUrl, String marketingUrl, Runnable onPibLoaded, Runnable onConnectReady) {
            this.context = context;
            this.connectPibUrl = connectPibUrl;
            this.marketingUrl = marketingUrl;
            this.onPibLoaded = onPibLoaded;
            this.onConnectReady = onConnectReady;
        }

        @Override
        public void run() {
            try {
                if (connectPibUrl != null) {

                    File file = getConnectServicePib();

                    if (downloadPib(connectPibUrl, file)) {
                        String jsonString = AppStorage.instance.readText(
                                getConnectServicePib());
                        ConnectService s[] = parseConnectServices(jsonString);

                        // Only services flagged for auto-download are enqueued here, each with its
                        // index into connectServices and its own receiver.
                        for (int i = 0; i < s.length; i++) {
                            if (s[i].isAutoDownload()) {
                                registerDownloadListener(context, i, s[i].getName(), onConnectReady);
                            }
                        }
                    }
                }

                if (marketingUrl != null) {

                    File file = getMarketingClipsFile();

                    if (downloadPib(marketingUrl, file)) {
                        String jsonString = AppStorage.instance.readText(
                                getMarketingClipsFile());
                        parseMarketingClips(jsonString);
                    }
                }

                saveFaq();

                if (onPibLoaded != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(onPibLoaded);
                }

            } catch (Throwable x) {
                x.printStackTrace();
            }
        }

    }

    /**
     * The FAQ URL comes from the "pg.faq.url" pref, and an absent or empty value does nothing. An
     * existing file is fetched with an If-Modified-Since header built from its timestamp; a null
     * result leaves the file as it is. The network call blocks, so this runs from
     * PackageDownloader's thread.
     */
    public final void saveFaq() {
        File prefs_dir = AppStorage.instance.getPackagesDir();
        final File faqJson = new File(prefs_dir.getAbsolutePath()
                + File.separator + "faq.json");

        SharedPreferences prefs = AppPrefs.getInstance().prefs;
        final String faqUrl = prefs.getString("pg.faq.url", null);

        if (faqUrl != null && !faqUrl.equals("")) {

            String jsonString = null;

            if (faqJson.exists()) {
                jsonString = HttpUtil
                        .fetchTextWithHeaders(
                                faqUrl,
                                new BasicHeader[]{HttpUtil
                                        .ifModifiedSinceHeader(faqJson
                                                .lastModified())});
            } else {
                jsonString = HttpUtil.fetchText(faqUrl);
            }

            if (jsonString != null) {

                PrintWriter writer = null;
                try {
                    writer = new PrintWriter(faqJson);
                    writer.print(jsonString);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null)
                        writer.close();
                }
            }
        }
    }

    /**
     * Starts a thread only when there is a connect URL or a marketing URL; PackageDownloader
     * checks each one for null separately.
     */
    public void downloadInBackground(Context context, final Runnable onPibLoaded, final Runnable onConnectReady) {

        if (hasConnectUrl() == true || hasMarketingClipsUrl() == true) {
            Thread thread = new Thread(new PackageDownloader(context, connectUrl, marketingClipsUrl, onPibLoaded, onConnectReady));
            thread.start();
        }
    }

    /**
     * Ignored while a download is in progress, so stored values can't overwrite live ids or paths;
     * otherwise only non-null stored values replace the current ones.
     */
    public final void updateFromDownloadModel(DownloadModelPackage pib) {
        if (isInProgress() == false) {
            if (pib.getAndroidDMContentId() != null) {
                contentId = pib.getAndroidDMContentId();
            }
            if (pib.getAndroidDMVideoId() != null) {
                videoId = pib.getAndroidDMVideoId();
            }
            if (pib.getAndroidDMConnectServiceId() != null) {
                connectServiceId = pib.getAndroidDMConnectServiceId();
            }
            if (pib.getAndroidPathContent() != null) {
                pathContent = pib.getAndroidPathContent();
            }
            if (pib.getAndroidPathVideo() != null) {
                pathVideo = pib.getAndroidPathVideo();
            }

            if (pib.getPibDownloadPackageLastModified() != null
                    && lastModified != null) {
                try {
                    // Both timestamps are seconds and are scaled to milliseconds for Date; a
                    // mismatch is only logged, and no field changes because of it.
                    long lastModifiedMseconds = Long.parseLong(lastModified) * 1000;
                    long lastModifiedMsecondsFromPib = Long.parseLong(pib.getPibDownloadPackageLastModified()) * 1000;

                    if (lastModifiedMseconds != lastModifiedMsecondsFromPib) {
                        Log.d("ContentPackage", "ContentPackage for [" + name + "] is in PIB different then on local HD" +
                                " | local: " + new Date(lastModifiedMsecondsFromPib)
                                + " PIB: " + new Date(lastModifiedMseconds));
                    }

                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Rejects any PIB whose name is null or differs from this package's name. With all=false the
     * download fields are always copied; with all=true they are copied only when no download is in
     * progress. wkd and modelName are updated in both cases.
     */
    public final void updateFromPib(PibDownloadModelPackage pib, boolean all) {

        if (pib.getName() != null) {
            // check pib for identity correctness
            if (!pib.getName().equals(name)) {
                return;
            }
        } else {
            return;
        }

        if (!all || !isInProgress()) {
            if (pib.getContentURL() != null) {
                contentUrl = pib.getContentURL();
            }
            if (pib.getMovieURL() != null) {
                movieUrl = pib.getMovieURL();
            }
            if (pib.getConnectURL() != null) {
                connectUrl = pib.getConnectURL();
            }

            if (pib.getPictureServiceVINPattern() != null) {
                pictureServiceVinPattern = pib.getPictureServiceVINPattern();
            }

            psaSupport = pib.hasPsaSupport();

            if (pib.getMarketingClipsURL() != null) {
                marketingClipsUrl = pib.getMarketingClipsURL();
            }

            if (pib.getSublabel() != null) {
                sublabel = pib.getSublabel();
            }
            if (pib.getDisplaySize() != null) {
                displaySize = pib.getDisplaySize();
            }
            if (pib.getLastModified() != null) {
                lastModified = pib.getLastModified();
            }
        }
        if (pib.getWkd() != null) {
            wkd = pib.getWkd();
        }
        if (pib.getModelName() != null) {
            modelName = pib.getModelName();
        }
    }

    /**
     * A package counts as ready once the content is complete, even while its movie is still
     * downloading or paused.
     */
    public boolean isReady() {
        return state == DownloadState.PGDownloadStateCompleted ||
                state == DownloadState.PGDownloadStateInProgressMovie ||
                state == DownloadState.PGDownloadStateMoviePaused;
    }

    /**
     * Uses a conditional request when the file already exists, creates missing parent folders,
     * writes the text, and then stamps the file with the current time so the next
     * If-Modified-Since request is based on this fetch. Returns true whenever text was fetched.
     */
    public final boolean downloadPib(String url, File file) {
        boolean result = false;

        String jsonString = null;

        if (file.exists()) {
            jsonString = HttpUtil.fetchTextWithHeaders(
                    url,
                    new BasicHeader[]{HttpUtil
                            .ifModifiedSinceHeader(file
                                    .lastModified())});
        } else {
            jsonString = HttpUtil.fetchText(url);
        }

        if (jsonString != null) {

            PrintWriter writer = null;
            try {

                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                writer = new PrintWriter(file);
                writer.print(jsonString);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null)
                    writer.close();

                try {
                    file.setLastModified(System.currentTimeMillis());
                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }

            result = true;

            Log.i("ContentPackage", "Finished donwload for connect service PIB");
        }

        return result;
    }

    /**
     * Missing arrays default to empty, so the result size is the sum of both arrays. For example,
     * 2 content clips and 3 video clips give length 5, with the video clips at indexes 2 to 4. A
     * missing key in any item throws a JSONException, which is logged, and the array stays partly
     * filled.
     */
    public void parseMarketingClips(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray marketingArray = new JSONArray();
            JSONArray marketingContentArray = new JSONArray();
            if (json.has("marketingclips")) {
                marketingArray = json.getJSONArray("marketingclips");
            }
            if (json.has("marketingcontentclips")) {
                marketingContentArray = json.getJSONArray("marketingcontentclips");
            }
            marketingClips = new ContentItem[marketingArray.length() + marketingContentArray.length()];
            for (int i = 0; i < marketingContentArray.length(); i++) {
                JSONObject marketingContentInfo = marketingContentArray.getJSONObject(i);
                marketingClips[i] = new DetailedContentItem(marketingContentInfo.getString("name"),
                        marketingContentInfo.getString("title"),
                        marketingContentInfo.getLong("lastModified"),
                        URI.create(marketingContentInfo.getString("thumb")),
                        marketingContentInfo.getString("targetURL"));
            }
            for (int i = 0; i < marketingArray.length(); i++) {
                JSONObject marketingClipInfo = marketingArray.getJSONObject(i);
                marketingClips[marketingContentArray.length() + i] = new MarketingVideoClip(marketingClipInfo.getString("name"),
                        marketingClipInfo.getString("title"),
                        marketingClipInfo.getLong("lastModified"),
                        URI.create(marketingClipInfo.getString("thumb")),
                        URI.create(marketingClipInfo.getString("video")),
                        marketingClipInfo.getInt("videoDuration"));
            }

            for (int i = 0; i < marketingClips.length; i++) {
                // The thumbnail name comes from the clip title, so the canonical-path check keeps
                // a title containing path segments from resolving outside the marketing folder; a
                // clip that fails the check keeps no thumbnail file.
                String thumbPath = getMarketingPath() + marketingClips[i].getTitle() + ".png";
                File thumbFile = new File(thumbPath);
                if (!isInsideDir(new File(getMarketingPath()), thumbFile)) {
                    Log.w("ContentPackage", "Skipping thumbnail outside marketing folder: " + thumbPath);
                    continue;
                }
                marketingClips[i].setThumbFile(thumbFile);
                // A missing thumbnail is downloaded on its own thread; on an IOException the
                // partial file is deleted and the slot is nulled, so later readers of
                // marketingClips may find null there.
                if (!thumbFile.exists()) {
                    final int index = i;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap thumb = HttpUtil.downloadBitmap(marketingClips[index].getThumbUri().toString(),
                                        thumbFile,
                                        Bitmap.CompressFormat.PNG,
                                        new BasicHeader[0]);
                                marketingClips[index].setThumbBitmap(thumb);
                            } catch (IOException e) {
                                if (thumbFile.exists()) {
                                    thumbFile.delete();
                                }
                                marketingClips[index] = null;
                                e.printStackTrace();
                            } catch (Throwable x) {
                                x.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                } else {
                    marketingClips[i].setThumbFile(thumbFile);
                    // An existing file is decoded on the calling thread; decodeFile can return
                    // null for an unreadable image, and that null is stored as the bitmap.
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    marketingClips[i].setThumbBitmap(bitmap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The appended separator stops a sibling folder that shares the prefix from matching: with
     * base "/x/marketing/", "/x/marketing2/a.png" fails while "/x/marketing/a.png" passes.
     * Canonical paths resolve "..", and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isCompleted() {
        return state == DownloadState.PGDownloadStateCompleted;
    }

    public void deleteSourceFile() {
        // This local shadows the state field; it only holds the delete result for the log, and the
        // download state is not changed.
        boolean state = false;

        File file = getZipFile();

        String stateString = null;

        if (file.exists()) {
            state = file.delete();

            stateString = "deleteSourceFile: " + file.getPath() + " state: " + state;
        } else {
            stateString = "deleteSourceFile: " + file.getPath() + " doesn't exist.";
        }

        Log.d("ContentPackage", stateString);
    }

    // ******** GETTERS & SETTERS ********

    public DownloadState getState() {


        // Resolves the async-load placeholder: it returns the snapshot from saveStateAsync if
        // there is one, otherwise it reloads synchronously on the caller's thread, which can run
        // at the same time as a pending StateLoadTask.
        if (state != null && state.equals(DownloadState.PGDownloadStateLoadFromDiskAsync)) {
            if (previousState != null) {
                state = previousState;
            } else {
                Log.d("ContentPackage", "ReReadState from Disk");
                loadStateFromDisk();
            }
        }

        return state;
    }

    public String getSizeString() {
        String result = "";

        // Uses decimal megabytes without the 1.5 factor, unlike getSizeText: 157,000,000 bytes
        // gives "157 MB", and a size of zero or less gives an empty string.
        if (displaySize > 0) {
            result = (displaySize / 1000000) + " MB";
        }

        return result;
    }

    public File getMarketingClipsFile() {
        if (marketingClipsFile == null) {
            // The path ends in "marketing/marketing_clips.pib"; java.io.File normalizes the extra
            // separator.
            marketingClipsFile = new File(getMarketingPath() + File.separator + "marketing_clips.pib");
        }
        return marketingClipsFile;
    }

    /**
     * A new File is built on each call from pathContent and name, for example
     * "<pathContent>/<name>.zip".
     */
    public File getZipFile() {
        return new File(this.pathContent
                + File.separator + this.name + ".zip");
    }

    public boolean hasConnectUrl() {
        if (connectUrl != null) {
            return true;
        }

        return false;
    }

    /**
     * A "dyk" entry directly under the content folder marks the package as having that content.
     */
    public boolean hasDykFile() {
        return new File(pathContent + File.separator + "dyk").exists();
    }

    public boolean hasMarketingClipsUrl() {
        if (marketingClipsUrl != null) {
            return true;
        }

        return false;
    }

    public void setPathContent(String pathContent) {
        this.pathContent = pathContent;
    }

    public void setPathVideo(String pathVideo) {
        this.pathVideo = pathVideo;
    }

    @Override
    public String toString() {

        String result = "";

        result += "Unique name: " + name + " - " + modelName + "(" + brand + ")\n";
        result += "ContentURL: " + contentUrl + "\n";
        result += "MovieURL: " + movieUrl + "\n";

        result += "wkd: " + this.wkd + "\n";

        result += "Size:" + getSizeString() + "\n";
        result += "ModelYear: " + modelYearText + "\n";

        result += "state: " + this.state;

        return result;
    }

    /**
     * A missing code defaults to "0", which fromCode maps to Invalid, and that is then treated as
     * Available. Stored download info is applied only for states other than Available, and it is
     * deleted when the state is Available. A non-numeric code throws in fromCode, is only logged,
     * and leaves state unchanged.
     */
    public final void loadStateFromDisk() {
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            DownloadState loadedState;

            {
                final String prop = "pg.dl." + name;
                final String value = prefs.getString(prop, "0");

                DownloadState dbstate = DownloadState.fromCode("" + value);
                loadedState = dbstate != DownloadState.PGDownloadStateInvalid ? dbstate
                        : DownloadState.PGDownloadStateAvailable;
            }

            try {
                final String prop = "pg.dlinfo." + name;

                if (loadedState != DownloadState.PGDownloadStateAvailable) {
                    DownloadModelPackage pib = null;
                    final String valueJson = prefs.getString(prop, "");

                    if (FileUtil.isEmpty(valueJson) == false) {
                        Gson mapper = new Gson();
                        pib = mapper.fromJson(valueJson,
                                DownloadModelPackage.class);

                        updateFromDownloadModel(pib);
                    }
                } else {
                    if (prefs.contains(prop)) {
                        prefs.remove(prop);
                    }
                }
            } finally {
                // The finally block assigns the loaded state even when the stored JSON fails to
                // parse; that exception then reaches the outer catch and is only logged.
                state = loadedState;
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * The current state is copied to previousState before the task starts, so getState has a value
     * to return during a pending load until the save completes.
     */
    public void saveStateAsync() {
        try {
            previousState = state;
            new StateSaveTask(this).execute(new Void[0]);
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    public boolean hasLegalFile() {
        boolean hasFile = false;
        File disclaimerPage = new File(getLegalPagePath());
        hasFile = disclaimerPage.exists();
        return hasFile;
    }

    /**
     * Covers the downloading, unzipping and paused states for both content and movie;
     * updateFromDownloadModel and updateFromPib(all=true) skip their updates while this is true.
     */
    public boolean isInProgress() {
        return (state == DownloadState.PGDownloadStateInProgressContent

                || state == DownloadState.PGDownloadStateUnziping

                || state == DownloadState.PGDownloadStateInProgressMovie
                || state == DownloadState.PGDownloadStateContentPaused
                || state == DownloadState.PGDownloadStateMoviePaused);
    }

    /**
     * A movie counts as present if "movie.mp4" or a "movie" folder exists under pathVideo; an
     * empty pathVideo gives false.
     */
    public boolean hasMovieFile() {
        if (FileUtil.isEmpty(pathVideo) == false) {
            boolean exist = new File(pathVideo, "movie.mp4").exists();
            if (exist == false) {
                File movieDir = new File(pathVideo + "/movie");
                return movieDir.isDirectory();
            } else
                return exist;
        } else
            return false;
    }

    public void cancelVideoDownload() {
        // Does nothing without a known id; videoId is not cleared after the cancel.
        if (videoId != null)
            DownloadHelper.getInstance().cancel(videoId);
    }

    public void startMovieDownload() {
        // The index is ignored for MovieFile; a null movieUrl makes this a no-op.
        enqueueDownload(DownloadType.MovieFile, -1);
    }

    /**
     * The numeric codes are what the "pg.dl.<name>" prefs store, so changing a code changes how
     * states already saved on a device are read back.
     */
    public static enum DownloadState {
        PGDownloadStateInvalid(0),
        PGDownloadStateNotAvailable(1),
        PGDownloadStateAvailable(2),
        PGDownloadStateInProgressContent(3),
        PGDownloadStateUnziping(4),
        PGDownloadStateInProgressMovie(5),
        PGDownloadStateCompleted(6),
        PGDownloadStateDeleting(7),
        PGDownloadStateWaiting(8),
        PGDownloadStateInterruptedContent(9),
        PGDownloadStateInterruptedMovie(10),
        PGDownloadStateContentPaused(11),
        PGDownloadStateMoviePaused(12),
        PGDownloadStateContentLost(13),
        PGDownloadStateLoadFromDiskAsync(14);

        public final long code;

        private DownloadState(long code) {
            this.code = code;
        }

        /**
         * Parses the string with Integer.valueOf and compares it numerically against each long
         * code, so "6" gives PGDownloadStateCompleted. A null string or an unmatched number
         * returns null, and a non-numeric string throws NumberFormatException.
         */
        public static DownloadState fromCode(String code) {

            DownloadState result = null;

            if (code != null) {
                for (DownloadState s : DownloadState.values()) {
                    if (Integer.valueOf(code) == s.code) {
                        result = s;
                        break;
                    }
                }
            }
            return result;
        }
    }

}
