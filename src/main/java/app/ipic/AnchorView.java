package app.ipic;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Zoom and pan container for one picture. The picture is its first child, an ImageView; zoom and
 * pan are applied to that child's image matrix on top of fitting the picture into the view, so
 * anything mapped through getImageMatrix() follows them. scale is relative to the fitted size.
 */
public class AnchorView extends FrameLayout {

    public interface ZoomListener {
        void onZoomChanged(float scale, float offsetX, float offsetY);

        void onZoomFinished(float scale, float offsetX, float offsetY);
    }

    public float scale = 1f;
    public float minScale = 1f;
    /** IPicView's hit radius shrinks by 10 px per step of scale and is gone at 3. */
    public float maxScale = 2.5f;
    public float offsetX = 0f;
    public float offsetY = 0f;
    public ZoomListener listener;
    /** Zoom and pan, mapping fitted picture coordinates to zoomed ones. */
    public Matrix zoom = new Matrix();
    public Matrix mat = new Matrix();

    public ScaleGestureDetector scaleDetector;
    public float lastX, lastY;
    public int lastPointerCount = 0;

    public AnchorView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomFinished(scale, offsetX, offsetY);
                }
            }
        });
    }

    public void setListner(ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Maps coordinates of the picture's view (where its image matrix ends) to this view's
     * coordinates, for placing things next to a spot of the picture.
     */
    public Matrix getMat() {
        mat.reset();
        if (getChildCount() > 0) {
            mat.setTranslate(getChildAt(0).getLeft(), getChildAt(0).getTop());
        }
        return mat;
    }

    /** Zooms in by step (scale plus step) keeping the point x,y in place. */
    public void zoomAt(float step, float x, float y) {
        setZoom(scale + step, x, y);
        if (listener != null) {
            listener.onZoomFinished(scale, offsetX, offsetY);
        }
    }

    /** Sets a zoom saved earlier; a scale below minScale (such as none saved) shows the fitted picture. */
    public void restoreZoom(float savedScale, float savedOffsetX, float savedOffsetY) {
        if (savedScale < minScale) {
            scale = minScale;
            offsetX = 0f;
            offsetY = 0f;
        } else {
            scale = Math.min(savedScale, maxScale);
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        applyZoom();
    }

    public final void setZoom(float newScale, float x, float y) {
        newScale = Math.max(minScale, Math.min(maxScale, newScale));
        // keep the picture point under x,y in place
        offsetX = x - (x - offsetX) * newScale / scale;
        offsetY = y - (y - offsetY) * newScale / scale;
        scale = newScale;
        applyZoom();
        if (listener != null) {
            listener.onZoomChanged(scale, offsetX, offsetY);
        }
    }

    /** Keeps the zoomed picture covering the view and sets the child's image matrix. */
    public final void applyZoom() {
        offsetX = Math.max(getWidth() * (1f - scale), Math.min(0f, offsetX));
        offsetY = Math.max(getHeight() * (1f - scale), Math.min(0f, offsetY));
        zoom.reset();
        zoom.postScale(scale, scale);
        zoom.postTranslate(offsetX, offsetY);

        if (getChildCount() > 0 && getChildAt(0) instanceof ImageView) {
            ImageView image = (ImageView) getChildAt(0);
            Drawable drawable = image.getDrawable();
            if (drawable != null && image.getWidth() > 0 && image.getHeight() > 0) {
                Matrix fit = new Matrix();
                fit.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                        new RectF(0, 0, image.getWidth(), image.getHeight()), Matrix.ScaleToFit.CENTER);
                fit.postConcat(zoom);
                image.setScaleType(ImageView.ScaleType.MATRIX);
                image.setImageMatrix(fit);
            }
        }
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyZoom();
    }

    /** Pinch zooms, one finger pans. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float x = 0f, y = 0f;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (count == lastPointerCount && scale > minScale) {
                    offsetX += x - lastX;
                    offsetY += y - lastY;
                    applyZoom();
                    if (listener != null) {
                        listener.onZoomChanged(scale, offsetX, offsetY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                count = 0;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        lastPointerCount = count;
        return true;
    }
}
