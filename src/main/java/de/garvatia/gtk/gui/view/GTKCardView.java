/*
 * A card for one content package that shows a background, caption, duration and extra info in two
 * parallel sets of views: a general holder and a loading overlay. Text setters write the same
 * value into both holders, and getCaption checks that they still match. setDownloadReceiver
 * listens for progress broadcasts named after the package. Each broadcast shifts the overlay by
 * the percentage and updates the labels; at 100 percent it notifies the listener, unregisters the
 * receiver and makes the card available. setAvailability sets the overlay's visibility for three
 * states.
 */
package de.garvatia.gtk.gui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.carmodel.MyContentFragment;
import app.download.model2.ContentItem;

import com.porsche.de.goodtoknow.R;

public class GTKCardView extends CardView {
	//the card holds a general and a loading holder with the same views:
	//duration, caption arrow, caption, overlay text and additional info
	public class CaptionHolder {
		public ConstraintLayout layout;

		public ImageView captionArrow;
		public TextView caption;
		public TextView duration;
		public TextView additionalInfo;
		public TextView overlayText;
	}
	/**
	 * At most one receiver is registered at a time; the field is null when none is registered.
	 */
	public BroadcastReceiver downloadReceiver;
	public ImageView backgroundImage;
	public ImageView movieIcon;

	public CaptionHolder generalHolder = new CaptionHolder();
	public CaptionHolder loadingHolder = new CaptionHolder();
	public GTKCardView.DownloadFinishedListener downloadFinishedListener;
	public Context context;
	/**
	 * Starts as the text "null", so the first setDownloadReceiver call with any real package name
	 * takes the package-change branch.
	 */
	public String uniqueId = "null";
	public Availability availability = Availability.AVAILABLE;

	public GTKCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context= context;

		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			bindViews(inflater);

