/*
 * Long-press handler that starts a drag and drop of a car card, carrying the car's name as a
 * plain-text clip item and using the pressed view itself as the drag shadow.
 */
package adapter.connect;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.View;

import app.carmodel.download.ContentPackage;

public class CarDragListener implements View.OnLongClickListener {

    public final ContentPackage car;

    public CarDragListener(TabletCarListAdapter tabletCarListAdapter, ContentPackage car) {
        this.car = car;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            ClipData.Item item = new ClipData.Item(car.name);
            String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clipData = new ClipData("ClipDataLabel", mimeTypes, item);

            // Returns whether the drag started; any thrown error falls through to returning false.
            return v.startDrag(clipData, new View.DragShadowBuilder(v), null, 0);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
