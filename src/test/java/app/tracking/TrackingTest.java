/*
 * Robolectric tests of TrackingManager. Consent is set through LegalJsBridge into the
 * "sharing-check" preference. Events are stored by trackEvent in the manager's database, and
 * sendEvents posts them as a JSON batch that StubServer records in server.analytics. All database
 * and network work runs on TrackingManager.executor, so each test calls drain after every step
 * before it reads the database or the recorded posts. setUp first runs an index update, because
 * the analytics server URL comes from the index.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.carmodel.AppPrefs;
import app.core.AppStateReset;
import app.legal.LegalJsBridge;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.legal.LegalWebViewFragment;
import de.garvatia.stub.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private StubServer server;
    private GTKApp app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        // Wi-Fi is reported as connected from the start. wifiConnectingSendsPendingEvents shows
        // that events stay stored without it.
        setWifi(true);
        // The analytics URL comes from the index, as on a real start.
        AppPrefs.getInstance().edit().putString("pg.intent.filter.url", server.pibUrl()).commit();
        app.getCarStore().requestPibUpdate(null, false);
        // The loop idles the main looper for up to 20 s until the index update has stored a
        // non-zero last-update time.
        long end = System.currentTimeMillis() + 20000;
        while (AppPrefs.getInstance().prefs.getLong("pg.lastpibupdate", 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The short real sleep and idle let work that follows the timestamp, such as applying the
        // index, finish before serverUrl is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TrackingManager.getInstance().serverUrl.startsWith(server.url()));
        // drain finishes any tracking work that the start queued, so the tests begin with an empty
        // queue.
        drain();
    }

    @After
    public void tearDown() {
        // The app's singletons are static; the next test's application builds its own.
        AppStateReset.reset();
        server.stop();
    }

    @Test
    public void tickingThePrivacyCheckboxStoresAndPostsEvents() throws Exception {
        // The privacy page's checkbox calls the bridge that the fragment exposes as "privacySettings".
        new LegalJsBridge(new LegalWebViewFragment()).onCheckBoxClicked(true);
        assertTrue(AppPrefs.getInstance().prefs.getBoolean("sharing-check", false));
        // Giving consent may itself queue tracking work. The queue is drained and the recorded
        // posts are cleared, so only the next batch is counted.
        drain();
        server.analytics.clear();

        TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Legal,
                ContentSource.None, "'\"content\":\"privacy\"'");
        drain();
        assertEquals(1, storedEvents());

        TrackingManager.getInstance().sendEvents(false, true);
        drain();
        assertEquals(1, server.analytics.size());
        JSONObject batch = new JSONObject(server.analytics.get(0));
        JSONObject event = batch.getJSONArray("events").getJSONObject(0);
        // The event's name field holds the category ordinal, and data.area holds the screen-type
        // ordinal.
        assertEquals(EventCategory.Click.ordinal(), event.getInt("name"));
        assertEquals("privacy", event.getJSONObject("data").getString("content"));
        assertEquals(ScreenType.Legal.ordinal(), event.getJSONObject("data").getInt("area"));
        // A successful post removes the sent events from the database.
        assertEquals(0, storedEvents());
    }

    @Test
    public void withoutConsentNoEventIsStoredOrPosted() throws Exception {
        // With consent withdrawn, trackEvent stores nothing, and the later send has nothing to
        // post.
        new LegalJsBridge(new LegalWebViewFragment()).onCheckBoxClicked(false);
        TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Legal,
                ContentSource.None, "'\"content\":\"imprint\"'");
        drain();
        TrackingManager.getInstance().sendEvents(false, true);
        drain();
        assertEquals(0, storedEvents());
        assertEquals(0, server.analytics.size());
    }

    @Test
    public void wifiConnectingSendsPendingEvents() throws Exception {
        new LegalJsBridge(new LegalWebViewFragment()).onCheckBoxClicked(true);
        drain();
        // Wi-Fi goes off only after consent is drained, so the event is tracked while offline and
        // stays stored.
        setWifi(false);
        TrackingManager.getInstance().trackEvent(EventCategory.AppStart, UserAction.None, ScreenType.Home,
                ContentSource.None, null);
        drain();
        assertEquals(1, storedEvents());
        assertEquals(0, server.analytics.size());

        // The receiver that GTKApp registers at start sends the stored events once Wi-Fi connects.
        setWifi(true);
        // The broadcast reaches the receiver that GTKApp registered, and only once the main looper
        // is idled. drain then runs the send that the receiver queued.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(1, server.analytics.size());
        assertEquals(0, storedEvents());
    }

    @Test
    public void failedPostKeepsTheEvents() throws Exception {
        new LegalJsBridge(new LegalWebViewFragment()).onCheckBoxClicked(true);
        drain();
        // From here on, StubServer answers /analytics with status 500. The event must then remain
        // stored after the send.
        server.fail("/analytics", 500);
        TrackingManager.getInstance().trackEvent(EventCategory.Error, UserAction.None, ScreenType.None,
                ContentSource.None, null);
        drain();
        TrackingManager.getInstance().sendEvents(false, true);
        drain();
        assertEquals(1, storedEvents());
    }

    @Test
    public void eventStoredWhileABatchWaitsStaysForTheNextSend() throws Exception {
        new LegalJsBridge(new LegalWebViewFragment()).onCheckBoxClicked(true);
        drain();
        // Fifty rows are inserted directly. The latch task then blocks the single executor, so the
        // send is queued behind it and one more row is stored before the send can run. Once
        // released, the last batch posted must hold exactly 50 events, and the extra row must
        // remain.
        store(50);
        CountDownLatch worker = new CountDownLatch(1);
        TrackingManager.executor.execute(() -> {
            try {
                worker.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        TrackingManager.getInstance().sendEvents(true, true);
        store(1);
        worker.countDown();
        drain();
        assertEquals(50, new JSONObject(server.analytics.get(server.analytics.size() - 1)).getJSONArray("events").length());
        assertEquals(1, storedEvents());
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An available Wi-Fi NetworkInfo is built in either the connected or the disconnected
        // state. It is set both as the Wi-Fi entry and as the active network, because code may
        // look up either.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Waits until the single tracking worker has run everything queued, including sends it queued itself. */
    public static void drain() throws InterruptedException {
        // Each round queues a countDown behind everything already on the executor and waits up to
        // 30 s for it. Three rounds also catch sends that tasks queued while an earlier round was
        // waiting.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TrackingManager.executor.execute(latch::countDown);
            assertTrue(latch.await(30, TimeUnit.SECONDS));
        }
    }

    private static void store(int events) {
        TrackingManager tm = TrackingManager.getInstance();
        // The helpers hold the dbHelper monitor around open, use and release, so they do not
        // interleave with other code that locks the same helper.
        synchronized (tm.dbHelper) {
            tm.openDb();
            for (int i = 0; i < events; i++) {
                // Each row gets its loop index as the last argument, 0 to events minus 1.
                tm.dbHelper.insertEvent(tm.database, EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.None, null, i);
            }
            tm.releaseDb();
        }
    }

    /**
     * The count is read under the same lock and with the same open and release pairing as store.
     */
    private static int storedEvents() {
        TrackingManager tm = TrackingManager.getInstance();
        synchronized (tm.dbHelper) {
            tm.openDb();
            int count = tm.dbHelper.countEvents(tm.database);
            tm.releaseDb();
            return count;
        }
    }
}
