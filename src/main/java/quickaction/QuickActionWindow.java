/*
 * Shows a small popup, built from the quickaction_info layout with an info text, an image and two
 * arrows, beside a rectangle inside an AnchorView, and points at it with the up or down arrow. The
 * four-argument constructor builds and configures the content; the one-argument form sets only
 * context, window manager and inflater, leaving anchor and the views null. showNearAnchor first
 * shows the popup at the top-left to measure it, then fits it against the anchor and display,
 * places the arrow through showArrow and moves the popup with update.
 */
package quickaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ipic.AnchorView;

import com.porsche.de.goodtoknow.R;

public class QuickActionWindow
        extends PopupWindow
        implements KeyEvent.Callback {

    public String tag = "IPic";

    public AnchorView anchor;

    public final Context context;
    public final LayoutInflater layoutInflater;
    public final WindowManager windowManager;

    /**
     * Treated as relative to the anchor: showNearAnchor adds the anchor's window location to its
     * left and bottom.
     */
    public Rect anchorRect;

    public View contentView;
    public ImageView arrowUp;
    public ImageView arrowDown;
    public TextView infoText;
    public ImageView image;


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled: its release dismisses the popup and is consumed, while
        // every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                dismiss();
            } catch(Throwable t) {
                t.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    public QuickActionWindow(Context context) {
        super(context);

        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // The context must be an Activity, or this cast throws.
        layoutInflater = ((Activity)this.context).getLayoutInflater();
    }

    @SuppressLint("InflateParams")
    public QuickActionWindow(Context context, AnchorView anchor, Rect anchorRect, boolean hideAnchorImage) {
        super(context);

        this.anchor = anchor;
        this.anchorRect = anchorRect;
        // anchorRect must not be null here, because this log line runs outside the try.
        Log.d(tag, "(QuickActionWindow) mAnchor Point: "+this.anchorRect.toString());

        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = ((Activity)this.context).getLayoutInflater();

        try {
            contentView = layoutInflater.inflate(R.layout.quickaction_info, null);

            setContentView(contentView);

            setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            arrowUp = (ImageView) contentView.findViewById(R.id.quickaction_arrow_up);
            arrowDown = (ImageView) contentView.findViewById(R.id.quickaction_arrow_down);
            infoText = (TextView) contentView.findViewById(R.id.quickaction_info_text);
            image = (ImageView) contentView.findViewById(R.id.quickaction_image);

            if (hideAnchorImage) {
                // Alpha 0 hides the image, but it still takes its place in the layout.
                image.setAlpha(0);
            }

            setFocusable(false);

            // make popup closeable by clicking outside area and hardware back button, see onKeyUp()
            setTouchable(true);
            setOutsideTouchable(true);

            setAnimationStyle(R.style.QuickActionFadeInAndOut);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showNearAnchor() {

        // show invisible popup window on predefined position to get its content view dimensions
        super.showAtLocation(this.anchor, Gravity.TOP|Gravity.LEFT, 0, 0);

        if (this.isShowing()) {
            // measure content view dimensions by declaring we don't care (WRAP_CONTENT is a negative number)
            getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // determine content view dimensions
            int popupHeight = getContentView().getMeasuredHeight();
            int popupWidth = getContentView().getMeasuredWidth();

            // determine display dimensions
            Point size = new Point();
            // Only the width is used; the vertical position is never clamped to the display.
            windowManager.getDefaultDisplay().getSize(size);
            int displayWidth = size.x;

            // determine actual coordinates of anchor
            int xy[] = new int[2];
            this.anchor.getLocationInWindow(xy);

            // determine dimensions of arrow width (up and down same width)
            Drawable arrow = context.getResources().getDrawable(R.drawable.quickaction_arrow_up);
            int arrowWidth = arrow.getIntrinsicWidth();

            // specify anchor as selected position
            int yPos = xy[1]+this.anchorRect.bottom;
            // The popup starts 20 px plus half an arrow left of the rectangle, matching the 20 px
            // arrow margin: with anchor x 100, rect left 50 and arrow width 30, xPos is 115 and
            // the arrow centre lands at 115 + 20 + 15 = 150, the rectangle's left edge.
            int xPos = xy[0]+this.anchorRect.left-(arrowWidth/2)-20;
            int id = R.id.quickaction_arrow_up;

            // show popup below selected word
            if (this.anchorRect.bottom - popupHeight > 0) {
                // show popup above selected word
                yPos -= popupHeight;
                // With rect bottom 400 and popup height 250, 400 - 250 > 0, so the popup moves up
                // by 250 and uses the down arrow; otherwise it stays below with the up arrow.
                id = R.id.quickaction_arrow_down;
            }

            // keep popup inside the display
            if (xPos+popupWidth > displayWidth) {
                // Shifts left by the overflow: xPos 900, width 300 and display 1080 give 900 - 120
                // = 780.
                xPos = xPos - (xPos+popupWidth - displayWidth);
            } else if (xPos < 0) {
                xPos = 0;
            }

            // set positions of arrow image view
            if (this.anchor.getMeasuredWidth() > xPos+popupWidth) {
                showArrow(id, 20);
            } else {
                // Otherwise the arrow margin is derived from the rectangle's left edge: rect left
                // 900, anchor width 1000, popup 300 and arrow 30 give 900 - 700 - 15 = 185.
                showArrow(id, this.anchorRect.left-(this.anchor.getMeasuredWidth()-popupWidth)-(arrowWidth/2));
            }

            // update content view location and dimensions
            update(xPos, yPos, popupWidth, popupHeight);
        }
    }

    /**
     * Any id other than quickaction_arrow_up shows the down arrow. The chosen arrow becomes
     * visible and the other GONE, and requestedX becomes its left margin with the other margins
     * kept, so both arrows must sit in a RelativeLayout.
     */
    public final void showArrow(int whichArrow, int requestedX) {

        final ImageView showArrow = (whichArrow == R.id.quickaction_arrow_up) ? arrowUp : arrowDown;
        final ImageView hideArrow = (whichArrow == R.id.quickaction_arrow_up) ? arrowDown : arrowUp;

        hideArrow.setVisibility(View.GONE);
        showArrow.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) showArrow.getLayoutParams();

        param.setMargins(requestedX, param.topMargin, param.rightMargin, param.bottomMargin);

        showArrow.setLayoutParams(param);
    }
}
