/*
 * Resets the process-wide state that one Robolectric test leaves behind, so the next test's
 * application starts from the same nulls a cold start would see. The order matters. The download
 * map is cleared first. The reset then waits for every thread running app code to end, and clears
 * the map again. Only after that are the singletons, GTKApp's start flags and the device flags
 * nulled or reset, and last the AndroidX view-model factory is reset by reflection. A thread still
 * running after the wait could otherwise write into a singleton the next test has already rebuilt.
 */
package app.core;

import app.carmodel.AppPrefs;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DownloadHelper;
import app.carmodel.download.PendingDownloadTask;
import app.debug.settings.DebugActions;
import app.download.AppStorage;
import app.tracking.TrackingDbHelper;
import app.tracking.TrackingManager;
import c.a.f.images.BitmapCache;
import de.garvatia.gtk.GTKApp;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric builds a new GTKApp for every test but keeps static fields; GTKApp.onCreate only
 * fills the shared singletons that are still null. Call reset() in @After so the next test's app
 * builds its own; it first waits for the app's background threads, so call it before stopping
 * the stand-in server.
 */
public final class AppStateReset {
    public static void reset() {
        // The map is cleared under its own monitor both before and after the wait. A thread that
        // finishes a download during the wait and adds an entry is then still emptied out.
        synchronized (DownloadHelper.activeDownloads) {
            DownloadHelper.activeDownloads.clear();
        }
        // The wait is capped at 10 s. If app threads are still running after that, the reset goes
        // on regardless, and the test does not fail here.
        awaitAppThreads(10000);
        synchronized (DownloadHelper.activeDownloads) {
            DownloadHelper.activeDownloads.clear();
        }
        DownloadHelper.instance = null;
        DownloadHelper.downloadManager = null;
        DownloadHelper.appData = null;
        PendingDownloadTask.sharedManager = null;
        ContentPackageManager.instance = null;
        AppPrefs.instance = null;
        AppStorage.instance = null;
        BitmapCache.instance = null;
        // carCache is emptied rather than nulled, so the same map object stays in place for the
        // next app to fill.
        GTKApp.carCache.clear();
        GTKApp.initialStart = false;
        GTKApp.versionUpgraded = false;
        GTKApp.versionVariant = null;
        GTKApp.chinaVersion = null;
        App.tabletFlag = null;
        App.is7InchFlag = null;
        TrackingManager.instance = null;
        TrackingDbHelper.instance = null;
        DebugActions.instance = null;
        resetViewModelFactory();
    }

    /**
     * AndroidViewModelFactory.getInstance keeps the first Application it was given in a static
     * field, so a later test's AndroidViewModels (BookmarkViewModel) would open the databases in
     * that earlier app's data directory.
     */
    private static void resetViewModelFactory() {
        try {
            // The field is looked up by its name. If no field of that name exists, the
            // NoSuchFieldException is wrapped in an IllegalStateException, and the test teardown
            // fails.
            Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the app's own background threads (package downloader, thumbnails, progress
     * checker, preloader) to end, so none of them reaches the next test's singletons.
     */
    public static void awaitAppThreads(long timeoutMillis) {
        // With the 10000 ms that reset passes, the loop polls every 50 ms, so at most about 200
        // checks are made before the deadline ends it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end && appThreadRunning()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, whether or not the threads have finished.
                return;
            }
        }
    }

    /**
     * A thread counts as an app thread only while one of its stack frames belongs to a class in
     * app., de.garvatia.gtk. or c.a.f. A pool thread parked in JDK code between tasks does not
     * count. The calling thread is skipped because its own stack holds AppStateReset, which is in
     * app.core.
     */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement element : entry.getValue()) {
                String name = element.getClassName();
                if (name.startsWith("app.") || name.startsWith("de.garvatia.gtk.") || name.startsWith("c.a.f.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
