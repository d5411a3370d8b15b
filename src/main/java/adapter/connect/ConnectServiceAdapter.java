/*
 * RecyclerView adapter for the connect-service list: each row shows a service title, tinted red
 * where it matches the filter's terms, and either an add icon or an arrow depending on whether the
 * service's download finished. Taps go to a ConnectServiceClickListener made per bind, whose
 * download receivers call back into finishDownload or resetItem through the static helpers; a left
 * swipe on a downloaded row deletes its package. After each download result or deletion the
 * services field is reassigned from ServiceSorter.sortByPriority, followed by a notify call so the
 * rows are rebound in the new order.
 */
package adapter.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.search.ServiceFilter;
import app.search.ServiceSorter;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ConnectServiceHolder;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;

public class ConnectServiceAdapter extends RecyclerView.Adapter<ConnectServiceHolder> implements Filterable {

    /**
     * Reassigned from ServiceSorter.sortByPriority after each download result or swipe deletion;
     * getItemCount treats null as an empty list.
     */
    public ArrayList<ConnectService> services;

    public Context context;
    public Listener listener;
    /**
     * Created on the first bind from the services list held at that moment; binding reads its
     * matchedTerms to pick the highlight.
     */
    public ServiceFilter filter;
    /** Download receivers still waiting for their result; the screen unregisters them when it is destroyed. */
    public final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    public ConnectServiceAdapter(Context context, ArrayList<ConnectService> services) {
        this.context = context;
        this.services = services;
    }

