/*
 * Copies each animated float to the Y-axis rotation of the flip fragment's fullVideoButton view,
 * turning it like a card, and skips updates while that view is null.
 */
package app.carmodel;

import android.animation.ValueAnimator;

public class FlipRotationListener implements ValueAnimator.AnimatorUpdateListener {

    public final FlipFragment flipFragment;

    public FlipRotationListener(FlipFragment flipFragment) {
        this.flipFragment = flipFragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            if (flipFragment.views.fullVideoButton != null) {
                flipFragment.views.fullVideoButton.setRotationY((float) animation.getAnimatedValue());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
