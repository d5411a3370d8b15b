/*
 * Robolectric tests of car selection on MCPActivity: the model carousel, the per-model download
 * dialog with its WKD filter, the disclaimer that starts a download, and the offline error. setUp
 * starts a StubServer, pauses the Choreographer, points the PIB url at the server and marks
 * privacy settings as shown. Each test refreshes the package index through the
 * ContentPackageManager before launching. Frames advance only as idle and waitFor move the looper
 * clock, so all waiting goes through them. The static refreshIndex, idle and waitFor helpers can
 * be called from other tests in the package.
 */
package app.carmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import adapter.connect.CarListAdapter;
import adapter.connect.CarModelAdapter;
import app.carmodel.dialog.DisclaimerDialog;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.tracking.TrackingManager;
import app.tracking.TrackingTest;
import app.tracking.UserAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.porsche.de.goodtoknow.R;
import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.stub.StubServer;

/**
 * The car carousel and the download dialog, on MCPActivity against the stand-in index.
 */
@RunWith(RobolectricTestRunner.class)
public class CarSelectionTest {
    /**
     * Package id of the package offered first for the 911; the tests tap it, check its state and
     * look up its tracking events.
     */
    private static final String NAME = "911-2024-en";

    private StubServer server;
    private GTKApp app;
    private ContentPackageManager cpm;

    @Before
    public void setUp() {
        try {
            // The checked IOException is rethrown unchecked, so setUp needs no throws clause.
            server = StubServer.start(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The carousel scrolls a pixel every frame for ever: frames (layout and
        // one scroll step each) come only as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are in place before any screen reads them.
        AppPrefs.getInstance().prefs.edit().putString("pg.intent.filter.url", server.pibUrl())
                .putBoolean("privacySettingsShown", true).commit();
        cpm = app.getCarStore();
    }

    @After
    public void tearDown() {
        // These statics outlive the activity, so each test clears them before the next one starts.
        CarSelectionFragment.selectedCarView = null;
        CarSelectionFragment.selectedPosition = -1;
        AppStateReset.reset();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void carouselListsTheModels() throws Exception {
        refreshIndex(cpm);
        MCPActivity activity = launchCarSelection();
        CarSelectionFragment fragment = activity.pagerAdapter.carSelectionFragment;

        CarListAdapter adapter = (CarListAdapter) fragment.carList.getAdapter();
        // The index lists two models, 911 first and then 718.
        assertEquals(2, adapter.items.size());
        assertEquals("911", adapter.items.get(0).uniqueName);
        assertEquals("718", adapter.items.get(1).uniqueName);
        CarView first = firstCar(fragment);
        // startsWith allows further caption text after the model name.
        assertTrue(first.caption.getText().toString().startsWith("Model 911"));
        assertNotNull(first.carImage.getDrawable());
    }

    @Test
    public void choosingAModelShowsItsPackagesAndTheWkdFilterNarrowsThem() throws Exception {
        // The extra package has to be served before the index refresh, so that the manager sees
        // it.
        serveSecond911Package();
        refreshIndex(cpm);
        // the legal page of the added package (the index's legal zip only has the sample ones)
        File legal = AppStorage.instance.getDisclaimerDir();
        Files.copy(new File(legal, "legal_" + NAME + ".html").toPath(), new File(legal, "legal_911-2023-en.html").toPath());
        MCPActivity activity = launchCarSelection();

        CarModelDownloadFragment dialog = tapFirstCar(activity);
        CarModelAdapter versions = dialog.versionPicker.getVersionSelectionAdapter();
        // Two versions for the 911: NAME first, then 911-2023-en.
        assertEquals(2, versions.getItemCount());
        assertEquals(NAME, versions.getModel(0).label);
        assertEquals("Model 911", dialog.modelText.getText().toString());

        // Typing 991 keeps only the older package; the filter applies asynchronously, hence
        // waitFor.
        dialog.versionPicker.getWkdFilterInput().setText("991");
        waitFor("filtered", () -> versions.getItemCount() == 1);
        assertEquals("991", versions.getModel(0).value);
        // While matches exist, the hint is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, dialog.versionPicker.filterNoResultHint.getVisibility());

        // A WKD with no match shows the hint and leaves the full list of two rather than an empty
        // list.
        dialog.versionPicker.getWkdFilterInput().setText("X");
        waitFor("no-match hint", () -> dialog.versionPicker.filterNoResultHint.getVisibility() == View.VISIBLE);
        assertEquals(2, versions.getItemCount());
    }

    @Test
    public void continueInTheDisclaimerEnqueuesTheDownload() throws Exception {
        refreshIndex(cpm);
        // With Wi-Fi connected and sharing-check set, the download can go on to the disclaimer.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        AppPrefs.getInstance().prefs.edit().putBoolean("sharing-check", true).commit();
        MCPActivity activity = launchCarSelection();
        CarModelDownloadFragment dialog = tapFirstCar(activity);

        dialog.downloadButton.performClick();
        idle();
        // Pressing download is tracked as StartDL before the disclaimer is confirmed.
        assertEquals(UserAction.StartDL.ordinal(), trackedAction(NAME));
        DisclaimerDialog disclaimer = (DisclaimerDialog) activity.getSupportFragmentManager().findFragmentByTag("DISCLAIMER");
        assertNotNull(disclaimer);
        ((AlertDialog) disclaimer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming gives the package a content id, moves it to the in-progress state and
        // switches the pager to My Content.
        ContentPackage cp = cpm.getPackage(NAME);
        assertNotNull(cp.contentId);
        assertEquals(ContentPackage.DownloadState.PGDownloadStateInProgressContent, cp.getState());
        assertEquals(MCPActivity.Section.MyContent.ordinal(), activity.viewPager.getCurrentItem());
    }

    // ---- error paths ----

    @Test
    public void offlineDownloadShowsTheNoInternetDialog() throws Exception {
        refreshIndex(cpm);
        MCPActivity activity = launchCarSelection();
        CarModelDownloadFragment dialog = tapFirstCar(activity);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the download must stop at the no-internet dialog: the state
        // stays Available and no DISCLAIMER fragment is added.
        shadowOf(cm).setActiveNetworkInfo(null);

        dialog.downloadButton.performClick();
        idle();

        // The no-internet dialog is an AppCompat AlertDialog, and its body must equal
        // no_internet_body.
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = shown.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.no_internet_body), message.getText().toString());
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cpm.getPackage(NAME).getState());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("DISCLAIMER"));
    }

    // ---- helpers ----

    /** The action of the last tracked event about the package, as the analytics server gets it. */
    private int trackedAction(String packageId) throws Exception {
        TrackingManager tm = TrackingManager.getInstance();
        // Drains queued tracking work and clears earlier batches, then forces a send and drains
        // again, so server.analytics holds only this flush.
        TrackingTest.drain();
        server.analytics.clear();
        tm.sendEvents(false, true);
        TrackingTest.drain();
        int action = -1;
        for (String batch : server.analytics) {
            JSONArray events = new JSONObject(batch).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject data = events.getJSONObject(i).getJSONObject("data");
                // An event matches when its data mentions the package id anywhere; later matches
                // overwrite earlier ones, so the last one wins and -1 means none matched.
                if (data.toString().contains(packageId)) {
                    action = data.getInt("actionType");
                }
            }
        }
        return action;
    }

