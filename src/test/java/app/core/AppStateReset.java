package app.core;

import app.carmodel.AppPrefs;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DownloadHelper;
import app.carmodel.download.PendingDownloadTask;
import app.download.AppStorage;
import c.a.f.images.BitmapCache;
import de.garvatia.gtk.GTKApp;

/**
 * Robolectric builds a new GTKApp for every test but keeps static fields; GTKApp.onCreate only
 * fills the shared singletons that are still null. Call reset() in @After so the next test's app
 * builds its own.
 */
public final class AppStateReset {
    public static void reset() {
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
        GTKApp.carCache.clear();
        GTKApp.initialStart = false;
        GTKApp.versionUpgraded = false;
        GTKApp.versionVariant = null;
        GTKApp.chinaVersion = null;
        App.tabletFlag = null;
        App.is7InchFlag = null;
    }
}
