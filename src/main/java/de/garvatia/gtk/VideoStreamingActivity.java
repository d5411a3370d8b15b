/*
 * Plays a video from a URL passed in the launching intent, using the layout's VideoView with
 * system media controls. When the intent carries both a title and a subtitle, an overlay is shown
 * first and playback waits until its fade-in finishes; otherwise playback starts at once. The
 * activity closes itself when the video reaches its end, and any error during setup is printed and
 * swallowed.
 */
package de.garvatia.gtk;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.porsche.de.goodtoknow.R;

import app.core.NavigationActivity;
import de.garvatia.gtk.movieplayer.FadeInView;

public class VideoStreamingActivity extends NavigationActivity {

    /**
     * Filled in onCreate after setContentView and null before that, so nothing may touch it
     * earlier.
     */
    public StreamingViews views;

    public static class StreamingViews {
        public VideoView videoView;
        public FadeInView fadeInView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.video_streaming_layout);
            views = new StreamingViews();
            views.videoView = findViewById(R.id.streamingVideoView);
            views.fadeInView = findViewById(R.id.fadeInView);
            // Without this extra nothing is set on the video view, so the screen stays empty and
            // no completion listener is registered.
            String url = getIntent().getStringExtra("VIDEO_STREAMING_URL");
            if (url != null) {
                Uri uri = Uri.parse(url);
                views.videoView.setVideoURI(uri);
                MediaController controller = new MediaController(this);
                views.videoView.setMediaController(controller);

                // Both extras are required; with only one of them the overlay keeps its layout
                // visibility and playback starts immediately.
                if (getIntent().hasExtra("VIDEO_STREAMING_TITLE") && getIntent().hasExtra("VIDEO_STREAMING_SUBTITLE")) {
                    views.fadeInView.setVisibility(View.VISIBLE);
                    views.fadeInView.setTitle(getIntent().getStringExtra("VIDEO_STREAMING_TITLE"));
                    views.fadeInView.setSubTitle(getIntent().getStringExtra("VIDEO_STREAMING_SUBTITLE"));
                    // Playback is started only from this callback, so the video stays paused until
                    // the overlay reports that its fade-in is done.
                    views.fadeInView.setOnFadeInDoneListener(() -> {
                        try {
                            views.videoView.start();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    });
                } else {
                    views.videoView.start();
                }

                views.videoView.setOnCompletionListener(mediaPlayer -> finish());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
