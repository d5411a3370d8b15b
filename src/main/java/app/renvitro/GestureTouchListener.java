/*
 * Adapts a GestureDetector to a view's touch listener.
 */
package app.renvitro;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch to the gesture detector.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public GestureTouchListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of the gesture coming to this view, whatever the
        // detector made of this event.
        return true;

    }
}
