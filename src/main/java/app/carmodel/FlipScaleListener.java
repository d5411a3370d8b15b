/*
 * Shrinks the flip fragment's fullVideoButton view evenly as the animation runs, and skips updates
 * while that view is null.
 */
package app.carmodel;

import android.animation.ValueAnimator;

/**
 * Set scale factor for a {@link ValueAnimator.AnimatorUpdateListener} animation
 * A scale factor of 1.0f means no scale
 */
public class FlipScaleListener implements ValueAnimator.AnimatorUpdateListener {

    public final FlipFragment flipFragment;

    public FlipScaleListener(FlipFragment flipFragment) {
        this.flipFragment = flipFragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            if (flipFragment.views.fullVideoButton != null) {
                // The animated value acts as a percentage: 5 gives 1.0 - 5 * 0.01 = 0.95, and 0
                // leaves the size unchanged.
                flipFragment.views.fullVideoButton.setScaleX((float) (1.0 - ((float) animation.getAnimatedValue()) * 0.01));
                // Y takes the X value just set, so the scale stays uniform.
                flipFragment.views.fullVideoButton.setScaleY(flipFragment.views.fullVideoButton.getScaleX());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