    private MCPActivity launchCarSelection() throws InterruptedException {
        // setup runs create through resume; the pager is then moved to the car selection section
        // and idled so the fragment lays out.
        MCPActivity activity = Robolectric.buildActivity(MCPActivity.class).setup().get();
        activity.viewPager.setCurrentItem(MCPActivity.Section.CarSelection.ordinal());
        idle();
        return activity;
    }

    private static CarView firstCar(CarSelectionFragment fragment) {
        LinearLayoutManager llm = (LinearLayoutManager) fragment.carList.getLayoutManager();
        // The carousel keeps scrolling, so the first visible position is not necessarily 0.
        return (CarView) llm.findViewByPosition(llm.findFirstVisibleItemPosition());
    }

    /** A tap on the first visible car, as the list's touch listener sees it. */
    private CarModelDownloadFragment tapFirstCar(MCPActivity activity) throws InterruptedException {
        CarSelectionFragment fragment = activity.pagerAdapter.carSelectionFragment;
        CarView car = firstCar(fragment);
        // Centre of the car in carList's coordinates, because getX and getY are relative to the
        // view's parent.
        float x = car.getX() + car.getWidth() / 2f;
        float y = car.getY() + car.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        fragment.carList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down 50 ms later at the same point, which the list's listener reads as a tap
        // rather than a long press or scroll.
        fragment.carList.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The download dialog is added under the tag WKD Selection.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("WKD Selection");
        assertNotNull("download dialog", dialog);
        return (CarModelDownloadFragment) dialog;
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type, registered both under its type and as the active
        // network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The sample index with a second, older 911 package (WKD 991). */
    private void serveSecond911Package() throws IOException {
        // Fetches the index the server currently serves, adds a copy of its first download entry
        // with a new name, year 2023 and WKD 991, and serves the result in place of /p/pib.
        JsonObject index = JsonParser.parseString(new String(ConnectTest.get(server.pibUrl()), "UTF-8")).getAsJsonObject();
        // downloads[0].downloads is the package list the copy is appended to.
        JsonArray downloads = index.getAsJsonArray("downloads").get(0).getAsJsonObject().getAsJsonArray("downloads");
        // deepCopy keeps the property changes from touching the original entry.
        JsonObject older = downloads.get(0).getAsJsonObject().deepCopy();
        older.addProperty("name", "911-2023-en");
        older.addProperty("modelYear", 2023);
        older.addProperty("wkd", "991");
        downloads.add(older);
        server.override("/p/pib", 200, index.toString().getBytes("UTF-8"));
    }

    static void refreshIndex(ContentPackageManager cpm) throws InterruptedException {
        // A one-element array serves as a flag the anonymous listener can set.
        final boolean[] finished = {false};
        cpm.requestPibUpdate(new ContentPackageManager.UpdateListener() {
            @Override
            public void onLegalPackageFailed() {
            }

            @Override
            public void onPibFailed() {
            }

            @Override
            public void onUpdateFinished() {
                finished[0] = true;
            }
        }, false);
        // The failure callbacks set nothing, so if onUpdateFinished never comes, waitFor fails
        // after its 20 s limit.
        waitFor("index refreshed", () -> finished[0]);
    }

    static void idle() throws InterruptedException {
        // Five rounds of a 20 ms looper advance plus a real 20 ms sleep, about 100 ms in all, so
        // both looper tasks and background threads get time.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20000 ms wall-clock limit; each pass advances the main looper 20 ms and sleeps 20 ms,
        // so posted UI work and background work can both finish.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError naming what was awaited, which ends the loop.
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
