/*
 * Loading row, aligned at the start, whose three dot images bounce up and down endlessly. The
 * animators start when the holder is constructed.
 */
package app.ui.holder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import app.resources.ViewIds;

public class LoadingViewHolder extends BaseViewHolder {
	public ImageView leftDot,centerDot,rightDot;

	public LoadingViewHolder(View root) {
		super(root,true);

		try {
			this.leftDot = root.findViewById(ViewIds.leftDot);
			this.centerDot = root.findViewById(ViewIds.centerDot);
			this.rightDot = root.findViewById(ViewIds.rightDot);
			ImageView[] dots = new ImageView[] {leftDot,centerDot,rightDot};

			for(int i=0;i<dots.length;i++) {
				// Each dot moves from -10 px to 20 px and back to -10 px over 1000 ms, eased at
				// both ends.
				ObjectAnimator animation = ObjectAnimator.ofFloat(dots[i], "translationY", -10f, 20f, -10f);
				animation.setDuration(1000);
				// The delays are staggered: 0, 200 and 400 ms for the left, center and right dots,
				// so the dots move as a wave rather than together.
				animation.setStartDelay(i*200);
				animation.setRepeatCount(ValueAnimator.INFINITE);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.start();
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
