/*
 * Feeds a RecyclerView of car content cards from a list of ContentItem entries, inflating one card
 * layout per row and filling it from each entry's ContentPackage. Binding sizes the card from the
 * screen width, loads a thumbnail through the app's car store, and sets the caption, info line and
 * accessibility text. bindDownloadState switches a card between a loading state with progress and
 * an available state. describe supplies the info line for finished items and setModelDescription
 * the content description. Click, long-click and download-finished handling is passed to listener
 * objects that receive this adapter, the bound position and the holder.
 */
package adapter.connect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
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

/**
 * Extends the raw RecyclerView.Adapter, so holders arrive as the base ViewHolder and
 * onBindViewHolder casts them; the cast holds because onCreateViewHolder only ever returns
 * CarCardHolder, including on its failure path.
 */
@SuppressWarnings("unchecked")
public class CarCardListAdapter extends RecyclerView.Adapter {

    /**
     * Read on each bind: a card gets the thumbnail click listener only if this is non-null when
     * its setup block runs, so setting it after binding reaches only cards bound later.
     */
    public MyContentFragment.ItemActionListener actionListener;

    public final Context context;
    /**
     * Held by reference, not copied, so removeItem shrinks the caller's list as well; null is
     * allowed and shows as an empty list.
     */
    public List<ContentItem> items;
    /**
     * Created lazily on the first bind of an in-progress entry and null until then, so readers
     * must check for null.
     */
    public List <GTKCardView> downloadingCards;


