/*
 * Builds the home screen for the selected car package: a front card hosted as a child fragment,
 * four content cards, an index search list and a bookmark button, or a no-content view when no
 * package is selected. onCreate collects the phone menu entries, onCreateView inflates and finds
 * the views, registers the flip-card receiver and calls updateContent(true), and refreshData later
 * re-reads the selection and calls updateContent(false). updateContent does nothing until rootView
 * exists, and the card listeners read the shared fields activePackage, currentItem, pcEntry and
 * dykEntry when clicked rather than when created. Two bookmark observers decide the bookmark tint,
 * and a per-package download receiver drives the clips card's progress until the movie is ready.
 */
package app.carmodel;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.core.App;
import adapter.connect.IndexAdapter;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DownloadHelper;
import app.frontpage.swipe.FrontFragment;
import app.frontpage.swipe.VinSettingsFragment;
import app.core.carmodel.ListPage;
import app.download.model2.ContentNode;
import app.download.model2.IndexGroup;
import app.tracking.labels.Accessibility;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.bookmarks.db.BookmarkViewModel;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.BookmarksActivity;
import de.garvatia.gtk.ConnectServicesPhoneActivity;
import de.garvatia.gtk.ConnectServicesTabletActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.VoiceAssistantActivity;
import de.garvatia.gtk.gui.view.GTKCardView;

import app.util.FileUtil;

import java.util.List;

/**
 * Home screen fragment with the content cards, the index search and the card flip animation.
 */
public class FlipFragment extends TabFragment {

    /**
     * The views holder is created here, so it is already non-null when onCreate and onCreateView
     * run; onCreateView fills it and setupBookmarkButton adds the bookmark button.
     */
    public FlipFragment() {
        views = new HomeViews();
    }

    /**
     * Set by onCreateView; updateContent returns at once while it is still null.
     */
    public View rootView;
    /**
     * Holds the selected package as loaded from the app; it is reloaded by findPhoneEntries and
     * refreshData, and the click handlers read it when clicked to build the tracking parameter and
     * bundles.
     */
    public ContentManager activePackage;
    public ContentPackageManager contentRepository;
    /**
     * The repository entry looked up by activePackage.contentId; its completion state chooses
     * between the loading and available card states.
     */
    public ContentPackage currentItem;

    public IndexAdapter indexAdapter;

    /**
     * Kept in a field so a second onCreateView can unregister the earlier receiver before
     * registering a new one, and onDestroy can unregister it.
     */
    public BroadcastReceiver flipCardReceiver;
    /**
     * Listens for one package's movie download broadcasts; replaced on each updateContent call for
     * a package that is not completed.
     */
    public BroadcastReceiver downloadReceiver;
    public String logTag = "com.example.gtk";
    public HomeViews views;
    /**
     * Phone menu entries found by findPhoneEntries: the last entry whose path contains "/pc", and
     * the last whose path contains "dyk" without "/pc". They are reset to null by refreshData so
     * the next updateContent looks them up again.
     */
    public ContentNode pcEntry;
    public ContentNode dykEntry;

