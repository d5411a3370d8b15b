/*
 * Shows a tappable alert panel over the video and, on tap, opens a content screen for a stored
 * target and title, then logs a click event. setAnchorView clears this frame and adds a freshly
 * inflated alert that fills it. setText and setTarget supply the message and destination the panel
 * uses. The context must be an Activity, because initViews casts it to read the display size; a
 * tap only launches anything when it is a VideoPlayerActivity.
 */
package app.video.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.App;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.util.Formatter;
import java.util.Locale;

public class OverlayView extends FrameLayout {
	
	public View contentView;
	/**
	 * target and title are read only when the panel is tapped, and go out as the CONTENT_FILE and
	 * CONTENT_TITLE extras, so they may be set before or after the views are built.
	 */
	public String target;
    public Context context;
    public StringBuilder messageBuilder;
    public LinearLayout alertLayout;
    public TextView alertText;
    public String title;

    public OverlayView(Context context) {
        super(context);
        this.context = context;
    }
    
    /**
     * Inflates without attaching to this frame (attachToRoot false) so that setAnchorView can add
     * it with its own full-size params; initViews then sizes and wires the children.
     */
    public View createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.video_alert, this, false);
        initViews(contentView);
        return contentView;
    }

    /**
     * The panel width is the shorter display side divided by 1.10: a 1080x1920 display gives 1080
     * / 1.10 = 981 px. The params are RelativeLayout ones, so that width applies as intended only
     * inside a RelativeLayout parent.
     */
    public final void initViews(View view) {
    	Activity app = (Activity) context;
		int minSideWidth = Math.min(app.getWindowManager().getDefaultDisplay().getWidth(), app.getWindowManager().getDefaultDisplay().getHeight());

		alertLayout = (LinearLayout)view.findViewById(R.id.layout_video_alert);
		if(alertLayout != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(minSideWidth / 1.10), ViewGroup.LayoutParams.WRAP_CONTENT);
			alertLayout.setLayoutParams(lp);
			alertLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Log.v("VideoControllerView", "Click on video alert linear layout");
						
						// If the context is not a VideoPlayerActivity this cast throws, and the
						// catch below only prints the trace, so the tap does nothing.
						VideoPlayerActivity vpa = (VideoPlayerActivity)context;
						Intent intent;
						// Tablets open ContentAreaActivity and phones ContentViewActivity; both
						// get the same two extras.
						if(App.isTablet()) {
							intent = new Intent(v.getContext(), ContentAreaActivity.class);
						} else {
							intent = new Intent(v.getContext(), ContentViewActivity.class);
						}
						intent.putExtra("CONTENT_TITLE", title);
						intent.putExtra("CONTENT_FILE", target);
						// Full-screen mode is switched off before the content screen starts.
						vpa.setFullScreen(false);
						vpa.startActivity(intent);
						
						// The payload is a hand-built JSON-like string holding the selected car's
						// content id, the player's file name and the target.
						TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.MainVid, 
								"'\"packageid\":\""+ ((GTKApp)App.appContext).getSelectedCar().contentId +"\",\"vidfile\":\""+ ((VideoPlayerActivity)context).getFileName() +"\",\"targetpath\":\""+ target +"\"'");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		alertText = (TextView) view.findViewById(R.id.alert_text);
        messageBuilder = new StringBuilder();
        new Formatter(messageBuilder, Locale.getDefault());
    }
    
	@Override
	public void onFinishInflate() {
		// contentView is null until createView has run, so a view inflated from XML gets no wiring
		// here; after createView the views are wired again.
		if (contentView != null) {
			initViews(contentView);
		}
		super.onFinishInflate();
	}
	
    /**
     * Each call throws away the current children, inflates a new alert and rewires its listeners;
     * the argument does not take part.
     */
    public void setAnchorView(ViewGroup view) {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        removeAllViews();
        View v = createView();
        addView(v, frameParams);
    }
    
    /**
     * Does nothing if the layout has no alert_text view.
     */
    public void setText(String text) {
    	if(alertText != null) {
    		alertText.setText(text);
    	}
    }
    
    public void setTarget(String link) {
    	this.target = link;
    }
}
