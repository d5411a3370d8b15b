/*
 * Robolectric tests that drive the movie list, the clip player and the streaming screen against a
 * local test server that holds an installed sample package. A typical test builds
 * MovieListAreaActivity and uses tapClip, which expands a group and sends a synthetic touch, to
 * get the started intent. It hands that intent to play, which registers the 4 s movie with
 * ShadowMediaPlayer and fires the surface callbacks so playback can begin. play keeps its
 * controller in the player field so tearDown can shut it down before the shared state is reset and
 * the server stopped. editManifest must run before the list activity is built.
 */
package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.connect.MovieListAdapter;
import app.carmodel.download.MovieClip;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.download.model2.VideoCluster;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.movieplayer.VideoPlayerActivity;
import de.garvatia.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The movie list of a downloaded sample package, the video player and the streaming player. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * Started in setUp and stopped last in tearDown; tests build their URLs from server.url() and
     * never from a fixed address.
     */
    private StubServer server;
    /**
     * Controller of the most recent activity built by play; it stays null in tests that start no
     * player, which tearDown checks.
     */
    private ActivityController<VideoPlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // the sample package as a finished download leaves it, selected (ConnectTest's set-up)
        ConnectTest.installSamplePackage(server);
    }

    @After
    public void tearDown() {
        // Only tests that called play have a player; its lifecycle is ended before the shared
        // state is reset and the server goes away.
        if (player != null) {
            player.pause().stop().destroy();
        }
        AppStateReset.reset();
        server.stop();
    }

    @Test
    public void movieListShowsMainMovieAndClusters() {
        MovieListAreaActivity area = Robolectric.buildActivity(MovieListAreaActivity.class).setup().get();
        MovieListFragment list = (MovieListFragment) area.getSupportFragmentManager().findFragmentById(R.id.movieListFragment);
        MovieListAdapter adapter = list.adapter;

        // group 0 is the main movie, then one group per cluster of the videoClusters component
        assertEquals(3, adapter.getGroupCount());
        // Cluster groups return their VideoCluster: group 1's key is checked, and group 2's first
        // item carries the clip titled Driving.
        assertEquals("Overview", ((VideoCluster) adapter.getGroup(1)).key);
        assertEquals("Driving", ((VideoCluster) adapter.getGroup(2)).items[0].clip.title);
    }

    @Test
    public void streamingPlaysTheGivenUrl() {
        // Only the path suffix is compared below, so the check does not depend on the server's
        // address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamingActivity.class)
                .putExtra("VIDEO_STREAMING_URL", server.url() + "movies/marketing_highlights.mp4");
        VideoStreamingActivity streaming = Robolectric.buildActivity(VideoStreamingActivity.class, intent).setup().get();

        VideoView video = streaming.findViewById(R.id.streamingVideoView);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("movies/marketing_highlights.mp4"));
    }

    // ---- video player ----

    @Test
    public void tapOnClipStartsPlayerWithThatClip() {
        MovieListAreaActivity area = Robolectric.buildActivity(MovieListAreaActivity.class).setup().get();
        // Group 1 is the first cluster and child 0 its first clip, the one titled Welcome.
        Intent play = tapClip(area, 1, 0);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(ConnectTest.PKG, play.getStringExtra("package"));
        assertEquals("Welcome", ((MovieClip) play.getSerializableExtra("pgMovieClip")).title);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletTapOnClipCardStartsPlayer() {
        MovieListAreaActivity area = Robolectric.buildActivity(MovieListAreaActivity.class).setup().get();
        ListView rows = ((MovieListTabletFragment) area.getSupportFragmentManager().findFragmentById(R.id.movieListFragment)).movieListView;
        // Idling the main looper lets the RecyclerView lay out its cards before getChildAt is
        // read.
        ConnectTest.idle();
        RecyclerView cards = rows.getChildAt(0).findViewById(R.id.tabletListView);
        View card = cards.getChildAt(0);
        // The tap lands 10 px inside the first card's top-left corner, in the RecyclerView's own
        // coordinates.
        tap(cards, card.getLeft() + 10, card.getTop() + 10);

        Intent play = shadowOf(area).getNextStartedActivity();
        assertEquals("Welcome", ((MovieClip) play.getSerializableExtra("pgMovieClip")).title);
        // A second, empty start shows the tap opened the player exactly once.
        assertNull(shadowOf(area).getNextStartedActivity());
    }

    @Test
    public void pauseButtonPausesAndResumesThePlayer() {
        // Group 2, child 0 is the clip titled Driving.
        VideoPlayerActivity vpa = play(tapClip(Robolectric.buildActivity(MovieListAreaActivity.class).setup().get(), 2, 0));
        assertTrue(vpa.mediaPlayer.isPlaying());
        assertTrue(vpa.getCurrentPosition() >= 2000); // the clip "Driving" starts at 2 s of the movie

        // One button toggles: the first click pauses, the second resumes.
        vpa.controller.pauseButton.performClick();
        assertFalse(vpa.mediaPlayer.isPlaying());
        vpa.controller.pauseButton.performClick();
        assertTrue(vpa.mediaPlayer.isPlaying());
    }

    @Test
    public void clipEndOffersNextClipWhichPlaysNext() throws Exception {
        // a cluster with two clips: the list links each clip to the next one
        editManifest("\"target\": \"/videos/1\"", "\"target\": \"/videos/1\"},{\"title\": \"Driving\", \"target\": \"/videos/2\"");
        VideoPlayerActivity vpa = play(tapClip(Robolectric.buildActivity(MovieListAreaActivity.class).setup().get(), 1, 0));

        // waitFor polls until the player has stopped and the resume layout is visible, the point
        // at which the next-clip offer is checked.
        ConnectTest.waitFor(() -> !vpa.mediaPlayer.isPlaying() && vpa.controller.resumeLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, vpa.controller.nextClipLayout.getVisibility());
        vpa.controller.nextClipLayout.performClick();
        // Choosing the next clip finishes this player and starts a new activity instead of reusing
        // it.
        assertTrue(vpa.isFinishing());
        Intent next = shadowOf(vpa).getNextStartedActivity();
        assertEquals("Driving", ((MovieClip) next.getSerializableExtra("pgMovieClip")).title);

        // The first player is shut down here because play overwrites the player field and tearDown
        // only reaches the last one.
        player.pause().stop().destroy();
        VideoPlayerActivity second = play(next);
        assertTrue(second.mediaPlayer.isPlaying());
        assertTrue(second.getCurrentPosition() >= 2000); // "Driving" starts at 2 s
    }

    @Test
    public void clipWithoutLengthStillShowsItsControls() throws Exception {
        // Gives the clip starting at 2 s a duration of 0; the piece must match the manifest text
        // exactly, newline and six-space indent included.
        editManifest("\"start\": 2,\n      \"duration\": 2", "\"start\": 2,\n      \"duration\": 0");
        VideoPlayerActivity vpa = play(tapClip(Robolectric.buildActivity(MovieListAreaActivity.class).setup().get(), 2, 0));

        // show(0) is called directly; with a zero-length clip the controls must still come up.
        vpa.controller.show(0);
        assertTrue(vpa.controller.isShowing());
    }

    @Test
    public void chapterCueShowsAtItsTime() {
        // Group 0 with child -1 taps the main movie's group row itself rather than a clip.
        VideoPlayerActivity vpa = play(tapClip(Robolectric.buildActivity(MovieListAreaActivity.class).setup().get(), 0, -1));
        // The main movie has two cues; the popup must open with the first one, titled Welcome,
        // once playback reaches it.
        assertEquals(2, vpa.cues.size());
        ConnectTest.waitFor(() -> vpa.popup.isShowing());
        assertEquals("Welcome", vpa.overlay.alertText.getText().toString());

        // Tapping the cue's alert opens its page in ContentViewActivity, named by a path inside
        // the package.
        vpa.overlay.alertLayout.performClick();
        Intent page = shadowOf(vpa).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("dm/welcome.html", page.getStringExtra("CONTENT_FILE"));
    }

    /** Replaces a piece of the installed sample package's manifest. */
    static void editManifest(String piece, String replacement) throws IOException {
        // The manifest sits in the package's AppStorage subdirectory and is read, edited and
        // written back as UTF-8.
        File manifest = new File(AppStorage.instance.getSubDir(ConnectTest.PKG), "manifest.json");
        String json = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // String.replace changes every occurrence, so piece should appear once; if it is absent
        // the file is rewritten unchanged and the test runs on the original data.
        Files.write(manifest.toPath(), json.replace(piece, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** Taps a clip row of the phone list (childPosition -1: the group row itself) and returns the started intent. */
    static Intent tapClip(MovieListAreaActivity area, int group, int child) {
        ExpandableListView list = ((MovieListFragment) area.getSupportFragmentManager().findFragmentById(R.id.movieListFragment)).groupListView;
        View row = list.getChildAt(group);
        // Clip rows exist only after their group expands: clicking the group row expands it, and
        // idling lets the list lay out the children.
        if (child >= 0) {
            list.performItemClick(row, group, 0);
            ConnectTest.idle();
            // getChildAt counts only laid-out rows, so the child's flat position is shifted by the
            // first visible position; group 1, child 0 with group 0 collapsed and nothing scrolled
            // is flat position 2.
            row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)) - list.getFirstVisiblePosition());
        }
        // The tap goes through dispatchTouchEvent rather than performClick, so the row's own touch
        // handling decides what starts.
        tap(row, 10, 10);
        // Null when the tap started no activity.
        return shadowOf(area).getNextStartedActivity();
    }

    static void tap(View view, float x, float y) {
        // DOWN and UP share one timestamp, a press of zero length that stays clear of any
        // long-press timeout.
        long now = SystemClock.uptimeMillis();
        // x and y are relative to the view receiving the events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the player on the intent; the host knows the sample movie (4 s) and creates the display surface. */
    VideoPlayerActivity play(Intent intent) {
        File movie = new File(AppStorage.instance.getSubDir(ConnectTest.PKG), "movie.mp4");
        // ShadowMediaPlayer only prepares registered sources; 4000 is the duration in ms and 0 the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity vpa = player.get();
        SurfaceHolder holder = vpa.views.surface.getHolder();
        // Robolectric creates no real surface, so every registered callback is told directly that
        // the surface exists, letting code waiting on it run.
        for (SurfaceHolder.Callback callback : shadowOf(vpa.views.surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work posted by those callbacks before the test inspects the player.
        ConnectTest.idle();
        return vpa;
    }
}