    @NonNull
    @Override
    public ConnectServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ConnectServiceHolder holder;
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.connect_list_item, parent, false);
            holder = new ConnectServiceHolder(view);
        } catch (Throwable e) {
            e.printStackTrace();

            // If inflating the row layout throws, a plain TextView stands in as the holder's view,
            // so the RecyclerView still receives a holder.
            holder = new ConnectServiceHolder(new TextView(parent.getContext()));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ConnectServiceHolder holder, int position) {
        try {
            ConnectService service = services.get(position);

            if (filter == null) {
                filter = new ServiceFilter(context, services);
            }

            holder.getServiceName().setText(service.getTitle());
            // A new listener per bind holds this holder, so results of a running download update
            // whatever row the holder shows when they arrive. Set before the highlighting, which
            // can throw, so a reused row never keeps the previous service's listener.
            holder.contentButtonLayout.setOnClickListener(new ConnectServiceClickListener(this, service, holder));
            holder.arrowIcon.setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

            // Icon state here matches updateButtons, except that the progress bar is left as it
            // is.
            if (service.isDownloadFinished()) {
                holder.addIcon.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
            } else {
                holder.addIcon.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.GONE);
            }


            // Each matching term rebuilds the spannable from the plain title, so when several
            // terms occur only the last one in matchedTerms stays red: for "remote park" with
            // terms "remote" and "park", only "park" is highlighted.
            if (filter.matchedTerms.size() > 0) {
                for (String match : filter.matchedTerms) {
                    String title = service.getTitle().toLowerCase();
                    match = match.toLowerCase();
                    if (title.contains(match)) {
                        int start = title.indexOf(match);
                        int end = match.length() + start;

                        // With fuzzy matching, a hit at the title's start that is only a word
                        // prefix is moved to a later whole-word occurrence: for "parking park
                        // assist" and "park", start 0 and end 4 land on 'i', the search resumes at
                        // 4 and finds 8, and end 12 is a space, giving the span 8 to 12. Hits that
                        // don't begin the title keep their first position.
                        if(filter.isUsedFuzzy() && title.contains(" ")) {
                            if(title.startsWith(match) && title.charAt(end) != ' ') {

                                // If no whole-word occurrence follows, this throws; the catch
                                // leaves the highlight unset.
                                while(title.charAt(end) != ' '  || (start > 0 && title.charAt(start-1) != ' ')) {
                                    start = title.indexOf(match, end);
                                    if (start < 0) {
                                        throw new StringIndexOutOfBoundsException(start);
                                    }
                                    end = match.length() + start;
                                }

                            }
                        }

                        // Offsets come from the lowercased title, but the span is laid on the
                        // title in its original case.
                        Spannable highlight = new SpannableString(service.getTitle());
                        highlight.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.getServiceName().setText(highlight, TextView.BufferType.SPANNABLE);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return services != null ? services.size() : 0;
    }

    public interface Listener {

    }

    /**
     * Attaches a touch helper whose callback deletes the package of downloaded services.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
        // Drag flags UP and DOWN are declared, but onMove refuses every move; only the left swipe
        // has an effect.
        ItemTouchHelper sweepHandler = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            /**
             * Items are never moved by dragging.
             */
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            /**
             * Allows the default directions only for downloaded services.
             */
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 disables swiping for rows whose service isn't downloaded, so only
                // downloaded packages can be deleted; super returns the LEFT direction given to
                // the constructor.
                if (services != null) {
                    ConnectService service = services.get(viewHolder.getAdapterPosition());

                    if (service.isDownloadFinished()) {
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                }

                return 0;
            }

            /**
             * Deletes the downloaded package of the affected service and re-sorts the list.
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                try {
                    if (services != null) {
                        ConnectService service = services.get(viewHolder.getAdapterPosition());

                        TrackingManager tracker = TrackingManager.getInstance();
                        String packageId = ((GTKApp)App.appContext).getSelectedCar().contentId;
                        // The tracking label is a quoted JSON-like fragment holding the selected
                        // car's contentId as packageid, plus the service's name and title.
                        tracker.trackEvent(EventCategory.Click, UserAction.Delete, ScreenType.Connect, ContentSource.ConnectService, "'\"packageid\":\"" + packageId + "\",\"servicename\":\""+service.getName()+"\",\"servicetitle\":\""+service.getTitle()+"\"'");

                        service.deleteServicePackage(false);

                        // Re-sorting after the delete moves the row to its new priority place;
                        // notifyDataSetChanged then rebinds every row from the new list.
                        services = ServiceSorter.sortByPriority(services.toArray(new ConnectService[services.size()]));
                        ConnectServiceAdapter.this.notifyDataSetChanged();

                        // The swiped holder is switched to the not-downloaded look directly,
                        // without waiting for its rebind.
                        ConnectServiceHolder holder = (ConnectServiceHolder) viewHolder;
                        holder.arrowIcon.setVisibility(View.GONE);
                        holder.addIcon.setVisibility(View.VISIBLE);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        sweepHandler.attachToRecyclerView(view);
    }

    /**
     * Refreshes the buttons of the holder from the state of its service.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull ConnectServiceHolder holder) {
        try {
            // A holder without an adapter position yields -1, which makes get throw; the catch
            // skips the refresh, and the super call still runs.
            ConnectService service = services.get(holder.getAdapterPosition());

            updateButtons(holder, service);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onViewAttachedToWindow(holder);
    }

    /**
     * This method is called after a successful download.
     */
    public static void onDownloadFinished(ConnectServiceAdapter adapter, ConnectService service, ConnectServiceHolder holder) {
        // Static entry points used by ConnectServiceClickListener's download receiver; each only
        // delegates to the instance method of the given adapter.
        adapter.finishDownload(service, holder);
    }

    /**
     * This method is called after a failed download.
     */
    public static void onServiceReset(ConnectServiceAdapter adapter, ConnectService service, ConnectServiceHolder holder) {
        adapter.resetItem(service, holder);
    }

    /**
     * Marks the service as downloaded, updates its buttons and re-sorts the list.
     */
    public final void finishDownload(ConnectService service, ConnectServiceHolder holder) {
        try {
            // The holder passed in is the one the click listener captured when the download began,
            // so its buttons change at once; the range notify then rebinds all rows against the
            // re-sorted list.
            service.setDownloadFinished();

            updateButtons(holder, service);

            services = ServiceSorter.sortByPriority(services.toArray(new ConnectService[services.size()]));
            int itemCount = getItemCount();
            notifyItemRangeChanged(0, itemCount);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the download and all corresponding buttons for recycler view holder
     */
    public final void resetItem(ConnectService service, ConnectServiceHolder holder) {
        try {
            // Same sequence as finishDownload, but the service's download state is reset first, so
            // the row returns to the add icon.
            service.resetDownloadState();

            updateButtons(holder, service);

            services = ServiceSorter.sortByPriority(services.toArray(new ConnectService[services.size()]));
            int itemCount = getItemCount();
            notifyItemRangeChanged(0, itemCount);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by onViewAttachedToWindow, finishDownload and resetItem: the arrow shows only for
     * downloaded services, and the add icon shows otherwise.
     */
    public final void updateButtons(ConnectServiceHolder holder, ConnectService service) {
        if (service.isDownloadFinished()) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.addIcon.setVisibility(View.GONE);
        } else {
            holder.arrowIcon.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.VISIBLE);
        }

        // The progress bar that the click listener shows during a download is hidden in every
        // case.
        holder.progressBar.setVisibility(View.GONE);
    }



    @Override
    public Filter getFilter() {
        return filter;
    }
}