			//load the styled attributes of this view
			final TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GTKCardView, 0, 0);

			try {
				//caption text
				setCaption(attributes.getString(1));
				//background e.g. gradient
				setBackground(attributes.getDrawable(0));

				//show or hide the additional info
				if (attributes.getBoolean(5, false)) {
					setInfoVisible(true);
				} else {
					setInfoVisible(false);
				}

				//hide the captions and their arrows
				if (attributes.getBoolean(2, false)) {
					generalHolder.caption.setVisibility(GONE);
					generalHolder.captionArrow.setVisibility(GONE);
					loadingHolder.caption.setVisibility(GONE);
					loadingHolder.captionArrow.setVisibility(GONE);
				}
				//change duration to visible or invisible (which is default in the designer)
				if (attributes.getBoolean(4, false)) {
					setDurationVisible(true);
				} else {
					setDurationVisible(false);
				}
				//show the movie icon
				if (attributes.getBoolean(3, false)) {
					movieIcon.setVisibility(VISIBLE);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				attributes.recycle();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A card created in code applies no styled attributes, so caption, background and visibility
	 * keep their layout defaults.
	 */
	public GTKCardView(Context context) {
		super(context);

		this.context= context;
		try {
			LayoutInflater inflater = LayoutInflater.from(context);

			bindViews(inflater);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both holders are filled from ids in the same inflated layout, so every setter that writes to
	 * both depends on this having run.
	 */
	public final void bindViews(LayoutInflater inflater) {
		try {
			inflater.inflate(R.layout.card_view_layout, this, true);
			backgroundImage = findViewById(R.id.card_background);
			movieIcon = findViewById(R.id.movie_icon);
			loadingHolder.layout = findViewById(R.id.loading_overlay_layout);
			loadingHolder.duration = findViewById(R.id.loading_duration);
			loadingHolder.captionArrow = findViewById(R.id.loading_caption_arrow);
			loadingHolder.caption = findViewById(R.id.loading_caption);
			loadingHolder.overlayText = findViewById(R.id.loading_overlay_textview);
			loadingHolder.additionalInfo = findViewById(R.id.loading_additional_info_text);
			generalHolder.layout = findViewById(R.id.general_layout);
			generalHolder.duration = findViewById(R.id.general_duration);
			generalHolder.captionArrow = findViewById(R.id.general_caption_arrow);
			generalHolder.caption = findViewById(R.id.general_caption);
			generalHolder.overlayText = findViewById(R.id.general_overlay_textview);
			generalHolder.additionalInfo = findViewById(R.id.general_additional_info_text);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void setDuration(String duration) {
		generalHolder.duration.setText(duration);
		loadingHolder.duration.setText(duration);
	}

	/**
	 * Converts seconds to "m : ss". For example, 125 gives 2 minutes and "5", which is padded to
	 * "05", producing "2 : 05".
	 */
	public void setDuration(int duration)
	{
		int minutes = duration / 60;

		String seconds = String.valueOf(duration % 60);
		if(seconds.length() == 1)
		{
			seconds = "0" + seconds;
		}

		generalHolder.duration.setText(minutes + " : " + seconds);
		loadingHolder.duration.setText(minutes + " : " + seconds);
	}

	/**
	 * Only ever shows the duration; false leaves visibility as it is.
	 */
	public void setDurationVisible(boolean isVisible) {
		if (isVisible) {
			generalHolder.duration.setVisibility(View.VISIBLE);
			loadingHolder.duration.setVisibility(View.VISIBLE);
		}
	}

	public void setInfoVisible(boolean isVisible) {
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		loadingHolder.additionalInfo.setVisibility(visibility);
		generalHolder.additionalInfo.setVisibility(visibility);
	}

	public void setDownloadReceiver(final ContentItem item) {
		// a different package drops the receiver of the previous one
		if (!item.item.name.equals(uniqueId)) {
			unregisterDownloadReceiver();
			uniqueId = item.item.name;
		}

		// listen for the download progress of this package
		if (downloadReceiver == null) {
			downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						MyContentFragment.updateProgress(item);
						setLoadingProgress(item.getPercent());

						// setLoadingProgress(100) has already made the card available. This branch
						// notifies the listener once, unregisters through the receiving context,
						// and clears the field so a later call can register afresh.
						if (item.getPercent() == 100) {
							try {
								if (downloadFinishedListener != null) {
									downloadFinishedListener.onDownloadFinished(GTKCardView.this);
								}
								context.unregisterReceiver(downloadReceiver);
							} catch (Exception ex) {
								Log.d("Exception", ex.getLocalizedMessage());
							}

							downloadReceiver = null;
						}

						// The tag acts as a once-flag, so the downloading-video text is set only
						// on the first such broadcast; nothing here clears it.
						if (item.isVideoDownloading() && getTag() == null) {
							setInfo(context.getResources().getString(R.string.downloadingVideo));
							setTag(R.string.downloadingVideo);
						}
						else if (item.isUnzipping()) {
							setInfo(context.getResources().getString(R.string.unzippingContext));
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			};

			IntentFilter downloadFilter = new IntentFilter();
			// The action includes the package name, so each card hears only its own package.
			downloadFilter.addAction("DOWNLOAD_INFO_" + item.item.name);
			context.registerReceiver(downloadReceiver, downloadFilter);
		}
	}

	/**
	 * Does nothing when no receiver is set. An IllegalArgumentException from unregistering a
	 * receiver that is no longer registered is logged and swallowed.
	 */
	public void unregisterDownloadReceiver() {
		try {
			if (downloadReceiver != null) {
				context.unregisterReceiver(downloadReceiver);
				downloadReceiver = null;
			}
		} catch (IllegalArgumentException ex) {
			Log.d("Exception", ex.getLocalizedMessage());
		}
	}

	/**
	 * Out-of-range values are logged but still applied. The offset is the card width divided by
	 * 100, times the percentage; for example, width 400 at 25 percent gives 100 px. The overlay
	 * moves right by the offset while its children move left by the same amount, so the texts keep
	 * their screen position as the overlay's edge advances. Before layout the width is 0, so
	 * nothing moves.
	 */
	public void setLoadingProgress(int percentage) {
		if (percentage < 0 || percentage > 100) {
			Log.w(GTKCardView.class.getName(), "Percentage is below 0 or above 100: " + percentage);
		}
		final float offset = getWidth() / 100f * percentage;
		loadingHolder.layout.setTranslationX(offset);
		loadingHolder.captionArrow.setTranslationX(-1.0f * offset);
		loadingHolder.caption.setTranslationX(-1.0f * offset);
		loadingHolder.additionalInfo.setTranslationX(-1.0f * offset);
		loadingHolder.overlayText.setTranslationX(-1.0f * offset);
		loadingHolder.overlayText.setText(percentage + "%");
		generalHolder.overlayText.setText(percentage + "%");

		if (percentage == 100) {
			setAvailability(Availability.AVAILABLE);
		}
	}

	@Override
	public void setBackground(Drawable background) {
		backgroundImage.setImageDrawable(background);
	}

	public void setBackground(Bitmap background) {
		backgroundImage.setImageBitmap(background);
	}

	public void setCaption(String caption) {
		//duplicate caption in loading and general layouts
		loadingHolder.caption.setText(caption);
		generalHolder.caption.setText(caption);
	}

	public void setDownloadFinishedListener(GTKCardView.DownloadFinishedListener onDownloadFinished) {
		this.downloadFinishedListener = onDownloadFinished;
	}

	public void setInfo(String info) {
		loadingHolder.additionalInfo.setText(info);
		generalHolder.additionalInfo.setText(info);
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	//change main view components, all together
	public void setAvailability(Availability availability) {
		switch (availability) {
			case AVAILABLE:
				loadingHolder.layout.setVisibility(INVISIBLE);
				loadingHolder.overlayText.setVisibility(INVISIBLE);
				generalHolder.overlayText.setVisibility(INVISIBLE);
				break;
			case NOT_AVAILABLE:
				loadingHolder.layout.setVisibility(VISIBLE);
				loadingHolder.overlayText.setVisibility(INVISIBLE);
				generalHolder.overlayText.setVisibility(INVISIBLE);
				break;
			case LOADING:
				loadingHolder.layout.setVisibility(VISIBLE);
				loadingHolder.overlayText.setVisibility(VISIBLE);
				generalHolder.overlayText.setVisibility(VISIBLE);
				break;
		}
		this.availability = availability;
	}

	public String getCaption() {
		//general and loading titles should be the same
		if (!generalHolder.caption.getText().equals(loadingHolder.caption.getText())) {
			throw new RuntimeException("Loading Holder caption does not match the General Holder caption");
		}

		return String.valueOf(generalHolder.caption.getText());
	}

	public Availability getAvailability() {
		return availability;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public enum Availability {
		AVAILABLE,
		NOT_AVAILABLE,
		LOADING
	}

	public interface DownloadFinishedListener {
		void onDownloadFinished(GTKCardView view);
	}
}
