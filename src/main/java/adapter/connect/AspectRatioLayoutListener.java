/*
 * Global-layout callback that, once the observed card has been measured, fixes its width to four
 * thirds of its height and widens the card's parent so that half the cards, rounded up, fit side
 * by side. It then unregisters itself, so the resize runs once.
 */
package adapter.connect;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Sizes the observed view to a 4:3 ratio and widens its parent so that all cards fit.
 */
public class AspectRatioLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ConnectServiceCardAdapter adapter;
    public final View view;

    public AspectRatioLayoutListener(final ConnectServiceCardAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        try {
            // A zero height means layout hasn't measured the card yet; the listener stays
            // registered and tries again on the next layout pass.
            if(view.getMeasuredHeight() > 0) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = view.getMeasuredHeight();
                // Integer division happens first: height 300 gives width 400, but height 100 gives
                // 33*4 = 132.
                params.width = view.getMeasuredHeight()/3*4;
                view.setLayoutParams(params);

                View parent = (View) view.getParent();
                if(parent != null) {
                    int cellsOutSideMeasuredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, adapter.context.getResources().getDisplayMetrics());
                    // Half the card count, rounded up: 5 services give 3, so the parent becomes 80
                    // dp plus three card widths.
                    int halfCount = (adapter.services.size()/2 + adapter.services.size()%2);
                    int singleCardWidth = params.width;
                    int cellWidth = cellsOutSideMeasuredWidth + halfCount * singleCardWidth;
                    int parentHeight = parent.getMeasuredHeight();
                    // New LinearLayout params replace the parent's old ones and keep its measured
                    // height.
                    parent.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, parentHeight));
                }

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
