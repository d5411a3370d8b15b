/*
 * Robolectric tests of the legal tab in MCPActivity. setUp points the preferences at a StubServer
 * and runs a real index update, which downloads the legal package and writes the locale's legal
 * HTML files into AppStorage.MovieFiles' directory. Each test then opens the tab, clicks menu rows
 * or buttons, and reads back through the WebView shadow which file URL was loaded. After each
 * click the main looper is idled for 100 ms, because fragment transactions and dialogs are posted
 * rather than run inline. tearDown resets the static app state before stopping the server, so that
 * no app thread still talks to a closed port.
 */
package app.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RuntimeEnvironment;

import app.carmodel.AppPrefs;
import app.core.AppStateReset;
import app.debug.settings.DebugSettingsFragment;
import app.download.AppStorage;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.legal.LegalWebViewFragment;
import de.garvatia.stub.StubServer;

import java.time.Duration;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LegalTest {

    private StubServer server;
    private GTKApp app;

    @Before
    public void setUp() throws Exception {
        // the car carousel scrolls on every frame: frames advance only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // Port 0 is passed to StubServer.start; the tests read the resulting address back through
        // server.url() and server.pibUrl().
        server = StubServer.start(0);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        AppPrefs prefs = AppPrefs.getInstance();
        // commit() writes synchronously, so the index update that starts on another thread reads
        // these URLs rather than earlier values.
        prefs.edit().putString("pg.intent.filter.url", server.pibUrl())
                .putString("pg.debug.config.url", server.url() + "g2k_develop_mode/develop_mode.json").commit();
        // The legal package comes with the index, as on a real start; the index's configuration is
        // applied after it.
        app.getCarStore().requestPibUpdate(null, false);
        // ConnectTest.waitFor keeps idling the main looper for up to 20 s until the update has
        // stored a non-zero last-update time.
        ConnectTest.waitFor(() -> AppPrefs.getInstance().prefs.getLong("pg.lastpibupdate", 0) != 0);
        // The timestamp is written before the rest of the update is done. The short real sleep
        // gives that work time to finish on its thread, and the idle then runs anything it posted
        // to the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // If the privacy file for the current locale code was not written, setUp fails, and so
        // does every test that needs it.
        assertTrue(new File(AppStorage.MovieFiles.getDirectory(),
                "legal_privacy_" + GTKApp.getLocaleCode() + ".html").exists());
        // The new privacy version asks again on the next start; the menu tests start past that.
        prefs.edit().putBoolean("privacySettingsShown", true).commit();
    }

    @After
    public void tearDown() {
        AppStateReset.reset();
        server.stop();
    }

    @Test
    public void eachLegalPageOpensFromTheMenu() {
        // Rows 0, 1 and 2 open the imprint, the privacy page and the licences, in that order.
        // onBackPressed pops the page, so the menu is on top again before the next row is clicked.
        // The licence file name carries no locale code.
        MCPActivity activity = openLegalTab();
        assertPageOpens(activity, 0, "legal_imprint_html_" + GTKApp.getLocaleCode() + ".html");
        activity.onBackPressed();
        assertPageOpens(activity, 1, "legal_privacy_" + GTKApp.getLocaleCode() + ".html");
        activity.onBackPressed();
        assertPageOpens(activity, 2, "legal_licenses_android_html.html");
    }

    @Test
    public void missingLegalFileLoadsNoPage() {
        // delete() returns false for a file that is absent, so this assertion also proves that
        // setUp created the file.
        assertTrue(new File(AppStorage.MovieFiles.getDirectory(), "legal_licenses_android_html.html").delete());
        MCPActivity activity = openLegalTab();
        RecyclerView menu = activity.findViewById(R.id.legal_menu_list);
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The page still opens with its section set to the licences, but without the file its
        // WebView is never given a URL.
        LegalWebViewFragment page = (LegalWebViewFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(LegalWebViewFragment.LegalSection.LEGAL_NOTICES, page.section);
        assertEquals(null, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void tickingThePrivacyCheckboxSetsConsent() {
        MCPActivity activity = openLegalTab();
        LegalWebViewFragment page = assertPageOpens(activity, 1, "legal_privacy_" + GTKApp.getLocaleCode() + ".html");
        // The page's checkbox calls privacySettings.onCheckBoxClicked(checked).
        LegalJsBridge bridge = (LegalJsBridge) shadowOf(page.webView).getJavascriptInterface("privacySettings");
        assertNotNull(bridge);
        bridge.onCheckBoxClicked(true);
        // Each read uses the opposite of the expected value as its default. An absent key
        // therefore fails the assertion instead of passing by accident.
        assertTrue(AppPrefs.getInstance().prefs.getBoolean("sharing-check", false));
        bridge.onCheckBoxClicked(false);
        assertFalse(AppPrefs.getInstance().prefs.getBoolean("sharing-check", true));
    }

    @Test
    public void firstRunDialogSavesTheCheckboxOnContinue() {
        // This undoes the flag set in setUp, so that MCPActivity shows the first-run privacy
        // dialog again.
        AppPrefs.getInstance().edit().putBoolean("privacySettingsShown", false).commit();
        MCPActivity activity = Robolectric.buildActivity(MCPActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The privacy page lives inside the dialog's layout under R.id.privacy, not in the
        // activity's content area.
        LegalWebViewFragment page = (LegalWebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.privacy);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("legal_privacy_" + GTKApp.getLocaleCode() + ".html"));

        // The shadow WebView runs no JavaScript. The callback of the script evaluated after the
        // click is therefore fed the checkbox answer by hand on the next line.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The WebView answers the checkbox query with the page's state.
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(AppPrefs.getInstance().prefs.getBoolean("sharing-check", false));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsThePageBesideTheMenu() {
        MCPActivity activity = openLegalTab();
        // the side pane's page is committed once the menu is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Without any row clicked, the side pane already holds the imprint page.
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.legal_container_tablet);
        assertTrue(pane instanceof LegalWebViewFragment);
        assertEquals(LegalWebViewFragment.LegalSection.IMPRINT, ((LegalWebViewFragment) pane).section);
        assertTrue(shadowOf(((LegalWebViewFragment) pane).webView).getLastLoadedUrl()
                .endsWith("legal_imprint_html_" + GTKApp.getLocaleCode() + ".html"));
    }

    @Test
    public void developerMenuListsTheIndexesAndPickingOneSetsTheIndexUrl() throws Exception {
        MCPActivity activity = openLegalTab();
        RecyclerView menu = activity.findViewById(R.id.legal_menu_list);
        // The row count before the long press; the Developer row is expected to become row index
        // rows.
        int rows = menu.getAdapter().getItemCount();

        // Holding the version text for more than 4 s adds the Developer row.
        TextView version = activity.findViewById(R.id.legal_version_number);
        // Both events share one down time so that they form a single gesture. The real sleep of
        // just over 4 s covers the hold threshold before the release is sent.
        long down = SystemClock.uptimeMillis();
        version.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(4100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        version.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The new row exists as a child view only after a fresh measure and layout, which
        // getChildAt below depends on.
        layout(menu);
        assertEquals(rows + 1, menu.getAdapter().getItemCount());

        menu.getChildAt(rows).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The loop keeps the last DebugSettingsFragment found among the activity's fragments.
        DebugSettingsFragment debug = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DebugSettingsFragment) {
                debug = (DebugSettingsFragment) f;
            }
        }
        assertNotNull(debug);

        PreferenceScreen picker = debug.findPreference("pib_picker");
        // The picker is filled asynchronously from the server. The loop idles for up to 20 s until
        // it holds at least two entries.
        long end = System.currentTimeMillis() + 20000;
        while (picker.getPreferenceCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Index 1 is expected to be a category holding the server's indexes, with exactly two
        // entries.
        PreferenceCategory group = (PreferenceCategory) picker.getPreference(1);
        assertEquals("Stand-in server", group.getTitle().toString());
        assertEquals(2, group.getPreferenceCount());

        Preference pick = null;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            // A pick is chosen by the suffix of its title, which must end with the server URL
            // followed by p/pib-718 in parentheses.
            if (group.getPreference(i).getTitle().toString().endsWith("(" + server.url() + "p/pib-718)")) {
                pick = group.getPreference(i);
            }
        }
        assertNotNull(pick);
        pick.performClick();
        // Picking an entry writes that index URL into pg.intent.filter.url.
        assertEquals(server.url() + "p/pib-718", AppPrefs.getInstance().prefs.getString("pg.intent.filter.url", null));
        // The app restarts: a relaunch is scheduled and the process ends.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // ShadowProcess records the process kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * setup() drives the activity through create, start and resume. The pager is then switched to
     * the legal section, the looper is idled so the page fragment attaches, and the view is laid
     * out so the menu's rows exist as children.
     */
    private MCPActivity openLegalTab() {
        MCPActivity activity = Robolectric.buildActivity(MCPActivity.class).setup().get();
        activity.viewPager.setCurrentItem(activity.pagerAdapter.getPosition(MCPActivity.Section.LEGAL));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layout(activity.findViewById(R.id.legal_menu_list));
        return activity;
    }

    private LegalWebViewFragment assertPageOpens(MCPActivity activity, int row, String file) {
        RecyclerView menu = activity.findViewById(R.id.legal_menu_list);
        menu.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment top = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(top instanceof LegalWebViewFragment);
        LegalWebViewFragment page = (LegalWebViewFragment) top;
        String url = shadowOf(page.webView).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("file://") && url.endsWith(file));
        return page;
    }

    /**
     * The whole window is measured and laid out at an exact 1080 by 1920. Without this layout pass
     * the RecyclerView has no child rows for getChildAt and performClick.
     */
    private static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
