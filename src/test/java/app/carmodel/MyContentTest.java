/*
 * Drives the My content tab of MCPActivity under Robolectric against a StubServer. Each test first
 * downloads or enqueues the package NAME through the app's ContentPackageManager, with
 * DeviceDownloads completing the queued DownloadManager requests. It then launches the activity,
 * switches the pager to the MyContent section and inspects the first row of the fragment's list.
 * setUp stores the server's index URL and refreshes the package index before each test, and
 * tearDown calls AppStateReset.reset before stopping the server. Card checks read the row at
 * adapter position 0, so they rely on NAME being the only package in the list.
 */
package app.carmodel;

import static app.carmodel.CarSelectionTest.idle;
import static app.carmodel.CarSelectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.Config;

import adapter.connect.CarCardListAdapter;
import adapter.connect.TabletCarListAdapter;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DeviceDownloads;
import app.carmodel.download.DownloadHelper;
import app.core.AppStateReset;
import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.stub.StubServer;

/**
 * The My content tab on MCPActivity, with packages downloaded from the stand-in server
 * (DeviceDownloads does the device's part of DownloadManager).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {
    /**
     * Package id used throughout: the same id forms the DOWNLOAD_INFO_ broadcast action, the
     * unzip-failure extra and the contentId expected after a tap.
     */
    private static final String NAME = "911-2024-en";

    private StubServer server;
    private GTKApp app;
    private ContentPackageManager cpm;
    private DeviceDownloads device;

    @Before
    public void setUp() throws Exception {
        // The server is started before the preferences are written, because the index URL stored
        // below is read from it.
        server = StubServer.start(0);
        // The carousel scrolls a pixel every frame for ever: frames (layout and
        // one scroll step each) come only as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        app = (GTKApp) RuntimeEnvironment.getApplication();
        // commit rather than apply, so the URL and the privacy flag are stored before refreshIndex
        // runs.
        AppPrefs.getInstance().prefs.edit().putString("pg.intent.filter.url", server.pibUrl())
                .putBoolean("privacySettingsShown", true).commit();
        cpm = app.getCarStore();
        device = new DeviceDownloads(app);
        // Loads the package index, so that getPackage(NAME) returns a package in every test.
        CarSelectionTest.refreshIndex(cpm);
    }

    @After
    public void tearDown() {
        AppStateReset.reset();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void downloadedPackageShowsAsCard() throws Exception {
        // The package reaches Completed before the activity exists, so the card must come from the
        // package state read at launch.
        ContentPackage cp = download();
        MyContentFragment fragment = launchMyContent().pagerAdapter.myContentFragment;

        assertEquals(1, fragment.contentList.getAdapter().getItemCount());
        GTKCardView card = card(fragment);
        assertEquals(cp.modelName, card.getCaption());
        assertEquals(GTKCardView.Availability.AVAILABLE, card.getAvailability());
    }

    @Test
    public void progressBroadcastsMoveTheCard() throws Exception {
        // Only the content download is queued and nothing is completed yet, so the card opens in
        // LOADING with 0%.
        ContentPackage cp = cpm.getPackage(NAME);
        cp.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        MyContentFragment fragment = launchMyContent().pagerAdapter.myContentFragment;
        GTKCardView card = card(fragment);
        assertEquals(GTKCardView.Availability.LOADING, card.getAvailability());
        assertEquals("0%", card.loadingHolder.overlayText.getText().toString());
        // the status text names the step in progress, also after the content's progress broadcasts
        waitFor("content progress", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ("DOWNLOAD_INFO_" + NAME).equals(i.getAction())));
        idle();
        assertEquals(app.getString(R.string.downloadingContext), info(card));

        // content zip arrives and is unpacked, the movie download starts: content counts 1 of 4
        device.completeAll();
        // The unzip and the movie enqueue finish off the test thread, so the 25% overlay and the
        // video step are awaited instead of checked after one idle.
        waitFor("content part shown", () -> "25%".equals(card.loadingHolder.overlayText.getText().toString()));
        assertEquals(GTKCardView.Availability.LOADING, card.getAvailability());
        waitFor("video step named", () -> app.getString(R.string.downloadingVideo).equals(info(card)));

        // the movie download is enqueued once the unzip is done: complete it whenever it is there
        waitFor("card finished", () -> {
            try {
                device.completeAll();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return card.getAvailability() == GTKCardView.Availability.AVAILABLE;
        });
        assertEquals("100%", card.loadingHolder.overlayText.getText().toString());
    }

    @Test
    public void swipeDeletesFilesAndCard() throws Exception {
        ContentPackage cp = download();
        // pathContent is the directory that download() filled; it is kept to check that the
        // directory disappears.
        File dir = new File(cp.pathContent);
        assertTrue(dir.exists());
        MyContentFragment fragment = launchMyContent().pagerAdapter.myContentFragment;
        RecyclerView list = fragment.contentList;
        CarCardListAdapter.CarCardHolder holder = (CarCardListAdapter.CarCardHolder) list.findViewHolderForAdapterPosition(0);

        // A long click shows the delete layout, the state in which the row is then swiped.
        holder.card.performLongClick();
        assertEquals(android.view.View.VISIBLE, holder.deleteLayout.getVisibility());
        // ItemTouchHelper offers no public way to swipe, so the test calls the fragment's callback
        // directly, as a left swipe would.
        swipeCallback(list).onSwiped(holder, ItemTouchHelper.LEFT);
        idle();

        assertEquals(0, list.getAdapter().getItemCount());
        // The deletion ends asynchronously. The wait passes only when neither the directory nor
        // its sibling with .delete appended exists. The package then returns to Available.
        waitFor("files deleted", () -> !dir.exists() && !new File(dir.getPath() + ".delete").exists());
        assertEquals(ContentPackage.DownloadState.PGDownloadStateAvailable, cp.getState());
    }

    @Test
    public void tapOpensThePackageOnHome() throws Exception {
        download();
        MCPActivity activity = launchMyContent();
        MyContentFragment fragment = activity.pagerAdapter.myContentFragment;

        // Clicking the card makes NAME the selected car and moves the pager to Home, as the two
        // checks below expect.
        card(fragment).performClick();
        idle();

        assertEquals(NAME, app.getSelectedCar().contentId);
        assertEquals(MCPActivity.Section.Home.ordinal(), activity.viewPager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletGridShowsCardAndTapOpensThePackage() throws Exception {
        download();
        MCPActivity activity = launchMyContent();
        MyContentFragment fragment = activity.pagerAdapter.myContentFragment;
        assertTrue(fragment.contentList.getAdapter() instanceof TabletCarListAdapter);

        card(fragment).performClick();
        idle();

        assertEquals(NAME, app.getSelectedCar().contentId);
        assertEquals(MCPActivity.Section.Home.ordinal(), activity.viewPager.getCurrentItem());
    }

    // ---- error paths ----

    @Test
    public void unzipFailureBroadcastRemovesTheCard() throws Exception {
        // The download is enqueued but never completed, so the card exists only as an in-progress
        // download; the broadcast below removes it without any zip being fetched.
        cpm.getPackage(NAME).enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        MyContentFragment fragment = launchMyContent().pagerAdapter.myContentFragment;
        assertEquals(1, fragment.contentList.getAdapter().getItemCount());

        // The test sends the unzip-failure broadcast for NAME itself. The fragment must drop the
        // row and show noContentMessage.
        app.sendBroadcast(new Intent("BORADCAST_UNZIP_FAILED").putExtra("UNZIP_FAILED_CONTENT_PACKAGE", NAME));
        idle();

        assertEquals(0, fragment.contentList.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, fragment.rootView.findViewById(com.porsche.de.goodtoknow.R.id.noContentMessage).getVisibility());
    }

    // ---- helpers ----

    /** Downloads the package from the stand-in server until it is complete. */
    private ContentPackage download() throws Exception {
        // Two rounds of completeAll: the first delivers the content zip, whose unzip sets videoId
        // by enqueueing the movie, and the second delivers the movie. Completing before videoId is
        // set would find no movie request, and the wait for Completed would time out.
        ContentPackage cp = cpm.getPackage(NAME);
        cp.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
        device.completeAll();
        waitFor("movie download enqueued", () -> cp.videoId != null);
        device.completeAll();
        waitFor("completed", () -> cp.getState() == ContentPackage.DownloadState.PGDownloadStateCompleted);
        assertFalse(cp.isInProgress());
        return cp;
    }

    private MCPActivity launchMyContent() throws InterruptedException {
        // setup() takes the activity to its resumed, visible state; the pager then switches to
        // MyContent and idles so the fragment can build its list.
        MCPActivity activity = Robolectric.buildActivity(MCPActivity.class).setup().get();
        activity.viewPager.setCurrentItem(MCPActivity.Section.MyContent.ordinal());
        idle();
        assertNotNull(activity.pagerAdapter.myContentFragment.contentList);
        return activity;
    }

    private static GTKCardView card(MyContentFragment fragment) {
        // Reads only position 0 and returns the card view inside that row. It fails with "card
        // row" when the list has laid out no row there.
        RecyclerView.ViewHolder holder = fragment.contentList.findViewHolderForAdapterPosition(0);
        assertNotNull("card row", holder);
        return holder.itemView.findViewById(com.porsche.de.goodtoknow.R.id.card);
    }

    private static String info(GTKCardView card) {
        return card.generalHolder.additionalInfo.getText().toString();
    }

    /** The swipe callback MyContentFragment attached to its list. */
    public static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // Assumes the ItemTouchHelper is the list's first item decoration. The callback sits in
        // the private field mCallback, which is read by reflection, so this depends on that field
        // name in the AndroidX class.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(helper);
    }
}
