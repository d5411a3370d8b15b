/*
 * Fragment that shows one streamable video as a swipe page, with the title, duration, thumbnail
 * file path and stream URL all read from its arguments bundle. onCreate registers a connectivity
 * receiver, and onCreateView builds the views and picks the first style. Each later broadcast
 * switches the page between the online and offline style. The offline style makes the root
 * unclickable, so a tap reaches onClick only while online; onClick then starts the streaming
 * activity with the URL and notifies the optional click listener.
 */
package app.frontpage.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.de.goodtoknow.R;

import androidx.core.content.res.ResourcesCompat;

import app.core.App;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.VideoStreamingActivity;

public class StreamingSwipeFragment extends ClickableFragment {

    /**
     * Holds the views looked up in onCreateView; the fields stay null until then, and both style
     * methods dereference them, so a broadcast handled earlier throws inside the receiver's catch.
     */
    public static class StreamViews {
        public View root;
        public TextView titleView;
        public TextView durationView;
        public ImageView availabilityIcon;
        public ImageView thumbView;
    }

    public StreamViews views = new StreamViews();
    public ClickListener clickListener;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    public BroadcastReceiver connectivityReceiver;
    /**
     * Passed to the streaming activity on click; it stays null if onCreateView failed before
     * reading it.
     */
    public String streamUrl;

    public StreamingSwipeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any Throwable here, errors included, is turned into a plain text view returned in place
        // of the layout instead of propagating.
        try {
            views.root = inflater.inflate(R.layout.streaming_swipe_view_fragment_layout, container, false);
            // The whole page is the click target; the style methods later switch whether the root
            // accepts clicks.
            views.root.setOnClickListener(this);

            views.titleView = (TextView) views.root.findViewById(R.id.title_view);
            views.durationView = (TextView) views.root.findViewById(R.id.duration_view);
            views.availabilityIcon = (ImageView) views.root.findViewById(R.id.availability);
            views.thumbView = (ImageView) views.root.findViewById(R.id.thumb_image_view);

            // Every value comes from getArguments(), so a fragment created without arguments
            // throws here and gets the error view below.
            views.titleView.setText(getArguments().getString("title-bundle-key"));
            // decodeFile returns null for a file it cannot decode, which leaves the thumbnail
            // empty rather than failing.
            Bitmap thumb = BitmapFactory.decodeFile(getArguments().getString("thumb-path-bundle-key"));
            views.thumbView.setImageBitmap(thumb);
            views.durationView.setText(getArguments().getString("duration-bundle-key"));
            streamUrl = getArguments().getString("stream-url-bundle-key");
            // The style is set once here from the current network state; later changes arrive
            // through the receiver registered in onCreate.
            if (((GTKApp) App.appContext).isNetworkConnected()) {
                applyOnlineStyle();
            } else {
                applyOfflineStyle();
            }

            return views.root;

        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            // If even the localized error text cannot be loaded, the second fallback shows the
            // original throwable's message, which may be null.
            try {
                Context context = getContext();
                TextView errorView = new TextView(context);
                errorView.setText(context.getText(R.string.techErrorOnViewCreate));
                return errorView;
            } catch (Throwable t2) {
                t2.printStackTrace();
                TextView errorView = new TextView(getContext());
                errorView.setText(t.getMessage());
                return errorView;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the registration in onCreate; the catch covers a receiver that was never
            // registered, for example when onCreate failed early.
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            Log.d("Exception", e.getLocalizedMessage());
        }
    }

    /**
     * Runs from onCreateView and from the receiver, and touches only views, so it needs
     * onCreateView to have filled them.
     */
    public final void applyOfflineStyle() {
        views.titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));
        views.durationView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));
        views.durationView.setText(R.string.offline);

        final ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 renders the thumbnail in greyscale, and the image alpha of 50 out of 255
        // below leaves it about 20 percent opaque.
        matrix.setSaturation(0);
        final ColorFilter filter = new ColorMatrixColorFilter(matrix);

        views.thumbView.setColorFilter(filter);
        views.thumbView.setImageAlpha(50);

        views.availabilityIcon.setImageResource(R.drawable.content_unavailable);
        views.availabilityIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));

        views.root.setClickable(false);
    }

    /**
     * Undoes each change applyOfflineStyle makes; the duration is reread from the arguments
     * because the offline style overwrote that text with the offline label.
     */
    public final void applyOnlineStyle() {
        views.titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        views.durationView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        views.durationView.setText(getArguments().getString("duration-bundle-key"));

        // A null filter removes the greyscale, and 255 restores full opacity.
        views.thumbView.setColorFilter(null);
        views.thumbView.setImageAlpha(255);

        views.availabilityIcon.setImageResource(R.drawable.ic_play_circle);
        views.availabilityIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null));

        // Turns clicks back on after the offline style disabled them, so onClick can fire again.
        views.root.setClickable(true);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onSelected();
    }

    /**
     * The receiver is created and registered here and unregistered in onDestroy, so it only runs while
     * the fragment exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (((GTKApp) App.appContext).isNetworkConnected()) {
                        enableStreaming(StreamingSwipeFragment.this);
                    } else {
                        disableStreaming(StreamingSwipeFragment.this);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Static entry points used by the receiver; each only applies the matching style to the
     * fragment it is given.
     */
    public static void enableStreaming(StreamingSwipeFragment streamingSwipeFragment) {
        streamingSwipeFragment.applyOnlineStyle();
    }

    public static void disableStreaming(StreamingSwipeFragment streamingSwipeFragment) {
        streamingSwipeFragment.applyOfflineStyle();
    }

    @Override
    public void onClick(View v) {
        try {
            // getActivity() is null once the fragment is detached; the resulting exception is
            // printed by the catch below.
            Intent intent = new Intent(getActivity(), VideoStreamingActivity.class);
            intent.putExtra("VIDEO_STREAMING_URL", streamUrl);
            getActivity().startActivity(intent);

            // Reached only when startActivity returned without throwing.
            if (clickListener != null) {
                clickListener.onSelected();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
