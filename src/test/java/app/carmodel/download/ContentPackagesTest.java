/*
 * Tests ContentPackageManager and ContentPackage against a StubServer. The cases cover the index
 * refresh with its legal package and configuration, a package download through unzip and movie to
 * Completed, deletion, recovery after a restart, reading a package's manifest, and the failure
 * paths. Downloads queue DownloadManager requests that DeviceDownloads fetches and completes. The
 * app finishes its work asynchronously, so waitFor polls a condition while idling the main looper,
 * and idleFor idles for a fixed time to show that something does not happen. storeIndex and
 * installOnDisk rebuild in the preferences and on disk the state an earlier run would have left.
 */
package app.carmodel.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.carmodel.AppPrefs;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.download.model2.ContentNode;
import app.resources.ThemeSettings;
import app.tracking.TrackingManager;
import app.util.FileUtil;
import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.manifest.ManifestComponent;
import de.garvatia.stub.StubServer;

/**
 * The content-package jobs against the stand-in server, with DeviceDownloads doing the
 * device's part of DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPackagesTest {
    private static final String NAME = "911-2024-en";
    /**
     * A second package from the index; the checksum test also serves its zip in place of the legal
     * package.
     */
    private static final String OTHER = "718-2024-en";

    private StubServer server;
    private GTKApp app;
    private ContentPackageManager cpm;
    private SharedPreferences prefs;
    private DeviceDownloads device;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getInstance().prefs;
        // Points the index fetch at the server; refresh and storeIndex both read from this URL.
        prefs.edit().putString("pg.intent.filter.url", server.pibUrl()).commit();
        cpm = app.getCarStore();
        device = new DeviceDownloads(app);
    }

    @After
    public void tearDown() {
        AppStateReset.reset();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void indexRefreshStoresIndexBuildsPackagesAndAppliesConfiguration() throws Exception {
        // An array, so that the observer lambda can set it; it becomes true once the manager
        // notifies its observers during the refresh.
        final boolean[] observed = {false};
        cpm.addObserver((o, arg) -> observed[0] = true);
        Listener listener = refresh();
        waitFor("update finished", () -> listener.finished);

        assertFalse(listener.pibFailed);
        // The raw index is kept under pg.dlinfo.allmodels, the same key that storeIndex writes for
        // the other tests.
        assertTrue(prefs.getString("pg.dlinfo.allmodels", "").contains(NAME));
        assertTrue(prefs.getLong("pg.lastpibupdate", 0) > 0);
        ContentPackage cp = cpm.getPackage(NAME);
        assertNotNull(cp);
        assertEquals("992", cp.wkd);
        // The content URL is the server base URL plus "packages/", the id and ".zip", the path
        // that installOnDisk also fetches.
        assertEquals(server.url() + "packages/" + NAME + ".zip", cp.contentUrl);
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cp.getState());
        assertNotNull(cpm.getPackage(OTHER));
        assertEquals(server.url() + "faq.json", prefs.getString("pg.faq.url", null));
        assertEquals(server.url(), prefs.getString("pg.pictureServiceUrl", null));
        // Configuration from the index also reaches static settings, not only the preferences.
        assertEquals(server.url() + "voice", ThemeSettings.backendUrl);
        assertEquals(server.url() + "analytics", TrackingManager.getInstance().serverUrl);
        assertTrue(observed[0]);
    }

    @Test
    public void legalPackageIsCheckedUnpackedAndNewPrivacyVersionResetsConsent() throws Exception {
        // Consent is set before the refresh. A legal package with privacy version 2 must then
        // clear privacySettingsShown and remove sharing-check.
        prefs.edit().putBoolean("privacySettingsShown", true).putBoolean("sharing-check", true).commit();
        Listener listener = refresh();
        waitFor("update finished", () -> listener.finished);

        File disclaimer = AppStorage.instance.getDisclaimerDir();
        assertTrue(new File(disclaimer, "legal_" + NAME + ".html").exists());
        assertTrue(new File(disclaimer, "legal_privacy_de.html").exists());
        assertEquals("2", prefs.getString("pg.legalPackageVersion", null));
        assertEquals(2, prefs.getInt("privacySettingsVersion", 0));
        assertFalse(prefs.getBoolean("privacySettingsShown", true));
        assertFalse(prefs.contains("sharing-check"));
        assertEquals(1, cpm.getPackagesForModel("911").size());
    }

    @Test
    public void packageDownloadUnzipsThenLoadsMovieToCompleted() throws Exception {
        storeIndex();
        ContentPackage cp = cpm.getPackage(NAME);
        // The receiver is registered before the enqueue, so no info broadcast is missed; it
        // records the infoType extra of each DOWNLOAD_INFO_ broadcast for NAME.
        List<String> infos = collect("DOWNLOAD_INFO_" + NAME, "infoType");

        cp.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        // enqueueDownload stores the DownloadManager id in contentId and switches the state at
        // once, before anything is fetched.
        assertNotNull(cp.contentId);
        assertEquals(ContentPackage.DownloadState.PGDownloadStateInProgressContent, cp.getState());
        waitFor("progress broadcast", () -> infos.contains("progress"));

        device.completeAll();
        waitFor("movie download enqueued", () -> cp.videoId != null);
        File dir = new File(cp.pathContent);
        assertTrue(new File(dir, "manifest.json").exists());
        assertTrue(new File(dir, "dm/doors.html").exists());
        // The zip is removed once it has been unpacked, while the manifest and the pages stay in
        // pathContent.
        assertFalse(new File(dir, NAME + ".zip").exists());
        assertTrue(infos.contains("contentReady"));

        device.completeAll();
        // The wait needs both conditions: the state has reached Completed and the movieReady info
        // broadcast has arrived.
        waitFor("completed", () -> cp.getState() == ContentPackage.DownloadState.PGDownloadStateCompleted
                && infos.contains("movieReady"));
        assertTrue(cp.hasMovieFile());
        // The state is saved asynchronously under pg.dl.<id>. The saved value is the one
        // installOnDisk writes for a finished package.
        waitFor("state saved", () -> "6".equals(prefs.getString("pg.dl." + NAME, null)));
    }

    @Test
    public void deletePackageRemovesItsFiles() throws Exception {
        // installOnDisk leaves a package that reads as completed after initPackages.
        File dir = installOnDisk(NAME);
        ContentPackage cp = cpm.getPackage(NAME);
        assertTrue(cp.isCompleted());

        // The state drops to Available at once, while the files go later. The deletion is done
        // only when neither the directory nor its .delete sibling remains.
        cp.removeAllFiles();
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cp.getState());
        waitFor("files deleted", () -> !dir.exists() && !new File(dir.getPath() + ".delete").exists());
    }

    @Test
    public void recoveryFinishesPendingDownloadAndPendingDelete() throws Exception {
        // One package left half-deleted; one whose content zip the download manager finished
        // without the completion broadcast reaching the app.
        File deleting = installOnDisk(OTHER);
        // OTHER's saved state is overwritten and the packages are rebuilt from the preferences,
        // which gives the half-deleted package described above.
        prefs.edit().putString("pg.dl." + OTHER, "7").commit();
        cpm.initPackages(false);
        ContentPackage cp = cpm.getPackage(NAME);
        cp.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        // Passing false fetches the zip without the completion broadcast, so only readAllDownloads
        // can find it; the same call must also resume the pending delete of OTHER.
        device.completeAll(false);

        cpm.readAllDownloads();
        waitFor("unzipped and movie enqueued", () -> cp.videoId != null);
        assertTrue(new File(cp.pathContent, "manifest.json").exists());
        // Recovery carries the package through the unzip to the movie step; the movie request is
        // left incomplete here.
        assertEquals(ContentPackage.DownloadState.PGDownloadStateInProgressMovie, cp.getState());
        waitFor("pending delete done", () -> !deleting.exists() && !new File(deleting.getPath() + ".delete").exists());
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cpm.getPackage(OTHER).getState());
    }

    @Test
    public void downloadRunningWhenTheAppStartsAgainIsFinished() throws Exception {
        storeIndex();
        cpm.initPackages(false);
        cpm.getPackage(NAME).enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        // The download ids are saved in pg.dlinfo.<id>; the second initPackages rebuilds the
        // package objects from them, as after a restart.
        waitFor("download info saved", () -> prefs.getString("pg.dlinfo." + NAME, "").contains("androidDMContentId"));

        cpm.initPackages(false);
        device.completeAll(false);
        cpm.readAllDownloads();
        // read from the saved state: the app may build its package objects again meanwhile
        waitFor("unzipped and movie enqueued", () -> prefs.getString("pg.dlinfo." + NAME, "").contains("androidDMVideoId"));
        assertTrue(new File(AppStorage.instance.getSubDir(NAME), "manifest.json").exists());
    }

    @Test
    public void contentManagerAnswersTitlesChaptersMenuAndClips() throws Exception {
        installOnDisk(NAME);
        // installOnDisk wrote the manifest and the movie, so selecting the package yields a
        // ContentManager over them. The expected titles and counts follow the server's package
        // files.
        app.selectCar(NAME);
        ContentManager cm = app.getSelectedCar();
        assertNotNull(cm);
        assertEquals(NAME, cm.contentId);
        assertEquals("Doors and keys", cm.chapterTitleForFile("dm/doors.html"));
        assertEquals("Overview", cm.componentTitleForFile("dm/doors.html"));
        ManifestComponent.Chapter[] overview = cm.getChaptersByComponent("overview");
        assertEquals(3, overview.length);
        List<ContentNode> menu = cm.buildPhoneMenu("phone");
        assertEquals(5, menu.size());
        assertEquals(3, menu.get(0).children.size());
        MovieClip main = cm.getMainMovieClip();
        assertNotNull(main);
        assertEquals(2, main.chapterEntries.size());
        // thumbnailPath for clip "1" must name a file present in the unpacked package.
        assertTrue(new File(cm.thumbnailPath(cm.getMovieClip("1"))).exists());
    }

    // ---- error paths ----

    @Test
    public void indexServerErrorReportsPibFailure() throws Exception {
        // The index path answers 500, so the refresh must report onPibFailed.
        server.fail("/p/pib", 500);
        Listener listener = refresh();
        waitFor("pib failed", () -> listener.pibFailed);
        // Keeps the looper running for 300 ms to show that onUpdateFinished does not follow the
        // failure and that no index is stored.
        idleFor(300);
        assertFalse(listener.finished);
        assertEquals("", prefs.getString("pg.dlinfo.allmodels", ""));
    }

    @Test
    public void legalPackageWithBadChecksumIsRejected() throws Exception {
        // Serves OTHER's package zip as legal.zip. The legal package must then be rejected: no
        // version is stored, no legal pages are unpacked, and no finish callback arrives.
        server.override("/legal.zip", 200, ConnectTest.get(server.url() + "packages/" + OTHER + ".zip"));
        Listener listener = refresh();
        waitFor("legal failed", () -> listener.legalFailed);
        idleFor(300);
        assertFalse(listener.finished);
        assertNull(prefs.getString("pg.legalPackageVersion", null));
        assertFalse(new File(AppStorage.instance.getDisclaimerDir(), "legal_" + NAME + ".html").exists());
    }

    @Test
    public void unzipFailureBroadcastsAndCleansUp() throws Exception {
        // The zip URL answers 200 with bytes that are not a zip, so the fetch succeeds and the
        // unzip fails.
        server.override("/packages/" + NAME + ".zip", 200, "not a zip".getBytes());
        storeIndex();
        ContentPackage cp = cpm.getPackage(NAME);
        // Records the package id carried by each unzip-failure broadcast.
        List<String> failed = collect("BORADCAST_UNZIP_FAILED", "UNZIP_FAILED_CONTENT_PACKAGE");

        cp.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        File dir = AppStorage.instance.getSubDir(NAME);
        device.completeAll();
        waitFor("unzip failed broadcast", () -> failed.contains(NAME));
        // After the failure the zip is deleted, no movie is queued and the package returns to
        // Available.
        waitFor("cleaned up", () -> !new File(dir, NAME + ".zip").exists());
        assertNull(cp.videoId);
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cp.getState());
    }

    // ---- helpers ----

    static class Listener implements ContentPackageManager.UpdateListener {
        /**
         * volatile, because the callbacks may arrive on other threads while waitFor reads the
         * flags on the test thread.
         */
        volatile boolean finished, pibFailed, legalFailed;

        @Override
        public void onLegalPackageFailed() {
            legalFailed = true;
        }

        @Override
        public void onPibFailed() {
            pibFailed = true;
        }

        @Override
        public void onUpdateFinished() {
            finished = true;
        }
    }

    private Listener refresh() {
        Listener listener = new Listener();
        // Every refresh in these tests passes false; the callbacks go to the returned listener.
        cpm.requestPibUpdate(listener, false);
        return listener;
    }

    /** The index as an earlier refresh left it in the preferences. */
    private void storeIndex() throws IOException {
        // The index is fetched straight from the server and stored as UTF-8 text, which skips
        // requestPibUpdate and its legal package.
        prefs.edit().putString("pg.dlinfo.allmodels", new String(ConnectTest.get(server.pibUrl()), "UTF-8")).commit();
    }

    /** A package as an earlier download left it: unpacked with its movie, state Completed. */
    private File installOnDisk(String name) throws IOException {
        // Fetches the package zip, unzips it into the package's subdirectory, deletes the zip and
        // writes the movie as movie.mp4. It then saves the state and a dlinfo JSON whose content
        // and video paths both point at that directory. storeIndex and initPackages then build the
        // package from these preferences. The directory is returned so deletion can be checked.
        File dir = AppStorage.instance.getSubDir(name);
        File zip = new File(dir, name + ".zip");
        java.nio.file.Files.write(zip.toPath(), ConnectTest.get(server.url() + "packages/" + name + ".zip"));
        FileUtil.unzip(zip, dir, false, true);
        zip.delete();
        java.nio.file.Files.write(new File(dir, "movie.mp4").toPath(), ConnectTest.get(server.url() + "movies/" + name + ".mp4"));
        prefs.edit().putString("pg.dl." + name, "6")
                .putString("pg.dlinfo." + name, "{\"androidPathContent\":\"" + dir + "\",\"androidPathVideo\":\"" + dir + "\"}")
                .commit();
        storeIndex();
        cpm.initPackages(false);
        return dir;
    }

    private List<String> collect(String action, final String extra) {
        // CopyOnWriteArrayList, so the list can be read by waitFor while broadcasts add to it; the
        // receiver stays registered for the rest of the test.
        final List<String> values = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String.valueOf records a missing extra as "null" instead of failing.
                values.add(String.valueOf(intent.getStringExtra(extra)));
            }
        }, new IntentFilter(action));
        return values;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds with a failure naming what was awaited. Between checks it runs
        // the main looper's due tasks and sleeps 20 ms, so work on other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until the time is up, with no condition to check.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
