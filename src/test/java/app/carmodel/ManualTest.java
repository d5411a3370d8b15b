/*
 * Robolectric tests that install a sample content package from a local StubServer and then drive
 * the manual's screens: the chapter tree, content pages and their links, chapter feedback, the
 * tips list and interactive pictures with hotspots. Before each test, setUp points the app at the
 * server and installs and selects the package. After each test, tearDown resets app state and
 * stops the server, so every test starts from one installed, selected package. Tests build
 * activities with Robolectric and idle the main looper after fragment transactions. Where loading
 * is not finished by an idle alone, they wait with ContentPackagesTest.waitFor. Helpers read a
 * page's html for its links, open pages and the tips list, find a RecyclerView in a view tree and
 * count tracked feedback rows.
 */
package app.carmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import adapter.connect.NavTreeAdapter;
import adapter.connect.PracticalTipsAdapter;
import app.carmodel.download.ContentPackagesTest;
import app.carmodel.download.MovieClip;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.ipic.IPicSingleFragment;
import app.tracking.TrackingDbHelper;
import app.tracking.TrackingManager;
import app.tracking.TrackingTest;
import app.tracking.UserAction;
import app.util.FileUtil;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentListFragment;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PackageViewActivity;
import de.garvatia.gtk.gui.view.FeedbackView;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;
import de.garvatia.stub.StubServer;

import com.porsche.de.goodtoknow.R;

