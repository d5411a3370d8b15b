package app.renvitro;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.garvatia.gtk.gui.view.FeedbackView;

/**
 * Sends every touch to the gesture detector through FeedbackView.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public GestureTouchListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        FeedbackView.forwardTouchEvent(this.gestureDetector, view, event);
        // Returning true consumes every event, so the view's own touch handling never runs.
        return true;

    }
}
