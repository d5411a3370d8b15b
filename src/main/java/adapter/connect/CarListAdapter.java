/*
 * Feeds a RecyclerView a near-endless, looping strip of CarView cards built from a fixed list of
 * CarSelectionBean items. getItemCount reports a large virtual count, and onBindViewHolder folds
 * each virtual position back onto the list with position % dataSize. The static startPosition
 * gives callers a position near the middle that maps to the first item. Each bound card also gets
 * a content description derived from its item's uniqueName.
 */
package adapter.connect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.model2.CarSelectionBean;
import app.tracking.labels.CarModel;
import app.tracking.labels.CarSelectionButton;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.gui.view.CarView;

import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter {
    public List<CarSelectionBean> items;
    /**
     * Static, so every instance shares it and each new adapter's constructor overwrites it.
     */
    public static int startPosition = 0;
    /**
     * Set only in the constructor, so later changes to the size of items do not reach the modulo
     * or the item count.
     */
    public int dataSize = 0;

    public CarListAdapter(List<CarSelectionBean> carSelectionItems) {
        this.items = carSelectionItems;
        // An empty list makes dataSize 0, so the rounding below is skipped in that case.
        dataSize = items.size();
        // start in the middle of the virtual list, aligned to the first item
        startPosition = 524287;
        if (dataSize > 0) {
            // Rounds down to a multiple of the list size so startPosition maps to item 0; with 7
            // items, 524287 % 7 is 1, giving 524286.
            startPosition -= startPosition%dataSize;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        try {
            CarView carCard = (CarView)LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_video_layout, parent, false);
            vh = new CarViewHolder(carCard);
        } catch(Throwable t) {
            t.printStackTrace();
            // A plain TextView stands in when inflation or the CarView cast fails; its holder
            // keeps carView null, so binding skips it.
            vh = new CarViewHolder(new TextView(parent.getContext()));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CarViewHolder vh = (CarViewHolder)holder;
        try {
            if (vh.carView != null) {
                // Maps the virtual position onto a real item; with 7 items, position 524288
                // becomes item 2.
                vh.carView.setCarSelectionBean(items.get(position % dataSize));

                CarModel model = null;
                // Unknown uniqueName values leave model null, so no content description is set; a
                // null uniqueName throws in the switch and is caught below.
                switch (items.get(position % dataSize).uniqueName) {
                    case "95b":
                        model = CarModel._MACAN;
                        break;
                    case "e2":
                        model = CarModel._CANYENNE;
                        break;
                    case "j1":
                        model = CarModel._TAYCAN;
                        break;
                    case "g1":
                        model = CarModel._PANAMERA;
                        break;
                    case "918spyder":
                        model = CarModel._918_SPYDER;
                        break;
                    case "718":
                        model = CarModel._718_BOXTER_CAYMAN;
                        break;
                    case "911":
                        model = CarModel._911;
                        break;
                    default:
                        break;
                }
                if (model != null) {
                    vh.carView.setContentDescription(CarSelectionButton.KEYS.entryKeyForModel(model));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // 2^20 - 1 virtual items, or none for an empty list. startPosition 524287 is 2^19 - 1,
        // which is roughly the middle.
        return dataSize == 0 ? 0 : 1048575;
    }

    public static class CarViewHolder extends RecyclerView.ViewHolder {
        public CarView carView;

        public CarViewHolder(View itemView) {
            super(itemView);
            if (itemView instanceof CarView) {
                carView = (CarView)itemView;
            }
        }
    }
}
