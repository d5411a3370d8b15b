/*
 * Custom playback controls for one segment of a media stream, the span from offset to offset +
 * duration, drawn as an overlay that adds itself to, and removes itself from, an anchor ViewGroup.
 * The expected order is construction, then setAnchorView to inflate and wire the views, then
 * setMediaPlayer; show needs a player whenever its timeout is nonzero. Positions reported by
 * PlayerControl are clamped to the segment and shown relative to offset, on a 0–1000 seek bar.
 * MessageHandler drives both the auto-hide and a progress refresh that repeats while the controls
 * are shown and the video plays. Two extra panels open a details screen or start a new player for
 * the next clip, and both log tracking events.
 */
package app.video.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.carmodel.download.MovieClip;
import app.core.App;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import app.util.FileUtil;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoController extends FrameLayout {
    /**
     * Auto-hide delay in milliseconds used by most show calls.
     */
    private static final int defaultTimeout = 2000;
    /**
     * Message codes handled by MessageHandler: FADE_OUT hides the controls, SHOW_PROGRESS
     * refreshes the bar and reschedules itself.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    public Handler handler = new MessageHandler(this);
    public PlayerControl mediaPlayer;
    public String title;
    public String packageId;
    public String filePath;
    public String videoFile;
    /**
     * When mode equals 1337, initViews leaves the top text as inflated instead of setting it to
     * the title.
     */
    public int mode;
    public Formatter formatter;
    public StringBuilder formatBuilder;
    public boolean isDragging;
    public ImageButton pauseButton;
    public ImageButton fullscreenButton;
    public ProgressBar progressBar;
    public ImageButton previousButton;
    public ImageButton nextButton;
    public ImageButton rewindButton;
    public ImageButton forwardButton;
    public TextView detailsText;
    public TextView nextClipText;
    public TextView timeCurrent;
    public TextView timeTotal;
    public boolean isShowing;
    public LinearLayout topTextLayout;
    public LinearLayout detailsLayout;
    public LinearLayout nextClipLayout;
    public LinearLayout resumeLayout;
    public View controllerView;
    public ViewGroup anchorView;
    public View.OnClickListener nextListener;
    public View.OnClickListener previousListener;
    public Context context;
    public TrackingManager tracker;
    public TextView topText;
    public MovieClip nextClip;
    /**
     * offset and duration are in milliseconds of the player's timeline; the bar, the time labels
     * and the end-of-segment check in doPauseResume all use them.
     */
    public long offset;
    public long duration;
    /**
     * Derived in initViews from the shorter display side and reused by showResumeLayout.
     */
    public int contentWidth;
    public int topMargin;
    public int bottomMargin;
    /**
     * Passed on, plus one, to the player started for the next clip.
     */
    public int threadNumber;
    /** whether the player is in full screen mode */
    public boolean isFullScreen;

    public VideoController(Context context, String packageId, String filePath, int mode, long offset, long duration, 
    		String title, MovieClip nextClip, int threadNumber, String videoFile) {
        super(context);

        this.context = context;
        this.offset = offset;
        this.duration = duration;
        this.title = title;
        this.packageId = packageId;
        this.filePath = filePath;
        this.mode = mode;
        this.nextClip = nextClip;
        this.threadNumber = threadNumber;
        this.videoFile = videoFile;
        tracker = TrackingManager.getInstance();
    }

    /**
     * Holds the controller weakly, so pending delayed messages do not keep a discarded controller
     * reachable.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<VideoController> mView;

        public MessageHandler(VideoController view) {
            mView = new WeakReference<VideoController>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoController view = mView.get();
            // Messages that arrive after the controller is collected, or before a player is set,
            // are dropped.
            if (view == null || view.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    pos = view.updateProgress();
                    // The refresh repeats only while not dragging, shown and playing; show and
                    // onStopTrackingTouch start it again.
                    if (!view.isDragging && view.isShowing && view.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay lands the next refresh on the next 50 ms boundary: position
                        // 1234 gives 1234 % 50 = 34, so it waits 16 ms.
                        sendMessageDelayed(msg, 50 - (pos % 50));
                    }
                    break;
            }
        }
    }

    /**
     * The icon updates return early until the views are inflated, so calling this after
     * setAnchorView gives the right icons at once.
     */
    public void setMediaPlayer(PlayerControl player) {
        mediaPlayer = player;
        updatePausePlayButton();
        updateFullscreenButton();
    }
    
    /**
     * A tap on the background hides the controls only when they are visible and the video is
     * playing; otherwise it shows them and restarts the hide timer.
     */
    public OnClickListener controllerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if(isShowing() && mediaPlayer.isPlaying()) {
					hide();
				}
				else {
					show(defaultTimeout);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Only stores the anchor and builds the views; the controller is added to the anchor later, by
     * show.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    public View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflater.inflate(R.layout.media_controller, this, false);
        initViews(controllerView);
        return controllerView;
    }

    public final void initViews(View v) {
    	if(v != null) {
    		// The root gets the show/hide toggle, so taps anywhere outside the buttons and panels
    		// toggle the controls.
    		v.setOnClickListener(controllerClickListener);
    	}
        topText = (TextView) v.findViewById(R.id.top_text);
        if (topText != null) {
        	if(mode != 1337)
        		topText.setText(title);
        }
        pauseButton = (ImageButton) v.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseListener);
        }

        fullscreenButton = (ImageButton) v.findViewById(R.id.fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenListener);
        }

        progressBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekListener);
            }
            // The bar runs from 0 to 1000 whatever the segment length; updateProgress and
            // onProgressChanged convert between this scale and milliseconds.
            progressBar.setMax(1000);
        }

        timeTotal = (TextView) v.findViewById(R.id.time);
        timeCurrent = (TextView) v.findViewById(R.id.time_current);
        topTextLayout = (LinearLayout) v.findViewById(R.id.top_text_layout);
        resumeLayout = (LinearLayout) v.findViewById(R.id.layout_video_resume);
        
        Activity app = (Activity) context;
        // On a 1080x1920 display the shorter side is 1080, giving contentWidth 981, topMargin 216
        // and bottomMargin 36.
        contentWidth = (int)(Math.min(app.getWindowManager().getDefaultDisplay().getWidth(), app.getWindowManager().getDefaultDisplay().getHeight()) / 1.10);
        topMargin = Math.min(app.getWindowManager().getDefaultDisplay().getWidth(), app.getWindowManager().getDefaultDisplay().getHeight()) / 5;
        bottomMargin = Math.min(app.getWindowManager().getDefaultDisplay().getWidth(), app.getWindowManager().getDefaultDisplay().getHeight()) / 30;
        
        detailsLayout = (LinearLayout) v.findViewById(R.id.layout_video_details);
        if(detailsLayout != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, topMargin, 0, bottomMargin);
			detailsLayout.setLayoutParams(lp);
			detailsLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						VideoPlayerActivity vpa = (VideoPlayerActivity)context;
						Intent intent;
						if(App.isTablet()) {
							intent = new Intent(v.getContext(), ContentAreaActivity.class);
						} else {
							intent = new Intent(v.getContext(), ContentViewActivity.class);
						}
						
						intent.putExtra("CONTENT_TITLE", title);
						intent.putExtra("CONTENT_FILE", filePath);
						vpa.setFullScreen(false);
						vpa.startActivity(intent);
						
						tracker.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Clips, 
								"'\"packageid\":\""+ packageId +"\",\"vidfile\":\""+ videoFile +"\",\"cliptitle\":\""+ title +"\",\"targetpath\":\""+ filePath +"\"'");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			
			// Without a details path the details panel is removed from the layout, and the
			// next-clip panel below takes the larger topMargin in its place.
			if(FileUtil.isEmpty(filePath)) {
				detailsLayout.setVisibility(View.GONE);
			}
		}
        
        nextClipLayout = (LinearLayout) v.findViewById(R.id.layout_next_clip);
        if(nextClipLayout != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			int marginTop = FileUtil.isEmpty(filePath) ? topMargin : bottomMargin;
			lp.setMargins(0, marginTop, 0, 0);
			nextClipLayout.setLayoutParams(lp);
			nextClipLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						VideoPlayerActivity vpa = (VideoPlayerActivity)context;
				        // The current player is finished before a new VideoPlayerActivity is
				        // started for nextClip with the package, an incremented threadNumber and
				        // the current rotation.
				        vpa.finish();
						Intent launcher = new Intent(v.getContext(), VideoPlayerActivity.class);
				        launcher.putExtra("package", packageId);
				        launcher.putExtra("pgMovieClip", nextClip);
				        launcher.putExtra("threadNumber", threadNumber+1);
				        launcher.putExtra("rotation", vpa.getWindowManager().getDefaultDisplay().getRotation());
				        // The opener title and subtitle are added only when the next clip is
				        // flagged as a clip.
				        if(nextClip.isClip) {
					        if(nextClip != null) {
					        	launcher.putExtra("VIDEO_OPENER_TITLE", title);
					        	launcher.putExtra("VIDEO_OPENER_SUBTITLE", nextClip.title);
					        }
				        }
						vpa.setFullScreen(false);
				        vpa.startActivity(launcher);
						tracker.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Clips, 
								"'\"packageid\":\""+ packageId +"\",\"link\":\""+ filePath +"\",\"vidfile\":\""+ videoFile +"\",\"cliptitle\":\""+ title +"\"'");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			// Without a next clip the panel is removed from the layout.
			if(nextClip == null) {
				nextClipLayout.setVisibility(View.GONE);
			}
		}
        
        detailsText = (TextView) v.findViewById(R.id.details_text);
        if (detailsText != null) {
        	detailsText.setText(getResources().getString(R.string.details));
        }
        
        nextClipText = (TextView) v.findViewById(R.id.next_clip_text);
        if (nextClipText != null && nextClip != null) {
        	nextClipText.setText(getResources().getString(R.string.next_clip) + ": " + nextClip.title);
        }

        installPrevNextListeners();

        // formatTime writes through this formatter into formatBuilder, clearing the builder first
        // each time.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Show the controller on screen.
     */
    public void showDefault() {
        show(defaultTimeout);
    }

    /**
     * The controller is added to the anchor only once, guarded by isShowing, but every call
     * refreshes the icons and starts a progress refresh. A timeout of 0 leaves any pending hide in
     * place. Any other value cancels it and, only while playing, schedules a new one, so paused
     * video keeps its controls up.
     */
    public void show(final int timeout) {
        if (!isShowing && anchorView != null) {
            updateProgress();

            if (pauseButton != null) {
                pauseButton.requestFocus();
            }

            updateEnabledState();

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            anchorView.addView(this, params);
            isShowing = true;
        }
        updatePausePlayButton();
        updateFullscreenButton();

        handler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = handler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            if(mediaPlayer.isPlaying())
            	handler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Removing from the anchor also ends the progress loop, since the handler checks isShowing. If
     * removal throws IllegalArgumentException, it is logged and isShowing is still cleared.
     */
    public void hide() {
        if (anchorView == null) {
            return;
        }

        try {
            anchorView.removeView(this);
            handler.removeMessages(SHOW_PROGRESS);
        }
        catch (IllegalArgumentException ex) {
            Log.w("VideoControllerView", "MediaController already removed");
        }
        isShowing = false;
    }

    public void hideResumeLayout() {
        if (resumeLayout == null) {
            return;
        }

        // INVISIBLE keeps the panel's space in the layout, so the other panels do not shift.
        resumeLayout.setVisibility(View.INVISIBLE);
    }
    
    public void showResumeLayout() {
        if (resumeLayout == null) {
            return;
        }

        // When the top text is taller than topMargin, the first visible panel is pushed below it:
        // height 300 with topMargin 216 gives a top margin of 300 + 72 = 372.
        if(topTextLayout != null && topTextLayout.getHeight() > topMargin) {
        	LinearLayout.LayoutParams lp;
        	if(FileUtil.isEmpty(filePath)) {
	        	lp = new LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, topTextLayout.getHeight() + (topMargin/3), 0, 0);
				nextClipLayout.setLayoutParams(lp);
        	} else {
	        	lp = new LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, topTextLayout.getHeight() + (topMargin/3), 0, bottomMargin);
				detailsLayout.setLayoutParams(lp);
        	}
        }

        resumeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Turns milliseconds into a clock string: 65,000 gives "01:05", and 3,725,000 gives 3725 s,
     * shown as "1:02:05" with unpadded hours.
     */
    public final String formatTime(int time) {
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the clamped absolute position, or offset when there is no player or a drag is in
     * progress. With offset 10000, duration 30000 and the player at 25000, the bar is set to 1000
     * * 15000 / 30000 = 500, the current time reads "00:15" and the total "00:30".
     */
    public final int updateProgress() {
        if (mediaPlayer == null || isDragging) {
            return (int)offset;
        }

        int position = mediaPlayer.getCurrentPosition();
        
        if(position < offset)
        	position = (int)offset;
        if(position > (offset + duration))
        	position = (int)(offset + duration);

        if (progressBar != null) {
        	if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * (position-offset) / duration;
                progressBar.setProgress((int) pos);
            }
        }

        if (timeTotal != null) {
        	timeTotal.setText(formatTime((int)duration));
        }

        if (timeCurrent != null) {
        	timeCurrent.setText(formatTime((int)(position-offset)));
        }

        return position;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(defaultTimeout);
        return false;
    }

    /**
     * With no player every key is swallowed. uniqueDown is true only for the first ACTION_DOWN, so
     * repeats and key-up events never toggle twice. Volume keys pass through without showing the
     * controls. Back and Menu hide the controls and are consumed; any other key shows the controls
     * and then goes on to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(defaultTimeout);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePausePlayButton();
                show(defaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePausePlayButton();
                show(defaultTimeout);
            }
            return true;
        }  else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        show(defaultTimeout);
        return super.dispatchKeyEvent(event);
    }

    private View.OnClickListener backButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				((Activity)context).onBackPressed();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
    
    public View.OnClickListener pauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
				doPauseResume();
				show(defaultTimeout);
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }
    };

    /**
     * Requests the opposite orientation to the current one and sets isFullScreen to true for
     * landscape; the following show redraws the button icon from that flag.
     */
    public View.OnClickListener fullscreenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				VideoPlayerActivity vpa = (VideoPlayerActivity)context;
				
				int orientation = getResources().getConfiguration().orientation;
				
				if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
					vpa.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					isFullScreen = false;
				}
				else {
					vpa.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					isFullScreen = true;
				}
				
				vpa.setFullScreen(true);
				show(defaultTimeout);
				
				tracker.trackEvent(EventCategory.Click, UserAction.FullScreen, ScreenType.None, ContentSource.None, 
						"'\"packageid\":\""+ packageId +"\",\"targetpath\":\""+ videoFile +"\"'");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Sets the full screen flag.
     * @param isFullScreen
     */
	public void setFlagFullScreen(Boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}
	
    /**
     * The icon comes from the isFullScreen flag, not from the current orientation.
     */
    public void updateFullscreenButton() {
        if ((controllerView == null) || (fullscreenButton == null) || (mediaPlayer == null)) {
            return;
        }

        if (isFullScreen) {
        	fullscreenButton.setImageResource(R.drawable.vcminimize_focus);
        } else {
        	fullscreenButton.setImageResource(R.drawable.vcmaximize_focus);
        }
        
    }
	
    
    public final void doPauseResume() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
        	// When the video is paused at or past the segment end, it seeks back to offset first,
        	// so play restarts the segment. Converting the long offset through a String throws
        	// NumberFormatException if it is outside int range.
        	if(mediaPlayer.getCurrentPosition() >= (offset + duration))
        		mediaPlayer.seekTo(Integer.valueOf(String.valueOf(offset)));
            mediaPlayer.start();
        }

        updatePausePlayButton();
    }

    public void updatePausePlayButton() {
        if ((controllerView == null) || (pauseButton == null) || (mediaPlayer == null)) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
        	pauseButton.setImageResource(R.drawable.vcpause_focus);
        } else {
        	pauseButton.setImageResource(R.drawable.vcplay_focus);
        }
    }

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout (3,600,000 ms) keeps the controls up during the drag, and
            // removing SHOW_PROGRESS stops the refresh from moving the thumb under the finger.
            show(3600000);

            isDragging = true;

            handler.removeMessages(SHOW_PROGRESS);
            Log.v("VideoControllerView", "onStartTrackingTouch()");
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }

            // Changes made by updateProgress's setProgress come in with fromuser false and must
            // not seek.
            if (!fromuser) {
                return;
            }

            // Maps the bar back into the segment: progress 250 of 1000 with offset 10000 and
            // duration 30000 gives 10000 + 0.25 * 30000 = 17500, and the label shows "00:07".
            long newposition = offset + (long)((Double.valueOf(String.valueOf(progress)) / Double.valueOf(String.valueOf(bar.getMax()))) * duration);
            mediaPlayer.seekTo(Integer.valueOf(String.valueOf(newposition)));
            if (timeCurrent != null)
                timeCurrent.setText(formatTime((int) (newposition-offset)));
        }

        // After the drag, progress and icons are refreshed, the hide timer is armed again and the
        // refresh loop restarts.
        public void onStopTrackingTouch(SeekBar bar) {
            isDragging = false;
            Log.v("VideoControllerView", "onStopTrackingTouch()");
            updateProgress();
            updatePausePlayButton();
            show(defaultTimeout);

            handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Previous and next stay disabled unless a listener is installed; updateEnabledState then
     * disables anything the player cannot do.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(enabled);
        }
        if (previousButton != null) {
            previousButton.setEnabled(enabled && previousListener != null);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        updateEnabledState();
        super.setEnabled(enabled);
    }

    public final void updateEnabledState() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (pauseButton != null && !mediaPlayer.canPause()) {
                pauseButton.setEnabled(false);
            }
            if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
                rewindButton.setEnabled(false);
            }
            if (forwardButton != null && !mediaPlayer.canSeekForward()) {
                forwardButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // leave the buttons as they are
        }
    }

    /**
     * Previous and next buttons are enabled only when a listener is set.
     */
    private void installPrevNextListeners() {
        if (previousButton != null) {
            previousButton.setOnClickListener(previousListener);
            previousButton.setEnabled(previousListener != null);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }
    }

	/**
	 * The player operations the controller needs; positions are in milliseconds of the full media,
	 * not relative to offset.
	 */
	public static interface PlayerControl {
        void    start();
        void    pause();
        int     getCurrentPosition();
        void    seekTo(int pos);
        boolean isPlaying();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
    }
}
