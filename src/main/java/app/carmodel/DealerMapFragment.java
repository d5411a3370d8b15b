/*
 * Runs the map-based dealer locator, where the dealer list, a search overlay and a dealer detail
 * panel are laid over a Google map. onCreateView builds the view once and caches it, wiring the
 * search field, list, overlay and back button. updateMapSettings adds marker and map tap handlers.
 * A marker tap or a list selection both hide the list, open the detail panel and zoom the camera
 * to the dealer. The static panelWidth and panelLeftMargin are measured here and handed to every
 * detail panel, so the panel lines up with the list and overlay.
 */
package app.carmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import adapter.connect.DealerListAdapter;
import app.core.carmodel.model.Dealer;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.google.android.gms.maps.model.LatLng;
import com.porsche.de.goodtoknow.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class DealerMapFragment extends DealerLocatorFragment {

    /**
     * Static, so every instance shares it; set in onCreateView to one third of the screen width
     * and applied to the tablet search layout, overlay, list and detail panel.
     */
    public static int panelWidth;
    /**
     * Static and set only once, by the overlay's first global layout pass; it stays 0 until that
     * pass has run.
     */
    public static int panelLeftMargin;

    /**
     * Holds the root view after the first onCreateView so later calls return the same view tree
     * instead of inflating again.
     */
    public View mapRootView = null;
    /**
     * Collects the views found in onCreateView; the click and text handlers read them later.
     */
    public DealerMapHolder holder = new DealerMapHolder();

    /**
     * Calls the base setup first, then replaces the map's marker and tap handlers; a null map
     * leaves them unset and any throwable is only logged.
     */
    @Override
    public void updateMapSettings() {
        try {
            super.updateMapSettings();
            final GoogleMap map = getMap();
            if (map != null) {
                // The listener always returns true, which tells the map the tap is handled, so its
                // own default marker behaviour does not run.
                map.setOnMarkerClickListener(marker -> {
                    try {
                        // Only markers recorded in getDealerMarkers react; others are ignored but
                        // still consumed.
                        if(getDealerMarkers().containsKey(marker)){
                            // clear the fragment back stack
                            getParentFragmentManager().popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // Earlier detail panels are popped first, so the panel opened next is
                            // the only back-stack entry.
                            setListVisibility(View.GONE);
                            openDealerFragment(getDealerMarkers().get(marker));
                            // Zoom 17 is close street level, centred on the tapped marker.
                            zoomToLocation(marker.getPosition().latitude, marker.getPosition().longitude, 17.0F);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    return true;
                });
                GoogleMap.OnMapClickListener mapClickListener =
                        (LatLng latLng) -> {
                            try {
                                // A tap on empty map area closes the results list only when it is
                                // showing.
                                if(holder.dealersList.getVisibility() == View.VISIBLE){
                                    setListVisibility(View.GONE);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        };

                map.setOnMapClickListener(mapClickListener);

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a DealerInfoFragment on top of the dealer search container; its arguments carry the
     * dealer and the measured panel width and left margin.
     */
    public void openDealerFragment(Dealer dealer){
        try {
            //show dealer detail fragment over the dealer list
            FragmentTransaction transaction= getParentFragmentManager().beginTransaction();

            Fragment detailFragment = new DealerInfoFragment();
            Bundle args = new Bundle();
            args.putSerializable("dealer", dealer);
            // Values are stored as Serializable, so the receiving fragment reads them back through
            // getSerializable.
            args.putSerializable("customWidth", panelWidth);
            args.putSerializable("leftMargin", panelLeftMargin);
            detailFragment.setArguments(args);

            transaction.add(R.id.mainLayoutDealerSearch, detailFragment, null);
            // Adding to the back stack lets Back, or the pop in the marker handler, remove this
            // panel.
            transaction.addToBackStack((String) null);
            transaction.commitAllowingStateLoss();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            // Wiring happens only on the first call; a later call returns the cached view and just
            // hides the search overlay.
            if(mapRootView == null) {

                mapRootView = super.onCreateView(inflater, container, savedInstanceState);

                holder.searchText = mapRootView.findViewById(R.id.searchText);
                holder.locateButton = mapRootView.findViewById(R.id.locateButton);
                holder.dealersList = mapRootView.findViewById(R.id.dealersList);
                holder.tabletSearchLayout = mapRootView.findViewById(R.id.searchLayoutTablet);
                holder.searchOverlay = mapRootView.findViewById(R.id.linearLayoutMainSearchOver);
                holder.backButton = mapRootView.findViewById(R.id.backButtonImgOver);

                holder.searchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try{
                            // Any edit to the query empties the current results, so stale dealers
                            // vanish until a new search fills the list; the adapter is assumed to
                            // be a DealerListAdapter.
                            if (holder.dealersList.getAdapter() != null) {
                                if (holder.dealersList.getAdapter().getCount() > 0) {
                                    ((DealerListAdapter) holder.dealersList.getAdapter()).clear();
                                    ((DealerListAdapter) holder.dealersList.getAdapter()).notifyDataSetChanged();
                                }
                            }

                        }catch(Throwable e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                holder.dealersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {

                            // Create new fragment and transaction
                            FragmentTransaction transaction= getParentFragmentManager().beginTransaction();

                            transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_up, 0, 0);

                            // Same steps as a marker tap: hide the list, show the detail panel,
                            // zoom in, then log a select event whose label wraps the dealer name
                            // as a quoted dealername key and value.
                            Dealer dealer = (Dealer) parent.getItemAtPosition(position);
                            setListVisibility(View.GONE);
                            openDealerFragment(dealer);
                            zoomToLocation(dealer.latitude, dealer.longitude, 17.0F);

                            // track selected dealer
                            TrackingManager.getInstance().trackEvent(EventCategory.Click,
                                    UserAction.Select, ScreenType.DealerSearch, ContentSource.None, "'\"dealername\":\"" +
                                            dealer.name + "\"'");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Integer result of width / 3, e.g. a 1920 px wide screen gives 640.
                panelWidth = (int) (getResources().getDisplayMetrics().widthPixels / 3f); // one third
                if (holder.tabletSearchLayout != null) {
                    ViewGroup.LayoutParams params = holder.tabletSearchLayout.getLayoutParams();
                    params.width = panelWidth;
                }

                if (holder.searchOverlay != null) {
                    ViewGroup.LayoutParams params = holder.searchOverlay.getLayoutParams();
                    params.width = panelWidth;
                    final ViewTreeObserver vto = holder.searchOverlay.getViewTreeObserver();
                    // The left margin is only final after layout, so it is read in a one-off
                    // global layout listener.
                    vto.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    View dependency = holder.searchOverlay;
                                    if (dependency != null) {
                                        // Removing the listener first keeps it from running on
                                        // every later layout pass.
                                        dependency.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.searchOverlay.getLayoutParams();
                                        panelLeftMargin = params.leftMargin;
                                    }
                                }
                            });
                }

                if (holder.dealersList != null) {
                    ViewGroup.LayoutParams params = holder.dealersList.getLayoutParams();
                    params.width = panelWidth;
                }

                // The overlay's back button closes both the results list and the overlay.
                if (holder.backButton != null) {
                    holder.backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                setListVisibility(View.GONE);
                                setSearchOverlayVisible(false);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }else{
                // A reused view may still show the overlay from an earlier search, so it is hidden
                // here.
                setSearchOverlayVisible(false);
            }
            return mapRootView;
        }catch(Throwable e) {
            // On failure a plain TextView stands in for the layout: first the localized error
            // text, and if that also fails, the exception message.
            System.gc();
            e.printStackTrace();
            try {
                Context context = this.getContext();
                TextView text = new TextView(context);
                text.setText(context.getText(R.string.techErrorOnViewCreate));
                return text;
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            TextView text = new TextView(this.getContext());
            text.setText(e.getMessage());
            return text;
        }
    }

    //Moves the map camera to the given position and zoom
    public void zoomToLocation(double latitude, double longitude, float zoomValue){
        // moveCamera jumps at once, with no animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomValue);
        GoogleMap maps = getMap();
        maps.moveCamera(cameraUpdate);
    }

    @Override
    public void updateDealerList(List<Dealer> dealersList) {
        // After the base class has the new results, the overlay (showing the current query) and
        // the list are shown.
        super.updateDealerList(dealersList);
        setSearchOverlayVisible(true);
        setListVisibility(View.VISIBLE);
    }

    /**
     * Set the visibility of the list
     * The visibility value has to be one of the View.{VALUE} values
     * {@link View#VISIBLE } ,
     * {@link View#INVISIBLE } or
     * {@link View#GONE }
     *
     * @param visibilityValue
     */
    public void setListVisibility(int visibilityValue) {
        holder.dealersList.setVisibility(visibilityValue);
        // Only showing the list plays the fade-in; hiding it is instant.
        if(visibilityValue == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dealers_fadein);
            holder.dealersList.startAnimation(anim);
        }
    }

    /**
     * Set the visibility of the search overlay and in the same time sets the correct search text
     *
     * @param visible whether the overlay is shown
     */
    public final void setSearchOverlayVisible(boolean visible){
        // Layouts without an overlay view make this a no-op for both values.
        View overlay = holder.searchOverlay;
        if(overlay != null) {
            if (visible) {
                TextView tw = overlay.findViewById(R.id.searchTextDescription);
                tw.setText(holder.searchText.getText());
                holder.searchOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.searchOverlay.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Adds the tablet search layout, the search overlay and its back button to the shared locator
     * views.
     */
    public static class DealerMapHolder extends DealerLocatorFragment.Views {
        public View tabletSearchLayout;
        public View searchOverlay;
        public ImageView backButton;
    }


}
