/*
 * Full-size overlay view that outlines an anchor view and draws a filled speech bubble with a
 * title, word-wrapped text and an arrow pointing at the anchor. The constructor wraps the view in
 * a RelativeLayout, attaches it to the parent and raises it to the front. onSizeChanged computes
 * boundsRect, the area the bubble may use, and does a first wrap so that lines is set. onDraw then
 * repeats buildPath and wrapText until the line count stops changing, then paints. Builder queues
 * HipItems and shows them one at a time, skipping items whose id is already stored as true. The
 * onFinished callback runs the item's action, records its id and shows the next item.
 */
package app.renvitro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.carmodel.AppPrefs;

import com.porsche.de.goodtoknow.R;

import androidx.core.content.res.ResourcesCompat;

import app.util.FileUtil;

import java.util.ArrayList;

public class RenviTro extends View {
    /**
     * Static and overwritten by each constructor call, so dpToPx uses the metrics of the most
     * recently created instance.
     */
    public static DisplayMetrics displayMetrics;
    public View anchorView;
    public ViewGroup parentView;

    public Paint borderPaint;
    public Paint titlePaint;
    public Paint textPaint;

    public String title;
    public String text;

    public float topPadding;

    /**
     * Corner radius of the outline drawn around the anchor. The bubble instead uses padding as its
     * corner radius.
     */
    public float cornerRadius;

    /**
     * Inner padding for content and half width of the arrow.
     */
    public float padding;

    /**
     * How far the arrow tip reaches beyond the bubble edge. arrowOffset is the gap between the
     * anchor and the bubble edge, so with 16dp and 20dp the tip stops 4dp short of the anchor.
     */
    public float arrowSize;
    public float arrowOffset;
    public float arrowMargin;

    /**
     * Global screen rectangles filled by getGlobalVisibleRect. anchorBounds holds the anchor
     * translated into the parent's coordinates.
     */
    public Rect anchorRect = new Rect();
    public Rect parentRect = new Rect();
    public RectF anchorBounds = new RectF();
    public RectF bubbleRect = new RectF();

    /**
     * Wrapped text lines, one String per drawn row, excluding the title. Set by wrapText, and read
     * by buildPath to size the bubble.
     */
    public ArrayList<String> lines;

    /**
     * Region the bubble may occupy, computed in onSizeChanged from the view size.
     */
    public RectF boundsRect = new RectF();

    public Runnable onFinished;

    public float viewWidth;
    public float viewHeight;

