/*
 * Copies each animated Float value to the elevation of the flip fragment's fullVideoButton view
 * during an animation, and skips updates while that view is null.
 */
package app.carmodel;

import android.animation.ValueAnimator;

public class FlipElevationListener implements ValueAnimator.AnimatorUpdateListener {

    public final FlipFragment flipFragment;

    public FlipElevationListener(FlipFragment flipFragment) {
        this.flipFragment = flipFragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            if (flipFragment.views.fullVideoButton != null) {
                flipFragment.views.fullVideoButton.setElevation((Float) animation.getAnimatedValue());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
