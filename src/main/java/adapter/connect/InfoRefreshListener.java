/*
 * Download-finished callback for a tablet card that makes the card's info line visible and fills
 * it with the adapter's model year, WKD and size summary of the given car.
 */
package adapter.connect;

import app.carmodel.download.ContentPackage;
import de.garvatia.gtk.gui.view.GTKCardView;

public class InfoRefreshListener implements GTKCardView.DownloadFinishedListener {

    public final ContentPackage car;
    public final TabletCarListAdapter owner;

    public InfoRefreshListener(TabletCarListAdapter owner, ContentPackage car) {
        this.owner = owner;
        this.car = car;
    }


    @Override
    public void onDownloadFinished(GTKCardView card) {
        try {
            card.setInfoVisible(true);
            card.setInfo(owner.describe(car));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
