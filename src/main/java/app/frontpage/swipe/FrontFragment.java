/*
 * Builds the front page as a swipeable ViewPager of cards for the currently selected car package:
 * first one image page per stored picture, then an optional main video card, then streaming or
 * link cards from the package's marketing clip manifest. onCreateView creates the adapter and the
 * auto-scroll Runnable before it calls bindEntry, which fills the adapter, attaches it to the
 * pager and then starts or stops auto-scrolling. The Runnable, the page-change listener, onPause
 * and onResume share handler, currentPage and paused to advance one page every six seconds. A
 * broadcast receiver registered on the activity removes the image pages when their picture folder
 * is deleted, and onDestroyView unregisters it.
 */
package app.frontpage.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.App;
import app.carmodel.AppPrefs;
import adapter.connect.ContentPagerAdapter;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.MovieClip;
import app.download.model.ContentItem;
import app.download.model.DetailedContentItem;
import app.download.AppStorage;

import com.google.android.material.tabs.TabLayout;
import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.marketingclips.MarketingVideoClip;

import app.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class FrontFragment extends Fragment {

    public Views views = new Views();
    public ContentPagerAdapter pagerAdapter;
    /**
     * Posts run on the looper of the thread that created the fragment; pauses, resumes and page
     * changes remove and re-post the same Runnable here.
     */
    public Handler handler = new Handler();
    public Runnable autoScrollTask;
    public BroadcastReceiver deleteReceiver;
    /**
     * Name of the picture subfolder stored in AppPrefs for the package; a non-null value is what
     * makes bindEntry and onCreateView register the delete receiver.
     */
    public String mediaFolder;
    /**
     * Absolute path of the picture folder; the delete receiver reads this field when a broadcast
     * arrives, so it matches whichever folder was set last.
     */
    public String mediaPath;
    /**
     * Index the auto-scroll task advances from; onPageSelected keeps it equal to the shown page
     * after a manual swipe.
     */
    public int currentPage = 0;
    /**
     * While true the task does not re-post itself and onResume posts nothing, so scrolling stays
     * off until resumeAutoScroll clears it.
     */
    public boolean paused = false;
    /**
     * Package found for the selected car's contentId in bindEntry; when it is null the pager gets
     * no pages.
     */
    public ContentPackage download;

    @Override
    public void onDestroyView() {
        // Drops the pending scroll step so it cannot touch views that are being torn down.
        handler.removeCallbacks(autoScrollTask);
        if (deleteReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; here that is only logged.
                getActivity().unregisterReceiver(deleteReceiver);
            } catch (Exception e) {
                Log.d("FFragment", e.getLocalizedMessage());
            }
            // Cleared so that the next onCreateView, which checks for null, registers a fresh
            // receiver for the new view.
            deleteReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d("FFragment", "onPAUSE");
        super.onPause();
        // The task stays removed while the fragment is not resumed, so nothing scrolls off screen;
        // onResume posts it again.
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    public void onResume() {
        Log.d("FFragment", "onRESUME");
        super.onResume();
        if (!paused) {
            // Restarts with a full six-second delay rather than continuing the interrupted one.
            handler.postDelayed(autoScrollTask, 6000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        try {
            Log.d("FFragment", savedInstanceState == null ? "onCREATE" : "onReCreate");
            final View view = inflater.inflate(R.layout.fragment_front, container, false);

            views.pager = view.findViewById(R.id.swipepager);
            views.settingsIcon = view.findViewById(R.id.ic_fin_settings);

            views.dots = view.findViewById(R.id.tabDots);

            // The flag sets paused before the adapter exists, so the first onResume posts nothing;
            // bindEntry and page changes keep it paused while the flag is set.
            if (getArguments() != null && getArguments().containsKey("disable-auto-scroll") && getArguments().getBoolean("disable-auto-scroll")) {
                pauseAutoScroll();
            }


            // Child fragment manager, so the page fragments follow this fragment's lifecycle.
            pagerAdapter = new ContentPagerAdapter(getChildFragmentManager());

            // Advances one page and wraps: with 3 pages and currentPage 2, 2 + 1 equals the count
            // so it returns to 0, otherwise 0 becomes 1. It re-posts itself only while not paused,
            // and the scroll callbacks it triggers restart the delay through updateAutoScroll.
            autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pagerAdapter.getCount() == currentPage + 1) {
                            currentPage = 0;
                        } else {
                            currentPage++;
                        }
                        Log.d("FFragment", "mPageAnimator fired...........!" + currentPage + " / " + pagerAdapter.getCount());
                        views.pager.setCurrentItem(currentPage, true);
                        if (!paused) {
                            handler.postDelayed(this, 6000);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };

            // App.appContext must be the GTKApp application; a null selected car leaves the
            // adapter empty.
            bindEntry(((GTKApp) App.appContext).getSelectedCar());
            // Registers when bindEntry set mediaFolder but left before its own registration step,
            // for example after a throwable while listing pictures.
            if (mediaFolder != null && deleteReceiver == null) {
                registerDeleteReceiver(mediaFolder);
            }
            return view;
        } catch (Throwable t) {
            // Any failure while building the view, an OutOfMemoryError included, yields a plain
            // error TextView instead of a crash; if even the string lookup fails, the throwable's
            // message is shown.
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

    /**
     * Rebuilds the page list from selectedDownload: clears the adapter, adds images, the main
     * video and marketing clips in that order, then attaches the adapter and sets dots and
     * auto-scroll for the new page count. A throwable stops the rebuild where it happened and is
     * only printed.
     */
    public void bindEntry(ContentManager selectedDownload) {
        if (selectedDownload != null) {
            try {
                download = ((GTKApp) App.appContext).getCarStore().getPackage(selectedDownload.contentId);

                if (download != null) {
                    if (views.settingsIcon != null) {
                        // The settings icon shows only for a package with a non-empty picture
                        // service VIN pattern; a tap sends the flip broadcast app-wide through
                        // App.appContext.
                        if (download.pictureServiceVinPattern != null
                                &&
                                !FileUtil.isEmpty(download.pictureServiceVinPattern)) {
                            views.settingsIcon.setVisibility(View.VISIBLE);
                            views.settingsIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction("FLIP_CARD");
                                        intent.putExtra("FLIP_CARD_NEW_FRAGMENT", "NEW_FRAGMENT_BACK");
                                        App.appContext.sendBroadcast(intent);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            views.settingsIcon.setVisibility(View.GONE);
                        }
                    }

                    // search picture List
                    AppPrefs prefs = AppPrefs.getInstance();
                    // Looked up under the package name first and under its brand second.
                    mediaFolder = prefs.getUserFin(download.name);
                    if (mediaFolder == null) {
                        mediaFolder = prefs.getUserFin(download.brand);
                        if (mediaFolder != null) {
                            // move the stored folder from the brand key to the name key
                            prefs.remove("USER_FIN_" + download.brand);
                            prefs.putUserFin(download.name, mediaFolder);
                        }
                    }

                    if (pagerAdapter != null) {
                        // Clears the old pages so that a repeated bindEntry does not append
                        // duplicates.
                        pagerAdapter.clear();

                        if (mediaFolder != null) {
                            File pictureDir = AppStorage.instance.getPictureDir();
                            File subdir = new File(pictureDir, mediaFolder);
                            mediaPath = subdir.getAbsolutePath();
                            // list() returns null when the folder is missing, which is treated as
                            // an empty folder so the remaining pages are still added.
                            String[] list = subdir.list();
                            if (list == null) list = new String[0];
                            for (String fileName : list) {
                                // High resolution copies are not pages of their own;
                                // ImageSwipeFragment opens them on a tap instead. Page order
                                // follows File.list, which guarantees no order.
                                if (!fileName.endsWith("_hires.jpeg")) {
                                    ImageSwipeFragment fragment = new ImageSwipeFragment();
                                    Bundle bundle = new Bundle();

                                    // A file name containing intcam in any letter case is shown
                                    // center-cropped; other images keep the layout's scale type.
                                    if (fileName.toLowerCase().contains("intcam")) {
                                        bundle.putSerializable("image-scale-bundle-key", ImageView.ScaleType.CENTER_CROP);
                                    }

                                    bundle.putString("image-path-bundle-key", mediaPath + File.separator + fileName);
                                    fragment.setArguments(bundle);
                                    if (pagerAdapter.fragments != null) {
                                        pagerAdapter.fragments.add(fragment);
                                    }
                                }
                            }
                            // Registers at most once per view; a receiver that is already present
                            // is kept.
                            if (deleteReceiver == null) {
                                registerDeleteReceiver(mediaFolder);
                            }
                        }

                        // set video, when not in single movie mode


                        if (!selectedDownload.isMovieClipMode()) {
                            VideoSwipeFragment fragment = new VideoSwipeFragment();
                            Bundle bundle = new Bundle();
                            if (selectedDownload.getMainMovieClip() != null) {
                                bundle.putString("title-bundle-key", selectedDownload.getMainMovieClip().title);
                                MovieClip mainClip = selectedDownload.getMainMovieClip();
                                bundle.putString("thumb-path-bundle-key", mainClip.manager.thumbnailPath(mainClip));
                                bundle.putSerializable("movie-object-bundle-key", selectedDownload.getMainMovieClip());
                                if (download.videoId != null) {
                                    bundle.putString("downloading-title-bundle-key", getResources().getString(R.string.downloadingVideo));
                                    bundle.putLong("dm-manager-video-id-bundle-key", download.videoId);
                                }
                                fragment.setArguments(bundle);

                                if (pagerAdapter.fragments != null) {
                                    pagerAdapter.fragments.add(fragment);
                                }
                            }
                        }
                        // set urls as last cards in slideshow
                        if (download.hasMarketingClipsUrl()) {
                            if (download.marketingClips == null) {
                                download.parseMarketingClips(AppStorage.instance.readText(download.getMarketingClipsFile()));
                            } //parse clip manifest file

                            if (download.marketingClips != null) {
                                for (ContentItem clip : download.marketingClips) { //iterate through the clip manifest
                                    if (clip != null) {
                                        ClickableFragment fragment = null;
                                        Bundle bundle = new Bundle();
                                        // A MarketingVideoClip becomes a streaming card and a
                                        // DetailedContentItem becomes a link card whose target URL
                                        // is its category; a clip of neither type leaves fragment
                                        // null, requireNonNull throws, and the outer catch ends
                                        // bindEntry before the pager is set up.
                                        if (clip instanceof MarketingVideoClip) {
                                            fragment = new StreamingSwipeFragment();
                                            bundle.putString("title-bundle-key", clip.getTitle());
                                            bundle.putString("thumb-path-bundle-key", clip.getThumbFile().getAbsolutePath());
                                            bundle.putString("duration-bundle-key", ((MarketingVideoClip) clip).getConvertedDuration());
                                            bundle.putString("stream-url-bundle-key", ((MarketingVideoClip) clip).getVideoUri().toString());
                                        } else if (clip instanceof DetailedContentItem) {
                                            fragment = new UrlCardFragment();
                                            bundle.putString("title-bundle-key", clip.getTitle());
                                            bundle.putString("thumb-path-bundle-key", clip.getThumbFile().getAbsolutePath());
                                            bundle.putString("target-url-bundle-key", ((DetailedContentItem) clip).category);
                                        }
                                        Objects.requireNonNull(fragment).setArguments(bundle);
                                        pagerAdapter.addFragment(fragment);

                                    }
                                }
                            }
                        }

                        if (views.pager != null) {
                            views.pager.setAdapter(pagerAdapter);

                            // Selection and every scroll callback both call updateAutoScroll, so
                            // any page move, manual or automatic, restarts the six-second delay.
                            views.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    currentPage = position;
                                    updateAutoScroll(FrontFragment.this);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }

                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                    updateAutoScroll(FrontFragment.this);
                                }
                            });

                            // TabLayout makes one tab per page, and these tabs are drawn as the
                            // page dots.
                            views.dots.setupWithViewPager(views.pager);

                            // One page means no dots and no scrolling; otherwise the dots show and
                            // scrolling starts unless the disable-auto-scroll argument is set.
                            currentPage = 0;
                            if (pagerAdapter.getCount() == 1) {
                                views.dots.setVisibility(View.GONE);
                                pauseAutoScroll();
                            } else {
                                views.dots.setVisibility(View.VISIBLE);
                                if (!isAutoScrollDisabled()) {
                                    resumeAutoScroll();
                                }
                            }
                        }

                    }

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // Stops auto-scrolling and restarts it only when there is more than one page and auto-scroll
    // is not disabled.
    public static void updateAutoScroll(FrontFragment fragment) {
        // Pausing first removes any pending task, so repeated calls leave at most one post queued.
        fragment.pauseAutoScroll();
        if (fragment.views.pager != null && fragment.pagerAdapter != null && fragment.pagerAdapter.getCount () > 1 && !fragment.isAutoScrollDisabled()){
            fragment.resumeAutoScroll();
        }
    }

    private boolean isAutoScrollDisabled() {
        // getBoolean returns false for a missing key, so no arguments or no key means auto-scroll
        // is enabled.
        return getArguments() != null && getArguments().getBoolean("disable-auto-scroll");
    }

    public void resumeAutoScroll(){
        paused = false;
        // Each call queues another post; updateAutoScroll pauses first so that only one is
        // pending.
        handler.postDelayed(autoScrollTask, 6000);
    }

    public void pauseAutoScroll() {
        paused = true;
        handler.removeCallbacks(autoScrollTask);
    }

    public final void registerDeleteReceiver(String mediaFolder) {
        // A fragment off screen has no activity to register with; its next view registers.
        if (getActivity() == null) {
            return;
        }
        // Resolved against the same picture directory as bindEntry, so a page path such as
        // /pics/ABC/front.jpeg contains the folder path /pics/ABC.
        File mediaFile = new File(AppStorage.instance.getPictureDir(), mediaFolder);
        mediaPath = mediaFile.getAbsolutePath();

        IntentFilter mediaFilter = new IntentFilter();
        // Any broadcast with this action triggers the removal; its extras are not checked.
        mediaFilter.addAction("picture-service-delete-action");

        // drops the image pages of the deleted picture folder
        deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    for (int i = pagerAdapter.getCount() - 1; i >= 0; i--) {
                        if (pagerAdapter.getItem(i) instanceof ImageSwipeFragment) {
                            if (((ImageSwipeFragment) pagerAdapter.getItem(i)).getImagePath().contains(mediaPath)) {
                                if (pagerAdapter.fragments != null) {
                                    // Walking backwards keeps a removal from shifting pages that
                                    // are not checked yet.
                                    pagerAdapter.fragments.remove(i);
                                }
                            }
                        }
                    }
                    // Tells the pager that the list changed, also when nothing was removed.
                    pagerAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered on the activity, so onDestroyView unregisters it through the activity as
        // well.
        getActivity().registerReceiver(deleteReceiver, mediaFilter);
    }


    /**
     * References to the views found in onCreateView; they are null until then, and bindEntry
     * checks them before use.
     */
    public static class Views implements Serializable {
        public ViewPager pager;
        public ImageView settingsIcon;
        public TabLayout dots;
    }
}
