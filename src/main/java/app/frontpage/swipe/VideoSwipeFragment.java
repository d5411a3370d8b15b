/*
 * Shows the main movie clip as a card with caption and thumbnail and starts VideoPlayerActivity on
 * a tap once the card is available. When the arguments carry a download video id and the package
 * is not complete, the card is marked not available with a downloading caption. A receiver for
 * DOWNLOAD_INFO_ plus the contentId then updates its progress until a movieReady message restores
 * the title and availability, and onDestroyView unregisters that receiver.
 */
package app.frontpage.swipe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.App;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.DownloadHelper;
import app.carmodel.download.MovieClip;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

public class VideoSwipeFragment extends ClickableFragment {

    public GTKCardView card;
    public MovieClip movie;
    public BroadcastReceiver receiver;

    /**
     * Resolved when the fragment object is created, from the app's selected car; its contentId and
     * manifest name feed the package lookup, the broadcast action and the player extras.
     */
    public ContentManager entry = ((GTKApp)App.appContext).getSelectedCar();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            final View view = inflater.inflate(R.layout.video_swipe_view_fragment_layout, container, false);

            card = view.findViewById(R.id.card);

            view.setOnClickListener(this);


            if (getArguments().containsKey("title-bundle-key")) {
                card.setCaption(getArguments().getString("title-bundle-key"));
            }

            if (getArguments().containsKey("thumb-path-bundle-key")) {
                // Decoded on the calling thread; runOnUiThread runs the setter at once when that
                // thread is already the UI thread.
                final Bitmap thumb = BitmapFactory.decodeFile(getArguments().getString("thumb-path-bundle-key"));

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                card.setBackground(thumb);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (getArguments().containsKey("movie-object-bundle-key")) {
                movie = (MovieClip) getArguments().getSerializable("movie-object-bundle-key");

                // Only the presence of the id key is checked; its value is not read here.
                if (getArguments().containsKey("dm-manager-video-id-bundle-key")) {
                    // The package is looked up again so that its completed state is current when
                    // the view is created.
                    ContentPackage download = ((GTKApp)App.appContext).getCarStore().getPackage(entry.contentId);
                    if (download != null) {
                        if (!download.isCompleted()) {
                            card.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);

                            if (getArguments().containsKey("downloading-title-bundle-key")) {
                                card.setCaption(getArguments().getString("downloading-title-bundle-key"));
                            }



                            // A receiver from an earlier view of this fragment is removed first;
                            // errors such as it already being unregistered after movieReady are
                            // ignored.
                            if (receiver != null) {
                                try {
                                    getActivity().unregisterReceiver(receiver);
                                } catch (final Throwable ignored) {
                                }
                            }

                            // follows the movie download until it is ready
                            final IntentFilter intentFilter = new IntentFilter("DOWNLOAD_INFO_" + entry.contentId);
                            receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(final Context context, final Intent intent) {
                                    try {
                                        String type = intent.getStringExtra("dlType");
                                        // Only MovieFile messages count, and other download types
                                        // on the same action are ignored; a missing dlType or
                                        // infoType throws and is caught below.
                                        if (type.equals(DownloadHelper.DownloadType.MovieFile.toString())) {
                                            switch (intent.getStringExtra("infoType")) {
                                                case "progress":
                                                    // A missing progress extra gives -1, and the cast
                                                    // truncates, so 42.9 shows as 42.
                                                    float progress = intent.getFloatExtra("dlProgress", -1);
                                                    card.setLoadingProgress((int) progress);
                                                    break;
                                                case "movieReady":
                                                    try {
                                                        if (getArguments().containsKey("title-bundle-key")) {
                                                            card.setCaption(getArguments().getString("title-bundle-key"));
                                                        }
                                                        card.setAvailability(GTKCardView.Availability.AVAILABLE);
                                                        // Stops listening once the movie is ready; an
                                                        // IllegalArgumentException for a receiver that is
                                                        // already unregistered is only logged.
                                                        getActivity().unregisterReceiver(receiver);
                                                    } catch (IllegalArgumentException ex) {
                                                        Log.d("Exception", ex.getLocalizedMessage());
                                                    }
                                                    break;
                                            }
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            };
                            // Registered on the activity rather than the fragment, so it stays
                            // active until movieReady or onDestroyView removes it.
                            getActivity().registerReceiver(receiver, intentFilter);
                        } else {

                            try {
                                // A completed package makes the card usable at once with its real
                                // title.
                                card.setAvailability(GTKCardView.Availability.AVAILABLE);
                                if (getArguments().containsKey("title-bundle-key")) {
                                    card.setCaption(getArguments().getString("title-bundle-key"));
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }

            return view;

        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                Context context = getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            } catch (Throwable t1) {
                t1.printStackTrace();
                TextView textView = new TextView(getContext());
                textView.setText(t.getMessage());
                return textView;

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field keeps its reference, so the next onCreateView tries to unregister it again and
        // ignores the failure.
        if (receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception ex) {
                Log.d("Exception", ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // A tap on a card that is not available does nothing.
            if (card.getAvailability() == GTKCardView.Availability.AVAILABLE) {
                Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                intent.putExtra("package", entry.getManifestName());
                intent.putExtra("pgMovieClip", movie);
                startActivity(intent);
                // The tracking payload carries the manifest name and the clip's file name after
                // its last slash, so a file ending in /clips/intro.mp4 is reported as intro.mp4.
                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.MainVid, "'\"packageid\":\""+entry.getManifestName()+"\",\"vidfile\":\""+movie.file.toString().substring(movie.file.toString().lastIndexOf("/")+1)+"\"'");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
