/*
 * A rating strip for one chapter. Thumbs up submits positive feedback at once, while thumbs down
 * opens a form with two checkboxes and a comment, and its send button submits negative feedback.
 * Both paths go through submitFeedback, which adds chapterId to a JSON string array stored in
 * shared preferences, resets the swipe-away counter, updates a consecutive-positive counter that
 * can open a store-rating dialog, and sends a tracking event. The title then fades to a thanks
 * text, and a two-second timer hides the view. Flinging the view right, left or down counts a
 * swipe-away and also marks the chapter as rated.
 */
package de.garvatia.gtk.gui.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.core.App;
import app.carmodel.AppPrefs;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.google.gson.Gson;
import com.porsche.de.goodtoknow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackView extends ConstraintLayout {
	/**
	 * Appended to the stored rated list on every submission and swipe-away, so it must be assigned
	 * before the user can interact.
	 */
	public String chapterId;
	/**
	 * Used only to start the store intent from the rating dialog, so it must be set before a
	 * positive rating can reach that dialog.
	 */
	public Activity activity;
	/**
	 * Built in initViews and started after either submission; its only effect is the hide in
	 * onFinish.
	 */
	public CountDownTimer timer;

	public ImageView thumbGood, thumbBad;
	public ConstraintLayout moreInfoLayout;
	public TextView title;
	public CheckBox badContentCheck;
	public CheckBox missingContentCheck;
	public EditText otherComment;
	public Button abortButton;
	public Button sendNegativeButton;
	/**
	 * Reads go through preferences.prefs and writes through edit(); the keys used here are
	 * RatedChapters, CountSwipeAwayFeedback, ConsecutivePositiveRatings and PlayStoreDialog.
	 */
	public AppPrefs preferences = AppPrefs.getInstance();

	/**
	 * Returns a fresh mutable list, or an empty one when the key is absent. The copy into an
	 * ArrayList matters because Arrays.asList is fixed-size and saveRatedChapters appends to the
	 * result.
	 */
	private List<String> getRatedChapters() {
		Gson gson = new Gson();
		List<String> ratedChaptersId = new ArrayList<>();
		if (preferences.prefs.contains("RatedChapters")) {
			ratedChaptersId.addAll(Arrays.asList(gson.fromJson(preferences.prefs.getString("RatedChapters", ""), String[].class)));
		}
		return ratedChaptersId;
	}

	public final void submitFeedback(Boolean positive) {
		// Any completed rating, good or bad, clears the count of swipe-aways.
		preferences.edit().putInt("CountSwipeAwayFeedback", 0).apply();
		saveRatedChapters();

		if (positive) {
			//increase number of consecutive positive ratings
			int ratings = preferences.prefs.getInt("ConsecutivePositiveRatings", 0) + 1;
			preferences.edit().putInt("ConsecutivePositiveRatings", ratings).apply();

			// The dialog opens only when the counter reaches exactly 2 and the flag is still
			// false. For example, counter 1 plus this rating gives 2 and shows it, while a third
			// rating gives 3 and does not. Later resets the counter, so two more positive ratings
			// show it again; Cancel and Rate set the flag, which stops it for good.
			if (!preferences.prefs.getBoolean("PlayStoreDialog", false) && ratings == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
				builder.setTitle(R.string.feedback_playstore_title);
				builder.setMessage(R.string.feedback_playstore_message);
				builder.setNegativeButton(R.string.cancel, (dialog, id) ->
						preferences.edit().putBoolean("PlayStoreDialog", true).commit());
				builder.setNeutralButton(R.string.later, (dialog, id) -> {
					preferences.edit().putBoolean("PlayStoreDialog", false).commit();
					preferences.edit().putInt("ConsecutivePositiveRatings", 0).apply();
				});
				builder.setPositiveButton(R.string.rate, (dialog, id) -> {
					preferences.edit().putBoolean("PlayStoreDialog", true).commit();
					Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName());
					Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(myAppLinkToMarket);
				});
				builder.create().show();
			}
		}
		else {
			//reset number of consecutive positive ratings
			preferences.edit().putInt("ConsecutivePositiveRatings", 0).apply();
		}

		// Booleans become 1 or 0 in the event, and the comment is sent as typed.
		boolean usefulContent = positive;
		boolean contentIncomprehensible = badContentCheck.isChecked();
		boolean contentMissing = missingContentCheck.isChecked();
		String otherReasons = otherComment.getText().toString();

		// If building the JSON fails, null is still passed on to the tracker.
		JSONObject parameters = null;
		try {
			parameters = new JSONObject();
			parameters.put("incomprehensibleContent", contentIncomprehensible ? 1 : 0);
			parameters.put("missingContent", contentMissing ? 1 : 0);
			parameters.put("useful", usefulContent ? 1 : 0);
			parameters.put("comment", otherReasons);
		} catch (JSONException ex) {
			ex.printStackTrace();
			parameters = null;
		}

		TrackingManager.getInstance().trackJsonEvent(EventCategory.Click, UserAction.Feedback, ScreenType.Content, ContentSource.DM, parameters);
	}

	/**
	 * Read-modify-write of the whole list with no duplicate check, so repeated calls for one
	 * chapter append it again; contains in isChapterNotRated still works with duplicates.
	 */
	public final void saveRatedChapters() {
		List<String> ratedChapters = getRatedChapters();
		ratedChapters.add(chapterId);
		Gson gson = new Gson();
		preferences.edit().putString("RatedChapters", gson.toJson(ratedChapters.toArray(new String[ratedChapters.size()]))).commit();
	}

	public FeedbackView(Context context) {
		super(context);
		initViews(context);
	}

	public FeedbackView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initViews(context);
	}

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this view. The
	 * catch-all means a failure part way leaves the later fields null.
	 */
	public final void initViews(Context context) {
		try {
			//initialize view's members
			View view = LayoutInflater.from(context).inflate(R.layout.feedback_view_layout, this, true);
			thumbGood = view.findViewById(R.id.thumb_good);
			thumbBad = view.findViewById(R.id.thumb_bad);
			title = view.findViewById(R.id.feedback_title);
			moreInfoLayout = view.findViewById(R.id.more_info_layout);
			badContentCheck = view.findViewById(R.id.bad_content_check);
			missingContentCheck = view.findViewById(R.id.missing_content_check);
			otherComment = view.findViewById(R.id.other);
			abortButton = view.findViewById(R.id.abort);
			sendNegativeButton = view.findViewById(R.id.send_negative_feedback);

			//timer that hides the view
			timer = new CountDownTimer(2000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {}

				@Override
				public void onFinish() {
					hide();
				}
			};

			// Both thumb listeners are cleared so a positive rating can be sent only once, and the
			// other thumb is dimmed to a quarter opacity.
			thumbGood.setOnClickListener(v -> {
				animateThumb(thumbGood);
				thumbBad.setOnClickListener(null);
				thumbGood.setOnClickListener(null);
				thumbBad.animate().alpha(0.25f).setDuration(300);
				submitFeedback(true);
				animateTitle(getContext().getString(R.string.feedback_thanks));
				timer.start();
			});

			// Only the good thumb is disabled. The bad thumb keeps its listener, so tapping it
			// again replays the flip; nothing is submitted until the send button is pressed.
			thumbBad.setOnClickListener(v -> {
				animateThumb(thumbBad);
				thumbGood.setOnClickListener(null);
				thumbGood.animate().alpha(0.25f).setDuration(300);
				moreInfoLayout.setVisibility(VISIBLE);
			});

			// recordSwipeAway clears this field's focus, which lands here and dismisses the
			// keyboard.
			otherComment.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus) {
					App.hideKeyboard(v.getWindowToken());
				}
			});

			otherComment.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					// The send button is enabled only while the comment has at most 144 characters
					// and none of the listed punctuation. For example, text of 150 characters or
					// "a@b" greys it out, while empty text keeps it enabled. Before the first
					// edit, its state comes from the layout.
					if (text != null) {
						boolean lengthValid = text.length() < 145;
						boolean noSpecialCharacters = !Pattern.compile("[!\"#$%&'()*+/;<=>@\\[\\]^_`{|}]").matcher(text).find();

						if (lengthValid && noSpecialCharacters) {
							sendNegativeButton.setEnabled(true);
							sendNegativeButton.setTextColor(context.getResources().getColor(R.color.red));
						}
						else {
							sendNegativeButton.setEnabled(false);
							sendNegativeButton.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						}
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {}
			});

			// Abort hides the view without submitting or marking the chapter as rated.
			abortButton.setOnClickListener(v -> hide());

			sendNegativeButton.setOnClickListener(v -> {
				moreInfoLayout.setVisibility(GONE);
				submitFeedback(false);
				animateTitle(getContext().getString(R.string.feedback_thanks));
				timer.start();
			});

			//set up swipe listener
			GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
			// Returning true consumes every touch, so the detector receives the whole sequence
			// from the down event onward, which onFling needs.
			setOnTouchListener((v, event) -> {
				gestureDetector.onTouchEvent(event);
				return true;
			});
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A card flip: over 500 ms the thumb turns edge-on at 90 degrees, its icon is turned white on
	 * a filled red circle while unseen, and it then turns on to 180 degrees. Clearing the listener
	 * on the second leg stops onAnimationEnd from firing again.
	 */
	public final void animateThumb(ImageView thumb) {
		long duration = 500;
		thumb.animate().rotationY(90).setDuration(duration).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animator) {}
			@Override public void onAnimationCancel(Animator animator) {}
			@Override public void onAnimationRepeat(Animator animator) {}

			@Override public void onAnimationEnd(Animator animator) {
				ImageViewCompat.setImageTintList(thumb, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
				thumb.setBackgroundResource(R.drawable.background_circle_filled);
				thumb.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.red));
				thumb.animate().rotationY(180).setDuration(duration).setListener(null);
			}
		});
	}

	public final void animateTitle(String s) {
		// ViewPropertyAnimator keeps a listener for later animations on the same view, which is
		// why the return animation passes null to avoid looping.
		title.animate().translationY(50).alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animator) {}
			@Override public void onAnimationCancel(Animator animator) {}
			@Override public void onAnimationRepeat(Animator animator) {}

			@Override public void onAnimationEnd(Animator animator) {
				title.setText(s);
				title.animate().translationY(0).alpha(1).setListener(null);
			}
		});
	}

	/**
	 * Reads preferences on every call; a chapter that was swiped away also counts as rated.
	 */
	public Boolean isChapterNotRated(String chapterId) {
		return !getRatedChapters().contains(chapterId);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Increments the count that submitFeedback resets to zero. Clearing focus also hides the
		 * keyboard through the focus listener.
		 */
		public final void recordSwipeAway() {
			int count = preferences.prefs.getInt("CountSwipeAwayFeedback", 0) + 1;
			preferences.edit().putInt("CountSwipeAwayFeedback", count).apply();

			otherComment.clearFocus();
			saveRatedChapters();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// A horizontal fling needs the horizontal distance to dominate, to exceed 100 px, and
			// a speed above 100 px/s. For example, diffX -180, diffY 40 and velocityX -600 slide
			// the view left. Downward flings need only a dominant positive vertical distance,
			// while upward or short flings return false.
			if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
				if (diffX > 0) {
					//swipe right
					animate().translationX(getWidth()).setDuration(100);
					recordSwipeAway();
				}
				else {
					//swipe left
					animate().translationX(-getWidth()).setDuration(100);
					recordSwipeAway();
				}
				return true;
			}
			else if (Math.abs(diffY) > Math.abs(diffX) && diffY > 0) {
				//swipe bottom
				animate().translationY(getHeight()).setDuration(100);
				recordSwipeAway();
				return true;
			}
			return false;
		}
	}
}
