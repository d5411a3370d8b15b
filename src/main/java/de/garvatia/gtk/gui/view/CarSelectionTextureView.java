/*
 * Plays a video from the app's resources on the TextureView's surface, looping, and sizes itself
 * so the video covers the view. setVideoData builds the resource URI, reads the video's width and
 * height, and releases any active player. openVideo then creates a MediaPlayer and prepares it
 * asynchronously, and onPrepared starts looped playback. playerState tracks progress: -1 error, 0
 * idle, 1 preparing, and 3 once started, with 2 set only briefly inside onPrepared. openIfNeeded,
 * ensurePlaying and stopPlayback read this state to decide whether to reopen or release the
 * player.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import app.core.App;

import java.io.IOException;

public class CarSelectionTextureView extends TextureView implements
		MediaPlayer.OnPreparedListener {
	// -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing
	public int playerState = PS_IDLE;

	public Uri videoUri = null;
	public MediaPlayer mediaPlayer = null;
	public Context context = null;
	public int videoWidth;
	public int videoHeight;
	public MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

	static final int PS_IDLE = 0;
	static final int PS_PREPARED = 3;

	/**
	 * States -1, 0 and 1 give false without querying the player; only a player past preparation is
	 * asked whether it is playing.
	 */
	public boolean isPlayerPlaying() {
		if (mediaPlayer == null || playerState == -1 || playerState == PS_IDLE
				|| playerState == 1)
			return false;
		return mediaPlayer.isPlaying();
	}

	/***
	 * This opens and initializes the video rendering code
	 */
	public void openVideo() {
		if (videoUri == null) {
			// not ready for playback just yet, will try again later
			Log.d("CarSelectionTextureView", "mUri is NULL");
			requestLayout();
			invalidate();
			return;
		}

		// Any earlier player is reset and released first, so each call leaves at most one player.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			playerState = PS_IDLE;
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setDataSource(context, videoUri, null);

			// Without an available surface texture the player gets its data source but is not
			// prepared, and playerState is not moved to preparing, so a later openIfNeeded builds
			// it again.
			if (isAvailable()) {
				Surface s = new Surface(getSurfaceTexture());
				mediaPlayer.setSurface(s);
				mediaPlayer.prepareAsync();
				playerState = 1;
			}
		} catch (IOException | IllegalArgumentException ex) {
			Log.w("CarSelectionTextureView", "Unable to open content: "
					+ videoUri, ex);
			// The error state makes isPlayerPlaying return false and lets openIfNeeded try again.
			playerState = -1;
		}
		requestLayout();
		invalidate();
	}

	public void setVideoData(int resId) {
		videoUri = Uri
				.parse("android.resource://"
						+ App.appContext.getPackageName() + "/" + resId);
		// -1 marks the video size as unknown
		videoWidth = -1;
		videoHeight = -1;
		// A failure before the width is parsed leaves both values at -1, and onMeasure then
		// measures like a plain view.
		try {
			if (metadataRetriever != null) {
				metadataRetriever.setDataSource(context, videoUri);
				videoWidth = Integer.parseInt(metadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				videoHeight = Integer
						.parseInt(metadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A player bound to the earlier URI is released so the next open uses the new one.
		if (playerState != PS_IDLE)
			releasePlayer();
	}

	public CarSelectionTextureView(Context context) {
		super(context);
		this.context = context;

	}

	public CarSelectionTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CarSelectionTextureView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public void ensurePlaying() {
		// The check runs later from the view's message queue rather than inside the caller.
		post(new Runnable() {

			@Override
			public void run() {
				try {
					if (!isPlayerPlaying()) {
						Log.d("CarSelectionTextureView",
								"checkPlayingAndCallPrepareAndPlayIfNeeded called - but Player was not prepared already...");
						openIfNeeded();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void stopPlayback() {
		// Idle and error states are left alone; only a preparing or started player is released.
		if (playerState == PS_PREPARED || playerState == 1)
			releasePlayer();
	}

	public void openIfNeeded() {
		// Any state other than started, including preparing, leads to a fresh openVideo that
		// discards the current player.
		if (playerState != PS_PREPARED)
			openVideo();
	}

	public void releasePlayer() {

		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;

			} catch (Throwable e) {
				e.printStackTrace();
				// If stop or release throws, reset is tried instead, and the reference is dropped
				// either way.
				try {
					mediaPlayer.reset();
				} catch (Throwable e2) {
				}
				mediaPlayer = null;
			}
		}
		playerState = PS_IDLE;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (videoWidth == -1) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// scale up so the video fills the view in both directions
			if (videoWidth * height > width * videoHeight) {
				// Example: a 1920x1080 video in a 1000x1000 space gives 1920*1000 > 1000*1080, so
				// width becomes 1920*1000/1080 = 1777 while height stays 1000.
				width = videoWidth * height / videoHeight;
			} else if (videoWidth * height < width * videoHeight) {
				height = videoHeight * width / videoWidth;
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// State 2 lasts only until start returns; afterwards 3 marks a started player, which
		// openIfNeeded leaves alone.
		playerState = 2;
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		playerState = PS_PREPARED;
	}

}
