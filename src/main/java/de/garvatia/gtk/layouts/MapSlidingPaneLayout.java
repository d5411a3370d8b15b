/*
 * Slides the content child horizontally over the pane child while scaling the pane, so opening
 * shows the pane at full size and closing shrinks it to 90%. onLayout sets the child references
 * and slideDistance, so it must run before open, close or toggle. Those call animateTo, which
 * moves the content and scales the pane together, with a duration proportional to the distance
 * still to travel.
 */
package de.garvatia.gtk.layouts;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Animation functionality for a map layout to display the select panel.
 */
public class MapSlidingPaneLayout extends FrameLayout {

	/**
	 * Set as soon as the animation starts, not when it ends.
	 */
	public boolean isOpen = false;
	public View contentView = null;
	public View slidingPane = null;
	/**
	 * Negative pane width, set in onLayout; zero until then.
	 */
	public float slideDistance = 0;

	// ---------------------------------------------------------------------------------------------------
	// animation helper functions

	public float scaleForOffset(float slideOffset) {
		// Maps an x offset to pane scale: with slideDistance -900, offset 0 gives 0.9 and offset
		// -900 gives 1.0.
		return 0.9f + (slideOffset * -0.1f) / -slideDistance;
	}

	public int durationFor(int currentX, int targetX) {
		int maxDist = Math.abs((int) slideDistance);
		int maxDuration = 400;

		int actualDist = Math.abs((Math.abs(currentX) - Math.abs(targetX)));

		// Scales 400 ms by the share of the full slide still to go: with slideDistance -900,
		// moving from -450 to 0 gives 450 * 400 / 900 = 200 ms.
		return (actualDist * maxDuration) / maxDist;
	}

	public void animateTo(float slideX, boolean direct) {
		ObjectAnimator anim =
			ObjectAnimator.ofFloat(contentView, "x", contentView.getX(), slideX);
		// A direct move uses duration 0, so the views jump to the target at once.
		long duration = direct ? 0 : durationFor((int) contentView.getX(), (int) slideX);
		anim.setDuration(duration);

		// Both axes start from scaleX, so they match only while the pane is scaled uniformly.
		float currentScale = slidingPane.getScaleX();
		float scaleFactor = scaleForOffset(slideX);
		ObjectAnimator animScaleX =
			ObjectAnimator.ofFloat(slidingPane, "scaleX", currentScale, scaleFactor);
		animScaleX.setDuration(duration);
		ObjectAnimator animScaleY =
			ObjectAnimator.ofFloat(slidingPane, "scaleY", currentScale, scaleFactor);
		animScaleY.setDuration(duration);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim, animScaleX, animScaleY);
		set.start();
	}

	// ---------------------------------------------------------------------------------------------------
	// control

	/**
	 * Is panel open ?
	 * 
	 * @return true if panel was opened
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Open the panel.
	 */
	public void open() {
		// perform animation
		animateTo(slideDistance, false);
		// store new state
		isOpen = true;
	}

	/**
	 * Close the panel.
	 */
	public void close() {
		// perform animation
		animateTo(0, false);
		// store new state
		isOpen = false;
	}

	/**
	 * Toggle the opened state of the panel.
	 */
	public void toggle() {
		if (!isOpen()) {
			open();
		} else {
			close();
		}
	}

	// ---------------------------------------------------------------------------------------------------

	public MapSlidingPaneLayout(Context context) {
		super(context);
	}

	public MapSlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// ----------------------------------------------------------------------------------------------------

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// get handles to child views
		contentView = getChildAt(1);
		// Child 0 is the pane underneath; child 1, drawn later by FrameLayout, is the content that
		// slides over it.
		slidingPane = getChildAt(0);

		// set size and position of sliding pane
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		{
			slidingPane.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			// On a 1000 px wide screen the pane is 900 px wide, slideDistance becomes -900 and the
			// pane's x is 100, so its right edge meets the screen edge.
			slidingPane.getLayoutParams().width = 90 * screenWidth / 100;
			slideDistance = -slidingPane.getLayoutParams().width;
			slidingPane.setX(screenWidth - slidingPane.getLayoutParams().width);
		}

		// Runs after the size change so the children are laid out with the new params.
		super.onLayout(changed, left, top, right, bottom);
	}
}
