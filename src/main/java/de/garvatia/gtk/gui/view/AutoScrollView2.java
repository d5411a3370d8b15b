/*
 * A RecyclerView with a linear layout manager that can scroll itself one pixel per animation
 * frame, either down or to the right depending on the vertical flag. The constructors build the
 * layout manager and the scroll runnable, but nothing moves until setAutoScrollingEnabled(true)
 * posts the runnable. The runnable then re-posts itself every frame until autoScrolling becomes
 * false.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;

/**
 * This class manages the scrollview of the model thumbs.<br>
 */
public class AutoScrollView2 extends RecyclerView {
	public boolean vertical = true;
	public Runnable scrollRunnable;
	public boolean autoScrolling;

	public LinearLayoutManager layoutManager = null;

	public final void initLayoutManager() {
		layoutManager = new LinearLayoutManager(App.appContext);
		setLayoutManager(layoutManager);

	}

	public AutoScrollView2(Context context) {
		super(context);
		initLayoutManager();
		initScrollRunnable();
	}

	public AutoScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayoutManager();
		initScrollRunnable();
	}

	public AutoScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayoutManager();
		initScrollRunnable();
	}

	public final void initScrollRunnable() {
		// autoScrolling starts true, yet no scrolling happens until the runnable is actually
		// posted.
		autoScrolling = true;
		scrollRunnable = new Runnable() {
			@Override
			public void run() {

				try {
					if (autoScrolling) {
						if (vertical)
							scrollBy(0, 1);
						else
							scrollBy(1, 0);
						// Re-posting for the next frame keeps the one-pixel steps going; once
						// autoScrolling is false the chain ends at its next run.
						postOnAnimation(this);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

	}

	/**
	 * active or disable auto scroll function
	 * 
	 * @param enable
	 *            active auto scroll or not
	 */
	public void setAutoScrollingEnabled(boolean enable) {
		this.autoScrolling = enable;
		// Pending callbacks are removed first so only one chain of the runnable is alive, and
		// enabling twice does not double the speed.
		removeCallbacks(scrollRunnable);
		if (enable)
			post(scrollRunnable);
	}

	public void setOrientationVertical(boolean vetrical) {
		this.vertical = vetrical;
		// The same flag steers scrollBy in the runnable, so orientation and scroll direction
		// change together.
		if (vertical)
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		else
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

	}
}
