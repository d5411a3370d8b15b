/*
 * Recycler view adapter that shows each content item as a tablet car card, filling caption,
 * thumbnail, info line and accessibility description from the item's car package and attaching
 * click, drag and download listeners. Cards bound while their item downloads get a download
 * receiver and are collected so that stopDownloads can unregister them later. Most steps catch and
 * log any Throwable, so a failing row stays partly bound instead of crashing the list.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.carmodel.MyContentFragment;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.tracking.labels.CarModel;
import app.tracking.labels.MyContentButton;

import app.download.model2.ContentItem;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.GTKCardView;

import java.util.ArrayList;
import java.util.List;

public class TabletCarListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public List<ContentItem> items;
    /**
     * Filled lazily during binding; a recycled card bound again while its item is in progress is
     * appended again, so the same card can appear more than once.
     */
    public List<GTKCardView> downloadingCards;  // to remove receiver
    /**
     * Receives clicks from CarClickListener; if it is still null when a card is clicked, the call
     * throws and the error is only logged.
     */
    public MyContentFragment.ItemActionListener actionListener;

    public TabletCarListAdapter(Activity activity, List<ContentItem> entries) {
        this.items = entries;
        this.context = activity;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids mirror positions, so they shift when items are removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TabletCardHolder cardHolder;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from an XML resource file
            View view = inflater.inflate(R.layout.my_car_tablet, parent, false);

            cardHolder = new TabletCardHolder(view);
        } catch (Throwable e) {
            e.printStackTrace();

            // If inflation fails, a holder around a bare TextView is returned; its card stays
            // null, so binding that holder throws and the error is only logged.
            cardHolder = new TabletCardHolder(new TextView(parent.getContext()));
        }

        return cardHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // get element from your data set at this position
        // replace the contents of the view with that element
        TabletCardHolder cardHolder = (TabletCardHolder) holder;

        try {
            ContentItem entry = items.get(position);
            ContentPackage car = entry.item;
            ContentPackageManager carStore = ((GTKApp) App.appContext).getCarStore();

            // Static content is set only when the card's current caption differs from the car's
            // name; a null car skips this block entirely.
            if (car != null && !car.name.equals(cardHolder.card.getCaption())) {


                // set texts
                cardHolder.card.setCaption(car.modelName);
                cardHolder.card.setDownloadFinishedListener(new InfoRefreshListener(this, car));

                try {
                    // The thumbnail key joins a fixed prefix with the legacy model name; if
                    // loading fails, the card keeps its previous background.
                    Bitmap bmp = carStore.loadImage("movie_thumb_car_pad_" + car.legacyModelName);
                    cardHolder.card.setBackground(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cardHolder.card.setInfo(describe(car));

                setModelDescription(cardHolder.card, car);
            }

            // The click listener is replaced on every bind, so its position matches the row being
            // shown.
            cardHolder.card.setOnClickListener(new CarClickListener(this, position, cardHolder));


            if (entry.isInProgress()) {
                bindDownloadState(cardHolder, entry, true);

                // In-progress cards get a receiver and are remembered so that stopDownloads can
                // unregister it.
                cardHolder.card.setDownloadReceiver(entry);
                if (downloadingCards == null)
                    downloadingCards = new ArrayList<>();
                downloadingCards.add(cardHolder.card);
            } else {
                bindDownloadState(cardHolder, entry, false);
            }

            cardHolder.card.setOnLongClickListener(new CarDragListener(this, car));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void removeItem(ContentItem item) {
        try {
            if (items != null)
                items.remove(item);
            // Rebinds all rows, which refreshes the positions captured in the click listeners.
            notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * While downloading, the card shows the progress percent and a status text: unzipping wins
     * over video downloading, and otherwise the generic downloading text is used. When not
     * downloading, the card is marked available and shows describe(entry.item).
     */
    public final void bindDownloadState(TabletCardHolder cardHolder, ContentItem entry, boolean downloading) {
        GTKCardView card;
        String text;
        if (downloading) {
            cardHolder.card.setAvailability(GTKCardView.Availability.LOADING);
            cardHolder.card.setLoadingProgress(entry.getPercent());

            int res = R.string.downloadingContext;

            if (entry.isUnzipping()) {
                res = R.string.unzippingContext;
            } else if (entry.isVideoDownloading()) {
                res = R.string.downloadingVideo;
            }

            card = cardHolder.card;
            text = context.getResources().getString(res);
        } else {
            cardHolder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
            card = cardHolder.card;
            text = describe(entry.item);
        }
        card.setInfo(text);
    }

    /**
     * Maps the brand code to a tracking model and sets the card's content description to its key;
     * for brand 911 with wkd 123, the key is built from CarModel._911 and "WKD 123". Unknown
     * brands leave the description unchanged.
     */
    public final void setModelDescription(GTKCardView card, ContentPackage car) {
        CarModel carModel = null;

        switch (car.brand) {
            case "95b":
                carModel = CarModel._MACAN;
                break;
            case "911":
                carModel = CarModel._911;
                break;
            case "718":
                carModel = CarModel._718_BOXTER_CAYMAN;
                break;
            case "e2":
                carModel = CarModel._CANYENNE;
                break;
            case "g1":
                carModel = CarModel._PANAMERA;
                break;
            case "j1":
                carModel = CarModel._TAYCAN;
                break;
            case "918spyder":
                carModel = CarModel._918_SPYDER;
                break;
            default:
                // unknown model
                break;
        }

        if (carModel != null)
            card.setContentDescription(MyContentButton.KEYS.entryKeyForModel(carModel, "WKD".toUpperCase() + " " + car.wkd));
    }

    /**
     * Joins localized labels with bullets; for example, model year text 2020, wkd 123 and size
     * string 1 GB give the model year label, then 2020 • the wkd label, then 123 • 1 GB.
     */
    public final String describe(ContentPackage car) {
        return context.getResources().getString(R.string.model_year) + " " + car.modelYearText
                + " \u2022 " + context.getResources().getString(R.string.wkd) + " " + car.wkd
                + " \u2022 " + car.getSizeString();
    }

    public static class TabletCardHolder extends RecyclerView.ViewHolder {
        public GTKCardView card;

        public TabletCardHolder(View itemView) {
            super(itemView);
            try {
                // A failed lookup is only logged and leaves card null, so later binding of this
                // holder fails.
                card = (GTKCardView) itemView.findViewById(R.id.card);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unregisters the receiver of every collected card; does nothing when no in-progress item was
     * ever bound.
     */
    public void stopDownloads() {
        try {
            if (downloadingCards != null) {
                for (GTKCardView card : downloadingCards)
                    card.unregisterDownloadReceiver();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
