/*
 * Callback attached to a car card. When the card reports that its download finished, it asks the
 * owning adapter to rebind the stored holder and content item in the not-downloading state, and
 * only logs any failure.
 */
package adapter.connect;

import app.download.model2.ContentItem;
import de.garvatia.gtk.gui.view.GTKCardView;

public class CarDownloadFinishedListener implements GTKCardView.DownloadFinishedListener {

    public final CarCardListAdapter.CarCardHolder holder;
    public final ContentItem entry;
    public final CarCardListAdapter owner;

    public CarDownloadFinishedListener(CarCardListAdapter owner, CarCardListAdapter.CarCardHolder holder, ContentItem entry) {
        this.owner = owner;
        this.holder = holder;
        this.entry = entry;
    }


    @Override
    public void onDownloadFinished(GTKCardView card) {
        try {
            owner.bindDownloadState(holder, entry, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
