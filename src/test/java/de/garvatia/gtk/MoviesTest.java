package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import adapter.connect.MovieListAdapter;
import app.carmodel.AppPrefs;
import app.core.AppStateReset;
import app.download.AppStorage;
import app.download.model2.VideoCluster;
import app.util.FileUtil;

import com.porsche.de.goodtoknow.R;

import de.garvatia.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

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
    private static final String NAME = "911-2024-en";

    private StubServer server;

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            FileUtil.copy(in, out);
            return out.toByteArray();
        }
    }

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0);
        GTKApp app = (GTKApp) RuntimeEnvironment.getApplication();
        File dir = AppStorage.instance.getSubDir(NAME);
        File zip = new File(dir, NAME + ".zip");
        Files.write(zip.toPath(), fetch(server.url() + "packages/" + NAME + ".zip"));
        FileUtil.unzip(zip, dir, false, true);
        zip.delete();
        AppPrefs.getInstance().prefs.edit()
                .putString("pg.intent.filter.url", server.pibUrl())
                .putString("pg.dlinfo.allmodels", new String(fetch(server.pibUrl()), "UTF-8"))
                .putString("pg.dl." + NAME, "6")
                .putString("pg.dlinfo." + NAME, "{\"androidPathContent\":\"" + dir + "\",\"androidPathVideo\":\"" + dir + "\"}")
                .commit();
        app.getCarStore().initPackages(false);
        app.selectCar(NAME);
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
