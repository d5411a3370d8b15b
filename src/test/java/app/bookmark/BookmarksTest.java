package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.porsche.de.goodtoknow.R;

import app.bookmark.overview.BookmarkAdapter;
import app.bookmark.overview.BookmarkOverviewFragment;
import app.bookmarks.db.BookmarkViewModel;
import app.carmodel.AppPrefs;
import app.carmodel.ManualTest;
import app.carmodel.ShowContentFragment;
import app.core.App;
import app.carmodel.download.ContentPackagesTest;
import app.core.AppStateReset;
import app.download.AppStorage;
import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.gtk.BookmarksActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.stub.StubServer;

/**
 * Bookmarks on a page, the overview (open, rename, delete, reorder), sharing through the
 * stand-in bookmark server and opening a shared link, on a package installed from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private static final String NAME = "718-2024-en";

    private StubServer server;
    private GTKApp app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        AppPrefs.getInstance().prefs.edit()
                .putString("pg.intent.filter.url", server.pibUrl())
                .putString("pg.bookmark.share.url", server.url() + "api/bookmark")
                .putString("pg.bookmark.load.url", server.url() + "api/bookmark")
                .commit();
        ManualTest.installPackage(server, app);
    }

    @After
    public void tearDown() {
        // Destroyed, so that no screen of this test keeps observing its database.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        AppStateReset.reset();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void pageBookmarkButtonAddsThenRemovesTheBookmark() throws Exception {
        Intent intent = new Intent(app, ContentViewActivity.class).putExtra("CONTENT_FILE", "dm/doors.html");
        ContentViewActivity activity = keep(Robolectric.buildActivity(ContentViewActivity.class, intent).setup()).get();
        ShowContentFragment page = (ShowContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        View button = page.getNavigation().views.bookmarkButton;
        ContentPackagesTest.waitFor("bookmark button bound", () -> button.getVisibility() == View.VISIBLE && button.hasOnClickListeners());

        button.performClick();
        // The button changes once the database's observer has run, after the row is written.
        ContentPackagesTest.waitFor("bookmark stored", () -> rows().size() == 1 && ((ImageView) button).getColorFilter() == null);
        assertTrue(rows().get(0).startsWith("dm/doors.html|"));

        button.performClick();
        ContentPackagesTest.waitFor("bookmark removed", () -> rows().isEmpty() && ((ImageView) button).getColorFilter() != null);
    }

    @Test
    public void overviewListsOpensRenamesDeletesAndReorders() throws Exception {
        BookmarksActivity activity = openOverview();
        BookmarkAdapter adapter = overview(activity).adapter;
        RecyclerView list = activity.findViewById(R.id.bookmark_list);
        assertEquals("Welcome", title(adapter, 0));
        assertEquals("Doors and keys", title(adapter, 1));
        assertEquals("New", ((app.bookmarks.event.TitleEvent) adapter.entries.get(2)).title);
        assertEquals("Seats", title(adapter, 3));

        // A tap outside edit mode opens the page.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("dm/doors.html", opened.getStringExtra("CONTENT_FILE"));

        // Edit mode from the action bar; a tap renames through the dialog.
        activity.getActionBarHelper().views.editButton.performClick();
        idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename)).setText("My doors");
        dialog.findViewById(R.id.positive).performClick();
        ContentPackagesTest.waitFor("rename stored", () -> rows().contains("dm/doors.html|My doors|1|1"));

        // Check a row and delete it.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.check).performClick();
        activity.findViewById(R.id.fab_delete).performClick();
        ContentPackagesTest.waitFor("delete stored", () -> rows().size() == 2);
        ContentPackagesTest.waitFor("list updated", () -> adapter.getItemCount() == 2);

        // Drag the first favourite by its handle below the second.
        drag(list, 0, 1);
        ContentPackagesTest.waitFor("order stored", () -> rows().get(0).startsWith("dm/doors.html|My doors|0|")
                && rows().get(1).startsWith("dm/welcome.html|Welcome|1|"));
    }

    @Test
    public void shareCheckedPostsToServerAndStartsChooserWithItsUrl() throws Exception {
        BookmarksActivity activity = openOverview();
        RecyclerView list = activity.findViewById(R.id.bookmark_list);
        activity.getActionBarHelper().views.editButton.performClick();
        idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        activity.findViewById(R.id.fab_share).performClick();

        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(1, server.bookmarks.size());
        JsonObject stored = server.bookmarks.values().iterator().next();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Doors and keys\n"));
        assertTrue(text, text.endsWith(stored.get("url").getAsString()));
        assertEquals("dm/doors.html", stored.getAsJsonArray("bookmarksCollection").get(0).getAsJsonObject()
                .getAsJsonArray("bookmarks").get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    public void openingSharedLinkSavesItsBookmarks() throws Exception {
        String collection = "{\"id\":\"c1\",\"appLang\":\"" + GTKApp.getLocaleCode() + "\",\"url\":\"x\",\"bookmarksCollection\":[{\"lang\":\""
                + GTKApp.getLocaleCode() + "\",\"bookmarks\":["
                + "{\"title\":\"Seats\",\"packageId\":\"" + NAME + "\",\"path\":\"dm/seats.html\",\"isSetByUser\":false},"
                + "{\"title\":\"Driving\",\"packageId\":\"" + NAME + "\",\"path\":\"dm/driving.html\",\"isSetByUser\":false}]}]}";
        server.bookmarks.put("c1", JsonParser.parseString(collection).getAsJsonObject());
        GTKApp.initialStart = false;
        GTKApp.versionUpgraded = false;
        AppPrefs.getInstance().edit().putLong("pg.lastpibupdate", System.currentTimeMillis()).commit();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/b/c1"));
        ActivityController<LaunchActivity> launch = keep(Robolectric.buildActivity(LaunchActivity.class, link).setup());
        Intent next = waitForStarted(launch.get());
        assertEquals(MCPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.contains("GET /api/bookmark/c1"));

        // Only created: the main screen reads the shared collection in onCreate.
        MCPActivity main = Robolectric.buildActivity(MCPActivity.class, next).create().get();
        ContentPackagesTest.waitFor("shared bookmarks stored", () -> rows().size() == 2);
        assertTrue(rows().contains("dm/seats.html|Seats|0|0"));
        assertEquals(BookmarksActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }

    // ---- error paths ----

    @Test
    public void shareWithoutNetworkShowsErrorAndPostsNothing() throws Exception {
        BookmarksActivity activity = openOverview();
        RecyclerView list = activity.findViewById(R.id.bookmark_list);
        activity.getActionBarHelper().views.editButton.performClick();
        idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.findViewById(R.id.fab_share).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(server.bookmarks.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Two favourites and one other bookmark of the package, then the overview on them. */
    private BookmarksActivity openOverview() throws InterruptedException {
        new BookmarkViewModel(app).saveAll(
                new Bookmark("Welcome", NAME, "dm/welcome.html", true),
                new Bookmark("Doors and keys", NAME, "dm/doors.html", true),
                new Bookmark("Seats", NAME, "dm/seats.html", false));
        ContentPackagesTest.waitFor("bookmarks stored", () -> rows().size() == 3);
        BookmarksActivity activity = keep(Robolectric.buildActivity(BookmarksActivity.class).setup()).get();
        BookmarkAdapter adapter = overview(activity).adapter;
        ContentPackagesTest.waitFor("overview listed", () -> adapter.getItemCount() == 4);
        return activity;
    }

    private <T extends android.app.Activity> ActivityController<T> keep(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    private static BookmarkOverviewFragment overview(BookmarksActivity activity) {
        return (BookmarkOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private static String title(BookmarkAdapter adapter, int position) {
        return ((app.bookmarks.event.BookmarkItemEvent) adapter.entries.get(position)).bookmark.getTitle();
    }

    /** Touches the row's handle, holds it for a long press, moves it onto the target row and lets go. */
    private static void drag(RecyclerView list, int from, int to) {
        idle();
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.handle);
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        float targetY = y + (list.findViewHolderForAdapterPosition(to).itemView.getTop() - row.getTop());
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int step = 1; step <= 10; step++) {
            float at = y + (targetY - y) * step / 10f + (step == 10 ? row.getHeight() / 2f : 0);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, targetY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The package's rows as path|title|order_index|isSetByUser, in their order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        File file = app.getDatabasePath(app.getString(R.string.database_name));
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT path, title, order_index, isSetByUser FROM Bookmark WHERE packageId = ? ORDER BY order_index",
                new String[]{NAME})) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3));
            }
        } catch (android.database.sqlite.SQLiteException noTableYet) {
            // Room creates the table on its first write.
        } finally {
            db.close();
        }
        return rows;
    }

    private Intent waitForStarted() throws InterruptedException {
        Intent[] found = new Intent[1];
        ContentPackagesTest.waitFor("activity started", () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    private static Intent waitForStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        ContentPackagesTest.waitFor("activity started", () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
