/*
 * Touch listener that turns a whole RenviTro into a tap-to-dismiss surface.
 */
package app.renvitro;

import android.view.MotionEvent;
import android.view.View;

/**
 * Removes a RenviTro on any touch release and then runs its onFinished callback.
 */
public class DismissTouchListener implements View.OnTouchListener {

    public final RenviTro target;

    public DismissTouchListener(RenviTro target) {
        this.target=target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {

            // Only the release acts; down and move events are consumed but ignored, so a drag also
            // dismisses once the finger lifts.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    target.setVisibility(View.GONE);
                    target.parentView.removeView(target);
                    if (target.onFinished != null) {
                        // Handed to the target's post instead of being run inside the touch
                        // callback.
                        target.post(target.onFinished);
                    }
                    break;

                default: break;
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            // False is returned only when handling failed.
            return false;
        }
    }
}