/**
 * Chapter tree, content pages, chapter feedback, useful tips and interactive pictures on a
 * package installed from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {
    /**
     * Package id used as the storage subdirectory, the zip name on the server, part of the
     * preference keys and the tail of the URLs the page views load.
     */
    private static final String NAME = "718-2024-en";

    private StubServer server;
    private GTKApp app;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        // App code that reads this preference reaches the local server started just above.
        AppPrefs.getInstance().prefs.edit().putString("pg.intent.filter.url", server.pibUrl()).commit();
        installPackage(server, app);
    }

    /**
     * Downloads and unpacks the sample package from the stand-in and selects it, as a finished
     * download leaves it.
     */
    public static void installPackage(StubServer server, GTKApp app) throws IOException {
        // The zip is written into the package's own directory, unpacked in place and then deleted,
        // so only the unpacked content stays there.
        File dir = AppStorage.instance.getSubDir(NAME);
        File zip = new File(dir, NAME + ".zip");
        java.nio.file.Files.write(zip.toPath(), ConnectTest.get(server.url() + "packages/" + NAME + ".zip"));
        FileUtil.unzip(zip, dir, false, true);
        zip.delete();
        // The film is a download of its own that Robolectric's DownloadManager never makes; without
        // it the start (readAllDownloads) deletes the package.
        java.nio.file.Files.write(new File(dir, "movie.mp4").toPath(), new byte[]{0});
        // These preferences describe the download as finished: the server's package list as UTF-8
        // text, a state value for the package, and JSON giving content and video paths. Both paths
        // are the same directory, so the film written above sits where the video path points. They
        // are committed before initPackages, which builds the package list from them.
        AppPrefs.getInstance().prefs.edit()
                .putString("pg.dlinfo.allmodels", new String(ConnectTest.get(server.pibUrl()), "UTF-8"))
                .putString("pg.dl." + NAME, "6")
                .putString("pg.dlinfo." + NAME, "{\"androidPathContent\":\"" + dir + "\",\"androidPathVideo\":\"" + dir + "\"}")
                .commit();
        app.getCarStore().initPackages(false);
        // Selecting the package makes it the one getSelectedCar returns, which links() relies on
        // to find page files.
        app.selectCar(NAME);
    }

    @After
    public void tearDown() {
        // AppPrefs and TrackingManager are reached through static instances that outlive the test
        // instance; the reset runs before the server stops.
        AppStateReset.reset();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void treeOpensPage() {
        // Default qualifiers give the phone layout, where a click in the tree starts
        // ContentViewActivity instead of filling a pane.
        ContentAreaActivity area = Robolectric.buildActivity(ContentAreaActivity.class).setup().get();
        ContentListFragment list = (ContentListFragment) area.getSupportFragmentManager().findFragmentById(R.id.list_frag);
        ExpandableListView tree = list.getView().findViewById(R.id.eclView);
        NavTreeAdapter adapter = (NavTreeAdapter) tree.getExpandableListAdapter();
        // The sample package's tree has two groups, and the first is titled "Overview".
        assertEquals("Overview", adapter.groups.get(0).title);
        assertEquals(2, adapter.groups.size());

        tree.expandGroup(0);
        // Passing a null convertView makes the adapter build a fresh child view with its click
        // listener; group 0, child 1 is the doors page.
        adapter.getChildView(0, 1, false, null, tree).performClick();

        Intent opened = shadowOf(area).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("dm/doors.html", opened.getStringExtra("CONTENT_FILE"));
        assertTrue(adapter.groups.get(0).children.get(1).selected);

        // The captured intent is replayed in a new activity, since Robolectric only records
        // started activities and does not launch them.
        WebView page = openPage(opened).webView;
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(NAME + "/dm/doors.html"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletTreeShowsPageBesideIt() {
        // sw600dp-land selects the two-pane layout, with details_frag beside list_frag, and the
        // extra picks the first page shown there.
        Intent intent = new Intent(app, ContentAreaActivity.class).putExtra("CONTENT_FILE", "dm/welcome.html");
        ContentAreaActivity area = Robolectric.buildActivity(ContentAreaActivity.class, intent).setup().get();
        ShowContentFragment page = (ShowContentFragment) area.getSupportFragmentManager().findFragmentById(R.id.details_frag);
        assertEquals("dm/welcome.html", page.getContentFile());

        ContentListFragment list = (ContentListFragment) area.getSupportFragmentManager().findFragmentById(R.id.list_frag);
        ExpandableListView tree = list.getView().findViewById(R.id.eclView);
        NavTreeAdapter adapter = (NavTreeAdapter) tree.getExpandableListAdapter();
        adapter.getChildView(1, 0, false, null, tree).performClick();
        // Idling commits the fragment replacement the click queued.
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment is looked up again, as the click put a new instance into details_frag.
        page = (ShowContentFragment) area.getSupportFragmentManager().findFragmentById(R.id.details_frag);
        assertEquals("dm/driving.html", page.getContentFile());
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("/dm/driving.html"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletBackClosesTipsShownBesideTheTree() {
        Intent intent = new Intent(app, ContentAreaActivity.class).putExtra("CONTENT_FILE", "dm/welcome.html");
        ContentAreaActivity area = Robolectric.buildActivity(ContentAreaActivity.class, intent).setup().get();
        DidYouKnowFragment tips = new DidYouKnowFragment();
        Bundle args = new Bundle();
        // "dyk" names the tips folder in the package, as the tip URL ending in dyk/tip1.html
        // shows.
        args.putString("DYK", "dyk");
        tips.setArguments(args);
        area.showFragment(tips);
        shadowOf(Looper.getMainLooper()).idle();

        // Back must pop the tips and leave a content page in the details pane, rather than closing
        // the activity.
        area.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(area.getSupportFragmentManager().findFragmentById(R.id.details_frag) instanceof ShowContentFragment);
    }

    @Test
    public void pageLinksOpenAnotherPageAndPlayAClip() throws Exception {
        ShowContentFragment page = openPage(pageIntent("dm/welcome.html"));
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Link order follows the html: index 0 is a page, 1 a video clip and 2 an interactive
        // picture.
        List<String> links = links(page);

        // An html link loads in the same view, with the action bar showing the linked component.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, links.get(0)));
        assertEquals("Operation", page.getNavigation().views.titleView.getText().toString());
        // Once it has loaded, the share button shares the linked page.
        AppPrefs.getInstance().prefs.edit().putString("pg.bookmark.share.url", server.url() + "api/bookmark").commit();
        client.onPageFinished(page.webView, links.get(0));
        page.getNavigation().views.shareButton.performClick();
        // Sharing reaches the server asynchronously, so the test waits until the server has stored
        // one bookmark.
        ContentPackagesTest.waitFor("page shared", () -> server.bookmarks.size() == 1);
        // The stored path is relative to the package, not the file URL the view loaded.
        assertEquals("dm/driving.html", server.bookmarks.values().iterator().next().getAsJsonArray("bookmarksCollection")
                .get(0).getAsJsonObject().getAsJsonArray("bookmarks").get(0).getAsJsonObject().get("path").getAsString());
        // The view loads it; back returns through the page history instead of closing the page. The
        // device's WebView hands its key events to the key listener; Robolectric's has no engine to.
        shadowOf(page.webView).pushEntryToHistory(shadowOf(page.webView).getLastLoadedUrl());
        shadowOf(page.webView).pushEntryToHistory(links.get(0));
        // Reads the key listener that the page set on the WebView from View's internal listener
        // info, since no public getter exists.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page.webView, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(page.webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The listener stepped back in history to the welcome page instead of letting back finish
        // the activity.
        assertTrue(page.webView.getUrl().endsWith("dm/welcome.html"));
        assertFalse(page.getActivity().isFinishing());

        // A video link plays its clip of the package's film.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, links.get(1)));
        Intent played = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        // The clip number comes from the video link; this one plays clip 1.
        assertEquals(1, ((MovieClip) played.getSerializableExtra("pgMovieClip")).number);
    }

    @Test
    public void pictureLinkShowsPictureOverPageAndBackClosesIt() throws Exception {
        ShowContentFragment page = openPage(pageIntent("dm/welcome.html"));
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // The picture fragment replaces the page in the same fragmentLayout container.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, links(page).get(2)));
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = page.getActivity().getSupportFragmentManager();
        IPicSingleFragment picture = (IPicSingleFragment) fragments.findFragmentById(R.id.fragmentLayout);
        // The picture loads off the main thread; after waiting for it, a second idle lets the
        // loaded image lay out.
        ContentPackagesTest.waitFor("picture loaded", () -> picture.loadedImage != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The picture with its hotspots lies over the page, at the page's full height.
        assertEquals(2, picture.loadedImage.points.length);
        assertEquals(page.getView().getHeight(), picture.getView().getHeight());

        // The picture takes the focus from the page view, which would take the back key otherwise.
        assertTrue(picture.getView().hasFocus());
        // Down and up are both sent through the activity, as a real key press arrives, so
        // whichever view holds focus gets them.
        page.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // After back the page fragment is in the container again and the activity stays open.
        assertSame(page, fragments.findFragmentById(R.id.fragmentLayout));
        assertFalse(page.getActivity().isFinishing());
    }

    @Test
    public void feedbackRefusesEmptyOrSymbolCommentAndTracksAValidOne() throws Exception {
        AppPrefs.getInstance().prefs.edit().putBoolean("sharing-check", true).commit();
        ShowContentFragment page = openPage(pageIntent("dm/seats.html"));
        FeedbackView feedback = page.feedbackView;
        // The feedback view appears only after a delay; idling 11 seconds of looper time passes
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, feedback.getVisibility());

        feedback.thumbBad.performClick();
        assertEquals(View.VISIBLE, feedback.moreInfoLayout.getVisibility());
        assertFalse(feedback.sendNegativeButton.isEnabled());

        EditText comment = feedback.otherComment;
        // A comment containing "#" keeps the send button disabled.
        comment.setText("bad #1 page");
        assertFalse(feedback.sendNegativeButton.isEnabled());
        comment.setText("");
        // Clearing the text first shows that the button state follows each change; this text
        // enables sending.
        comment.setText("too short");
        assertTrue(feedback.sendNegativeButton.isEnabled());

        feedback.sendNegativeButton.performClick();
        // Tracked actions are written asynchronously; draining makes the row visible to
        // trackedFeedback.
        TrackingTest.drain();
        assertEquals(1, trackedFeedback());
        // Chapters are keyed as package id, "#", then the page file.
        assertFalse(feedback.isChapterNotRated(NAME + "#dm/seats.html"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tipsListShowsEveryTip() {
        DidYouKnowFragment tips = openTips();
        RecyclerView list = findRecycler(tips.getView());
        PracticalTipsAdapter adapter = (PracticalTipsAdapter) list.getAdapter();
        // The sample package has two tips, so on a tablet they fill one row.
        assertEquals(2, tips.chapters.length);

        // Tablets pair the tips two to a row; each tip is bound once.
        assertEquals(1, adapter.getItemCount());
        // On a tablet view type 0 yields a row holder with left and right cards.
        PracticalTipsAdapter.PracticalRowHolder row = (PracticalTipsAdapter.PracticalRowHolder)
                adapter.createViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        // Each card shows the tip's own page.
        assertTrue(shadowOf(row.left.webView).getLastLoadedUrl().endsWith(NAME + "/dyk/tip1.html"));
        // The right card loads its chapter's url exactly as stored.
        assertEquals(tips.chapters[1].url, shadowOf(row.right.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, row.right.container.getVisibility());
    }

    @Test
    public void tipDetailsButtonOpensItsPage() {
        DidYouKnowFragment tips = openTips();
        RecyclerView list = findRecycler(tips.getView());
        // In the phone layout view type 0 yields a single-tip holder; position 1 is the second
        // tip, whose details target is the seats page.
        PracticalTipsAdapter.TipHolder holder = (PracticalTipsAdapter.TipHolder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, 1);

        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (1, 1) inside the button is sent, and that alone is enough for the
        // button to open the page.
        holder.detailsButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(tips.getActivity()).getNextStartedActivity();
        assertEquals("dm/seats.html", opened.getStringExtra("CONTENT_FILE"));
    }

    @Test
    public void hotspotTapOpensItsTarget() throws Exception {
        Bundle data = new Bundle();
        data.putString("type", "IPIC");
        data.putString("packageid", NAME);
        PackageViewActivity view = Robolectric.buildActivity(PackageViewActivity.class,
                new Intent(app, PackageViewActivity.class).putExtra("data", data)).setup().get();
        Fragment grid = view.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        GridView thumbs = grid.getView().findViewById(R.id.ipicGrid);
        assertEquals(1, thumbs.getAdapter().getCount());

        // Clicking position 0 with a null view opens the only picture as the fragment tagged
        // IPIC_FRAG.
        thumbs.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        IPicSingleFragment picture = (IPicSingleFragment) view.getSupportFragmentManager().findFragmentByTag("IPIC_FRAG");
        assertNotNull(picture);
        ContentPackagesTest.waitFor("picture loaded", () -> picture.loadedImage != null);
        shadowOf(Looper.getMainLooper()).idle();

        // Tap the first hotspot (its target is a page) where the picture shows it.
        ImageView image = (ImageView) picture.ipicView.getChildAt(0);
        Matrix matrix = image.getImageMatrix();
        float[] spot = {picture.loadedImage.points[0].x, picture.loadedImage.points[0].y};
        // Hotspot points are in image pixels; the image matrix maps them to view coordinates,
        // where touches land.
        matrix.mapPoints(spot);
        long now = SystemClock.uptimeMillis();
        picture.ipicView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, spot[0], spot[1], 0));
        picture.ipicView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, spot[0], spot[1], 0));
        // Down and up come 50 ms apart, then the looper idles past the double-tap timeout. A
        // gesture detector that waits for a second tap then reports one single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));

        // The tap opens the hotspot's popup; clicking its content view starts the hotspot's target
        // page.
        assertTrue(picture.ipicView.popup.isShowing());
        assertEquals("Instrument cluster", picture.ipicView.popup.infoText.getText().toString());
        picture.ipicView.popup.contentView.performClick();

        Intent opened = shadowOf(view).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("dm/cockpit_display.html", opened.getStringExtra("CONTENT_FILE"));
    }

    // ---- helpers ----

    /** The links of a page as its view hands them on, a relative one resolved beside the page. */
    private List<String> links(ShowContentFragment page) throws IOException {
        // contentFilePath gives the absolute path of the page file in the package directory.
        String file = app.getSelectedCar().contentFilePath(page.getContentFile());
        String html = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
        List<String> links = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (href.find()) {
            links.add(href.group(1).contains(":") ? href.group(1) : "file://" + file.substring(0, file.lastIndexOf('/') + 1) + href.group(1));
        }
        return links;
    }

    private Intent pageIntent(String file) {
        return new Intent(app, ContentViewActivity.class).putExtra("CONTENT_FILE", file);
    }

    /** The package's useful tips (DYK) in PackageViewActivity. */
    private DidYouKnowFragment openTips() {
        Bundle data = new Bundle();
        data.putString("type", "DYK");
        data.putString("packageid", NAME);
        data.putString("DYK", "dyk");
        PackageViewActivity view = Robolectric.buildActivity(PackageViewActivity.class,
                new Intent(app, PackageViewActivity.class).putExtra("data", data)).setup().get();
        return (DidYouKnowFragment) view.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private ShowContentFragment openPage(Intent intent) {
        // setup() runs create, start and resume, so the page fragment is attached and its WebView
        // has loaded by the time it is returned.
        ActivityController<ContentViewActivity> controller = Robolectric.buildActivity(ContentViewActivity.class, intent).setup();
        return (ShowContentFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, or null if
     * there is none; callers use the result without a null check.
     */
    private static RecyclerView findRecycler(View root) {
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int trackedFeedback() {
        TrackingManager tm = TrackingManager.getInstance();
        // Locks on the helper so opening the database, querying and releasing it do not interleave
        // with tracking writes on the same lock.
        synchronized (tm.dbHelper) {
            tm.openDb();
            // Counts every Feedback row in the table, not just this test's; the action type is
            // passed as the enum's ordinal in text form.
            Cursor c = tm.database.rawQuery("SELECT COUNT(*) FROM utrack WHERE " + TrackingDbHelper.FIELD_ACTION_TYPE + " = ?",
                    new String[]{String.valueOf(UserAction.Feedback.ordinal())});
            c.moveToFirst();
            int count = c.getInt(0);
            c.close();
            tm.releaseDb();
            return count;
        }
    }
}
