/*
 * Long-press handler for a car card that reports the card's bound position and holder to the
 * owning adapter's action listener as a selection.
 */
package adapter.connect;

import android.view.View;

public class CarLongClickListener implements View.OnLongClickListener {

    public final int position;
    public final CarCardListAdapter.CarCardHolder holder;
    public final CarCardListAdapter owner;

    public CarLongClickListener(CarCardListAdapter owner, int position, CarCardListAdapter.CarCardHolder holder) {
        this.owner = owner;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        // selected
        try {
            owner.actionListener.onItemSelected(position, holder);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Always consumes the long press, even when the listener call failed.
        return true;
    }


}
