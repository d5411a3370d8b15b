/*
 * Labels and tags a point, and through markStarted records that it has started and the wall-clock
 * time in milliseconds when it did.
 */
package app.download.model2;

import android.graphics.PointF;

public  class HotspotPoint {
	
	public boolean started;
	public long startTime;
	public String label;
	public String tag;
	public PointF point;

	public HotspotPoint(PointF point, String label, String tag) {
		this.point = point;
		this.label = label;
		this.tag = tag;
		this.started = false;
		this.startTime = 0;
	}

	public void markStarted() {
		this.started = true;
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return label + ": " + point.toString();
	}

}
