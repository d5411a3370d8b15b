/*
 * Plays a downloaded movie, or a trimmed section of one, on a SurfaceView inside an activity that
 * also implements the control interface its VideoController drives. onCreate reads the clip from
 * the intent and builds the MediaPlayer, surfaceCreated attaches the display and prepares it, and
 * onPrepared then sets up the controller, orientation listener, chapter popup and polling
 * PlaybackThread before seeking and starting. The PlaybackThread wakes every 100 ms, pauses at
 * startTime + playLength, and otherwise posts progress and cue-popup updates to the UI thread. The
 * flags playing, prepared and stopped tie that thread to the lifecycle: onPause ends its loop,
 * onStop saves the position and releases the player, and onRestart builds a fresh player for the
 * next prepare.
 */
package de.garvatia.gtk.movieplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import app.core.App;
import app.callback.Callback;
import app.download.model2.ChapterEntry;
import app.carmodel.download.MovieClip;
import app.video.controls.OverlayView;
import app.video.controls.VideoController;
import app.carmodel.receiver.ScreenReceiver;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * VideoPlayerActivity
 * 
 * This activity shows videos.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        VideoController.PlayerControl {

    /**
     * Polls the player while the activity's playing field is true, taking one of two branches per
     * tick. Once the end is reached the paused position stays at or past it, so each later tick
     * takes the end branch again and reposts the same controller calls until playing is cleared or
     * the thread is interrupted.
     */
    public class PlaybackThread extends Thread {

        @Override
        public void run() {
            try {
                // Checked once per tick, so clearing playing ends the loop after the current 100
                // ms sleep rather than at once.
                while (playing) {
                    Thread.sleep(100);
                    // check if playback has reached the end of the given clip
                    if (mediaPlayer.getCurrentPosition() >= startTime + playLength) {
                        mediaPlayer.pause();
                        // Controller views may only be touched on the UI thread, so the
                        // end-of-clip handling is posted there instead of run on this thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // make sure that the controller is shown
                                    controller.updatePausePlayButton();
                                    controller.showDefault();
                                    // For clips with type 1337, the controller is shown at the end
                                    // but the resume layout is not shown.
                                    if (clipType != 1337) {
                                        controller.showResumeLayout();
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    /*
                                     * check if playback has reached a cue
                                     * and update the displayed text and
                                     * visibility of the associated popup
                                     */
                                    controller.updateProgress();
                                    // cue.start is in seconds and each cue stays active for 7
                                    // seconds; a cue starting at 12 is active from 12000 through
                                    // 11999 + 7000 = 18999 ms. When windows overlap, the first
                                    // matching cue in list order wins.
                                    if (cues != null && !cues.isEmpty()) {
                                        ChapterEntry currentCue = null;
                                        int currentPosition = mediaPlayer.getCurrentPosition();
                                        for (ChapterEntry cue : cues) {
                                            if (currentPosition >= cue.start * 1000
                                                    && currentPosition < cue.start * 1000 + 7000) {
                                                currentCue = cue;
                                                break;
                                            }
                                        }
                                        // Outside every cue window the popup is dismissed; inside
                                        // one, text and target are refreshed on every tick but the
                                        // popup is shown only when not already showing, so it is
                                        // not shown a second time.
                                        if (currentCue == null) {
                                            if (popup.isShowing()) {
                                                popup.dismiss();
                                            }
                                        } else {
                                            overlay.setText(currentCue.text);
                                            overlay.setTarget(currentCue.target);
                                            if (!popup.isShowing()) {
                                                // On a 1080 x 1920 screen the shorter side is 1080,
                                                // giving a vertical offset of 216 px.
                                                int shortest = Math.min(screenWidth, screenHeight);
                                                // show the popup at the top, offset by a fifth of the shorter screen side
                                                popup.showAtLocation(views.surface, Gravity.TOP, 0, shortest / 5);
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    // Failures in a UI update are only logged, so one bad tick
                                    // does not stop the polling loop.
                                    Log.v(logTag, "UI Thread: " + t.getMessage());
                                }
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                // Raised from the sleep when onStop, onDestroy or onBackPressed interrupts the
                // thread; the loop ends here regardless of playing.
                Log.v(logTag, "Background Thread: " + e.getMessage());
            } catch (IllegalStateException e) {
                // Raised when the player is used after release; this also ends the loop.
                Log.v(logTag, "Background Thread: " + e.getMessage());
            }

        }
    }

    /**
     * Holds the three views looked up in onCreate so the rest of the class reaches them through
     * one field.
     */
    public class VideoViews {
        public SurfaceView surface;
        public FrameLayout container;
        public FadeInView fadeInView;
    }

    /**
     * Boxed flag written only through setFullScreen; onConfigurationChanged returns control to the
     * sensor only while it is false and resets it to false after each change.
     */
    public Boolean inFullScreen;
    public OrientationEventListener orientationListener;
    /**
     * Two-step arming flags for the orientation listener: holding the device near one orientation
     * sets a flag, and a later turn past a threshold requests the new orientation and clears it.
     */
    public Boolean landscapeLocked = false;
    public Boolean portraitLocked = false;
    /**
     * Loop condition of PlaybackThread, not the media state; isPlaying asks the player instead.
     */
    public boolean playing;
    public Thread playbackThread;
    public OverlayView overlay;
    public PopupWindow popup;
    public List<ChapterEntry> cues;
    /**
     * Read from the intent and only handed on to the VideoController.
     */
    public int threadNumber;
    public String logTag = "de.garvatia.gtk.movieplayer.VideoPlayerActivity";
    public VideoController controller;
    public MediaPlayer mediaPlayer;
    public MovieClip clip;
    public MediaPlayer.OnSeekCompleteListener seekListener;
    public String clipId = "";
    public String clipName = "";
    public int clipType;
    public String packageName = "";
    /**
     * Display rotation passed in the intent; onCreate requests a landscape orientation from it,
     * and the orientation listener resets it to 0 the first time it sees 90 or 270.
     */
    public int rotation;
    public String fileName = "";
    /**
     * startTime and playLength are milliseconds, converted in onCreate from the clip's seconds.
     */
    public long startTime = 0;
    public long playLength = 0;
    public boolean prepared = false;
    /**
     * True from onStop until the next onPrepared, which keeps onResume from restarting the loop
     * against a released player.
     */
    private boolean stopped = false;
    /**
     * While true, every completed seek brings the controller back into view.
     */
    public Boolean seekResume = true;
    public MovieClip clipTarget = null;
    public int videoWidth;
    public int videoHeight;
    /**
     * -1 means nothing saved; onStop stores the position in milliseconds, and onPrepared then
     * seeks there instead of to startTime and skips clampDuration.
     */
    public int savedPosition = -1;
    public int screenWidth;
    public int screenHeight;
    public VideoViews views;
    public MediaPlayer.OnErrorListener errorListener;
    /**
     * True while the fade-in title is visible; the orientation listener ignores every event during
     * that time.
     */
    public boolean openerShowing = false;
    public BroadcastReceiver screenReceiver;

    /**
     * Public constructor
     */
    public VideoPlayerActivity() {
        super();
        // Starts as true so that the first PlaybackThread loops. onPause clears it and onResume or
        // onPrepared sets it again.
        this.playing = true;
        // Fires after each seek, including the initial one in onPrepared, and logs where the
        // player landed.
        this.seekListener = new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.v(logTag, "Seek Complete. Current Position: " + mp.getCurrentPosition());
                if (seekResume) {
                    controller.showDefault();
                }
            }

        };
        // Returning true reports the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener; errors are otherwise dropped silently.
        this.errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        };
        this.inFullScreen = false;
    }

    /**
     * The controller asks these three capability checks; all three always allow the action.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Creates a fresh player, used both at first launch and from onRestart after onStop released
     * the old one. Clips are read from the package directory's movie subfolder under fileName,
     * full movies from movie.mp4 in the package directory. prepare is not called here;
     * surfaceCreated does that once the display exists, and this class is registered as the
     * prepared listener so onPrepared continues the setup. Any failure is only printed, which can
     * leave the player without a data source.
     */
    public final void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnSeekCompleteListener(seekListener);
            mediaPlayer.setOnErrorListener(errorListener);

            File dir = AppStorage.instance.getSubDir(packageName);
            if (clip.isClip) {
                mediaPlayer.setDataSource(this,
                        Uri.parse(dir.getAbsolutePath() + File.separator + "movie" + File.separator + fileName));
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(dir.getAbsolutePath() + File.separator + "movie.mp4"));
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(this);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Called from onPrepared, so each prepare builds a new controller and a new orientation
     * listener from the current clip fields.
     */
    public final void initController() {
        controller = new VideoController(this, packageName, clipName, clipType, startTime, playLength, clipId, clipTarget,
                                          threadNumber, fileName);

        // orientation is in degrees from 0 to 359, or -1 when the device lies flat; -1 satisfies
        // orientation <= 30 in the portrait branch and so arms the landscape switch just as an
        // upright hold does.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {

                    if (openerShowing) {
                      Log.v(logTag, "IGNORE ORIENTATION-CHANGE " + String.valueOf(orientation));
                      return;
                    }

                    Log.v(logTag, "Orientation: " + String.valueOf(orientation));

                    // This local shadows the rotation field, which is reached through
                    // VideoPlayerActivity.this below.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    Log.v(logTag, "Rotation: " + rotation);

                    int currentOrientation = getResources().getConfiguration().orientation;

                    // Only the first event after a launch with rotation 90 or 270 takes this path,
                    // because the field is zeroed at once; that event is handled as landscape
                    // whatever the resources report.
                    if (VideoPlayerActivity.this.rotation == Surface.ROTATION_90
                            || VideoPlayerActivity.this.rotation == Surface.ROTATION_270) {
                        VideoPlayerActivity.this.rotation = 0;
                        currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    }

                    // Example: held upright at 10 degrees arms landscapeLocked; turning to 90
                    // matches 60..239 and requests reverse landscape, while turning to 270 skips
                    // the first test and matches 121..300, requesting landscape. Readings of 120
                    // to 239 also meet the first test, so 180 requests reverse landscape.
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (orientation >= 330 || orientation <= 30) {
                            landscapeLocked = true;
                            portraitLocked = false;
                        }
                        if (landscapeLocked && orientation >= 60 && orientation < 240) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            controller.setFlagFullScreen(true);
                            landscapeLocked = false;
                        } else if (landscapeLocked && orientation <= 300 && orientation > 120) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            controller.setFlagFullScreen(true);
                            landscapeLocked = false;
                        }
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // Nearly every reading from 60 to 300 arms portraitLocked here, so a
                        // reading of 90 arms and triggers in the same call, requesting reverse
                        // landscape; only 330 and above returns to portrait. When the display
                        // rotation is 0 or 180, neither rotation branch runs and the event changes
                        // nothing.
                        if (rotation == Surface.ROTATION_90) {
                            if (orientation <= 300 && orientation > 120 || orientation >= 60 && orientation < 240) {
                                portraitLocked = true;
                                landscapeLocked = false;
                            }
                            if (portraitLocked && orientation >= 330) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                controller.setFlagFullScreen(false);
                                portraitLocked = false;
                            } else if (portraitLocked && orientation <= 120 && orientation > 30) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                controller.setFlagFullScreen(true);
                                portraitLocked = false;
                            }
                        } else if (rotation == Surface.ROTATION_270) {
                            // Unlike the ROTATION_90 branch, landscapeLocked is left unchanged
                            // here. A reading of 270 arms and meets 240..329 in the same call,
                            // requesting landscape; 30 or below requests portrait.
                            if (orientation <= 300 && orientation > 120 || orientation >= 60 && orientation < 240) {
                                portraitLocked = true;
                            }
                            if (portraitLocked && orientation <= 30) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                controller.setFlagFullScreen(false);
                                portraitLocked = false;
                            } else if (portraitLocked && orientation >= 240 && orientation < 330) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                controller.setFlagFullScreen(true);
                                portraitLocked = false;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }

        };

        // Enabled only when the sensor is usable and the system auto-rotate setting reads 1, so
        // with auto-rotate off the orientation follows only the configuration handling.
        if (orientationListener.canDetectOrientation()) {
            if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                orientationListener.enable();
            }
        }

    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Written from the UI thread and read by PlaybackThread as its loop condition.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * These control calls delegate to the player and print any exception, such as
     * IllegalStateException from a released player, instead of passing it to the controller.
     */
    @Override
    public void seekTo(int millis) {
        try {
            mediaPlayer.seekTo(millis);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void pause() {
        try {
            mediaPlayer.pause();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            mediaPlayer.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stops the polling thread and the orientation listener before releasing the player. The
     * receiver is unregistered in its own try so that, if registration never happened, the
     * resulting exception is logged and super.onDestroy still runs.
     */
    @Override
    /**
     * Destroys the activity
     * 
     * @see android.app.Activity#onDestroy()
     */
    public void onDestroy() {
        try {
            Log.v(logTag, "VideoPlayerActivity: destroyed");
            if (playbackThread.isAlive()) {
                playbackThread.interrupt();
            }
            if (orientationListener != null) {
                orientationListener.disable();
            }
            mediaPlayer.release();

            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                Log.d("Exception", e.getLocalizedMessage());
            }

            super.onDestroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Log.v(logTag, "VideoPlayerActivity: back pressed");

            // super.onBackPressed runs first and finishes the activity; the thread, listener and
            // controller are shut down afterwards.
            super.onBackPressed();

            if (playbackThread != null) {
                playbackThread.interrupt();
            }
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (controller != null) {
                controller.hide();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads the clip data from the intent, sets up the views and prepares the media player
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views are found before the surface callback and touch listener are
        // attached, and the PlaybackThread built here is only started later by onPrepared.
        // clip.start and clip.getDuration() are in seconds, so 12.5 and 30 become 12500 and 30000
        // ms.
        try {
            Log.v(logTag, "VideoPlayerActivity: created");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_player);

            views = new VideoViews();
            views.surface = (SurfaceView)findViewById(R.id.videoSurface);
            views.container = (FrameLayout)findViewById(R.id.videoSurfaceContainer);
            views.fadeInView = (FadeInView)findViewById(R.id.fadeInView);
            playbackThread = new PlaybackThread();

            IntentFilter filterON = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filterON.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, filterON);

            Intent intent = getIntent();
            packageName = intent.getStringExtra("package");
            clip = (MovieClip)intent.getSerializableExtra("pgMovieClip");
            startTime = (long)(clip.start * 1000);
            playLength = (long)(clip.getDuration() * 1000);
            clipId = clip.title;
            clipName = clip.target;
            clipType = clip.number;
            cues = clip.chapterEntries;
            // The next clip is passed to the controller only when the player was not opened from
            // content.
            if (!intent.getBooleanExtra("fromContent", false)) {
                clipTarget = clip.nextClip;
            }
            threadNumber = intent.getIntExtra("threadNumber", 0);
            rotation = intent.getIntExtra("rotation", 0);

            // Keeps the text after the last slash, so a/b/c.mp4 gives c.mp4; with no slash
            // lastIndexOf returns -1 and the whole string is kept.
            fileName = clip.file.toString().substring(clip.file.toString().lastIndexOf("/") + 1, clip.file.toString().length());
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            // surfaceCreated, reached through this callback, is what prepares the player, so
            // playback cannot begin before the surface exists.
            views.surface.getHolder().addCallback(this);

            if (rotation == Surface.ROTATION_90) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }

            // Consumes every touch on the fade-in view; a double tap cancels its animations.
            views.fadeInView.setOnTouchListener(new View.OnTouchListener() {
                public GestureDetector detector = new GestureDetector(VideoPlayerActivity.this,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                try {
                                    views.fadeInView.cancelAll();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    return false;
                                }
                                return super.onDoubleTap(e);
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        detector.onTouchEvent(event);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return false;
                    }
                    return true;
                }

            });

            // Builds the player at the end of onCreate so that mediaPlayer exists when
            // surfaceCreated calls setDisplay on it.
            prepareMediaPlayer();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Log.v(logTag, "VideoPlayerActivity: onConfigurationChanged()");

            super.onConfigurationChanged(newConfig);
            // Skipped before the first prepare, because the controller and video size do not exist
            // yet.
            if (prepared) {
                int currentOrientation = getResources().getConfiguration().orientation;

                // Outside full screen the orientation goes back to the sensor and the controller's
                // full-screen flag follows the new orientation.
                if (!inFullScreen) {
                    if (controller != null) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        controller.setFlagFullScreen(currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
                        controller.updateFullscreenButton();
                    }
                }

                resizeSurface(videoWidth, videoHeight);
                // Resetting the flag means the next change enters the branch above again unless
                // something sets it to true first.
                setFullScreen(false);

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    /**
     * Stops the loop of the background playback thread.
     * @see android.app.Activity#onPause()
     */
    public void onPause() {
        // Only clears the loop flag; the thread then ends after its current sleep, and onResume
        // restarts it if needed.
        try {
            Log.v(logTag, "VideoPlayerActivity: paused");
            setPlaying(false);
            super.onPause();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets the time at which playback should commence (based on the video trimming performed)
     * 
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer) Sets the media controllers anchor view and starts video
     *      playback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // prepared gates onConfigurationChanged and onResume; clearing stopped lets onResume
            // restart the loop after a later onPause.
            prepared = true;
            stopped = false;
            if (savedPosition == -1) {
                // Clamping uses the media duration, so it can only happen once the player is
                // prepared, and only on a fresh start.
                clampDuration(startTime, playLength, mp);
            }
            initController();
            controller.setMediaPlayer(this);
            controller.setAnchorView(views.container);
            int currentOrientation = getResources().getConfiguration().orientation;
            controller.setFlagFullScreen(currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
            setPlaying(true);
            // Covers a thread that ended after onStop interrupted it; the not-yet-started thread
            // from onCreate is left for the start below.
            if (playbackThread == null || (Thread.State.TERMINATED.equals(playbackThread.getState()))) {
                playbackThread = new PlaybackThread();
                playbackThread.start();
            }

            if (orientationListener.canDetectOrientation()) {
                if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    orientationListener.enable();
                }
            }

            overlay = new OverlayView(this);
            overlay.setAnchorView(views.container);
            popup = new PopupWindow();
            popup.setContentView(overlay);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // The popup is 80% of the shorter screen side wide, so 1080 gives 864 px.
            int shortest = (int)(Math.min(screenWidth, screenHeight) * 0.8);
            popup.setWidth(shortest);

            Log.v(logTag, "Position before seekTo(): " + mp.getCurrentPosition());
            // seekTo is asynchronous, so the position logged just after it can still show the old
            // value.
            if (savedPosition != -1) {
                mp.seekTo(savedPosition);
            } else {
                mp.seekTo((int)startTime);
            }
            Log.v(logTag, "Position after seekTo(): " + mp.getCurrentPosition());
            // The video size is kept so onConfigurationChanged can resize the surface again later.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            resizeSurface(videoWidth, videoHeight);

            // Both extras are required; playback then waits until the fade-in finishes, when the
            // callback hides the opener, starts the player and hides the controller.
            if (getIntent().hasExtra("VIDEO_OPENER_TITLE") && getIntent().hasExtra("VIDEO_OPENER_SUBTITLE")) {
                openerShowing = true;
                views.fadeInView.setVisibility(View.VISIBLE);
                views.fadeInView.setTitle(getIntent().getStringExtra("VIDEO_OPENER_TITLE"));
                views.fadeInView.setSubTitle(getIntent().getStringExtra("VIDEO_OPENER_SUBTITLE"));
                views.fadeInView.setOnFadeInDoneListener(new Callback() {
                    @Override
                    public void invoke() {
                        try {
                            views.fadeInView.setVisibility(View.GONE);
                            openerShowing = false;
                            start();
                            controller.hide();
                        }
                        // the media player may no longer be usable at this point
                        catch (java.lang.IllegalStateException e) {

                        }
                    }
                });
            } else {
                mp.start();
            }

            // A thread started at the block above is already alive and is skipped; the NEW thread
            // from onCreate is started here.
            if (!(playbackThread.isAlive())) {
                playbackThread.start();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Restarts the media player. Ideally, it starts playing again from where it stopped as <code> onStop() </code> saves the current position.
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        // onStop released the old player, so a new one is built here and prepared again when the
        // surface is created. onStop set both receiver flags to false, so the surface is shown
        // only if a screen-on broadcast arrived since then.
        try {
            Log.v(logTag, "VideoPlayerActivity: restarted");
            super.onRestart();
            prepareMediaPlayer();

            if (ScreenReceiver.screenOn) {
                showSurface();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Logs the resumption and restarts the polling loop that onPause ended, unless onStop ran in
     * between, in which case onPrepared starts it.
     */
    @Override
    public void onResume() {
        try {
            Log.v(logTag, "VideoPlayerActivity: resumed");
            super.onResume();
            // After onStop the player was released, so onPrepared, not this method, restarts the
            // loop.
            if (prepared && !stopped && playbackThread != null) {
                // A loop still in its last sleep goes on; one that has ended is started again.
                setPlaying(true);
                if (!playbackThread.isAlive()) {
                    playbackThread = new PlaybackThread();
                    playbackThread.start();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only logs the start.
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        try {
            Log.v(logTag, "VideoPlayerActivity: started");
            super.onStart();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The position must be read before release, since a released player can no longer report it.
     * Tracking happens only for a full movie whose title matches the selected car's main movie,
     * and vidtime is sent in seconds, so 83500 ms becomes 83.5.
     */
    @Override
    /** Saves the current position of the media player, which can be used to resume playback if the activity is started again.
     * 
     * @see android.app.Activity#onStop()
     */
    public void onStop() {
        try {
            Log.v(logTag, "VideoPlayerActivity: stopped");
            stopped = true;
            if (controller != null) {
                controller.hide();
            }
            if (playbackThread.isAlive()) {
                playbackThread.interrupt();
            }
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (popup != null) {
                popup.dismiss();
            }
            savedPosition = mediaPlayer.getCurrentPosition();

            mediaPlayer.release();

            ScreenReceiver.screenOff = false;
            ScreenReceiver.screenOn = false;
            // only track movies that are not clips
            if (!this.clip.isClip) {
                MovieClip currentClip = ((GTKApp)App.appContext).getSelectedCar().getMainMovieClip();
                if (currentClip != null && clipId.equals(currentClip.title)) {
                    TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.StopClip, ScreenType.None, ContentSource.MainVid,
                            "'\"packageid\":\"" + packageName + "\",\"vidfile\":\"" + fileName + "\",\"vidtime\":\"" + (float) savedPosition * 0.001
                                    + "\"'");
                }
            }
            super.onStop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Any touch reaching the activity brings the controller back; returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            Log.v(logTag, "VideoPlayerActivity: onTouchEvent()");
            if (controller != null) {
                controller.showDefault();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Always refreshes the cached screen size, which is why surfaceCreated calls it with zeros.
     * With real sizes the surface takes the full screen width and a height keeping the video's
     * aspect: a 1280 x 720 video on a 1920 px wide screen gets 1920 * 720 / 1280 = 1080.
     */
    public final void resizeSurface(int width, int height) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams lp = views.surface.getLayoutParams();
            lp.width = screenWidth;
            lp.height = (screenWidth * height) / width;
            views.surface.setLayoutParams(lp);
        }
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(logTag, "SurfaceView: surface changed");
        Log.v(logTag, "Format = " + format + "; width = " + width + "; height = " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(logTag, "SurfaceView: surface created");
        // The display is attached before prepare so the video has a surface once playback begins.
        mediaPlayer.setDisplay(holder);
        try {
            resizeSurface(0, 0);
            // Synchronous prepare; onPrepared follows and does the rest of the setup.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(logTag, "SurfaceView: surface destroyed");
    }

    /**
     * If the user asks for a time span that is longer than the movie, the video length must be set to the actual video length
     */
    public void clampDuration(long start, long duration, MediaPlayer mp) {
        // Example: media 60000 ms long, start 50000 and length 20000 end at 70000, past the media
        // end, so playLength becomes 10000. After clamping, startTime + playLength equals the
        // media duration.
        if (mp.getDuration() < start + duration) {
            playLength = mp.getDuration() - start;
        }
    }

    /**
     * Used to determine if the application is in fullScreen mode
     */
    public void setFullScreen(Boolean fullScreen) {
        // Only stores the flag; onConfigurationChanged reads it and resets it.
        inFullScreen = fullScreen;
    }

    public void hideSurface() {
        // Hides the video surface without touching the player.
        views.surface.setVisibility(View.GONE);
    }

    public void showSurface() {
        views.surface.setVisibility(View.VISIBLE);
    }
}
