/*
 * Runs the search-based dealer locator, where results sit in a sliding pane beside the map.
 * onCreateView builds and caches the view, wiring the list, the list button and touch handling.
 * Selecting a list entry adds a dealer detail fragment over the search container, while a marker
 * tap opens a popup with the dealer's contact lines. handleBack lets the host close the detail
 * fragment or the open pane before ordinary back handling. updateDealerList shows the list button
 * only when a search returned dealers.
 */
package app.carmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.carmodel.model.Dealer;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.layouts.MapSlidingPaneLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.FileUtil;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class DealerSearchFragment extends DealerLocatorFragment {

    /**
     * Cached root view; set once on the first onCreateView and returned on later calls.
     */
    public View searchRootView = null;
    /**
     * Holds the views found in onCreateView; handleBack, the list button and setLocateVisible read
     * them.
     */
    public DealerSearchHolder holder = new DealerSearchHolder();


    /**
     * Returns true when the back press was used: a detail fragment that is added to the search
     * container is removed, or, with no fragment there, an open sliding pane is closed. In every
     * other case, or on any throwable, it returns false.
     */
    public boolean handleBack() {
        try {
            FragmentManager fm = getParentFragmentManager();
            if (fm != null) {
                Fragment fragment = fm.findFragmentById(R.id.mainLayoutDealerSearch);
                if (fragment instanceof DealerDetailFragment) {
                    if (fragment.isAdded()) {
                        FragmentTransaction fmt = fm.beginTransaction();
                        // The detail fragment is added without a back-stack entry, so it has to be
                        // removed by hand here.
                        fmt.remove(fragment);
                        fmt.commitAllowingStateLoss();
                        return true;
                    }
                } else if (fragment == null) {
                    if (holder.slidingPane.isOpen()) {
                        holder.slidingPane.toggle();
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("InflateParams")
    public void showDealerPopup(final Dealer dealer) {
        try {
            View popupView = getActivity().getLayoutInflater().inflate(R.layout.dealer_info, null);
            TextView location = popupView.findViewById(R.id.textLocation);
            if (location != null) {
                // Three lines: name, street address, then zip and city separated by a space.
                location.setText(dealer.name + "\n" + dealer.address + "\n" + dealer.zip + " " + dealer.city);
                location.setOnClickListener((view) -> {
                    try {
                        FileUtil.showOnMap(DealerSearchFragment.this.getActivity(), dealer.getAddress());
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                });
            }
            TextView phone = popupView.findViewById(R.id.textPhone);
            if (phone != null) {
                phone.setText(dealer.phone);
                phone.setOnClickListener((view) -> {
                    try {
                        FileUtil.dial(DealerSearchFragment.this.getActivity(), dealer.phone);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                });
            }
            TextView email = popupView.findViewById(R.id.textEmail);
            if (email != null) {
                email.setText(dealer.email);
                email.setOnClickListener((view) -> {
                    try {
                        FileUtil.writeMail(DealerSearchFragment.this.getActivity(), dealer.email);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                });
            }
            TextView url = popupView.findViewById(R.id.textUrl);
            if (url != null) {
                url.setText(dealer.website);
                url.setOnClickListener((view) -> {
                    try {
                        FileUtil.openBrowser(DealerSearchFragment.this.getActivity(), dealer.website);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                });
            }

            PopupWindow popupWindow = new PopupWindow();
            popupWindow.setContentView(popupView);

            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves a tenth of the width free on each side, with integer division: 1080 px gives
            // 1080 - 108 * 2 = 864.
            popupWindow.setWidth(this.getView().getWidth() - (this.getView().getWidth() / 10) * 2);

            // Touches outside the popup window are passed to it rather than only to the views
            // below.
            popupWindow.setOutsideTouchable(true);

            Drawable background = new ColorDrawable(Color.TRANSPARENT);
            popupWindow.setBackgroundDrawable(background);


            // Sits a tenth of the fragment height above the bottom edge, e.g. 192 px for a 1920 px
            // tall view.
            popupWindow.showAtLocation(this.getView(), Gravity.BOTTOM, 0, this.getView().getHeight() / 10);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void updateMapSettings() {
        try {
            super.updateMapSettings();
            final GoogleMap map = getMap();
            if (map != null) {
                map.setOnMarkerClickListener(marker -> {
                    try {
                        if(getDealerMarkers().containsKey(marker)){
                            showDealerPopup(getDealerMarkers().get(marker));
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    // Returning true marks the tap as handled, so the map's default marker
                    // behaviour does not run.
                    return true;
                });
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Views and listeners are wired only on the first call; the touch listeners below are
            // set on every call.
            if(searchRootView == null) {

                searchRootView = super.onCreateView(inflater, container, savedInstanceState);

                holder.searchText = searchRootView.findViewById(R.id.searchText);
                holder.locateButton = searchRootView.findViewById(R.id.locateButton);
                holder.dealersList = searchRootView.findViewById(R.id.dealersList);
                holder.slidingPane = searchRootView.findViewById(R.id.slidingPaneLayout);
                holder.listButton = searchRootView.findViewById(R.id.listBtn);

                if (holder.dealersList != null) {
                    holder.dealersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Create new fragment and transaction
                                FragmentTransaction transaction= getParentFragmentManager().beginTransaction();

                                transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_up, 0, 0);

                                Dealer dealer = (Dealer) parent.getItemAtPosition(position);
                                // Unlike the map screen, this detail fragment is not put on the
                                // back stack; handleBack removes it.
                                Fragment detailFragment = new DealerDetailFragment();

                                Bundle args = new Bundle();
                                args.putSerializable("dealer", dealer);
                                detailFragment.setArguments(args);

                                transaction.add(R.id.mainLayoutDealerSearch, detailFragment, null);
                                transaction.commitAllowingStateLoss();

                                // track selected dealer
                                TrackingManager.getInstance().trackEvent(EventCategory.Click,
                                        UserAction.Select, ScreenType.DealerSearch, ContentSource.None, "'\"dealername\":\"" +
                                                dealer.name + "\"'");
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // Opens or closes the results pane and takes focus off the search field.
                holder.listButton.setOnClickListener(v ->{
                    holder.slidingPane.toggle();
                    holder.searchText.clearFocus();
                });

            }
            if(holder.slidingPane != null) {
                // Both the pane and the root view use PagerTouchListener, so a touch on either can
                // keep the pager from taking the gesture.
                holder.slidingPane.setOnTouchListener(new PagerTouchListener());
            }

            if(searchRootView != null) {
                searchRootView.setOnTouchListener(new PagerTouchListener());
            }

            return searchRootView;
        }catch(Throwable e){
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


    @Override
    public void updateDealerList(List<Dealer> dealersList) {
        try {
            super.updateDealerList(dealersList);
            // An empty result makes the button INVISIBLE, not GONE, so it keeps its space in the
            // layout.
            if(dealersList.size() > 0) {
                setLocateVisible(true);
            }else{
                setLocateVisible(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the sliding results pane and the button that toggles it to the shared locator views.
     */
    public static class DealerSearchHolder extends DealerLocatorFragment.Views {
        public MapSlidingPaneLayout slidingPane;
        public ImageButton listButton;
    }

    /**
     * Touch listener that stops the view with id pager from intercepting a gesture that starts on
     * the right half of the screen.
     */
    public class PagerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                // On a 1080 px wide screen, any x above 540 counts as the right half.
                if (event.getX() > screenWidth/2) {
                    ((ViewGroup) getView().getRootView().findViewById(R.id.pager)).requestDisallowInterceptTouchEvent(true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Returning false leaves the event to the view's own handling.
            return false;
        }
    }

    /**
     * Shows or hides the list button; any throwable, such as a missing button, is only logged.
     */
    public final void setLocateVisible(boolean visibility)
    {
        try {
            holder.listButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
