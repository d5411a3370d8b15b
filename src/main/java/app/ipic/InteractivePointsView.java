/*
 * Image view that draws filled red circles over the image at points given in drawable coordinates,
 * mapped through the image matrix so they follow the image's scaling and position. The radius
 * comes from a dimension resource, and alpha is applied at draw time; both setters redraw. Zoom
 * callbacks update a static zoom value that onDraw does not read.
 */
package app.ipic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.porsche.de.goodtoknow.R;

import androidx.appcompat.widget.AppCompatImageView;

public class InteractivePointsView extends AppCompatImageView implements AnchorView.ZoomListener {
	
	public PointF[] interactivePoints = null;
	
	public float zoomFactor = 0.333f;
	/**
	 * Static, so every instance shares it and the latest zoom callback from any view wins.
	 */
	public static float zoom = 1f;
	
	/**
	 * Static and rewritten by each constructor from the same resource.
	 */
	public static float ipRadius;

	public float pointAlpha;
	
	public Paint paint;
	
	public InteractivePointsView(Context context) {
		super(context, null);
		
		ipRadius = getResources().getDimension(R.dimen.iPoint_radius);
		pointAlpha = 1f;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(0);
	}
	
	public static float getIpRadius() {
		return ipRadius;
	}
	
	@Override
	public void onZoomChanged(float scale, float offsetX, float offsetY) {
		// Example: scale 3 with zoomFactor 0.333 gives 1 + 0.999 = 1.999.
		zoom = 1f +  (scale * zoomFactor);
	}
	
	@Override
	public void onZoomFinished(float scale, float offsetX, float offsetY) {
		zoom = 1f +  (scale * zoomFactor);
	}
	
	public float getPointAlpha() {
		return pointAlpha;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Alpha 0..1 is scaled to the 0..255 paint range; 0.5 gives 127.
		paint.setAlpha((int) (pointAlpha * 255));
		
		if (interactivePoints != null) {
			for (PointF p : interactivePoints) {
				// The image matrix converts drawable pixels into view coordinates, so points stay
				// on the same image spot after scaling.
				final Matrix imageViewMatrix = getImageMatrix();
				final float[] mappedPoint = {p.x, p.y};
				imageViewMatrix.mapPoints(mappedPoint);
				canvas.drawCircle(mappedPoint[0], mappedPoint[1], ipRadius, paint);
			}
		}
	}
	
	
	public void setInteractivePoints(PointF[] pointArray) {
		this.interactivePoints = pointArray;
		invalidate();
	}
	
	public void setPointAlpha(float pointAlpha) {
		this.pointAlpha = pointAlpha;
		invalidate();
	}
}
