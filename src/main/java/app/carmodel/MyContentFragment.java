/*
 * Shows the user's finished and in-progress content packages in a RecyclerView: a three-column
 * grid with a drag-to-delete area on tablets, or a single-column list with swipe-to-delete on
 * phones. loadItems builds the shared items list from the package store. The chosen adapter is
 * given that list and is kept in the adapter field. deletePackage, removeItem and insertItem later
 * change items and notify that adapter, and openItem reads items by adapter position. A broadcast
 * receiver is registered in onCreateView and unregistered in onDestroyView; it drops rows whose
 * unzip failed. Tracking events are sent when packages are listed, opened and deleted.
 */
package app.carmodel;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import adapter.connect.CarCardListAdapter;
import adapter.connect.TabletCarListAdapter;
import app.download.model2.ContentItem;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DownloadHelper;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.gui.view.GTKCardView;

import app.util.FileUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps its view state in public fields, which the static helpers below (dispatchItemClick,
 * removeItem, updateDeleteArea) reach through the fragment instance passed to them.
 */
public class MyContentFragment extends BaseFragment{

    /**
     * Rows behind the active adapter; null until loadItems runs. openItem uses adapter positions
     * as indexes into this list, so the list and the adapter must change together.
     */
    public List<ContentItem> items = null;
    public RecyclerView contentList = null;
    /**
     * The adapter actually set on contentList: dragAdapter on tablets, contentAdapter otherwise;
     * each view creation assigns only one of the two typed fields.
     */
    public RecyclerView.Adapter adapter;
    public CarCardListAdapter contentAdapter;
    public TabletCarListAdapter dragAdapter;
    public View rootView;
    /**
     * Created and registered on the activity in onCreateView, unregistered in onDestroyView.
     */
    public BroadcastReceiver unzipReceiver;

