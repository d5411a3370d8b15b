/*
 * Exercises the home tab of MCPActivity, a FlipFragment, with the package from
 * installSamplePackage; DealerTest reuses that helper and idleFor. setUp starts a StubServer,
 * installs the package, builds the activity and finds the FlipFragment among the activity's
 * fragments; every test then acts on its views. Tests that open another screen read the intent
 * from the shadow activity instead of launching it. The VIN tests turn the slideshow card to its
 * VinSettingsFragment with flipToBack, and a successful save turns it back. A failed save leaves
 * it on the back.
 */
package app.carmodel;

import static de.garvatia.gtk.ConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.carmodel.download.MovieClip;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.frontpage.swipe.FrontFragment;
import app.frontpage.swipe.ImageSwipeFragment;
import app.frontpage.swipe.StreamingSwipeFragment;
import app.frontpage.swipe.UrlCardFragment;
import app.frontpage.swipe.VinSettingsFragment;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.PackageViewActivity;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;
import de.garvatia.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Home tab: dashboard cards and title line, VIN pictures from the stand-in picture service, the
 * A-Z index search and the marketing cards of the slideshow, with a sample package installed the
 * way a finished download leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Name of the sample package. It keys the package's storage folder, the marketing JSON fetched
     * from the server and the VIN stored per package by getUserFin.
     */
    static final String PKG = "911-2024-en";
    /**
     * A VIN the server's picture service answers. Saving it should leave front.jpeg and
     * front_hires.jpeg in a folder named after it.
     */
    static final String VIN = "SMPZZZ99ZTS392124";

    StubServer server;
    ActivityController<MCPActivity> controller;
    MCPActivity activity;
    FlipFragment home;

    @Before
    public void setUp() throws Exception {
        // the car carousel scrolls on every frame: frames advance only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(0);
        installSamplePackage(server);
        controller = Robolectric.buildActivity(MCPActivity.class).setup();
        activity = controller.get();
        idleFor(1);
        // Scans every fragment of the activity, because the home tab is not looked up by id or
        // tag. If there were several, the last one would win.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FlipFragment) {
                home = (FlipFragment) f;
            }
        }
        assertNotNull("home tab", home);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppStateReset.reset();
        server.stop();
    }

    @Test
    public void dashboardShowsCardsAndTitleLine() {
        // With a package installed the content layout shows and the empty-state layout is hidden.
        assertEquals(View.VISIBLE, home.views.withContentLayout.getVisibility());
        assertEquals(View.GONE, home.views.noContentLayout.getVisibility());
        String line = home.views.wkdText.getText().toString();
        // Checks only that both strings from the package appear in the title line, not its exact
        // wording; the line itself is the failure message.
        assertTrue(line, line.contains("2024") && line.contains("992"));
        assertEquals(View.VISIBLE, home.views.topLeftButton.getVisibility());
        assertEquals(View.VISIBLE, home.views.bottomRightButton.getVisibility());
        // the clips, manual and pictures cards show a caption and a picture
        for (GTKCardView card : new GTKCardView[]{home.views.topLeftButton, home.views.topRightButton, home.views.bottomLeftButton}) {
            assertFalse(card.getCaption().isEmpty());
            assertNotNull(card.backgroundImage.getDrawable());
        }

        // the manual card opens the package's main component
        home.views.topRightButton.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentAreaActivity.class.getName(), opened.getComponent().getClassName());
        // The path extra names the component to open; /c/main is the package's main component.
        assertEquals("/c/main", opened.getStringExtra("path"));
    }

    @Test
    public void picturesCardOpensPictureGrid() {
        home.views.bottomLeftButton.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageViewActivity.class.getName(), opened.getComponent().getClassName());
        // The picture grid is chosen by the type entry inside the data bundle, not by a separate
        // extra.
        assertEquals("IPIC", opened.getBundleExtra("data").getString("type"));
    }

    @Test
    public void marketingCardsAppearInSlideshow() {
        FrontFragment front = home.views.frontFragment;
        boolean stream = false;
        boolean link = false;
        // The flags are ORed across all pages, so the position of each card in the slideshow does
        // not matter.
        for (Fragment f : front.pagerAdapter.fragments) {
            stream |= f instanceof StreamingSwipeFragment;
            link |= f instanceof UrlCardFragment;
        }
        assertTrue("stream card", stream);
        assertTrue("link card", link);
        // Confirms the pager shows this adapter's pages rather than a different adapter.
        assertEquals(front.pagerAdapter.getCount(), front.views.pager.getAdapter().getCount());
    }

    @Test
    public void validVinStoresPicturesFromPictureService() {
        VinSettingsFragment back = flipToBack();
        back.views.vinInput.setText(VIN);
        back.views.saveButton.performClick();

        // the result flips the card back to the slideshow
        waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.fullVideoButton) instanceof FrontFragment);
        // Pictures land in a folder named after the VIN inside the picture directory.
        File pictures = new File(AppStorage.instance.getPictureDir(), VIN);
        assertEquals(VIN, AppPrefs.getInstance().getUserFin(PKG));
        assertTrue(new File(pictures, "front.jpeg").exists());
        assertTrue(new File(pictures, "front_hires.jpeg").exists());
        // The StubServer records each request as its method and path, so the exact line can be
        // matched.
        assertTrue(server.requests.contains("GET /picserv/image-urls-vin-api/v1/" + VIN));
        // The overlay is hidden again once the request has finished.
        assertEquals(View.GONE, back.views.overlay.getVisibility());

        FrontFragment front = home.views.frontFragment;
        boolean picture = false;
        for (Fragment f : front.pagerAdapter.fragments) {
            picture |= f instanceof ImageSwipeFragment;
        }
        assertTrue("picture page", picture);
    }

    @Test
    public void invalidVinShowsMessage() {
        VinSettingsFragment back = flipToBack();
        back.views.vinInput.setText("WP0ZZZ99");
        back.views.saveButton.performClick();
        // No network wait is needed: the short VIN is refused locally, and idle() runs the work
        // posted by the click.
        idle();

        assertEquals(View.VISIBLE, back.views.errorText.getVisibility());
        assertEquals(activity.getString(R.string.pictureServiceVinInvalid), back.views.errorText.getText().toString());
        // No request at all may reach the picture service for a VIN that fails the local check.
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("/picserv/")));
    }

    @Test
    public void vinUnknownToPictureServiceShowsError() {
        VinSettingsFragment back = flipToBack();
        // A well-formed VIN that the picture service does not know, so the failure comes from the
        // server's answer.
        back.views.vinInput.setText("SMPZZZ99ZTS000000");
        back.views.saveButton.performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.techErrorOnPicServiceJsonFetch), ShadowToast.getTextOfLatestToast());
        // A failed lookup stores no VIN for the package.
        assertNull(AppPrefs.getInstance().getUserFin(PKG));
        assertTrue(server.requests.contains("GET /picserv/image-urls-vin-api/v1/SMPZZZ99ZTS000000"));
    }

    @Test
    public void indexSearchFiltersAndOpensHit() {
        EditText input = home.views.indexSearchInput;
        input.setText("seat");
        // The filter runs after typing, so the test waits until exactly one group matches.
        waitFor(() -> home.indexAdapter.getGroupCount() == 1);
        assertEquals(View.VISIBLE, home.views.indexSearchList.getVisibility());
        assertEquals("Seats", home.indexAdapter.groups[0].title);

        // Clicks the first row by position; the item click handler needs no row view.
        home.views.indexSearchList.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        String screen = opened.getComponent().getClassName();
        // Either content screen is accepted; the test pins only the file that is opened.
        assertTrue(screen, screen.equals(ContentViewActivity.class.getName()) || screen.equals(ContentAreaActivity.class.getName()));
        assertEquals("dm/seats.html", opened.getStringExtra("CONTENT_FILE"));
    }

    @Test
    public void indexVideoHitPlaysItsClip() {
        home.views.indexSearchInput.setText("video");
        waitFor(() -> home.indexAdapter.getGroupCount() == 1);

        // Builds the first child row of the first group straight from the adapter and clicks it.
        // This skips expanding the list.
        home.indexAdapter.getChildView(0, 0, true, null, home.views.indexSearchList).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, ((MovieClip) opened.getSerializableExtra("pgMovieClip")).number);
    }

    @Test
    public void indexSearchWithoutHitsShowsEmptyHint() {
        // A query that matches no index entry.
        home.views.indexSearchInput.setText("zzzz");
        waitFor(() -> home.views.emptyListHint.getVisibility() == View.VISIBLE);
        assertEquals(0, home.indexAdapter.getGroupCount());
        // The list becomes INVISIBLE, not GONE, while the hint shows.
        assertEquals(View.INVISIBLE, home.views.indexSearchList.getVisibility());
    }

    /** Taps the slideshow's settings icon and lets the flip animation run. */
    VinSettingsFragment flipToBack() {
        View settings = home.views.frontFragment.views.settingsIcon;
        // Checking visibility first makes a hidden icon fail here, rather than as a timeout in
        // waitFor.
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // The flip swaps the fragment in the card container only after its animation, which
        // waitFor drives by moving the clock.
        waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.fullVideoButton) instanceof VinSettingsFragment);
        Fragment face = home.getChildFragmentManager().findFragmentById(R.id.fullVideoButton);
        assertTrue(String.valueOf(face), face instanceof VinSettingsFragment);
        return (VinSettingsFragment) face;
    }

    /**
     * Puts the sample package where a finished download leaves it (ConnectTest's set-up: the index
     * in the prefs, the unpacked files and a movie file in packages/&lt;name&gt;/, state Completed and
     * the package selected, the app's process-wide singletons made anew), with the marketing JSON in
     * its marketing folder.
     */
    static void installSamplePackage(StubServer server) throws IOException {
        // ConnectTest's install comes first, because it creates the package folder that the
        // marketing files go into.
        ConnectTest.installSamplePackage(server);
        File marketing = new File(AppStorage.instance.getSubDir(PKG), "marketing");
        // mkdirs also creates missing parent folders and does nothing if the folder already
        // exists.
        marketing.mkdirs();
        // The marketing JSON is fetched from the StubServer and stored under the name
        // marketing_clips.pib.
        Files.write(new File(marketing, "marketing_clips.pib").toPath(), ConnectTest.get(server.url() + "marketing/" + PKG + ".json"));
    }

    static void idle() {
        // Runs every main-looper task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the main-looper clock forward and runs tasks that fall due on the way. With the
        // choreographer paused, this is what advances frames and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
