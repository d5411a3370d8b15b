package app.bookmark.overview;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * listener that remembers the view while it is being touched
 */
public final class TouchTrackListener implements View.OnTouchListener {
	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		if (view == null) {
			Intrinsics.checkNotNullParameter(view, "view");
			throw null;
		}
		if (motionEvent == null) {
			Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
			throw null;
		}
		// On down the touched view is stored; on up or cancel it is cleared.
		// Other actions such as move leave it as it is.
		int action = motionEvent.getAction();
		if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                this.screen.headerView = null;
            }
		} else {
			this.screen.headerView = view;
		}
		// Always consumes the touch, so the view gets no other touch handling.
		return true;
	}

	public TouchTrackListener(BookmarkAdapter bookmarkAdapter) {
		this.screen = bookmarkAdapter;
	}

	public final BookmarkAdapter screen;
}
