package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.App;
import app.renvitro.CarAnimationListener;
import app.download.model2.CarSelectionBean;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;

import java.util.HashMap;

/**
 * This class manages the layout of each model or car.<br>
 */
public class CarView extends RelativeLayout {
	/**
	 * Shared by all car views and never cleared, so each bitmap stays in memory for the lifetime
	 * of the process.
	 */
	public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	public int carWidth;
	public int carHeight;
	public RelativeLayout carFrame = null;
	public ImageView carImage = null;
	public ImageView carImageOverlay = null;
	public CarSelectionTextureView videoView = null;
	public CarSelectionBean carSelectionBean = null;
	public TextView caption = null;
	/**
	 * This flag indicates wether the the car is animated to replace the car
	 * video of the model on base of the scroll progress
	 */
	public Boolean animating = false;
	/** Indicates the current fade mode of the thumbnail */
	public Boolean fading = false;
	/** Width-to-height ratio of the car frame */
	public float aspectRatio = App.isTablet() ? 1280f / 1120f : 1.5f;
	public boolean simpleLayout = false;

	public CarView(Context context) {
		super(context);
	}

	public CarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * the car will fade out - then the video will be played
	 */
	public final void fadeOut() {
		fading = true;
		animating = true;
		// Fading out the thumbnail reveals the video view underneath; the video is reopened at
		// start and checked again at the end.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					carImage.setVisibility(View.INVISIBLE);
					// Only hide the overlay if we have a video. If not - keep
					// it
					// visible
					if (carImageOverlay != null) {
						// Without an available video the overlay stays visible so the car is not
						// left blank.
						if (carSelectionBean.isDownloaded(getContext()))
							carImageOverlay.setVisibility(View.INVISIBLE);
					}

					animating = false;
					videoView.ensurePlaying();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				try {
					// Stopping before reopening restarts the video from its beginning each time
					// the thumbnail fades out.
					videoView.stopPlayback();
					videoView.openIfNeeded();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		carImage.startAnimation(animation);

		if (carImageOverlay != null) {
			AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
			animation2.setDuration(1000);
			carImageOverlay.startAnimation(animation2);
		}
	}

	/**
	 * Shows the thumbnail again after a fade out, either with a fade in
	 * animation or immediately
	 */
	public void fadeIn(boolean animated) {
		// Only a view that has faded out is shown again; otherwise the call does nothing.
		if (!fading)
			return;
		if (animating)
			clearAnimations();
		if (animated) {
			// fading is cleared before the animation so refreshFade can fade this view out again
			// while it is still fading in.
			fading = false;
			animating = true;
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new CarAnimationListener(this));
			carImage.startAnimation(animation);
			if (carImageOverlay != null) {
				AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
				animation2.setDuration(1000);
				carImageOverlay.startAnimation(animation2);
			}
		} else {
			showImmediately();
		}
		fading = false;
	}

	/** check if x , y Position is at the car originPosition */
	public boolean isVisibleAt(int posXY, boolean horizontal) {
		if (horizontal) {
			float x = this.getX();
			return (x < posXY) && (x + carWidth > posXY);
		} else {
			float y = this.getY();
			// Vertically the reference point is shifted up by a fifth of the car height, so a car
			// counts as visible a little before it reaches posXY.
			return (y < posXY - carHeight / 5)
					&& (y + carHeight > posXY - carHeight / 5);
		}
	}

	/** clear the animation from the car an its overlay */
	public final void clearAnimations() {
		if (carImageOverlay != null) {
			carImageOverlay.clearAnimation();
		}
		carImage.clearAnimation();
	}

	/**
	 * Show the the thumbnail ( no video ) and play no video
	 */
	public void showImmediately() {
		carImage.setVisibility(View.VISIBLE);
		if (carImageOverlay != null) {
			carImageOverlay.setVisibility(View.VISIBLE);
		}
		videoView.releasePlayer();
		animating = false;
	}

	/** the car will fade out and play the video, unless it is fading out already */
	public void refreshFade() {

		// A fade out already in progress is not restarted; a running fade in is cut short and
		// replaced by a fade out.
		if (!animating && !fading) {
			fadeOut();
		} else if (animating && !fading) {
			clearAnimations();
			fadeOut();
		}

	}