    @Override
    public void onDestroyView() {
        // Releases work tied to the view: stops tablet downloads, unregisters each downloading
        // card's receiver, then the unzip receiver.
        super.onDestroyView();
        // Only the tablet path assigns dragAdapter, so this is skipped on phones.
        if(dragAdapter !=null)
            dragAdapter.stopDownloads();
        if(contentAdapter != null) {
            // downloadingCards may be null when no card started a download.
            if (contentAdapter.downloadingCards != null)
                for (GTKCardView gTKCardView : contentAdapter.downloadingCards) {
                    gTKCardView.unregisterDownloadReceiver();
                }
        }
        if(unzipReceiver !=null) {
            // unregisterReceiver throws for a receiver that is not registered (for example when
            // registration itself failed), so the exception is logged and not propagated.
            try {
                getActivity().unregisterReceiver(unzipReceiver);
            } catch (Exception e) {
                Log.d("Exception", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Rebuilds items from scratch each time, so earlier rows are dropped rather than merged.
     */
    public final void loadItems() {
        ContentPackageManager cm = ((GTKApp)App.appContext).getCarStore();

        // Only packages in these four states are listed (completed, content downloading,
        // unzipping, movie downloading); packages in any other state are not shown.
        ContentPackage.DownloadState[] states = new ContentPackage.DownloadState[] { ContentPackage.DownloadState.PGDownloadStateCompleted,
                ContentPackage.DownloadState.PGDownloadStateInProgressContent,
                ContentPackage.DownloadState.PGDownloadStateUnziping,
                ContentPackage.DownloadState.PGDownloadStateInProgressMovie };

        List<ContentPackage> packages = cm.getPackagesByState(states);
        items = new LinkedList<ContentItem>();
        TrackingManager tm = TrackingManager.getInstance();
        for(ContentPackage contentPackage : packages) {
            // Completed packages get an item with no progress values. All others carry the current
            // progress of their content and video downloads, read from DownloadHelper by download
            // id.
            if(contentPackage.getState().equals(ContentPackage.DownloadState.PGDownloadStateCompleted)) {
                items.add(new ContentItem(contentPackage));
                // The tracking label is a quoted key/value fragment holding the package name and a
                // status of canOpen here or inProgress below; one event is sent per listed
                // package.
                tm.trackEvent(EventCategory.General, UserAction.None, ScreenType.MyContent, ContentSource.None,"'\"packageid\":\"" + contentPackage.name + "\",\"status\":\"" + "canOpen" + "\"'");
            }
            else {
                items.add(new ContentItem(contentPackage, DownloadHelper.getProgress(contentPackage.contentId), DownloadHelper.getProgress(contentPackage.videoId)));
                tm.trackEvent(EventCategory.General, UserAction.None, ScreenType.MyContent, ContentSource.None,"'\"packageid\":\"" + contentPackage.name + "\",\"status\":\"" + "inProgress" + "\"'");
            }
        }
        // An empty list is still reported, as a single event whose packageid is the text null.
        if(items.isEmpty()) {
            tm.trackEvent(EventCategory.General, UserAction.None, ScreenType.MyContent, ContentSource.None, "'\"packageid\":\"null\"'");
        }

        // Uses rootView, so it must be inflated before this call; with a null rootView the
        // empty-state views are left as they are.
        updateEmptyState(items.size() == 0, rootView);
    }


    /**
     * First marks the shown row as deleting and saves that state. It then looks the package up in
     * the store on its own, so downloads are cancelled and files removed even when no row has that
     * name.
     */
    public void deletePackage(String uniqueName) {
        ContentItem item = findItem(uniqueName);
        if(item != null) {
            item.item.state = ContentPackage.DownloadState.PGDownloadStateDeleting;
            item.item.saveStateAsync();
            TrackingManager.getInstance().trackEvent(EventCategory.General, UserAction.Delete, ScreenType.MyContent, ContentSource.None,"'\"packageid\":\"" + item.item.name + "\"'");

        }

        ContentPackageManager cm = ((GTKApp) App.appContext).getCarStore();
        ContentPackage p = cm.getPackage(uniqueName);
        if(p != null) {
            DownloadHelper dm = DownloadHelper.getInstance();
            // Content and video downloads have separate ids, and either may be null when that
            // download was never started; each is cancelled on its own.
            if(p.contentId != null)
                dm.cancelAll((new long[]{p.contentId.longValue()}));
            if(p.videoId != null)
                dm.cancelAll((new long[]{p.videoId.longValue()}));
            // Files are removed before the package state is saved again.
            p.removeAllFiles();
            p.saveStateAsync();
        }
    }

    /**
     * Linear search by package name that returns the first match, or null. items must already be
     * loaded; a null list throws here.
     */
    public ContentItem findItem(String uniqueName) {
        for(ContentItem item : items) {
            if(item.item.name.equals(uniqueName)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any Throwable during setup, including OutOfMemoryError, ends in the catch below, which
        // returns a plain error TextView instead of the list.
        try {
            rootView = inflater.inflate(R.layout.mycontent_layout, container, false);
            contentList = rootView.findViewById(R.id.contentList);

            // Runs before the adapters are built because both are given items, and after rootView
            // is set because loadItems updates the empty state through it.
            loadItems();

            if (App.isTablet()) {
                contentList.setLayoutManager(new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false));

                // The delete drop target is only made visible on tablets.
                final ImageView deleteArea = rootView.findViewById(R.id.deleteArea);
                deleteArea.setVisibility(View.VISIBLE);

                dragAdapter = new TabletCarListAdapter(getActivity(), items);
                dragAdapter.actionListener = new ItemActionListener() {
                    @Override
                    public void onItemSelected(int position, RecyclerView.ViewHolder viewHolder) { ; }
                    @Override
                    public void onItemReleased(int originalPosition, RecyclerView.ViewHolder viewHolder) {
                        try {
                            // Rows may have moved between press and release, so the holder's
                            // current position is preferred. If the row was removed it is
                            // NO_POSITION (-1), and openItem ignores it.
                            int currentPosition = viewHolder.getAdapterPosition();
                            if (originalPosition != currentPosition)
                                dispatchItemClick(MyContentFragment.this, currentPosition);
                            else
                                dispatchItemClick(MyContentFragment.this, originalPosition);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };

                deleteArea.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent event) {
                        try {
                            int dragEvent = event.getAction();
                            switch (dragEvent) {
                                case DragEvent.ACTION_DRAG_ENTERED:
                                    updateDeleteArea(MyContentFragment.this, true, deleteArea);
                                    view.invalidate();
                                    return true;


                                case DragEvent.ACTION_DRAG_EXITED:
                                    updateDeleteArea(MyContentFragment.this, false, deleteArea);
                                    view.invalidate();
                                    return true;


                                case DragEvent.ACTION_DRAG_STARTED:
                                    // Only drags whose clip carries plain text are taken, since
                                    // the drop step reads that text as a package name; the area is
                                    // then made fully opaque.
                                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                        deleteArea.setAlpha(1.0f);
                                        view.invalidate();
                                        return true;
                                    }
                                    break;


                                case DragEvent.ACTION_DRAG_LOCATION:
                                    break;


                                // drag shadow has been released,the drag point is within the bounding box of the View
                                case DragEvent.ACTION_DROP:

                                    // The text of the first clip item is compared with each
                                    // package name. String.equals matches only when the clip text
                                    // is itself a String with the same characters.
                                    ClipData.Item items_ = event.getClipData().getItemAt(0);
                                    for(ContentItem item : items) {
                                        if (item.item.name.equals(items_.getText())) {
                                            // The row is removed from the adapter first, then the
                                            // package is deleted. The loop ends at the first
                                            // match, so the list is not iterated again after the
                                            // removal.
                                            dragAdapter.removeItem(item);
                                            deletePackage(item.item.name);
                                            item.item.removeAllFiles();
                                            break;
                                        }
                                    }

                                    view.invalidate();
                                    return true;

                                case DragEvent.ACTION_DRAG_ENDED:
                                    // Runs whether or not a drop happened: the area is hidden
                                    // again (alpha 0) and reset to its inactive look.
                                    deleteArea.setAlpha(0.f);
                                    updateDeleteArea(MyContentFragment.this, false, deleteArea);
                                    view.invalidate();
                                    return true;
                                default:
                                    break;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Reached for unhandled actions and after a caught exception.
                        return false;
                    }
                });
                adapter = dragAdapter;

        } else {
                // Phone layout: a vertical list that fills its parent.
                contentList.setLayoutManager(new LinearLayoutManager(getActivity()));
                contentList.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                contentAdapter = new CarCardListAdapter(getActivity(), items);
                // Built with no drag and no swipe directions. Swiping only becomes possible once
                // onItemSelected sets both horizontal directions and the row's delete layout is
                // visible; see getSwipeDirs.
                final SwipeToDeleteCallback swipeCallback = new SwipeToDeleteCallback(0, 0) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        try {
                            ((CarCardListAdapter.CarCardHolder)viewHolder).setDeleteVisible(false);
                            int position = viewHolder.getAdapterPosition();
                            ContentItem item = contentAdapter.getItem(position);
                            // The item is read before removal because removeItem is by position
                            // and deletePackage needs the name.
                            contentAdapter.removeItem(position);
                            deletePackage(item.item.name);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };

                contentAdapter.actionListener = new ItemActionListener() {
                    @Override
                    public void onItemSelected(int position, RecyclerView.ViewHolder viewHolder) {
                        try {
                            if (viewHolder instanceof CarCardListAdapter.CarCardHolder) {
                                ((CarCardListAdapter.CarCardHolder) viewHolder).setDeleteVisible(true);
                            }
                            // Opens swiping in both directions while the delete layout is shown;
                            // getSwipeDirs on the callback reads them only while that layout is
                            // visible.
                            swipeCallback.setDefaultSwipeDirs(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onItemReleased(int originalPosition, RecyclerView.ViewHolder viewHolder) {
                        try {
                            if (viewHolder instanceof CarCardListAdapter.CarCardHolder) {
                                CarCardListAdapter.CarCardHolder carViewHolder = (CarCardListAdapter.CarCardHolder) viewHolder;
                                // Releasing while the delete layout is shown only closes it and
                                // turns swiping off again. Otherwise the release opens the item,
                                // using the same position rule as the tablet listener.
                                if (carViewHolder.deleteLayout != null && carViewHolder.deleteLayout.getVisibility() == View.VISIBLE) {
                                    carViewHolder.setDeleteVisible(false);
                                    swipeCallback.setDefaultSwipeDirs(0);
                                } else {
                                    int currentPosition = carViewHolder.getAdapterPosition();
                                    if (originalPosition != currentPosition)
                                        dispatchItemClick(MyContentFragment.this, currentPosition);
                                    else
                                        dispatchItemClick(MyContentFragment.this, originalPosition);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
                adapter = contentAdapter;

                // The swipe callback only works once attached to the list.
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
                itemTouchHelper.attachToRecyclerView(contentList);
            }
            // The same adapter instance is the one that removeItem, insertItem and openItem later
            // use through the adapter field.
            contentList.setAdapter(adapter);
            final ImageView noContentImage = (ImageView) rootView.findViewById(R.id.noContentImage);

            unzipReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {
                        // A missing extra gives null, which matches no package name, so removeItem
                        // then does nothing.
                        String removedPackageID = intent.getStringExtra("UNZIP_FAILED_CONTENT_PACKAGE");
                        removeItem(MyContentFragment.this, removedPackageID);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            // The receiver is registered on both layouts, and only for this action string.
            IntentFilter filter = new IntentFilter("BORADCAST_UNZIP_FAILED");
            this.getActivity().registerReceiver(unzipReceiver, filter);
            return rootView;
        } catch(Throwable e) {
            // Requests a garbage collection, then shows a localized error text. If building that
            // view fails as well, a second TextView shows the original exception's message.
            System.gc();
            e.printStackTrace();
            try {
                Context ctx = this.getContext();
                TextView errorText = new TextView(ctx);
                errorText.setText(ctx.getText(R.string.techErrorOnViewCreate));
                return errorText;
            } catch (Throwable f) {
                f.printStackTrace();
                TextView errorText = new TextView(this.getContext());
                errorText.setText(e.getMessage());
                return errorText;
            }
        }
    }

    /**
     * Stores package progress in completed and video progress in total, both as percentages.
     * Example: in the movie state with isReady false, package progress is 99; a video value of 101
     * from DownloadHelper becomes 100, giving 99 and 100. A completed, ready package gives 100 and
     * 100.
     */
    public static void updateProgress(ContentItem item) {

        int packageProgress;
        int videoProgress;

        if(item.item.getState().equals(ContentPackage.DownloadState.PGDownloadStateInProgressMovie) ||
                item.item.getState().equals(ContentPackage.DownloadState.PGDownloadStateCompleted)) {
            // In these two states the content download is over: 100 if the package is ready,
            // otherwise 99.
            packageProgress = item.item.isReady() ? 100 : 99;
        } else
            packageProgress = DownloadHelper.getProgress(item.item.contentId);
        if (item.item.getState().equals(ContentPackage.DownloadState.PGDownloadStateCompleted)){
            videoProgress = 100;
        }
        else
            videoProgress = DownloadHelper.getProgress(item.item.videoId);

        // a reported progress of 101 is shown as 100
        if(packageProgress == 101)
            packageProgress = 100;
        if(videoProgress == 101)
            videoProgress = 100;

        item.completed = packageProgress;
        item.total = videoProgress;
    }

    /**
     * Passes the position on unchanged; openItem does the bounds check.
     */
    public static void dispatchItemClick(MyContentFragment f, int originalPosition) {
        f.openItem(originalPosition);
    }

    /**
     * Positions outside the adapter's range, including NO_POSITION, are ignored. The index is then
     * used on items, which assumes the adapter shows items in the same order.
     */
    public final void openItem(int position) {
        if(position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        ContentItem item = items.get(position);

        if(item.item.isReady()) {
            String name = item.item.name;
            System.out.println("onItemClick uniqueName: " + name);

            // The hosting activity must implement CarModelNavigator; any other host throws
            // ClassCastException, which reaches the listener's catch.
            BaseFragment.CarModelNavigator navigator = (BaseFragment.CarModelNavigator) getActivity();
            navigator.openPackage(name, true);

            // After navigation starts, a background download of the package is started with all
            // arguments null.
            item.item.downloadInBackground(null, null, null);
            TrackingManager tm = TrackingManager.getInstance();
            tm.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.MyContent, ContentSource.None,"'\"packageid\":\"" + name + "\"'");
        } else
            Log.d(MyContentFragment.class.toString(), "Package: " + item.item.name + " is not ready yet");
    }

    /**
     * Removes the named row if present, refreshes the whole adapter and updates the empty state
     * through the fragment's current view. An unknown name leaves everything unchanged.
     */
    public static void removeItem(MyContentFragment f, final String uniqueName) {
        ContentItem item = f.findItem(uniqueName);
        if(item != null) {
            f.items.remove(item);
            f.adapter.notifyDataSetChanged();
            f.updateEmptyState((f.items.size() == 0), f.getView());
        }
    }

    /**
     * Does nothing before onCreateView has built items and the adapter. A name that is already
     * shown is not added twice.
     */
    public void insertItem(final String uniqueName) {
        if (items == null || adapter == null)
            return;

        ContentItem item = findItem(uniqueName);
        if (item == null) {
            ContentPackageManager cm = ((GTKApp) App.appContext).getCarStore();
            List<PibDownloadModelPackage> pibBackendPackages = cm.getPibPackages();
            // Finds where the new row belongs in the backend's package order. index counts how
            // many shown rows match that order before uniqueName. Example: backend A,B,C,D with
            // rows A,C. Inserting B: A matches, giving 1, then B stops the walk, so B goes in at
            // 1. Inserting D: A and C match, giving 2, then index reaches the row count and D goes
            // in at 2.
            int index = 0;
            for(PibDownloadModelPackage pibBackendPackage : pibBackendPackages) {
                if (index == items.size() || pibBackendPackage.getName().equals(uniqueName))
                    break;
                if (pibBackendPackage.getName().equals(items.get(index).item.name))
                    index++;
            }

            // The store must know uniqueName; a null package throws at the progress lookup below.
            ContentPackage contentPackage = cm.getPackage(uniqueName);
            item = new ContentItem(contentPackage, DownloadHelper.getProgress(contentPackage.contentId), DownloadHelper.getProgress(contentPackage.videoId));
            items.add(index, item);

            // Only the one inserted row is announced, and the list scrolls to it.
            adapter.notifyItemRangeInserted(index, 1);
            contentList.scrollToPosition(index);
        }

        // The list is shown even when the row already existed, since it then holds at least one
        // item.
        updateEmptyState(false, this.getView());
    }

    /**
     * True shows the no-content message and image and hides the list; false does the opposite. A
     * null view, as before creation or after destruction, changes nothing.
     */
    public final void updateEmptyState(boolean flag, View view) {
        if(view != null) {
            TextView noContentMessage = (TextView) view.findViewById(R.id.noContentMessage);
            final ImageView noContentImage = (ImageView) view.findViewById(R.id.noContentImage);
            final View contentList = view.findViewById(R.id.contentList);

            if (flag) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MCPActivity) {
                    MCPActivity mcp = (MCPActivity) activity;
                    // On an MCPActivity host the image is moved horizontally by the offset
                    // FileUtil.tabOffset computes from the page count and tab layout.
                    noContentImage.setX(FileUtil.tabOffset(mcp, mcp.getPageCount(), mcp.tabLayout));
                }
                noContentMessage.setVisibility(View.VISIBLE);
                noContentImage.setVisibility(View.VISIBLE);
                contentList.setVisibility(View.GONE);
            } else {
                noContentMessage.setVisibility(View.GONE);
                noContentImage.setVisibility(View.GONE);
                contentList.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * True gives the filled border and active icon used while a drag hovers over the area; false
     * restores the outlined border and inactive icon.
     */
    public static void updateDeleteArea(MyContentFragment f, boolean flag, ImageView deleteArea) {
        if (flag) {
            deleteArea.setBackground(f.getResources().getDrawable(R.drawable.border_fill));
            deleteArea.setImageDrawable(f.getResources().getDrawable(R.drawable.delete_active));
        } else {
            deleteArea.setBackground(f.getResources().getDrawable(R.drawable.border));
            deleteArea.setImageDrawable(f.getResources().getDrawable(R.drawable.delete_inactive));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Both adapters call this listener: onItemSelected when a row is pressed and onItemReleased
     * with the position recorded at press time; the fragment's implementations decide what each
     * call means.
     */
    public interface ItemActionListener {
        void onItemSelected(int position, RecyclerView.ViewHolder viewHolder);
        void onItemReleased(int position, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Inner class, so each instance is tied to this fragment. Swipe directions come from
     * setDefaultSwipeDirs and count only while a row's delete layout is visible.
     */
    public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeToDeleteCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            // Returning false refuses every move, so rows cannot be reordered.
            return false;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // A row that is not a car card, or whose delete layout is hidden or absent, gets 0 and
            // cannot be swiped.
            if (viewHolder instanceof CarCardListAdapter.CarCardHolder) {
                CarCardListAdapter.CarCardHolder holder = (CarCardListAdapter.CarCardHolder)viewHolder;
                if (holder.deleteLayout != null && holder.deleteLayout.getVisibility() == View.VISIBLE)
                    return super.getSwipeDirs(recyclerView, viewHolder);

            }
            return 0;
        }
    }
}
