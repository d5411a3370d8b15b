/*
 * Keeps a car view's image, and its overlay when one exists, visible when an animation starts and
 * ends; at the end it also opens the view's video if needed and clears the view's animating flag.
 */
package app.renvitro;

import android.view.View;
import android.view.animation.Animation;

import de.garvatia.gtk.gui.view.CarView;

public class CarAnimationListener implements Animation.AnimationListener {

    public final CarView carView;

    public CarAnimationListener(CarView carView) {
        this.carView = carView;
    }
    @Override
    public void onAnimationStart(Animation animation) {
        try {
            this.carView.carImage.setVisibility(View.VISIBLE);
            if (this.carView.carImageOverlay != null) {
              this.carView.carImageOverlay.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            this.carView.carImage.setVisibility(View.VISIBLE);
            if (this.carView.carImageOverlay != null) {
              this.carView.carImageOverlay.setVisibility(View.VISIBLE);
            }
            // The flag is cleared after this call, so if opening the video throws, animating stays
            // true.
            this.carView.videoView.openIfNeeded();

            this.carView.animating = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
