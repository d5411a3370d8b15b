/*
 * Drives LaunchActivity under Robolectric against a local StubServer and checks the route to
 * MCPActivity. setUp starts a new server and points the app's index address at it before any
 * activity exists. tearDown undoes app-wide state through AppStateReset and then stops the server.
 * Each test builds LaunchActivity and pumps the main looper with waitForStartedActivity until an
 * intent comes out. It then checks the request lines the server recorded and the launch activity's
 * fields. The tests cover online, offline, recent-refresh, failing-download and upgrade starts,
 * plus a main screen rebuilt from saved state.
 */
package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.carmodel.AppPrefs;
import app.core.App;
import app.core.AppStateReset;

import com.porsche.de.goodtoknow.R;

import de.garvatia.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * App start: LaunchActivity against the stand-in index server, up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Recreated for every test, so request lines recorded by one test never appear in another;
     * pibRequests reads its requests list.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Stored before the activity is built, so the launch flow requests the index from this
        // server.
        AppPrefs.getInstance().edit().putString("pg.intent.filter.url", server.pibUrl()).commit();
    }

    @After
    public void tearDown() {
        // Undoes the app-wide state a test changed, such as the GTKApp start flags, so the next
        // test does not inherit it.
        AppStateReset.reset();
        server.stop();
    }

    /** Runs the main looper until the activity starts another one; the index work runs on worker threads. */
    static Intent waitForStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        // The deadline is on the wall clock because the index work runs on worker threads in real
        // time, outside the paused main looper.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks already posted, and results posted by worker threads after it
            // wait for the next pass, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so a later call will not
            // return the same one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Gives worker threads time between passes; a 20000 ms timeout allows up to about 1000
            // passes.
            Thread.sleep(20);
        }
        // No activity was started before the deadline; callers turn this null into an assertion
        // failure.
        return null;
    }

    /**
     * Keeps only index requests: a line such as "GET /legal.zip" is dropped, and one starting "GET
     * /p/pib" is kept.
     */
    private List<String> pibRequests() {
        List<String> pib = new ArrayList<>();
        // Locks the list itself because the server can append to it from its own thread while the
        // test reads.
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.startsWith("GET /p/pib")) {
                    pib.add(request);
                }
            }
        }
        return pib;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, which makes the launch flow show its
        // no-internet dialog.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void firstStartOnlineLoadsIndexAndLegalThenShowsTabs() throws Exception {
        // Precondition: this test expects a first start, the case that fetches both the index and
        // the legal package.
        assertTrue(GTKApp.initialStart);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();

        Intent next = waitForStartedActivity(launch.get(), 20000);
        assertNotNull("LaunchActivity never opened the main screen", next);
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        // A first start requests the index exactly once when nothing fails.
        assertEquals(1, pibRequests().size());
        assertTrue(server.requests.contains("GET /legal.zip"));
        // The fetched index text is kept under pg.dlinfo.allmodels and must name the sample
        // package.
        assertTrue(AppPrefs.getInstance().prefs.getString("pg.dlinfo.allmodels", "").contains("911-2024-en"));

        // the car carousel scrolls on every frame: frames advance only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // Built from the intent LaunchActivity produced, as on a real start.
        MCPActivity main = Robolectric.buildActivity(MCPActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // There is one tab for each Section value, and the Home tab is selected first.
        assertEquals(MCPActivity.Section.values().length, main.tabLayout.getTabCount());
        assertEquals(MCPActivity.Section.Home.ordinal(), main.tabLayout.getSelectedTabPosition());
        assertEquals(main.getString(R.string.title_section1), main.getActionBarHelper().views.titleView.getText().toString());
        assertNotNull(main.tabLayout.getTabAt(MCPActivity.Section.Dealersearch.ordinal()).getIcon());
        assertTrue(main.pagerAdapter.getItem(0) instanceof app.carmodel.FlipFragment);
    }

    @Test
    public void firstStartOfflineShowsNoInternetDialogWhoseButtonRetries() throws Exception {
        // Goes offline before setup, so the first attempt already finds no connection.
        setOnline(false);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, launch.get().progressBar.getVisibility());
        // While offline, no index request reached the server.
        assertTrue(pibRequests().isEmpty());

        // Goes back online before the click, so the retry the button starts can reach the server.
        setOnline(true);
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        Intent next = waitForStartedActivity(launch.get(), 20000);
        assertNotNull(next);
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        // The retry made exactly one index request.
        assertEquals(1, pibRequests().size());
    }

    @Test
    public void laterStartWithinTheHourSkipsIndexRefresh() throws Exception {
        // Not a first start and no upgrade; together with an index update 30 minutes ago, this
        // start skips the refresh.
        GTKApp.initialStart = false;
        GTKApp.versionUpgraded = false;
        // 30 * 60 * 1000L is 1 800 000 ms; the L makes the product a long.
        AppPrefs.getInstance().edit().putLong("pg.lastpibupdate", System.currentTimeMillis() - 30 * 60 * 1000L).commit();

        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = waitForStartedActivity(launch.get(), 10000);

        assertNotNull(next);
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        // LaunchActivity finishes itself after starting the main screen.
        assertTrue(launch.get().isFinishing());
        assertTrue(pibRequests().isEmpty());
    }

    @Test
    public void failingIndexIsRetriedTenTimesThenMainScreenOpensAnyway() throws Exception {
        // Every index request now gets status 500.
        server.fail("/p/pib", 500);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();

        // The timeout is longer than in the other tests because ten failed attempts have to run
        // first.
        Intent next = waitForStartedActivity(launch.get(), 30000);
        assertNotNull(next);
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        // The counter and the request count both stop at 10: each retry sends one request, and no
        // eleventh is sent.
        assertEquals(10, launch.get().pibRetryCount);
        assertEquals(10, pibRequests().size());
    }

    @Test
    public void failingLegalPackageIsRetriedTenTimesThenMainScreenOpensAnyway() throws Exception {
        server.fail("/legal.zip", 500);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();

        Intent next = waitForStartedActivity(launch.get(), 30000);
        assertNotNull(next);
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        // The same pibRetryCount counter also ends at 10 when only the legal package fails.
        assertEquals(10, launch.get().pibRetryCount);
    }

    @Test
    public void failingLegalPackageOnAnUpgradeStartIsRetriedTooThenMainScreenOpens() throws Exception {
        server.fail("/legal.zip", 500);
        GTKApp.initialStart = false;
        // A start after an upgrade, not a first start; the legal package is still fetched and
        // retried.
        GTKApp.versionUpgraded = true;
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();

        Intent next = waitForStartedActivity(launch.get(), 30000);
        assertNotNull(next);
        assertEquals(10, launch.get().pibRetryCount);
    }

    @Test
    public void recreatedMainScreenWorksOnItsRestoredTabs() {
        // Frames only advance with the looper clock, so the idleFor calls below control them.
        ShadowChoreographer.setPaused(true);
        ActivityController<MCPActivity> first = Robolectric.buildActivity(MCPActivity.class).setup();
        // Advancing the clock by one second runs delayed tasks and frames due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bundle saved = new Bundle();
        // The bundle is filled from the first activity, then a second activity is set up from it,
        // as after a recreation.
        first.saveInstanceState(saved);
        MCPActivity restored = Robolectric.buildActivity(MCPActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The Home fragment must be attached in the rebuilt activity.
        assertTrue(restored.pagerAdapter.getFragment(MCPActivity.Section.Home).isAdded());
    }
}