	/**
	 * the car thumbnail fades out while the video fades in and starts playing
	 */
	public void fadeOutThenPlayVideo() {
		// stop the last fade out
		if (animating)
			clearAnimations();

		animating = false;
		// will fade out
		fading = true;

		// The thumbnail is made visible first so the 2.5 second fade starts from a fully shown
		// image.
		carImage.setVisibility(View.VISIBLE);
		// Only hide the overlay if we have a video. If not - keep it visible
		if (carImageOverlay != null && carSelectionBean.isDownloaded(getContext())) {
			carImageOverlay.setVisibility(View.INVISIBLE);
		}

		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(2500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					carImage.setVisibility(View.INVISIBLE);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
		animation2.setDuration(2500);

		carImage.startAnimation(animation);
		// The video fades in while the thumbnail fades out, so the two cross over.
		videoView.startAnimation(animation2);

		videoView.setVisibility(View.VISIBLE);
		videoView.openIfNeeded();

	}

	/**
	 * Set the carSelectionBean-object with the car or model information which
	 * who should be display
	 * 
	 * @param carSelectionBean
	 *            object which handle the car or model info
	 */
	public void setCarSelectionBean(CarSelectionBean carSelectionBean) {
		this.carSelectionBean = carSelectionBean;
		String imageName = this.carSelectionBean.uniqueName;
		// When the inflated layout has no caption, the simple layout is inflated into this view
		// and simple images are used.
		if (caption == null) {
			caption = (TextView) findViewById(R.id.caption);
			if (caption == null) {
				simpleLayout = true;
				imageName = imageName + "_simple";
				RelativeLayout.inflate(getContext(),
						R.layout.carviewsimple_layout, this);
			}

		}
		if (caption != null) {
			if (carSelectionBean.isDownloaded(getContext())) {
				caption.setText(carSelectionBean.name);
			} else {
				caption.setText(carSelectionBean.name + " - "
						+ getContext().getString(R.string.coming_soon));
			}
		}
		if (!App.isTablet() || simpleLayout) {
			if (simpleLayout) {
				carWidth = Math.round(carSelectionBean.position.x);
				// The simple layout always uses a 16:9 frame; example: 640 pixels wide gives 360
				// high.
				carHeight = Math.round(carWidth / (16f / 9f));
			} else {
				carWidth = Math.round(carSelectionBean.position.x
						- 2 * carSelectionBean.margin);
				carHeight = Math.round(carWidth / aspectRatio);
			}
		} else {
			// On tablets the frame height is 35 percent of the available height and the width
			// follows the aspect ratio.
			carHeight = Math.round(0.35f * carSelectionBean.position.y);
			carWidth = Math.round(carHeight * aspectRatio);

		}
		if (carFrame == null) {
			carFrame = (RelativeLayout) findViewById(R.id.carFrame);
		}
		ViewGroup.LayoutParams params = carFrame.getLayoutParams();
		params.height = carHeight;
		params.width = carWidth;

		// The cache key carries the "_simple" suffix, so simple and normal thumbnails of the same
		// car are stored apart.
		Bitmap bitmap = bitmapCache.get(imageName);
		if (bitmap == null) {
			if (simpleLayout) {
				bitmap = ((GTKApp) App.appContext).getCarStore()
						.loadImage(
								"movie_thumb_car_pad_"
										+ carSelectionBean.uniqueName);
			} else {
				bitmap = ((GTKApp) App.appContext).getCarStore()
						.loadImage(
								"movie_thumb_grey_car_pad_"
										+ carSelectionBean.uniqueName);
			}
			bitmapCache.put(imageName, bitmap);
		}

		if (carImage == null) {
			carImage = (ImageView) findViewById(R.id.carImage);
		}
		carImage.setImageBitmap(bitmap);
		// A hardware layer keeps the alpha fades from redrawing the bitmap on every frame.
		carImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		carImage.setVisibility(View.VISIBLE);
		if (carImageOverlay == null) {
			carImageOverlay = (ImageView) findViewById(R.id.carImageOverlay);
		}
		if (carImageOverlay != null) {
			carImageOverlay.setVisibility(View.VISIBLE);
		}
		if (videoView == null) {
			videoView = (CarSelectionTextureView) findViewById(R.id.carVideo);
		}

		videoView.setVisibility(View.VISIBLE);
		// Setting new video data also releases any player of the previous car, so reused views do
		// not keep playing the old video.
		videoView.setVideoData(this.carSelectionBean.sortIndex);

		// Both flags are reset since any fade from the previous bean no longer applies.
		animating = false;
		fading = false;

	}

	public CarSelectionBean getCarSelectionBean() {
		return carSelectionBean;
	}

	@Override
	public String toString() {
		if (caption != null)
			return caption.getText().toString();
		else
			return "no car";
	}

}
