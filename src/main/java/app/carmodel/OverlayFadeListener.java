/*
 * Animation callback for the help zoom. When the zoom ends, it fades the owner's help overlay from
 * alpha 0 to 0.6 with an ObjectAnimator at its default duration. Start and repeat do nothing.
 */
package app.carmodel;

import android.animation.ObjectAnimator;
import android.view.animation.Animation;

public class OverlayFadeListener implements Animation.AnimationListener {

    public final CarModelDownloadFragment owner;

    public OverlayFadeListener(final CarModelDownloadFragment theOwner) {
        owner = theOwner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            ObjectAnimator.ofFloat(owner.howToOverlay, "alpha", new float[]{0.0f, 0.6f}).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Nothing doing
    }
}