    /**
     * Shared between the ACTION_DOWN and ACTION_UP events of the no-content touch listener to
     * measure how long the text was held.
     */
    public long touchDownTime;
    /**
     * Both flags are set from bookmark observers, and the bookmark button is shown untinted when
     * either is true.
     */
    public boolean hasDownloadedMovie = false;
    public boolean hasInProgressDownload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any failure while building the view lands in the outer catch, which shows the exception
        // message in a plain TextView instead of the layout.
        try {
            Log.d(logTag, "HomeFragment.onCreateView");
            rootView = inflater.inflate(R.layout.home_layout, container, false);

            views.noContentLayout = rootView.findViewById(R.id.noContentLayout);
            views.noContentInfo = rootView.findViewById(R.id.noContentInfo);
            views.noContentImage = rootView.findViewById(R.id.noContentImage);
            views.withContentLayout = rootView.findViewById(R.id.withContentLayout);
            views.fullVideoButton = rootView.findViewById(R.id.fullVideoButton);

            // create the front fragment
            views.frontFragment = new FrontFragment();
            views.vinSettingsFragment = new VinSettingsFragment();
            if (views.fullVideoButton != null) {
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                // On a fresh start the front fragment is added; after a restore it replaces the
                // restored one, with the same tag.
                if (savedInstanceState == null) {
                    fm.add(views.fullVideoButton.getId(), views.frontFragment, "FRONT_FRAG_TAG");
                } else {
                    fm.replace(views.fullVideoButton.getId(), views.frontFragment, "FRONT_FRAG_TAG");
                }
                fm.commit();
            }
            // Each card gets its accessibility enum's name as content description, so that text is
            // the enum constant's name.
            views.topLeftButton = rootView.findViewById(R.id.smallHomeTopLeftBtn);
            views.topLeftButton.setContentDescription(Accessibility.HomeButton.HOME_TOP_LEFT_BUTTON.name());
            views.topRightButton = rootView.findViewById(R.id.smallHomeTopRightBtn);
            views.topRightButton.setContentDescription(Accessibility.HomeButton.HOME_TOP_RIGHT_BUTTON.name());
            views.bottomRightButton = rootView.findViewById(R.id.smallHomeBottomRightBtn);
            views.bottomRightButton.setContentDescription(Accessibility.HomeButton.HOME_BOTTOM_RIGHT_BUTTON.name());
            views.bottomLeftButton = rootView.findViewById(R.id.smallHomeBottomLeftBtn);
            views.bottomLeftButton.setContentDescription(Accessibility.HomeButton.HOME_BOTTOM_LEFT_BUTTON.name());
            views.wkdText = rootView.findViewById(R.id.wkd);
            views.indexSearchList = rootView.findViewById(R.id.indexSearchList);
            views.emptyListHint = rootView.findViewById(R.id.emptyListHint);
            views.indexSearchLayout = rootView.findViewById(R.id.indexSearchLayout);
            views.clearSearchButton = rootView.findViewById(R.id.indexSearchClear);
            views.clearSearchButton.setContentDescription(Accessibility.HomeButton.HOME_CLEAR_SEARCH.name());
            views.indexSearchInput = rootView.findViewById(R.id.indexSearchInput);
            views.indexSearchInput.setContentDescription(Accessibility.HomeButton.HOME_SEARCH.name());
            views.voiceAssistantButton = rootView.findViewById(R.id.voiceAssistantButton);
            views.voiceAssistantButton.setContentDescription(Accessibility.HomeButton.HOME_VOICE_ASSISTANT_BUTTON.name());

            // hide the voice assistant
            if (views.voiceAssistantButton != null) {
                views.voiceAssistantButton.setVisibility(View.GONE);
            }

            // On 7-inch tablets the four guidelines are moved outward, to 5% and 95% vertically
            // and 10% and 90% horizontally, which gives the cards more of the screen.
            if (App.isTablet() && App.is7Inch()) {
                Guideline h10 = rootView.findViewById(R.id.horizontal_10);
                h10.setGuidelinePercent(0.05f);
                Guideline h90 = rootView.findViewById(R.id.horizontal_90);
                h90.setGuidelinePercent(0.95f);
                Guideline v20 = rootView.findViewById(R.id.vertical_20);
                v20.setGuidelinePercent(0.1f);
                Guideline v80 = rootView.findViewById(R.id.vertical_80);
                v80.setGuidelinePercent(0.9f);
            }

            // Re-sets the navigation title from its own current text and hides back, since this is
            // the top-level screen.
            getNavigation().setTitle(getNavigation().views.titleView.getText().toString());
            getNavigation().setBackVisible(false);

            // Must run after rootView is inflated, because it looks up the bookmark button inside
            // it.
            setupBookmarkButton();

            FragmentActivity activity = getActivity();

            // positioning the picture
            if ((activity != null) && (activity instanceof MCPActivity)) {
                MCPActivity mcpActivity = (MCPActivity) activity;
                // Only an MCPActivity host supplies the page count and tab layout that
                // FileUtil.tabOffset uses to shift the no-content image horizontally.
                views.noContentImage.setX(FileUtil.tabOffset(mcpActivity, mcpActivity.getPageCount(), mcpActivity.tabLayout));
            }

            views.clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Clearing the text reaches the text watcher below, which hides the result
                        // list, shows the cards and swaps the clear button back for the bookmark
                        // button.
                        views.indexSearchInput.setText("");
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });

            contentRepository = ((GTKApp) App.appContext).getCarStore();
            activePackage = ((GTKApp) App.appContext).loadSelectedCar();

            // With no selected package the host is asked to select a tab: first the earliest
            // completed package, otherwise the earliest package still downloading its movie; if
            // neither exists nothing is selected and updateContent later shows the no-content
            // view. The host activity must implement TabSelectionListener, otherwise the cast
            // fails into the outer catch.
            if (activePackage == null) {
                List<ContentPackage> pkgs = contentRepository.getPackagesByState(new ContentPackage.DownloadState[]{ContentPackage.DownloadState.PGDownloadStateCompleted});
                if (pkgs.size() > 0) {
                    String tagTitle = pkgs.get(0).name;
                    ((TabFragment.TabSelectionListener) getActivity()).onTabSelected(
                            tagTitle,
                            false);
                } else {
                    pkgs = contentRepository.getPackagesByState(new ContentPackage.DownloadState[]{ContentPackage.DownloadState.PGDownloadStateInProgressMovie});
                    // search for in progress package
                    if (pkgs.size() > 0) {
                        String tagTitle = pkgs.get(0).name;
                        ((TabFragment.TabSelectionListener) getActivity()).onTabSelected(
                                tagTitle,
                                false);
                    }
                }
            } else {
                // tint the bookmark button depending on the stored bookmarks
                new ViewModelProvider(this).get(BookmarkViewModel.class).getPackageBookmarksFiltered(activePackage.contentId).observe(this, packageBookmarks -> {
                    hasDownloadedMovie = packageBookmarks.isEmpty() ? false : true;
                    updateBookmarkTint(hasDownloadedMovie || hasInProgressDownload);
                });

                new ViewModelProvider(this).get(BookmarkViewModel.class).getPackageBookmarks(activePackage.contentId).observe(this, packageBookmarks -> {
                    hasInProgressDownload = packageBookmarks.isEmpty() ? false : true;
                    updateBookmarkTint(hasDownloadedMovie || hasInProgressDownload);
                });
            }
            // Passing true installs the clips and DM card listeners; a failure here is caught on
            // its own so the receiver below is still registered.
            try {
                updateContent(true);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // setup the receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("FLIP_CARD");
            // A repeated onCreateView would otherwise leave the previous receiver registered
            // alongside the new one; an unregister failure is only logged.
            if (flipCardReceiver != null) {
                try {
                    getActivity().unregisterReceiver(flipCardReceiver);
                } catch (Exception exp) {
                    Log.d("Exception", exp.getLocalizedMessage());
                }
            }
            flipCardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // The broadcast carries the spin direction, default false meaning a right
                        // spin, and the name of the fragment to flip to.
                        flipCard(intent.getBooleanExtra("FLIP_CARD_SPIN_LEFT", false), intent.getStringExtra("FLIP_CARD_NEW_FRAGMENT"));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            };
            // From API 33 dynamic receivers must declare whether they are exported; this one only
            // accepts broadcasts from the app itself.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(flipCardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(flipCardReceiver, filter);
            }
        } catch (Throwable th) {
            // The error view shows the throwable's message, which may be null and then gives an
            // empty label.
            System.gc();
            th.printStackTrace();
            TextView label = new TextView(getContext());
            label.setText(th.getMessage());
            return label;
        }
        return rootView;
    }

    /**
     * If the car is not selected display the no content view.
     */
    public final void updateContent(boolean initListeners) {

        // Every failure inside is printed and swallowed, so a partial update leaves the views as
        // far as they got.
        try {
            // No Card view available.
            if (rootView == null) {
                return;
            }
            // update the card views
            if (((GTKApp) App.appContext).loadSelectedCar() == null) {
                views.withContentLayout.setVisibility(View.GONE);
                views.indexSearchLayout.setVisibility(View.GONE);
                views.noContentLayout.setVisibility(View.VISIBLE);
                views.noContentInfo.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {

                        try {
                            // Returning true on ACTION_DOWN is required to receive the following
                            // ACTION_UP for the same gesture.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touchDownTime = System.currentTimeMillis();
                                return true;
                            } // end of 'if'
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                long currentTime = System.currentTimeMillis();
                                // A press held longer than 4000 ms, for example down at t and up
                                // at t+4500, replaces the text with the store's PIB URL; shorter
                                // presses return false and change nothing.
                                if ((currentTime - touchDownTime) > 4000) {
                                    // show the PIB URL for 10 seconds
                                    final TextView textView = (TextView) v;
                                    textView.setText(((GTKApp) App.appContext).getCarStore().getPibUrl());
                                    // Interval and total are both 10000 ms, so onTick adds nothing
                                    // and onFinish restores the no-content text after ten seconds.
                                    CountDownTimer timer = new CountDownTimer(10000, 10000) {
                                        public void onTick(long millisUntilFinished) {
                                            // ; not interesting here
                                        }

                                        public void onFinish() {
                                            textView.setText(R.string.noContent);
                                        }
                                    };
                                    timer.start();
                                    return true;
                                } // end of 'if'
                                else {
                                    return false;
                                }
                            }  // end of 'else'

                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return false;
                    }
                });
                return;
            } // end of 'if'
            // show the card view
            views.noContentLayout.setVisibility(View.GONE);
            // Reads the repository entry for the package held in activePackage; if that field is
            // null the lookup throws into the outer catch and the cards are left unchanged.
            currentItem = contentRepository.getPackage(activePackage.contentId);
            final Activity activity = getActivity();
            if ((currentItem != null) && (activity != null)) {
                // Entries are only looked up when the PC entry is still missing; refreshData
                // clears both so a package change rebuilds them.
                if (pcEntry == null) {
                    findPhoneEntries();
                } // end of 'if'

                if (GTKApp.devBuild) {
                    // The line reads "<model year label> <modelYearText> - <wkd label> <wkd>",
                    // with a "DEVBUILD " prefix on development builds.
                    views.wkdText.setText("DEVBUILD " + getString(R.string.model_year) + " " + currentItem.modelYearText + " - " + getString(R.string.wkd) + " " + currentItem.wkd);
                } else {
                    views.wkdText.setText(getString(R.string.model_year) + " " + currentItem.modelYearText + " - " + getString(R.string.wkd) + " " + currentItem.wkd);
                }

                try {
                    // The clips card thumbnail is looked up by name, "movie_thumb_car_pad_"
                    // followed by the package's legacy model name; a failed load keeps the
                    // previous background.
                    views.topLeftButton.setBackground(contentRepository.loadImage("movie_thumb_car_pad_" + currentItem.legacyModelName));
                } catch (Exception exp) {
                    exp.printStackTrace();
                } // end of 'try'

                // The bottom listeners are replaced on every call, unlike the top ones, and they
                // read pcEntry and activePackage when clicked.
                views.bottomLeftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        try {
                            // The IPIC view only opens when the PC entry's path contains "ipic"; a
                            // null pcEntry throws into the catch, so the click does nothing.
                            if ((pcEntry.path != null) && (pcEntry.path.contains("ipic"))) {

                                if (activePackage != null) {
                                    MCPActivity mcpActivity = (MCPActivity) activity;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "IPIC");
                                    bundle.putString("packageid", activePackage.contentId);
                                    // The last argument is a quoted JSON fragment, for example
                                    // '"packageid":"p1"' for content id p1; the other tracking
                                    // calls build the same shape.
                                    TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.IPIC, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                                    mcpActivity.openPackageView(bundle);
                                } // end of 'if'
                            } // end of 'if'

                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });

                views.bottomRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            TrackingManager trackingManager = TrackingManager.getInstance();
                            // The card's action follows the same hasConnectUrl test that sets its
                            // caption and background further down: connect services when a URL
                            // exists, otherwise the DYK page.
                            if (currentItem.hasConnectUrl()) {
                                Intent intent;
                                if (App.isTablet()) {
                                    // tablet connect
                                    intent = new Intent(activity, ConnectServicesTabletActivity.class);
                                } else {
                                    // phone connect
                                    intent = new Intent(activity, ConnectServicesPhoneActivity.class);
                                }
                                trackingManager.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.Connect, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                                startActivity(intent);
                            } else {
                                if (dykEntry != null) {
                                    // open the dyk page.
                                    if ((dykEntry.path != null) && (dykEntry.path.contains("dyk"))) {
                                        Bundle data = new Bundle(1);
                                        // Slashes are removed from the DYK path before it is
                                        // passed on, so "/dyk/" becomes "dyk".
                                        data.putString("DYK", dykEntry.path.replaceAll("/", ""));
                                        data.putString("type", "DYK");
                                        data.putString("packageid", activePackage.contentId);
                                        trackingManager.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.DYK, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                                        if (activity instanceof MCPActivity) {
                                            MCPActivity mcpActivity = (MCPActivity) activity;
                                            mcpActivity.openPackageView(data);
                                        } // end of 'if'
                                    } // end of 'if'
                                } // end of 'if'
                            } // end of 'else'
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });

                // refreshData passes false, so these two listeners are installed once; they still
                // act on the current package because they read currentItem and activePackage at
                // click time.
                if (initListeners) {
                    views.topLeftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if (currentItem.isCompleted()) {
                                    ((TabFragment.TitleListener) activity).onTitleSet((activePackage.manifest == null || activePackage.manifest.getVideoMain() == null) ? "/c/videoClusters" : activePackage.manifest.getVideoMain());
                                    TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.Clips, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                                } else {
                                    // Until the package is completed the clips card only shows a
                                    // toast.
                                    Toast.makeText(activity, getString(R.string.videoNotDownload), Toast.LENGTH_LONG).show();
                                } // end of 'else'
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });

                    // On tap on DM card
                    views.topRightButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            try {
                                // Only a host that implements TitleListener is navigated; for any
                                // other activity the click does nothing.
                                if (activity instanceof TabFragment.TitleListener) {
                                    String title = "/c/main";

                                    ((TabFragment.TitleListener) activity).onTitleSet(title);
                                    TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.DM, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                                } // end of 'if'
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });
                } // end of 'if'

                // An incomplete package shows the clips card as loading and subscribes to its
                // download broadcasts; the full-video card is loading only while the package has
                // no marketing clips URL.
                if (!currentItem.isCompleted()) {
                    if (views.fullVideoButton != null) {
                        if (!currentItem.hasMarketingClipsUrl()) {
                            views.fullVideoButton.setAvailability(GTKCardView.Availability.LOADING);
                        } else {
                            views.fullVideoButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                        } // end of 'else'
                    } // end of 'if'
                    views.topLeftButton.setAvailability(GTKCardView.Availability.LOADING);
                    // The old download receiver is removed first so that repeated updates do not
                    // stack receivers; failure, such as one already removed, is only logged.
                    if (downloadReceiver != null) {
                        try {
                            activity.unregisterReceiver(downloadReceiver);
                        } catch (Exception exp) {
                            Log.d("Exception", exp.getLocalizedMessage());
                        }
                    } // end of 'if'

                    // The action name is per package, "DOWNLOAD_INFO_" plus the package name, so
                    // only this package's download events arrive.
                    IntentFilter filter = new IntentFilter("DOWNLOAD_INFO_" + currentItem.name);
                    downloadReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            try {
                                String type = intent.getStringExtra("dlType");
                                // Only movie-file downloads are handled; a missing dlType or
                                // infoType extra throws into the catch and the broadcast is
                                // ignored.
                                if (type.equals(DownloadHelper.DownloadType.MovieFile.toString())) {
                                    switch (intent.getStringExtra("infoType")) {
                                        case "progress":
                                            // update progress context
                                            float progress = intent.getFloatExtra("dlProgress", -1.f);
                                            views.topLeftButton.setLoadingProgress((int) progress);
                                            break;

                                        case "movieReady":
                                            // switch the progress to image
                                            views.topLeftButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                                            try {
                                                // Once the movie is ready the receiver removes
                                                // itself; a later unregister in onDestroy or a refresh
                                                // then throws and is only logged.
                                                activity.unregisterReceiver(downloadReceiver);
                                            } catch (Exception exp) {
                                                Log.d("Exception", exp.getLocalizedMessage());
                                            }
                                            break;

                                        default:
                                            // Do nothing
                                            break;
                                    } // end of 'switch'
                                } // end of 'if'
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    };
                    activity.registerReceiver(downloadReceiver, filter);
                } else {
                    if (views.fullVideoButton != null) {
                        views.fullVideoButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                    } // end of 'if'
                    if (downloadReceiver != null) {
                        try {
                            activity.unregisterReceiver(downloadReceiver);
                        } catch (Exception exp) {
                            Log.d("Exception", exp.getLocalizedMessage());
                        } // end of 'try'
                    }
                    views.topLeftButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                } // end of 'else'

                // The bottom-right card is styled as connect services or useful tips, matching
                // which action its click listener takes.
                if (currentItem.hasConnectUrl()) {
                    try {
                        views.bottomRightButton.setBackground(getResources().getDrawable(R.drawable.home_thumb_connect, null));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    views.bottomRightButton.setCaption(getString(R.string.connectServiceTitle));
                } else {
                    try {
                        views.bottomRightButton.setBackground(getResources().getDrawable(R.drawable.home_thumb_useful_tips, null));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    views.bottomRightButton.setCaption(getString(R.string.usefulTips));
                }
                // the voice assistant button stays hidden
                try {
                    if (views.voiceAssistantButton != null) {
                        boolean psaSupport = currentItem.psaSupport;
                        views.voiceAssistantButton.setVisibility(View.GONE);
                    } // end of 'if'
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            } // end of 'if'

            // bind package relevant data to views
            if (views != null) {
                // The front and VIN settings fragments are bound to the package on every update,
                // including after refreshData changes the selection.
                if (activePackage != null) {
                    if (views.frontFragment != null) {
                        views.frontFragment.bindEntry(activePackage);
                    } // end of 'if'

                    if (views.vinSettingsFragment != null) {
                        views.vinSettingsFragment.showPackage(activePackage);
                    } // end of 'if'
                } // end of 'if'
            } // end of 'if'

            if (views != null && views.indexSearchInput != null) {
                if (views.indexSearchList != null) {
                    // A fresh adapter is created and attached on each call; its callback hides the
                    // list when the filter result is empty.
                    views.indexSearchList.setGroupIndicator(null);
                    indexAdapter = new IndexAdapter(activity);
                    indexAdapter.listener = new ListPage.ListPageCallback(views.indexSearchList, views.emptyListHint) {
                        @Override
                        public void onEmptyList() {
                            views.indexSearchList.setVisibility(View.INVISIBLE);
                            // The empty-result hint is only shown for a non-empty query, so
                            // clearing the search does not show "no results".
                            if (!"".equals(views.indexSearchInput.getText().toString())) {
                                views.emptyListHint.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    views.indexSearchList.setAdapter(indexAdapter);
                    views.indexSearchList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                        @Override
                        public void onGroupExpand(int groupPosition) {
                            try {
                                // The expand event is tracked with the package id, the current
                                // query and the expanded group's title.
                                String search_string = views.indexSearchInput.getText().toString();
                                // When groups is null the conditional yields null and reading
                                // title throws; the catch below swallows it and nothing is
                                // tracked.
                                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Index, "'\"packageid\":\"" + activePackage.contentId + '"' + "," + '"' + "searchstring" + '"' + ":" + '"' + search_string + '"' + "," + '"' + "hit1" + '"' + ":" + '"' + (indexAdapter.groups != null ? indexAdapter.groups[groupPosition] : null).title + '"' + "'");
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });
                    // Groups without children open directly on click; returning true stops the
                    // list from also expanding them.
                    views.indexSearchList.setOnGroupClickListener((parent, clickedView, position, id) -> {
                        try {
                            // A null groups array gives a null group, whose hasChildren call throws
                            // into the catch, so the click returns false and falls back to default
                            // expand handling.
                            IndexGroup group = (indexAdapter.groups != null ? indexAdapter.groups[position] : null);
                            // Groups with children, or any activity that is not an MCPActivity,
                            // return false so the list handles the click itself (expands them).
                            if ((!group.hasChildren()) && (activity instanceof MCPActivity)) {
                                MCPActivity mcpActivity = (MCPActivity) activity;
                                // A group whose type equals "ipic" ignoring case opens the IPIC
                                // view at that group's id; every other leaf group opens the
                                // content view by title and id.
                                if ((group.type != null) && (group.type.toLowerCase().equals("ipic".toLowerCase()))) {
                                    // open IPIC
                                    Bundle data = new Bundle();
                                    data.putString("type", "IPIC");
                                    data.putString("IPIC_THUMB_DEST", group.id);
                                    mcpActivity.openPackageView(data);
                                } // end of 'if'
                                else {
                                    // open the normal content view
                                    mcpActivity.openContentView(group.title, group.id);
                                } // end of 'else'
                                String search_string = views.indexSearchInput.getText().toString();
                                // Tracked after the view is opened, with the query, the clicked
                                // title and the target path id.
                                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Index, "'\"packageid\":\"" + activePackage.contentId + "\",\"seachstring\":\"" + search_string + "\",\"hit1\":\"" + group.title + "\",\"targetpath\":\"" + group.id + "\"'");
                                return true;
                            } // end of 'if'
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return false;
                    });
                } // end of 'if'
                // The query is cleared on every update, and this happens before the watcher below
                // is attached to the field.
                views.indexSearchInput.setText("");

                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // A pure insertion, such as typing "a" into an empty field (before 0,
                            // count 1), shows the results and hides the cards; deleting the last
                            // character (length 0, before 1) hides the list and keyboard and
                            // restores the cards. A replacement with both before and count above
                            // zero matches neither branch.
                            if (count > 0 && before == 0) {
                                // show the search results
                                views.indexSearchList.setVisibility(View.VISIBLE);
                                hideCards();
                                setSearchActive(true);
                            } else if (s.length() == 0 && before > 0) {
                                // hide keyboard
                                views.indexSearchList.setVisibility(View.GONE);
                                App.hideKeyboard(views.indexSearchInput.getWindowToken());
                                showCards();
                                setSearchActive(false);
                            } // end of 'else'
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            String text = views.indexSearchInput.getText().toString();
                            // The adapter is filtered with the full current text after every
                            // change; its empty-result callback then controls the list and hint
                            // visibility.
                            indexAdapter.getFilter().filter(text);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                    // While searching, the clear button takes the bookmark button's place; leaving
                    // search swaps them back.
                    public final void setSearchActive(boolean isActive) {
                        try {
                            if (isActive) {
                                views.bookmarkButton.setVisibility(View.GONE);
                                views.clearSearchButton.setVisibility(View.VISIBLE);
                            } else {
                                views.bookmarkButton.setVisibility(View.VISIBLE);
                                views.clearSearchButton.setVisibility(View.GONE);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                };
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping the search field only records a tracking event; focus and
                            // keyboard are left to the EditText.
                            TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.Index, "'\"packageid\":\"" + activePackage.contentId + "\"'");
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                };
                View.OnKeyListener keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        try {
                            // Only the Enter key-down is consumed: it hides the keyboard and
                            // tracks the submitted query, while all other keys return false and
                            // reach the field.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                String search_string = views.indexSearchInput.getText().toString();
                                App.hideKeyboard(views.indexSearchInput.getWindowToken());
                                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.EnterText, ScreenType.None, ContentSource.Index, "'\"packageid\":\"" + activePackage.contentId + "\",\"searchstring\":\"" + search_string + "\"'");
                                return true;
                            } // end of 'if'
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return false;
                    }
                };

                views.indexSearchInput.addTextChangedListener(textWatcher);
                views.indexSearchInput.setOnClickListener(clickListener);
                views.indexSearchInput.setOnKeyListener(keyListener);
            } // end of 'if'

            // Voice Assistant click listener
            if (views.voiceAssistantButton != null && activity != null) {
                // The button is kept hidden above, so this listener only takes effect if it is
                // made visible elsewhere.
                views.voiceAssistantButton.setOnClickListener(v -> {

                    try {
                        // Speak with voice assistant.
                        Intent assistantIntent = new Intent(activity, VoiceAssistantActivity.class);
                        startActivity(assistantIntent);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                });
            }
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Static entry point that forwards to flipCard on the given fragment.
     */
    public static void flipCardFromReceiver(FlipFragment flipFragment, boolean isSpinLeft, String fragmentName) {
        flipFragment.flipCard(isSpinLeft, fragmentName);
    }

    /**
     * Flip the card to the given new fragment.
     *
     * @param isSpinLeft     Should rotate to the left.
     * @param fragmentClass The name of the new fragment.
     */
    public final void flipCard(final boolean isSpinLeft, final String fragmentClass) {
        // The sign chooses the direction: a left spin rotates the first half 0 to -90 and the
        // second half 90 to 0, and a right spin uses the opposite signs.
        int rotation = (isSpinLeft ? -1 : 1);

        try {
            // Without a front card the elevation animators run from 0 to 0.
            float elevation = ((views.fullVideoButton != null) ? views.fullVideoButton.getElevation() : 0);

            // elevation
            FlipElevationListener elevationListener = new FlipElevationListener(this);
            ValueAnimator aniElevRise = ValueAnimator.ofFloat(elevation, 0);
            aniElevRise.addUpdateListener(elevationListener);
            ValueAnimator aniElevDrop = ValueAnimator.ofFloat(0, elevation);
            aniElevDrop.addUpdateListener(elevationListener);

            // scaling
            FlipScaleListener scaleListener = new FlipScaleListener(this);
            // Scale runs 0 to 40 before the rotation and 40 back to 0 after it; FlipScaleListener
            // turns these values into the card's scaling.
            ValueAnimator aniScaleShrink = ValueAnimator.ofFloat(0, 40);
            aniScaleShrink.addUpdateListener(scaleListener);
            ValueAnimator aniScaleGrow = ValueAnimator.ofFloat(40, 0);
            aniScaleGrow.addUpdateListener(scaleListener);

            // rotation
            FlipRotationListener rotateListener = new FlipRotationListener(this);
            ValueAnimator aniRotateShrink = ValueAnimator.ofFloat(0, 90 * rotation);
            aniRotateShrink.addUpdateListener(rotateListener);

            AnimatorSet set = new AnimatorSet();
            // The fragment name is passed only to the listener on the first rotation half, which
            // ends with the card turned 90 degrees, edge-on.
            aniRotateShrink.addListener(new FlipEndListener(this, fragmentClass));
            ValueAnimator aniRotateGrow = ValueAnimator.ofFloat(-90 * rotation, 0);
            aniRotateGrow.addUpdateListener(rotateListener);

            // build animation order
            set.playSequentially(aniElevRise, aniScaleShrink, aniRotateShrink, aniRotateGrow, aniScaleGrow, aniElevDrop);

            // calculate time
            int duration = 2000;
            int slices = set.getChildAnimations().size();
            // AnimatorSet.setDuration applies to every child, so each of the six steps lasts 2000
            // / 6 = 333 ms by integer division, 1998 ms in total.
            set.setDuration(duration / slices);
            set.start();

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Unregisters the broadcast receivers.
     */
    @Override
    public void onDestroy() {

        try {
            // super.onDestroy runs before unregistering, so it runs even if unregistering fails;
            // each unregister failure is only logged.
            super.onDestroy();
            if (flipCardReceiver != null) {
                try {
                    getActivity().unregisterReceiver(flipCardReceiver);
                } catch (Exception exp) {
                    Log.d("Exception", exp.getLocalizedMessage());
                }
            }
            if (downloadReceiver != null) {
                try {
                    getActivity().unregisterReceiver(downloadReceiver);
                } catch (Exception exp) {
                    Log.d("Exception", exp.getLocalizedMessage());
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void updateBookmarkTint(boolean condition) {
        // A true condition clears the color filter and false tints the button grey;
        // setupBookmarkButton's click handler opens bookmarks only while no filter is set.
        ImageView bookmarkButton = views.bookmarkButton;
        if (bookmarkButton != null) {
            bookmarkButton.setVisibility(View.VISIBLE);
            if (condition) {
                bookmarkButton.setColorFilter(null);
            } else {
                bookmarkButton.setColorFilter(ContextCompat.getColor(App.appContext, R.color.grey));
            }
        } // end of 'if'
    }

    public final void setupBookmarkButton() {
        // The bookmark button replaces the navigation bar's home button, which is hidden.
        ImageView logoButton = getNavigation().views.homeButton;

        views.bookmarkButton = rootView.findViewById(R.id.bookmarkButton);
        views.bookmarkButton.setContentDescription(Accessibility.HomeButton.HOME_BOOKMARK.name());
        logoButton.setVisibility(View.GONE);
        // The listener is set only if none exists yet, so repeated setup calls do not stack
        // listeners.
        if (!views.bookmarkButton.hasOnClickListeners()) {
            views.bookmarkButton.setOnClickListener(v -> {
                try {
                    // A grey-tinted button, meaning no bookmarks for the package, ignores clicks.
                    if (views.bookmarkButton.getColorFilter() == null) {
                        openBookmarks();
                    } // end of 'if'
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            });
        } // end of 'if'
    }

    public final void openBookmarks() {
        try {
            final GTKApp myApplication = (GTKApp) App.appContext;
            // The package is re-read from the app; with no selection this throws into the catch
            // and nothing is tracked or opened.
            String packageId = myApplication.loadSelectedCar().contentId;
            TrackingManager trackingManager = TrackingManager.getInstance();
            StringBuilder params = new StringBuilder();
            // Builds the same '"packageid":"<id>"' tracking parameter as the card clicks.
            params.append("\'").append("\"packageid\":\"").append(packageId).append("\"\'");
            trackingManager.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Home, ContentSource.Bookmark, params.toString());
            Intent intent = new Intent(getContext(), BookmarksActivity.class);
            startActivity(intent);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void findPhoneEntries() {
        try {
            // Reloads the selected package from the app before scanning, so the entries always
            // belong to the current selection.
            activePackage = ((GTKApp) App.appContext).loadSelectedCar();
            if (activePackage != null) {
                List<ContentNode> entries = activePackage.buildPhoneMenu("phone");
                for (ContentNode entry : entries) {
                    if (entry.path != null) {
                        // "/pc" is tested first, so a path containing both "/pc" and "dyk" becomes
                        // the PC entry; later matches overwrite earlier ones.
                        if (entry.path.contains("/pc")) {
                            // PC entry
                            pcEntry = entry;
                        } else if (entry.path.contains("dyk")) {
                            // DYK entry
                            dykEntry = entry;
                        } // end of 'else'
                    } // end of 'if'
                } // end of 'for'
            } // end of 'if'
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void refreshData() {

        try {
            Log.d(logTag, "Refresh Data");
            // currentItem is only refreshed when a package is selected; updateContent reloads it
            // anyway and shows the no-content view if the selection is empty.
            activePackage = ((GTKApp) App.appContext).loadSelectedCar();
            if (activePackage != null) {
                contentRepository = ((GTKApp) App.appContext).getCarStore();
                currentItem = contentRepository.getPackage(activePackage.contentId);
            } // end of 'if'
            // Clearing both entries makes updateContent call findPhoneEntries for the new package.
            pcEntry = null;
            dykEntry = null;
            // False keeps the clips and DM listeners installed by the first update; every other
            // part of the screen is rebuilt.
            updateContent(false);
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    }  // end of 'refreshData()'

    public final void hideCards() {
        try {
            // In landscape only the front card is hidden, and only if it exists; in portrait the
            // four small cards are hidden as well.
            if (App.isLandscape(getActivity())) {
                if (views.fullVideoButton == null) {
                    return;
                }
            } else {
                views.topLeftButton.setVisibility(View.INVISIBLE);
                views.topRightButton.setVisibility(View.INVISIBLE);
                views.bottomRightButton.setVisibility(View.INVISIBLE);
                views.bottomLeftButton.setVisibility(View.INVISIBLE);
            } // end of 'else'
            views.fullVideoButton.setVisibility(View.INVISIBLE);
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    } // end of 'hideCards()'

    public final void showCards() {
        try {
            // Mirrors hideCards: landscape only touches the front card, portrait restores all five
            // cards.
            if (App.isLandscape(getActivity())) {
                if (views.fullVideoButton == null) {
                    return;
                }
            } else {
                views.topLeftButton.setVisibility(View.VISIBLE);
                views.topRightButton.setVisibility(View.VISIBLE);
                views.bottomRightButton.setVisibility(View.VISIBLE);
                views.bottomLeftButton.setVisibility(View.VISIBLE);
            } // end of 'else'
            views.fullVideoButton.setVisibility(View.VISIBLE);
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    } // end of 'showCards()'

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            // Runs before any view exists, so only the phone entries for the selected package are
            // collected here.
            findPhoneEntries();
        } // end of 'try'
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Holds the screen's view references; filled by onCreateView and setupBookmarkButton and read
     * by every other method through the views field.
     */
    public static class HomeViews {
        public ViewGroup noContentLayout;
        public TextView noContentInfo;
        public ImageView noContentImage;
        public ViewGroup withContentLayout;
        public GTKCardView fullVideoButton;
        public FrontFragment frontFragment;
        public VinSettingsFragment vinSettingsFragment;
        /**
         * The trailing notes give the card each field holds, which matches the actions the
         * listeners in updateContent attach to them.
         */
        public GTKCardView topLeftButton;  // clips
        public GTKCardView topRightButton;  // dm
        public GTKCardView bottomRightButton;  // useful tips / connect services
        public GTKCardView bottomLeftButton;  // IPIC
        public TextView wkdText;
        public ExpandableListView indexSearchList;
        public TextView emptyListHint;
        public ViewGroup indexSearchLayout;
        public EditText indexSearchInput;
        public ImageView bookmarkButton;
        public ImageView voiceAssistantButton;
        public ImageView clearSearchButton; // close (search overlay)

        public HomeViews() {
        }
    }
}
