/*
 * Turns single taps on RecyclerView rows into item clicks that carry the tapped row and its
 * position.
 */
package app.renvitro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    public GestureDetector gestureDetector;
    public ItemClickListener listener;

    public RecyclerTapListener(Context context, final ItemClickListener listener) {
        this.listener = listener;
        // onSingleTapUp returns true, so the detector reports the release of a single tap as
        // handled.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        try {
            View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // Because of the short-circuit order, the detector sees only events that land on a row
            // while a listener is set.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
                listener.onItemClick(childView, recyclerView.getChildPosition(childView));
                // Intercepting the tap keeps the row from also handling it; every other event
                // returns false, so scrolling works as usual.
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