    public CarCardListAdapter(Activity activity, List<ContentItem> items) {
        this.context = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public ContentItem getItem(int position) {
        try {
            // A null list or an out-of-range position returns null; the IndexOutOfBoundsException
            // from get is caught and logged, so callers must handle null.
            return items != null ? items.get(position) : null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CarCardHolder carCardHolder = null;
        try {
            // Inflates with the adapter's context and attachToRoot false, because RecyclerView
            // adds the row view itself; parent still supplies the layout parameters.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from an XML resource file
            View view = inflater.inflate(R.layout.my_car, parent, false);

            carCardHolder = new CarCardHolder(view);
        } catch (Throwable e) {
            e.printStackTrace();

            // The fallback row has no card, so the first card call while binding it throws and
            // ends in the catch at the end of onBindViewHolder, leaving the row blank.
            carCardHolder = new CarCardHolder(new TextView(parent.getContext()));
        }

        return carCardHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // get element from your data set at this position
        // replace the contents of the view with that element
        CarCardHolder carCardHolder = (CarCardHolder) holder;

        try {
            if (items != null) {
                ContentItem entry = items.get(position);
                ContentPackage car = entry.item;
                // The car store comes from casting App.appContext to GTKApp; it is fetched on
                // every bind but only used inside the sizing block, for the thumbnail.
                ContentPackageManager carStore = ((GTKApp) App.appContext).getCarStore();

                // Runs before the caption check, so the accessibility description is refreshed on
                // every bind, even when the sizing and text block is skipped.
                setModelDescription(carCardHolder.card, car);

                // The card's caption is compared with car.name, but the caption set below is
                // car.modelName, so this block runs again on every bind unless the two are equal.
                if (!car.name.equals(carCardHolder.card.getCaption())) {
                    // getSize reports the usable display size in pixels for the current rotation,
                    // so turning the device changes the computed card size on the next bind.
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // Height keeps roughly a 0.56 ratio of the screen width less 30 px; a 1080 px
                    // wide screen gives (1080 - 30) * 0.56 = 588 px.
                    int height = (int) ((double) (width - 30) * 0.56);

                    // resize card view
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
                    carCardHolder.card.setLayoutParams(param);

                    // set texts
                    try {
                        // Thumbnail keys are built from a fixed prefix plus legacyModelName; a
                        // failed load leaves the previous background and the rest of the bind
                        // still runs.
                        Bitmap bmp = carStore.loadImage("movie_thumb_car_pad_" + car.legacyModelName);
                        carCardHolder.card.setBackground(bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The info set here is overwritten a few steps later, because
                    // bindDownloadState always sets the info line to either a status text or
                    // describe again.
                    carCardHolder.card.setInfoVisible(true);
                    carCardHolder.card.setCaption(car.modelName);
                    carCardHolder.card.setInfo(describe(car));

                    if (actionListener != null)
                        carCardHolder.card.setOnClickListener(new ThumbnailClickListener(this, position, carCardHolder));
                }

                // Set before the download branch so that bindDownloadState can switch an
                // in-progress card to LOADING afterwards; reversing the order would leave
                // downloading cards shown as available.
                carCardHolder.card.setAvailability(GTKCardView.Availability.AVAILABLE);

                // The position is captured at bind time, so after removals without a rebind the
                // listener reports a stale index.
                carCardHolder.card.setOnLongClickListener(new CarLongClickListener(this, position, carCardHolder));

                // isInProgress alone selects the branch; every other entry gets the available
                // state and its describe line.
                if (entry.isInProgress()) {
                    bindDownloadState(carCardHolder, entry, true);

                    carCardHolder.card.setDownloadReceiver(entry);
                    if (downloadingCards == null)
                        downloadingCards = new ArrayList<>();
                    // Cards are collected without ever being removed, so rebinding the same holder
                    // adds it again.
                    downloadingCards.add(carCardHolder.card);
                    // Only downloading cards get a finish listener; it rebinds the card as not
                    // downloading.
                    carCardHolder.card.setDownloadFinishedListener(new CarDownloadFinishedListener(this, carCardHolder, entry));
                } else {
                    bindDownloadState(carCardHolder, entry, false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one entry and animates its removal; the notify call is made even when items is null.
     */
    public void removeItem(int position) {
        try {
            if (items != null)
                items.remove(position);
            // If remove throws for a bad position, the notify call is skipped too, so the list and
            // the RecyclerView stay in step.
            notifyItemRangeRemoved(position, 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches a card between progress display and finished display; unzipping takes precedence
     * over video download when choosing the status text.
     */
    public final void bindDownloadState(CarCardHolder carCardHolder, ContentItem entry, boolean downloading) {
        try {
            if (downloading) {
                carCardHolder.card.setAvailability(GTKCardView.Availability.LOADING);
                // getPercent is passed to the card unchanged; nothing here clamps it.
                carCardHolder.card.setLoadingProgress(entry.getPercent());

                // Defaults to the plain downloading text; an entry that is both unzipping and
                // downloading video shows the unzipping text.
                int res = R.string.downloadingContext;

                if (entry.isUnzipping()) {
                    res = R.string.unzippingContext;
                } else if (entry.isVideoDownloading()) {
                    res = R.string.downloadingVideo;
                }

                carCardHolder.card.setInfo(context.getResources().getString(res));
            } else {
                carCardHolder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
                // Restores the describe line that the status text replaced.
                carCardHolder.card.setInfo(describe(entry.item));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a package brand code to a tracking model and sets the card's accessibility description;
     * unknown codes leave the existing description unchanged.
     */
    public final void setModelDescription(GTKCardView card, ContentPackage car) {
        // Stays null for unmatched brand codes, which skips the description update below.
        CarModel carModel = null;

        // Switching on a null brand throws a NullPointerException, which bubbles up to the
        // caller's catch.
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

        // The suffix is "WKD " plus car.wkd, so a wkd of X gives "WKD X"; entryKeyForModel
        // combines it with the mapped model into the description string.
        if (carModel != null)
            card.setContentDescription(MyContentButton.KEYS.entryKeyForModel(carModel, "WKD".toUpperCase() + " " + car.wkd));
    }

    /**
     * Builds "year - size - wkd"; a null package yields an empty string.
     */
    public final String describe(ContentPackage car) {
        // Returned unchanged for a null package.
        String desc = "";
        if (car != null) {
            StringBuilder builder = new StringBuilder();
            // For modelYearText Y, size string S and wkd W the result is "Y - S - W"; a null field
            // is appended by StringBuilder as the text null.
            builder.append(car.modelYearText);
            builder.append(" - ");
            builder.append(car.getSizeString());
            builder.append(" - ");
            builder.append(car.wkd);
            desc = builder.toString();
        }
        return desc;
    }

    /**
     * Holds one inflated card; when inflation failed the fallback TextView has no such ids, so
     * card and deleteLayout stay null.
     */
    public static class CarCardHolder extends RecyclerView.ViewHolder {
        /**
         * Null when the row's view has no R.id.card child, as with the fallback TextView.
         */
        public GTKCardView card;
        public RelativeLayout deleteLayout;

        public CarCardHolder(View itemView) {
            super(itemView);
            try {
                // findViewById returns null for a missing id and casting null succeeds, so this
                // try only catches a view of the wrong type.
                card = (GTKCardView) itemView.findViewById(R.id.card);
                deleteLayout = (RelativeLayout) itemView.findViewById(R.id.deleteLayout);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void setDeleteVisible(boolean visible) {
            // The null check makes the call do nothing on the fallback row.
            if (deleteLayout != null) {
                deleteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }


}
