/*
 * Shows ChapterItem tips as cards whose WebView loads each tip's url, either one tip per row or,
 * on tablets without a details_frag fragment, two tips side by side. The layout choice is fixed in
 * the constructor as showPairedRows. getItemCount, onCreateViewHolder and onBindViewHolder each
 * test App.isTablet() together with it, so row count, holder type and binding stay consistent.
 * Paired rows reuse bindSingleTip for each half. Releasing a card's details button records a
 * tracking event and opens the tip's file through NavigationActivity, and each card fades to full
 * opacity once its page has loaded.
 */
package adapter.connect;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.download.model2.ChapterItem;
import app.core.App;
import app.core.NavigationActivity;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.util.FileUtil;

import com.porsche.de.goodtoknow.R;

public class PracticalTipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ChapterItem[] tips;
    /**
     * Decided once in the constructor; true only on tablets when the activity has no details_frag
     * fragment.
     */
    public boolean showPairedRows = false;
    public AppCompatActivity activity;

    public PracticalTipsAdapter(AppCompatActivity act, ChapterItem[] tips) {
        this.tips = tips;
        this.activity = act;
        if (App.isTablet()) {
            // Only checked on tablets; on other devices showPairedRows stays false.
            this.showPairedRows = (activity.getSupportFragmentManager().findFragmentById(R.id.details_frag) == null) ? true : false;
        }
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (tips != null) {
            ret = tips.length;
            if (App.isTablet() && showPairedRows) {
                // Two tips per row, the last row may hold one: 5 tips give 3 rows.
                ret = (ret + 1) / 2;
            }
        }
        return ret;
    }

    @SuppressLint("ViewHolder")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        try {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (App.isTablet() && showPairedRows) {
                View v = inflater.inflate(R.layout.practical_tips_row, parent, false);
                // A paired row inflates two item views, and PracticalRowHolder sets each to half
                // the screen width, e.g. 800 px each on a 1600 px wide screen.
                TipHolder left = new TipHolder(inflater.inflate(R.layout.practical_tips_item, parent, false));
                left.detailsButton.setEnabled(true);
                TipHolder right = new TipHolder(inflater.inflate(R.layout.practical_tips_item, parent, false));
                right.detailsButton.setEnabled(true);
                vh = new PracticalRowHolder(v, left, right, this.activity.getResources().getDisplayMetrics().widthPixels / 2);
            } else {
                View v = inflater.inflate(R.layout.practical_tips_item, parent, false);
                v.setFocusable(false);
                vh = new TipHolder(v);
                ((TipHolder)vh).detailsButton.setEnabled(true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // The fallback holder has null views; binding it throws inside a try and is caught, so
            // that row stays blank.
            vh = new TipHolder(new TextView(parent.getContext()));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (App.isTablet() && showPairedRows) {
                bindPairedTips(holder, position);
            } else
                bindSingleTip(holder, position);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Position here is an index into tips, not an adapter position, since paired rows call this
     * with 2n and 2n+1.
     */
    public final void bindSingleTip(RecyclerView.ViewHolder holder, int position) {
        try {
            final ChapterItem tip = tips[position];
            final TipHolder tipHolder = (TipHolder)holder;

            // first item gets a top margin equal to its bottom margin
            if(position == 0){ ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)tipHolder.container.getLayoutParams();
                p.setMargins(p.leftMargin, p.bottomMargin, p.rightMargin, p.bottomMargin);
            }

            // The listener returns true for every touch, so it consumes them all, and it acts only
            // on ACTION_UP.
            tipHolder.detailsButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                            // With details a.html and file b.html this builds
                            // '"filepath":"a.html","targetpath":"b.html"', outer single quotes
                            // included.
                            String eventValueParams = "'\"filepath\":\"" + tip.details + "\",\"targetpath\":\"" + tip.file + "\"'";
                            // The activity must be a NavigationActivity for the following call;
                            // otherwise the cast fails and is caught.
                            TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DYK, eventValueParams);
                            ((NavigationActivity) activity).openContentView("", tip.file );
                        }
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                    return true;
                }
            });

            // Created on each bind so its callback animates the container of this particular
            // holder.
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        super.onPageFinished(view, url);
                        FileUtil.pageLoaded(view);
                        // Animates the container's alpha from its current value to 1 over 500 ms,
                        // after FileUtil.pageLoaded has run.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(tipHolder.container, "alpha", 1);
                        anim.setDuration(500);
                        anim.start();
                        anim.setupEndValues();
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            };

            tipHolder.webView.setWebViewClient(webViewClient);

            // Loading starts only after the client is set, so onPageFinished reaches this holder's
            // client.
            tipHolder.webView.loadUrl(tip.url);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public final void bindPairedTips(RecyclerView.ViewHolder holder, int position) {
        try {
            if (this.tips != null) {
                // row n holds tips 2n and 2n+1
                final int leftTipIndex = position * 2;
                final int rightTipIndex = (leftTipIndex + 1) ;
                PracticalRowHolder vh = (PracticalRowHolder) holder;

                // With 5 tips, row 2 shows tip 4 on the left and hides the right half with GONE.
                if (leftTipIndex < tips.length) {
                    bindSingleTip(vh.left, leftTipIndex);
                    vh.left.container.setVisibility(View.VISIBLE);
                } else {
                    vh.left.container.setVisibility(View.GONE);
                }
                if (rightTipIndex < tips.length) {
                    bindSingleTip(vh.right, rightTipIndex);
                    vh.right.container.setVisibility(View.VISIBLE);
                } else {
                    vh.right.container.setVisibility(View.GONE);
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Any of the three views stays null when the given view lacks its id, as with the TextView
     * fallback.
     */
    public static class TipHolder extends RecyclerView.ViewHolder {
        public View root;
        public WebView webView;
        public RelativeLayout container;
        public Button detailsButton;

        public TipHolder(View v) {
            super(v);
            try {
                this.root = v;
                this.webView = v.findViewById(R.id.tipWebView);
                this.container = v.findViewById(R.id.tipsContainer);
                this.detailsButton = v.findViewById(R.id.tipsDetailsBtn);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static class PracticalRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;
        public TipHolder left, right;

        /**
         * Gives both halves the same fixed width and adds them into the practicalRow layout.
         */
        public PracticalRowHolder(View v, TipHolder left, TipHolder right, int pixelWidth) {
            super(v);
            try {
                this.left = left;
                this.right = right;
                this.row = (LinearLayout) v.findViewById(R.id.practicalRow);
                left.root.getLayoutParams().width = pixelWidth;
                right.root.getLayoutParams().width = pixelWidth;
                row.addView(left.container);
                row.addView(right.root);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