    public RenviTro(Context context, ViewGroup parent, View anchor, String title, String text, int contentColor, int borderColor, Runnable onFinished) {
        super(context);
        this.anchorView = anchor;
        this.parentView = parent;
        this.title = title;
        this.text = text;
        this.onFinished = onFinished;

        displayMetrics = context.getResources().getDisplayMetrics();

        // These sizes are converted after displayMetrics is set above, so they are in pixels for
        // this context.
        topPadding = dpToPx(3);

        cornerRadius = dpToPx(5);

        padding = dpToPx(10);

        arrowSize = dpToPx(16);
        arrowOffset = dpToPx(20);

        arrowMargin = padding;

        borderPaint = new Paint();
        // Default colours are a red outline and bubble with white text. The colours passed in
        // replace them below only when both are set.
        borderPaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.red, null));
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(dpToPx(3));

        final TextView sampleTypingView = new TextView(context);

        titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setAlpha(255);
        // The title is drawn at 1.5 times the default TextView text size, and the body text at
        // that default size.
        titlePaint.setTextSize(sampleTypingView.getTextSize() * 1.5f);
        titlePaint.setTypeface(FileUtil.boldTypeface);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAlpha(255);
        textPaint.setTextSize(sampleTypingView.getTextSize());
        textPaint.setTypeface(FileUtil.regularTypeface);

        RelativeLayout rel = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        rel.addView(this);
        rel.setLayoutParams(params);
        // With a null parent the view is never attached and gets no touch listener.
        if (parent != null) {
            parent.addView(rel);

            this.setOnTouchListener(new DismissTouchListener(RenviTro.this));
        }
        rel.bringToFront();
        this.bringToFront();

        // Both colours must differ from CONTENT_COLOR_NOT_SET. If either one is unset, all three
        // paints keep their defaults.
        if (contentColor != Builder.CONTENT_COLOR_NOT_SET && borderColor != Builder.CONTENT_COLOR_NOT_SET) {
            textPaint.setColor(contentColor);
            titlePaint.setColor(contentColor);
            borderPaint.setColor(borderColor);
        }
    }

    /**
     * Before any instance has set displayMetrics, the value is returned unconverted, so 10 stays
     * 10.
     */
    public static float dpToPx(int value) {
        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
        } else {
            return value;
        }
    }

    /**
     * Sets bubbleRect and returns the arrow triangle. The base is 2 * padding wide and centred on
     * the anchor, and the tip lies arrowSize beyond the bubble. Below the anchor is tried first,
     * then above, then beside it.
     */
    public final Path buildPath() {
        float opposite = anchorBounds.left + Math.abs((anchorBounds.left - anchorBounds.right)) / 2f;
        // Title row plus text rows, each at 1.2 times font spacing, plus padding at top and
        // bottom. For example, a title spacing of 30, a text spacing of 20, 3 lines and a padding
        // of 10 give 36 + 72 + 20 = 128.
        float height = titlePaint.getFontSpacing() * 1.2f + textPaint.getFontSpacing() * lines.size() * 1.2f + padding * 2;

        Path bubbleTemplate = new Path();
        bubbleTemplate.setFillType(Path.FillType.EVEN_ODD);

        // position bubble and add stroke
        if (anchorBounds.bottom + height + arrowMargin < boundsRect.bottom) {
            // below the anchor
            bubbleRect.left = boundsRect.left;
            // The bubble spans the full bounds width, and its top sits arrowOffset below the
            // anchor.
            bubbleRect.top = anchorBounds.bottom + arrowOffset;
            bubbleRect.right = boundsRect.right;
            bubbleRect.bottom = bubbleRect.top + height;

            bubbleTemplate.moveTo(opposite - padding, bubbleRect.top);
            bubbleTemplate.lineTo(opposite, bubbleRect.top - arrowSize);
            bubbleTemplate.lineTo(opposite + padding, bubbleRect.top);
            bubbleTemplate.lineTo(opposite - padding, bubbleRect.top);
        } else if (anchorBounds.top - height - arrowMargin > boundsRect.top) {
            // above the anchor

            bubbleRect.left = boundsRect.left;
            // Mirror of the below case, with the bubble's bottom edge arrowOffset above the
            // anchor.
            bubbleRect.bottom = anchorBounds.top - arrowOffset;
            bubbleRect.right = boundsRect.right;
            bubbleRect.top = bubbleRect.bottom - height;

            bubbleTemplate.moveTo(opposite - padding, bubbleRect.bottom);
            bubbleTemplate.lineTo(opposite, bubbleRect.bottom + arrowSize);
            bubbleTemplate.lineTo(opposite + padding, bubbleRect.bottom);
            bubbleTemplate.lineTo(opposite - padding, bubbleRect.bottom);
        } else {
            // beside the anchor
            bubbleRect.top = anchorBounds.top - (height - anchorBounds.height()) / 2f;
            bubbleRect.bottom = bubbleRect.top + height;

            float verticalMiddle = bubbleRect.top + bubbleRect.height() / 2;

            // anchor right of the bounds' centre, bubble goes to its left.
            if (anchorBounds.left + anchorBounds.width() / 2 > boundsRect.centerX() + arrowMargin) {
                bubbleRect.left = boundsRect.left;
                bubbleRect.right = anchorBounds.left - arrowOffset;

                bubbleTemplate.moveTo(bubbleRect.right, verticalMiddle - padding);
                bubbleTemplate.lineTo(bubbleRect.right + arrowSize, verticalMiddle);
                bubbleTemplate.lineTo(bubbleRect.right, verticalMiddle + padding);
                bubbleTemplate.lineTo(bubbleRect.right, verticalMiddle - padding);
            } else {
                bubbleRect.left = anchorBounds.right + arrowOffset;
                bubbleRect.right = boundsRect.right;

                bubbleTemplate.moveTo(bubbleRect.left, verticalMiddle - padding);
                bubbleTemplate.lineTo(bubbleRect.left - arrowSize, verticalMiddle);
                bubbleTemplate.lineTo(bubbleRect.left, verticalMiddle + padding);
                bubbleTemplate.lineTo(bubbleRect.left, verticalMiddle - padding);
            }
        }
        return bubbleTemplate;
    }

    /**
     * Greedy word wrap on single spaces. The available width is the chosen rect minus 10dp on each
     * side. A word wider than that limit still gets a line of its own, and if the first word is
     * already too wide an empty line is added before it.
     */
    public final void wrapText(boolean bound) {
        lines = new ArrayList<>();
        Rect textBounds = new Rect();

        // true measures against boundsRect, as done before any bubble exists. false measures
        // against the bubbleRect from the latest buildPath.
        float boundsWidth = (bound ? boundsRect : bubbleRect).width();
        float wrapLength = boundsWidth - dpToPx(10) * 2;
        String[] words = text.split(" ");

        String currentLine = "";
        for (int i = 0; i < words.length; i++) {
            String tempLine = currentLine + " " + words[i];
            tempLine = tempLine.trim();
            textPaint.getTextBounds(tempLine, 0, tempLine.length(), textBounds);
            if (textBounds.width() > wrapLength) {
                lines.add(currentLine);
                currentLine = words[i];
            } else {
                currentLine = tempLine;
            }
        }
        lines.add(currentLine);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Drawing happens only while both views are non-null and at least partly visible.
            // Exceptions are logged so a failed frame does not propagate.
            if (anchorView != null && parentView != null && anchorView.getGlobalVisibleRect(anchorRect) && parentView.getGlobalVisibleRect(parentRect)) {

                anchorBounds.left = anchorRect.left - parentRect.left;
                anchorBounds.top = anchorRect.top - parentRect.top;
                anchorBounds.right = anchorRect.right - parentRect.left;
                anchorBounds.bottom = anchorRect.bottom - parentRect.top;

                borderPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(anchorBounds, cornerRadius, cornerRadius, borderPaint);

                // lines must already be set by onSizeChanged. Bubble height depends on the line
                // count and the wrap width depends on the bubble, so they are recomputed
                // alternately until the count is stable.
                int previousLineCount = lines.size();
                Path bubbleTemplate = buildPath();
                wrapText(false);
                // recalculate bubble and wrap text until the line count no longer changes
                while (lines.size() != previousLineCount) {
                    previousLineCount = lines.size();
                    bubbleTemplate = buildPath();
                    wrapText(false);
                }

                // The same paint fills the rounded bubble and the arrow, so they merge into one
                // shape.
                borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(bubbleRect, padding, padding, borderPaint);

                bubbleTemplate.close();
                canvas.drawPath(bubbleTemplate, borderPaint);

                String line = title;
                float verticalPosition;
                Paint currentPaint;
                // Row 0 draws the title. Row i draws lines[i - 1] with its baseline at top +
                // topPadding + title spacing * 1.2 + i * text spacing * 1.2.
                for (int i = 0; i < lines.size() + 1; i++) {
                    if (i == 0) {
                        verticalPosition = bubbleRect.top + topPadding + titlePaint.getFontSpacing();
                        currentPaint = titlePaint;
                    } else {
                        line = lines.get(i - 1);
                        verticalPosition = bubbleRect.top + topPadding + titlePaint.getFontSpacing() * 1.2f + i
                                * textPaint.getFontSpacing() * 1.2f;
                        currentPaint = textPaint;
                    }
                    canvas.drawText(line, bubbleRect.left + padding, verticalPosition, currentPaint);
                }
            }
        } catch (Throwable t) {
            Log.d("RenviTro", "", t);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            viewWidth = w;
            viewHeight = h;

            // For example, with w = 1080 and density 1, the bounds run from 15 to 1065. That width
            // of 1050 exceeds 1080 / 1.75 ≈ 617, so for an anchor on the right, left becomes 1065
            // − 617 ≈ 448.
            float borderMargin = dpToPx(15);
            boundsRect.left = borderMargin;
            boundsRect.top = borderMargin;
            boundsRect.right = viewWidth - borderMargin;
            boundsRect.bottom = viewHeight - borderMargin;

            boolean anchorIsRightSide = true;

            if (anchorView != null && parentView != null && anchorView.getGlobalVisibleRect(anchorRect) && parentView.getGlobalVisibleRect(parentRect)) {

                anchorBounds.left = anchorRect.left - parentRect.left;
                anchorBounds.top = anchorRect.top - parentRect.top;
                anchorBounds.right = anchorRect.right - parentRect.left;
                anchorBounds.bottom = anchorRect.bottom - parentRect.top;

                // The anchor counts as right-side when its horizontal centre is at or beyond half
                // the view width. Without visible views the default true is kept.
                anchorIsRightSide = anchorBounds.left + Math.abs((anchorBounds.left - anchorBounds.right)) / 2f >= w / 2;
            }

            // limit the bubble bounds to the view size divided by 1.75
            float maxWidth = viewWidth / 1.75f;
            float maxHeight = viewHeight / 1.75f;

            // The height limit is applied only when the width was not limited, and it trims from
            // the top.
            if (boundsRect.width() > maxWidth) {
                if (anchorIsRightSide) {
                    boundsRect.left = boundsRect.right - maxWidth;
                } else {
                    boundsRect.right = boundsRect.left + maxWidth;
                }
            } else if (boundsRect.height() > maxHeight) {
                boundsRect.top = boundsRect.bottom - maxHeight;
            }

            // Sets lines before the first onDraw, which reads lines.size().
            wrapText(true);
        } catch (Throwable t) {
            Log.d("RenviTro", "", t);
        }
    }

    public static class Builder {
        /**
         * Sentinel meaning "use default colours". The constructor checks both contentColor and
         * borderColor against it.
         */
        public static final int CONTENT_COLOR_NOT_SET = -2;

        public final Context context;
        public final ViewGroup container;
        public final AppPrefs store;

        public ArrayList<HipItem> items = new ArrayList<>();

        public int contentColor = CONTENT_COLOR_NOT_SET;

        public int borderColor = CONTENT_COLOR_NOT_SET;

        public Builder(Context context, ViewGroup container, AppPrefs store) {
            this.context = context;
            this.container = container;
            this.store = store;
        }

        /**
         * Mismatched array lengths add nothing and return without error. Items get no action.
         */
        public Builder addAll(View[] anchors, String[] titles, String[] texts, String[] hipIds) {
            if (anchors.length == titles.length && anchors.length == texts.length && anchors.length == hipIds.length) {
                for (int i = 0; i < anchors.length; i++) {
                    HipItem item = new HipItem(anchors[i], titles[i], texts[i], hipIds[i], null);
                    items.add(item);
                }
            }
            return this;
        }

        public Builder addAllWithActions(View[] anchors, String[] titles, String[] texts, String[] hipIds, Runnable[] actions) {
            if (anchors.length == titles.length && anchors.length == texts.length && anchors.length == hipIds.length
                    && anchors.length == actions.length) {
                for (int i = 0; i < anchors.length; i++) {
                    HipItem item = new HipItem(anchors[i], titles[i], texts[i], hipIds[i], actions[i], null);
                    items.add(item);
                }
            }
            return this;
        }

        /**
         * Removes the head of the queue. Items whose id is stored as true are skipped by recursing
         * straight to the next one, and an empty queue does nothing.
         */
        public void showNext() {
            if (items.size() > 0) {
                final HipItem item = items.remove(0);

                boolean showHip = true;

                if (store != null && item.hipId != null) {
                    showHip = !store.getBoolean(item.hipId, false);
                }
                if (showHip) {
                    // Constructing the view attaches it to the container. Nothing else is done
                    // with the returned reference.
                    RenviTro renviTro = new RenviTro(context, container, item.anchor, item.title, item.text, contentColor,
                            borderColor, new Runnable() {
                        @Override
                            public void run() {
                                // Runs the action first, with its errors printed, then records the
                                // id as shown, then continues with the queue.
                                try {
                                    if (item.action != null) {
                                        try {
                                            item.action.run();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                    if (item.hipId != null) {
                                        if (store != null) {
                                            store.putBoolean(item.hipId, true);
                                        }
                                    }
                                    showNext();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                    });
                } else {
                    showNext();
                }
            }
        }

        public class HipItem {
            public View anchor;
            public String title;
            public String text;
            public String hipId = null;
            public Runnable action = null;

            public HipItem(View anchor, String title, String text, String hipId, DismissTouchListener renviTro) {
                this.anchor = anchor;
                this.title = title;
                this.text = text;
                // Ids are stored under the "WhatsRenviTro_" prefix; an id that already has it is
                // not prefixed twice. A null hipId throws here.
                this.hipId = hipId.startsWith("WhatsRenviTro_") ? hipId : "WhatsRenviTro_" + hipId;
            }

            /**
             * Same as the other constructor, plus the action that the onFinished callback in
             * showNext runs before marking this item as shown.
             */
            public HipItem(View anchor, String title, String text, String hipId, Runnable action, DismissTouchListener renviTro) {
                this.anchor = anchor;
                this.title = title;
                this.text = text;
                this.action = action;
                this.hipId = hipId.startsWith("WhatsRenviTro_") ? hipId : "WhatsRenviTro_" + hipId;
            }
        }
    }
}
