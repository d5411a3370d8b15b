package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import adapter.connect.MovieListAdapter;
import app.core.AppStateReset;
import app.download.model2.VideoCluster;

import com.porsche.de.goodtoknow.R;

import de.garvatia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9: the movie list of a downloaded sample package and the streaming player. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // the sample package as a finished download leaves it, selected (ConnectTest's set-up)
        ConnectTest sample = new ConnectTest();
        sample.server = server;
        sample.installSamplePackage();
    }

    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void movieListShowsMainMovieAndClusters() {
        MovieListAreaActivity area = Robolectric.buildActivity(MovieListAreaActivity.class).setup().get();
        MovieListFragment list = (MovieListFragment) area.getSupportFragmentManager().findFragmentById(R.id.movieListFragment);
        MovieListAdapter adapter = list.adapter;

        // group 0 is the main movie, then one group per cluster of the videoClusters component
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Overview", ((VideoCluster) adapter.getGroup(1)).key);
        assertEquals("Driving", ((VideoCluster) adapter.getGroup(2)).items[0].clip.title);
    }

    @Test
    public void streamingPlaysTheGivenUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamingActivity.class)
                .putExtra("VIDEO_STREAMING_URL", server.url() + "movies/marketing_highlights.mp4");
        VideoStreamingActivity streaming = Robolectric.buildActivity(VideoStreamingActivity.class, intent).setup().get();

        VideoView video = streaming.findViewById(R.id.streamingVideoView);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("movies/marketing_highlights.mp4"));
    }
}
