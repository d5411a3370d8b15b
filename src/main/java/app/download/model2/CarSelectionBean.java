/*
 * Holds one car choice for a selection screen: a unique name, a display name, two image resource
 * ids and layout values. isDownloaded asks the application's car store whether any package exists
 * for the unique name.
 */
package app.download.model2;

import android.content.Context;
import android.graphics.Point;

import de.garvatia.gtk.GTKApp;

public class CarSelectionBean {
	public String uniqueName;
	public String name;
	public int picture;
	public int pictureGray;
	public float sizeRatio;
	public int sortIndex;
	public Point position;
	public float margin;

	/**
	 * Needs the application context to be a GTKApp. The car counts as downloaded when the car
	 * store lists at least one package for uniqueName.
	 */
	public boolean isDownloaded(Context context) {
		return !((GTKApp) context.getApplicationContext()).getCarStore()
				.getPackagesForModel(uniqueName).isEmpty();
	}

	public CarSelectionBean(String uniqueName, String name, int picture,
			int pictureGray, int sortIndex) {
		this.uniqueName = uniqueName;
		this.name = name;
		this.picture = picture;
		this.pictureGray = pictureGray;
		this.sortIndex = sortIndex;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CarSelectionBean [uniqueName=").append(uniqueName);
		builder.append(", name=").append(name);
		builder.append(", picture=").append(picture);
		builder.append(", pictureGray=").append(pictureGray);
		builder.append("]");
		return builder.toString();
	}

}
