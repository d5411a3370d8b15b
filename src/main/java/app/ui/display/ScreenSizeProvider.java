/*
 * Gets the pixel size of the default display through the window service. It returns a Point of
 * (-1,-1) when that service is unavailable or any step throws.
 */
package app.ui.display;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenSizeProvider {
	public Point getScreenSize(Context context) {
		try {
			WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			if(wm != null) {
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				return size;
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		// Callers get this sentinel instead of an exception, so a failed lookup gives an x of -1.
		return new Point(-1,-1);
	}
}
