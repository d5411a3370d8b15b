/*
 * Click handler for a tablet car card that forwards the click, with the card's bound position and
 * holder, to the owning adapter's action listener as a release, logging any failure.
 */
package adapter.connect;

import android.view.View;

public class CarClickListener implements View.OnClickListener {

    public final int position;
    public final TabletCarListAdapter.TabletCardHolder holder;
    public final TabletCarListAdapter owner;

    public CarClickListener(TabletCarListAdapter owner, int position, TabletCarListAdapter.TabletCardHolder holder) {
        this.owner = owner;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            owner.actionListener.onItemReleased(position, holder);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
