/*
 * Builds a swipeable card for one connect service. The card layout is inflated, then each of the
 * service's videos becomes a streaming page in a ViewPager, with TabLayout dots as page
 * indicators. Each page gets the video's title, cover path, duration and stream URL through its
 * arguments, and each page sends a tracking event when it is clicked.
 */
package app.frontpage.swipe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapter.connect.ContentPagerAdapter;

import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.google.android.material.tabs.TabLayout;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.ConnectServiceVideo;

import java.util.List;

public class ConnectServicesFragment extends Fragment {

    public ConnectService service;

    /**
     * For the framework's recreation: such a fragment has no service and shows an empty card,
     * which the activity replaces with a new one for its service.
     */
    public ConnectServicesFragment() {
    }

    /**
     * The service is passed only through the constructor.
     */
    public ConnectServicesFragment(ConnectService service) {
        this.service = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_services_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a service no adapter is set on the pager, and the dots keep whatever visibility
        // the layout gives them.
        if (service == null) {
            return;
        }
        // The child fragment manager nests the video pages in this fragment, so they follow its
        // lifecycle.
        ContentPagerAdapter adapter = new ContentPagerAdapter(getChildFragmentManager());


        for (ConnectServiceVideo video : service.getVideos()) {
            StreamingSwipeFragment streamingSwipeFragment = new StreamingSwipeFragment();
            // The label is a single-quoted list of JSON-style pairs. For package p1, name n and
            // title t it reads '"packageid":"p1","servicename":"n","servicetitle":"t"'. The values
            // are read from the service when the click happens.
            streamingSwipeFragment.setClickListener(() -> {
                TrackingManager.getInstance().trackEvent(
                        EventCategory.Click,
                        UserAction.OpenConnectVideo,
                        ScreenType.ConnectService,
                        ContentSource.ConnectVideo,
                                "'\"packageid\":\"" + service.getCarPackage() + '"' + "," +
                                "\"servicename\":\"" + service.getName() + '"' + "," +
                                "\"servicetitle\":\"" + service.getTitle() + '"' + "'"
                );
            });
            Bundle args = new Bundle();
            args.putString("title-bundle-key", video.getVideoTitle());
            // The cover path is resolved against the service's car package, not the video alone.
            args.putString("thumb-path-bundle-key", video.getCoverFilePath(service.getCarPackage()));
            args.putString("duration-bundle-key", video.getConvertedDuration());
            args.putString("stream-url-bundle-key", video.getVideoUrl());
            streamingSwipeFragment.setArguments(args);
            List<ClickableFragment> fragments = adapter.fragments;
            // A page is added only when the adapter exposes a list. Otherwise the video is skipped
            // and the pager has fewer pages than the service has videos.
            if (fragments != null) {
                fragments.add(streamingSwipeFragment);
            }
        }


        ViewPager pager = view.findViewById(R.id.swipePager);
        pager.setAdapter(adapter);
        TabLayout tabDots = view.findViewById(R.id.tabDots);

        tabDots.setupWithViewPager(pager);
        // With exactly one page the dots are hidden, and with any other count they are shown.
        if (adapter.getCount() == 1) {
            tabDots.setVisibility(View.GONE);
        } else {
            tabDots.setVisibility(View.VISIBLE);
        }
    }
}
