/*
 * Exercises the Connect service screens for phone and sw600dp-land tablet layouts against a local
 * StubServer: service lists with search, service downloads and their content, and the FAQ. setUp
 * starts the server, then installSamplePackage rebuilds the AppPrefs and AppStorage singletons. It
 * also copies the sample package from the server's data folder into the packages directory. It
 * then writes the preferences that a finished download and an index refresh would leave, with PKG
 * selected. Tests start downloads by clicking, call device.completeAll(), and then wait for the
 * outcome. Lists, filters and downloads finish on other threads, so most checks go through
 * waitFor. waitFor pumps the main looper until a condition holds or 20 seconds pass.
 */
package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import adapter.connect.ConnectServiceAdapter;
import adapter.connect.ConnectServiceCardAdapter;
import adapter.connect.FaqAdapter;
import adapter.connect.FaqExpandableAdapter;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DeviceDownloads;
import app.carmodel.download.FaqContent;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.frontpage.swipe.ConnectServicesFragment;
import app.ui.main.ConnectServiceHolder;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

/**
 * Connect service lists with search, service package download and content, and the FAQ,
 * against the stand-in server, with the sample package 911-2024-en installed and selected.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Id of the sample package; it names its data folder, its preference keys and its connect
     * index path.
     */
    static final String PKG = "911-2024-en";

    StubServer server;
    /**
     * Created after the install, on the Robolectric application; tests call completeAll on it
     * after starting a download.
     */
    DeviceDownloads device;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Runs before any activity is built, so the screens find the package installed and
        // selected.
        installSamplePackage(server);
        device = new DeviceDownloads(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppStateReset.reset();
        server.stop();
    }

    // ---- phone ----

    @Test
    public void phoneListShowsSampleServicesFromConnectIndex() {
        ConnectServicesPhoneActivity a = Robolectric.buildActivity(ConnectServicesPhoneActivity.class).setup().get();
        RecyclerView list = a.views.serviceList;
        // Waits for both laid-out child views as well as both adapter items, because rowTitle
        // reads view holders that exist only after layout.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        assertEquals("Remote Services", rowTitle(list, 0));
        assertEquals("Navigation Plus", rowTitle(list, 1));
        // The package's connect index was requested from the server and saved under the package's
        // connect folder.
        assertTrue(server.requests.contains("GET /connect/" + PKG + "/connect.pib"));
        assertTrue(new File(AppStorage.instance.getSubDir(PKG), "connect/connect.pib").exists());
        // With no search text, the FAQ button is shown.
        assertEquals(View.VISIBLE, a.views.faqButton.getVisibility());
    }

    @Test
    public void phoneSearchNarrowsListAlsoWithMisspelledWord() {
        ConnectServicesPhoneActivity a = phoneList();
        RecyclerView list = a.views.serviceList;
        ConnectServiceAdapter adapter = (ConnectServiceAdapter) list.getAdapter();

        // "navi" leaves one row, and the FAQ button is hidden while this search is active.
        a.views.searchField.setText("navi");
        waitFor(() -> adapter.getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Navigation Plus", rowTitle(list, 0));
        assertEquals(View.GONE, a.views.faqButton.getVisibility());

        // Two misspelled words match nothing, so the list is empty and the empty hint shows.
        a.views.searchField.setText("remot servces");
        waitFor(() -> adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, a.views.emptyHint.getVisibility());

        // A single misspelled word still finds Remote Services, and the filter reports that it
        // used fuzzy matching.
        a.views.searchField.setText("servces");
        waitFor(() -> adapter.getItemCount() == 1 && "Remote Services".equals(adapter.services.get(0).getTitle()));
        assertTrue(adapter.filter.isUsedFuzzy());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void phoneServiceDownloadsAndItsTocOpensPage() throws Exception {
        ConnectServicesPhoneActivity a = phoneList();
        RecyclerView list = a.views.serviceList;
        // Item 0 is Remote Services, the order the first phone test checks.
        ConnectService remote = ((ConnectServiceAdapter) list.getAdapter()).services.get(0);
        ConnectServiceHolder row = (ConnectServiceHolder) list.findViewHolderForAdapterPosition(0);

        // On a row not yet downloaded, the first click starts the download, which the progress bar
        // shows.
        row.contentButtonLayout.performClick();
        assertEquals(View.VISIBLE, row.progressBar.getVisibility());
        // Finishes the pending downloads so the service package can be unpacked.
        device.completeAll();
        // Done when the service reports finished and its row has swapped the progress bar for the
        // arrow icon.
        waitFor(() -> remote.isDownloadFinished() && row.arrowIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.progressBar.getVisibility());
        assertTrue(new File(remote.getServiceFolder(), "BAL/toc.json").exists());

        // a downloaded service opens its table of contents
        ((ConnectServiceHolder) list.findViewHolderForAdapterPosition(0)).contentButtonLayout.performClick();
        // The click reopened the phone activity with serviceSelected set; built from this intent,
        // it shows the service detail.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("serviceSelected", false));
        ConnectServicesPhoneActivity detail = Robolectric.buildActivity(ConnectServicesPhoneActivity.class, opened).setup().get();
        idle();
        ListView toc = detail.views.tocList;
        // Two contents entries; item 1 is the climate page used below.
        assertEquals(2, toc.getAdapter().getCount());
        assertEquals("Remote climate control", toc.getAdapter().getItem(1));
        assertEquals(1, videoPages(detail));

        // the videos carousel streams the service's video
        for (Fragment f : carousel(detail).getChildFragmentManager().getFragments()) {
            // Clicks every carousel page; the carousel has a single page, so one streaming intent
            // is expected.
            f.getView().performClick();
        }
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoStreamingActivity.class.getName(), play.getComponent().getClassName());
        // The streaming address is the server base plus the movie path, not the local movie.mp4
        // written at install.
        assertEquals(server.url() + "movies/connect_remote.mp4", play.getStringExtra("VIDEO_STREAMING_URL"));

        // Position 1 is the climate entry; a null view is passed, and only the position matters to
        // the checks below.
        toc.performItemClick(null, 1, 1);
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
        SimpleWebViewActivity web = Robolectric.buildActivity(SimpleWebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.contentWebView);
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL is passed as the message so a failure shows what was loaded.
        assertTrue(url, url.endsWith("/remote-services/BAL/climate.html"));
        // The page is loaded from a file that exists in the unpacked service folder.
        assertTrue(new File(Uri.parse(url).getPath()).exists());
    }

    @Test
    public void phoneFaqSearchFindsQuestionWithItsAnswer() {
        ConnectServicesPhoneActivity a = Robolectric.buildActivity(ConnectServicesPhoneActivity.class).setup().get();
        // Waits until the adapter is set, that is until the service list has loaded, before using
        // the FAQ button.
        waitFor(() -> a.views.serviceList.getAdapter() != null);
        a.views.faqButton.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectFAQPhoneActivity.class.getName(), opened.getComponent().getClassName());

        ConnectFAQPhoneActivity faq = Robolectric.buildActivity(ConnectFAQPhoneActivity.class, opened).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_content_list);
        FaqAdapter adapter = (FaqAdapter) list.getExpandableListAdapter();
        // Five sections, and the first holds two questions before any search.
        assertEquals(5, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));

        ((EditText) faq.findViewById(R.id.faq_search_input)).setText("vehicles");
        // "vehicles" leaves one question in section 0, and hitCounts records one hit for it.
        waitFor(() -> adapter.getChildrenCount(0) == 1 && adapter.hitCounts[0] == 1);
        // Expanding the group creates its question rows: child 0 is the section header and child 1
        // is the first question.
        list.expandGroup(0);
        waitFor(() -> list.getChildCount() > 1);
        // The section header's counter shows the number of hits.
        TextView hits = list.getChildAt(0).findViewById(R.id.section_search_hits);
        assertEquals(View.VISIBLE, hits.getVisibility());
        assertEquals("1", hits.getText().toString());

        View child = list.getChildAt(1);
        assertEquals("Which vehicles are supported?", ((TextView) child.findViewById(R.id.question_label)).getText().toString());
        WebView answer = child.findViewById(R.id.answer_view);
        // The answer HTML reaches the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("All sample models"));
    }

    // ---- tablet ----

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletCardsShowOnFirstVisitAndSearchNarrowsThem() {
        // The sw600dp-land qualifier selects the tablet layout for this test.
        ConnectServicesTabletActivity a = Robolectric.buildActivity(ConnectServicesTabletActivity.class).setup().get();
        waitFor(() -> a.serviceAdapter != null && a.serviceAdapter.getItemCount() == 2);
        ConnectServiceCardAdapter adapter = a.serviceAdapter;
        // On the tablet, Navigation Plus comes first, unlike on the phone list.
        assertEquals("Navigation Plus", adapter.services.get(0).getTitle());
        assertEquals("Remote Services", adapter.services.get(1).getTitle());

        // The misspelled "navigaton" still narrows the list to Navigation Plus.
        a.views.searchField.setText("navigaton");
        waitFor(() -> a.serviceAdapter.getItemCount() == 1);
        assertEquals("Navigation Plus", a.serviceAdapter.services.get(0).getTitle());
        assertEquals(View.VISIBLE, a.views.serviceCards.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletServiceDownloadsOpensItsContentAndDragDeletesIt() throws Exception {
        ConnectServicesTabletActivity a = Robolectric.buildActivity(ConnectServicesTabletActivity.class).setup().get();
        // Both cards must be laid out so that a view holder exists at position 1.
        waitFor(() -> a.serviceAdapter != null && a.views.serviceCards.getChildCount() == 2);
        assertEquals("remote-services", a.serviceAdapter.services.get(1).getName());
        ConnectService remote = a.serviceAdapter.services.get(1);
        ConnectServiceCardAdapter.ServiceViewHolder card = (ConnectServiceCardAdapter.ServiceViewHolder) a.views.serviceCards.findViewHolderForAdapterPosition(1);

        // Tapping a card that is not yet downloaded starts its download.
        card.card.performClick();
        assertTrue(remote.isDownloadStarted());
        device.completeAll();
        waitFor(() -> remote.isDownloadFinished());

        // The card is looked up again by the service's current index instead of assuming position
        // 1; this holder is also used for the drag below.
        ConnectServiceCardAdapter.ServiceViewHolder again = (ConnectServiceCardAdapter.ServiceViewHolder) a.views.serviceCards.findViewHolderForAdapterPosition(a.serviceAdapter.services.indexOf(remote));
        again.card.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        // The intent names the service whose content screen opens.
        assertEquals("remote-services", opened.getStringExtra("service_name"));

        ConnectServiceContentTabletActivity content = Robolectric.buildActivity(ConnectServiceContentTabletActivity.class, opened).setup().get();
        idle();
        assertEquals(2, content.views.tocList.getAdapter().getCount());
        assertEquals(1, videoPages(content));
        // Position 0 is the start page of the service.
        content.views.tocList.performItemClick(null, 0, 0);
        String url = shadowOf(content.views.contentWebView).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/remote-services/BAL/start.html"));

        // dragging the downloaded card onto the delete area removes its package
        again.card.performLongClick();
        // The clip's only item is the service name; the drop area uses it to find the package to
        // delete.
        ClipData clip = new ClipData("ClipDataLabel", new String[]{"text/plain"}, new ClipData.Item(remote.getName()));
        // Only a DROP event is dispatched; no drag-start event is sent first.
        a.views.deleteDropArea.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        idle();
        // The drop removes the service folder and clears the finished state.
        assertFalse(remote.getServiceFolder().exists());
        assertFalse(remote.isDownloadFinished());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletFaqSearchShowsHitCountsAndAnswer() {
        ConnectServicesTabletActivity a = Robolectric.buildActivity(ConnectServicesTabletActivity.class).setup().get();
        // Waits until faq.json exists in the packages directory, so the FAQ screen has content to
        // show.
        waitFor(() -> a.serviceAdapter != null && new File(AppStorage.instance.getPackagesDir(), "faq.json").exists());
        a.views.faqCard.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        ConnectFAQTabletActivity faq = Robolectric.buildActivity(ConnectFAQTabletActivity.class, opened).setup().get();
        // On timeout, the message reports the laid-out rows, the adapter count and the list
        // height.
        waitFor(() -> faq.views.tocList.getChildCount() == 5, () -> "toc rows " + faq.views.tocList.getChildCount()
                + " of " + faq.views.tocList.getAdapter().getCount() + ", height " + faq.views.tocList.getHeight());

        faq.views.searchInput.setText("sample");
        // "sample" leaves one answer in section 0, and that section's hit badge becomes visible.
        waitFor(() -> faq.sectionAdapters[0].answers.length == 1
                && faq.views.tocList.getChildAt(0).findViewById(R.id.section_search_hits).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) faq.views.tocList.getChildAt(0).findViewById(R.id.section_search_hits)).getText().toString());
        // Section 3 has no hit, so its badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, faq.views.tocList.getChildAt(3).findViewById(R.id.section_search_hits).getVisibility());

        // Selecting section 0 shows only its filtered questions in the content list: one group.
        faq.views.tocList.performItemClick(faq.views.tocList.getChildAt(0), 0, 0);
        FaqExpandableAdapter section = (FaqExpandableAdapter) faq.views.contentList.getExpandableListAdapter();
        assertEquals(1, section.getGroupCount());
        assertEquals("Which vehicles are supported?", section.getGroup(0));
        assertTrue(((String) section.getChild(0, 0)).contains("All sample models"));
    }

    // ---- error paths ----

    @Test
    public void brokenServicePackageResetsRowForAnotherTry() throws Exception {
        // The server answers 200 with bytes that are not a zip, so the download succeeds but
        // unpacking fails.
        server.override("/connect/services/remote-services.zip", 200, "not a zip".getBytes(StandardCharsets.UTF_8));
        ConnectServicesPhoneActivity a = phoneList();
        RecyclerView list = a.views.serviceList;
        ConnectService remote = ((ConnectServiceAdapter) list.getAdapter()).services.get(0);
        ConnectServiceHolder row = (ConnectServiceHolder) list.findViewHolderForAdapterPosition(0);

        row.contentButtonLayout.performClick();
        device.completeAll();
        // After the failure the service is neither started nor finished, and its row shows the add
        // icon again for another try.
        waitFor(() -> !remote.isDownloadStarted() && row.progressBar.getVisibility() == View.GONE);
        assertFalse(remote.isDownloadFinished());
        assertEquals(View.VISIBLE, row.addIcon.getVisibility());
    }

    @Test
    public void leavingThePhoneListDuringADownloadLetsGoOfItsReceiver() throws Exception {
        // The controller is kept so the lifecycle can be driven while the download is running.
        ActivityController<ConnectServicesPhoneActivity> screen = Robolectric.buildActivity(ConnectServicesPhoneActivity.class).setup();
        RecyclerView list = screen.get().views.serviceList;
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        ConnectService remote = ((ConnectServiceAdapter) list.getAdapter()).services.get(0);
        ((ConnectServiceHolder) list.findViewHolderForAdapterPosition(0)).contentButtonLayout.performClick();

        // Destroying the screen mid-download must unregister its DOWNLOAD_INFO_<name> receiver.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("DOWNLOAD_INFO_" + remote.getName())));
        // The download still finishes without the screen.
        device.completeAll();
        waitFor(remote::isDownloadFinished);
    }

    @Test
    public void serviceDownloadOfAServiceNoLongerListedIsIgnored() throws Exception {
        ConnectServicesPhoneActivity a = phoneList();
        ((ConnectServiceHolder) a.views.serviceList.findViewHolderForAdapterPosition(0)).contentButtonLayout.performClick();
        ((GTKApp) RuntimeEnvironment.getApplication()).getCarStore().getPackage(PKG).connectServices = new ConnectService[0];
        // The download finishes after the package's service list was emptied, so its result names
        // a service that is no longer listed; the test passes if nothing throws.
        device.completeAll();
        idle();
        // the download's task runs on AsyncTask's serial executor: its result is posted once this one runs
        CountDownLatch done = new CountDownLatch(1);
        // A task on SERIAL_EXECUTOR runs only after those queued before it, so a zero latch means
        // the download task has ended; the last idle then delivers its posted result.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        idle();
    }

    @Test
    public void missingOrInvalidFaqFileGivesNoSections() throws IOException {
        // FaqContent reads its sections from faq.json in the packages directory.
        File file = new File(AppStorage.instance.getPackagesDir(), "faq.json");
        assertNotNull(FaqContent.INSTANCE);
        // With no file, there are no sections.
        assertEquals(0, new FaqContent().titles.length);
        // With invalid JSON, there are also no titles and no answers.
        Files.write(file.toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
        FaqContent invalid = new FaqContent();
        assertEquals(0, invalid.titles.length);
        assertEquals(0, invalid.answers.length);
        // An object with one entry gives one section title.
        Files.write(file.toPath(), "{\"1\":{\"name\":\"General\"}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, new FaqContent().titles.length);
    }

    // ---- helpers ----

    /** The phone service list once both sample rows are laid out. */
    private static ConnectServicesPhoneActivity phoneList() {
        ConnectServicesPhoneActivity a = Robolectric.buildActivity(ConnectServicesPhoneActivity.class).setup().get();
        // Both sample rows must be laid out before view holders can be used.
        waitFor(() -> a.views.serviceList.getAdapter() != null && a.views.serviceList.getChildCount() == 2);
        return a;
    }

    static String rowTitle(RecyclerView list, int position) {
        // Valid only for laid-out positions; otherwise findViewHolderForAdapterPosition returns
        // null and this line throws.
        return ((ConnectServiceHolder) list.findViewHolderForAdapterPosition(position)).serviceName.getText().toString();
    }

    /** Pages of the videos carousel that the service screen shows. */
    static int videoPages(androidx.fragment.app.FragmentActivity activity) {
        // The carousel's ViewPager; its adapter count is the number of video pages.
        androidx.viewpager.widget.ViewPager pager = carousel(activity).getView().findViewById(R.id.swipePager);
        return pager.getAdapter().getCount();
    }

    static ConnectServicesFragment carousel(androidx.fragment.app.FragmentActivity activity) {
        // Returns the first ConnectServicesFragment in the support fragment manager, or fails the
        // test if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectServicesFragment) {
                return (ConnectServicesFragment) f;
            }
        }
        throw new AssertionError("no videos carousel");
    }

    /**
     * The sample package as a finished download leaves it, selected, with the index and its FAQ
     * address in the preferences (as an index refresh leaves them).
     */
    public static void installSamplePackage(StubServer server) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // New singletons on the current application, so no storage or preferences carry over from
        // an earlier test.
        AppPrefs.instance = new AppPrefs(app);
        AppStorage.instance = new AppStorage(app);
        ContentPackageManager.instance = null;
        GTKApp.carCache.clear();

        File dir = new File(AppStorage.instance.getPackagesDir(), PKG);
        // Copies the package tree from the server's data folder into the packages directory.
        copy(new File(server.data, "packages/" + PKG), dir);
        // A one-byte movie file inside the package folder.
        Files.write(new File(dir, "movie.mp4").toPath(), new byte[]{0});

        // Download info whose content and video paths both point at the package folder, e.g.
        // {"androidPathContent":"<dir>","androidPathVideo":"<dir>"}.
        String info = "{\"androidPathContent\":\"" + dir.getAbsolutePath() + "\",\"androidPathVideo\":\"" + dir.getAbsolutePath() + "\"}";
        // Index address, index text fetched from the server right now, FAQ address, last index
        // update set to now, download state, download info and selected car.
        AppPrefs.instance.prefs.edit()
                .putString("pg.intent.filter.url", server.pibUrl())
                .putString("pg.dlinfo.allmodels", new String(get(server.pibUrl()), StandardCharsets.UTF_8))
                .putString("pg.faq.url", server.url() + "faq.json")
                .putLong("pg.lastpibupdate", System.currentTimeMillis())
                .putString("pg.dl." + PKG, "6")
                .putString("pg.dlinfo." + PKG, info)
                .putString("pg.selectedCar", PKG)
                .commit();
    }

    static void copy(File from, File to) throws IOException {
        // Copies recursively; Files.copy without REPLACE_EXISTING throws if a target file already
        // exists.
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    public static byte[] get(String url) throws IOException {
        // Reads the whole response body; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static void idle() {
        // Advances the looper clock by 100 ms, running the tasks and frames due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its frames) until the condition holds; downloads and filters run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Without a state supplier, a timeout only reports "timed out".
        waitFor(condition, () -> "timed out");
    }

    static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> state) {
        // A 20-second wall-clock deadline; each pass idles 100 ms of looper time, then sleeps 50
        // ms of real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without asserting.
                return;
            }
        }
        // One last pass, then an assertion that fails with the state text if the condition still
        // does not hold.
        idle();
        assertTrue(state.get(), condition.getAsBoolean());
    }
}
