/*
 * Runs the app's main tabbed screen. A ViewPager backed by MainPagerAdapter shows one page per
 * Section value, in enum order, and a TabLayout mirrors those pages with icons. onCreate builds
 * the pager and handles an incoming view link or a shared-bookmark payload. It then wires the tab
 * listener, which sets the action-bar title, schedules the dealer-search hint and tracks each
 * selection, and it schedules an introductory hint. onStart shows a one-time privacy dialog; after
 * that it may restart downloads for picture folders that lack high-resolution images. The static
 * instance field exposes the live activity to other code between onCreate and onDestroy.
 */
package de.garvatia.gtk;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.core.App;
import app.core.NavigationActivity;
import app.bookmarks.db.BookmarkViewModel;
import app.carmodel.AppPrefs;
import app.carmodel.BaseFragment;
import app.carmodel.CarSelectionFragment;
import app.carmodel.DealerMapFragment;
import app.carmodel.DealerSearchFragment;
import app.carmodel.FlipFragment;
import app.carmodel.MyContentFragment;
import app.carmodel.TabFragment;
import app.carmodel.TipListener;
import app.carmodel.dialog.DisclaimerDialog;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.PictureService;
import app.renvitro.RenviTro;
import app.legal.LegalFragment;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.tracking.labels.Accessibility;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.porsche.de.goodtoknow.R;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.gtk.bean.BookmarksCollection;
import de.garvatia.gtk.legal.LegalWebViewFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main activity holding the tab pages.
 */
public class MCPActivity extends NavigationActivity implements TabFragment.TitleListener, TabFragment.TabSelectionListener, TabFragment.FragmentTag, BaseFragment.CarModelNavigator {

    /**
     * Built in onCreate from R.id.pager. Its page index equals the Section ordinal, so position 0
     * is always the Home page.
     */
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Assigned in onCreate before any other method reads it. getPageCount is the only method that
     * checks it for null.
     */
    public MainPagerAdapter pagerAdapter;

    /**
     * Declaration order fixes both page order and tab order: getPosition returns the ordinal and
     * getItem indexes values() by position. Reordering the constants therefore moves the pages,
     * their icons and titles, and the tab views labelled by index in onCreate.
     */
    public enum Section {
        Home, CarSelection, MyContent, LEGAL, Dealersearch
    }

    /**
     * Set in onCreate and again in onStart, and cleared in onDestroy. getInstance returns it, so
     * callers get null while no activity is alive.
     */
    public static MCPActivity instance;
    /**
     * Static, so it outlives activity re-creation within the process. Once onStart sets it, the
     * picture refetch is not started again in that process, even if the preference is still true.
     */
    public static boolean refetchStarted = false;

    /**
     * Saves the bookmarks and shows a confirmation toast.
     *
     * @param bookmarks Bookmarks to save.
     */
    public final void saveBookmarks(final Bookmark[] bookmarks) {
        // ViewModelProvider scopes the view model to this activity, so repeated calls reuse the
        // same BookmarkViewModel instance.
        final BookmarkViewModel viewModel = new ViewModelProvider(this).get(BookmarkViewModel.class);

        viewModel.saveAll(bookmarks);
        // The toast is shown on every call, including for an empty array.
        Toast.makeText(this, getString(R.string.bookmarksSaved), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The whole handler is wrapped so that no failure in the pager or its fragments escapes.
        // On page 0 the app exits; on any other page the default is to step one page to the left.
        try {
            if(viewPager.getCurrentItem() == 0){
                // Back on the Home page, index 0, is handed to AppExit.exit and never reaches the
                // superclass.
                AppExit.exit();
            }else{
                // moveBack starts true and is cleared only when the current page consumed the
                // press itself. The pager steps left only when nothing else handled it.
                boolean moveBack = true;
                if(viewPager.getAdapter() instanceof MainPagerAdapter){
                    MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
                    // The dealer-search page gets the first chance, and handleBack returning true
                    // means it used the press. On tablets getFragment returns a DealerMapFragment,
                    // which fails the instanceof check, so the pager moves back instead.
                    if (viewPager.getCurrentItem() == pagerAdapter.getPosition(Section.Dealersearch)) {
                        Fragment fragment = pagerAdapter.getFragment(Section.Dealersearch);
                        if (fragment instanceof DealerSearchFragment) {
                            DealerSearchFragment dealerSearchFragment = (DealerSearchFragment) fragment;
                            moveBack = !dealerSearchFragment.handleBack();
                        }
                    }
                    // On phones only: if the activity's fragment back stack has entries while the
                    // legal page is shown, one entry is popped and the page does not change. The
                    // legal title is then restored and the back button hidden.
                    if(viewPager.getCurrentItem() == pagerAdapter.getPosition(Section.LEGAL) && !App.isTablet()){
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        if(count > 0) {
                            getSupportFragmentManager().popBackStack();
                            moveBack = false;
                            getActionBarHelper().setTitle(getString(R.string.title_section_legal));
                            getActionBarHelper().setBackVisible(false);
                        }
                    }
                }
                if(moveBack){
                    try {
                        // Example: on MyContent (index 2), back moves to CarSelection (index 1).
                        // Further presses walk down to Home, and the next press there exits.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * Called when the activity is first created.
     * */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so code reached during setup can already find this
        // activity through getInstance.
        instance = this;
        try {
            // Runs before super.onCreate. onResume repeats the call each time the activity returns
            // to the foreground.
            toggleOrientation();
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_mcp);

            // The package store is read once here. The tab listener and the bookmark dialogs below
            // capture it.
            final ContentPackageManager manager = ((GTKApp) App.appContext).getCarStore();
            // Set up the ViewPager with the sections adapter.
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            viewPager.setAdapter(pagerAdapter);
            final Intent intent = getIntent();

            // A VIEW intent carries the file and server as query parameters, and each is null if
            // absent. Any failure while handing them to the store is swallowed so that startup
            // continues.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                String fileName = data.getQueryParameter("file");
                String serverName = data.getQueryParameter("server");
                try {

                    ((GTKApp) App.appContext).getCarStore().setIntentFilterUrl(fileName, serverName);
                } catch (Exception e) {

                }
            }
            // Checks if the bookmark sharing support is enabled
            final boolean bookmarkSharingSupport = AppPrefs.getInstance().prefs.getBoolean("pg.bookmarkSharingSupport", true);
            // Shared bookmarks arrive as JSON in an extra whose key is a string resource. The
            // preference pg.bookmarkSharingSupport defaults to true, so only an explicit false
            // turns this off.
            if (intent.hasExtra(MCPActivity.this.getString(R.string.filter_label_bookmark)) && bookmarkSharingSupport) {
                try {
                    final String bookmark = intent.getStringExtra(MCPActivity.this.getString(R.string.filter_label_bookmark));
                    final String deviceLanguage = GTKApp.getLocaleCode();
                    Gson mapper = new Gson();
                    // Gson maps the JSON array onto BookmarksCollection objects. Malformed JSON,
                    // or any later failure in this block, is caught silently by the catch at the
                    // end of the block.
                    final BookmarksCollection[] bookmarks = mapper.fromJson(bookmark, BookmarksCollection[].class);

                    // The loop acts on at most one set. Every branch that does something ends in
                    // break; only a set in the device language with no bookmarks continues to the
                    // next one.
                    for (BookmarksCollection bookmarkSet : bookmarks) {
                        Dialog dialog;

                        // Example: a set in another language builds the invalid-language dialog
                        // and stops the loop. A set in the device language with zero bookmarks is
                        // skipped.
                        if (!bookmarkSet.getLang().equals(deviceLanguage) || bookmarkSet.getBookmarks().length <= 0) {
                            if (!bookmarkSet.getLang().equals(deviceLanguage)) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                                alert.setTitle(this.getString(R.string.open_bookmarks_invalid_language));
                                alert.setMessage(this.getString(R.string.open_bookmarks_invalid_language_message));
                                alert.setPositiveButton(this.getString(android.R.string.ok), (dialog1, which) -> dialog1.dismiss());
                                dialog =  alert.create();
                            } else {
                                continue;
                            }
                        } else {
                            // The package is looked up from the first bookmark's package id, so
                            // every bookmark in the set is treated as belonging to that one
                            // package.
                            final ContentPackage contentPackage = manager.getPackage(bookmarkSet.getBookmarks()[0].getPackageId());
                            final Bookmark[] bookmarkArray = bookmarkSet.getBookmarks();

                            //If the package does not exists we have to display some info about this package to the user
                            if (!contentPackage.isCompleted() && !contentPackage.isInProgress()){
                                // The package is neither downloaded nor downloading, so the user
                                // is offered a download. The bookmarks are saved only when the
                                // disclaimer's continue listener fires; cancelling leaves them
                                // unsaved.
                                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                                alert.setTitle(R.string.bookmarksPackageMissingTitle);
                                alert.setMessage(getString(R.string.bookmarksPackageMissingText, contentPackage.modelName, contentPackage.wkd));
                                alert.setNegativeButton(R.string.cancel, null);
                                alert.setPositiveButton(R.string.download, (dialog1, which) -> {

                                    // With too little space, only an info dialog showing the
                                    // package size and the free space appears. Nothing is
                                    // downloaded and no bookmark is saved.
                                    if(contentPackage.hasEnoughSpace()){
                                        DisclaimerDialog dialog2 = new DisclaimerDialog();
                                        Bundle bundle = new Bundle();
                                        // The disclaimer receives the package name under the key
                                        // uniqueName in its arguments bundle.
                                        bundle.putString("uniqueName", contentPackage.name);
                                        dialog2.setArguments(bundle);
                                        dialog2.setContinueListener(() -> saveBookmarks(bookmarkSet.getBookmarks()));
                                        dialog2.show(getSupportFragmentManager(), "DISCLAIMER");
                                    }else{
                                        AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
                                        alert1.setTitle(R.string.no_free_space_title);
                                        alert1.setMessage(getString(R.string.no_free_space_body, contentPackage.getSizeText(), contentPackage.getFreeSpaceText()));
                                        alert1.create().show();
                                    }
                                });
                                alert.create().show();
                            }else {
                                //If selected car (in flip) does not equal content package we have to ask the user if the selected car should change to the car from the bookmark
                                saveBookmarks(bookmarkArray);

                                // At this point the bookmarks have already been saved. If the
                                // stored pg.selectedCar differs from this package's name, the user
                                // must confirm the switch before the bookmarks open.
                                if (!AppPrefs.getInstance().prefs.getString("pg.selectedCar", "").equals(contentPackage.name)) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                                    alert.setTitle(MCPActivity.this.getString(R.string.open_bookmarks_change_package));
                                    alert.setMessage(MCPActivity.this.getString(R.string.open_bookmarks_change_package_message, contentPackage.modelName, contentPackage.wkd));
                                    alert.setPositiveButton(MCPActivity.this.getString(android.R.string.ok), (dialog1, which) -> {
                                        // Confirming selects the package as the current car
                                        // without moving the pager, starts its background download
                                        // and then opens the bookmarks.
                                        MCPActivity.this.onTabSelected(contentPackage.name, false);
                                        contentPackage.downloadInBackground(null, null, null);
                                        openBookmarks(bookmarkArray);
                                        dialog1.dismiss();
                                    });
                                    alert.setNegativeButton(MCPActivity.this.getString(android.R.string.cancel), (dialog1, which) -> dialog1.dismiss());
                                    dialog = alert.create();
                                    dialog.show();
                                    // This break leaves the loop before the tracking block below,
                                    // so the switch prompt path is not tracked here.
                                    break;
                                } else {
                                    //Otherwise open bookmarks directly
                                    openBookmarks(bookmarkArray);
                                }
                            }

                            // Reached when the download prompt was shown or when the bookmarks
                            // were opened directly. The payload holds the package id and, for each
                            // bookmark, its title, its path and a fixed area value.
                            if (bookmarkArray.length > 0) {
                                final TrackingManager tracking = TrackingManager.getInstance();
                                JSONObject contentJson = new JSONObject();
                                // JSONObject.put can throw JSONException, which the catch around
                                // the whole bookmark block swallows.
                                contentJson.put("packageid", bookmarkArray[0].getPackageId());

                                JSONArray bookmarksList = new JSONArray();
                                for (Bookmark book : bookmarkArray) {
                                    JSONObject itemObj = new JSONObject();
                                    itemObj.put("title", book.getTitle());
                                    itemObj.put("area", "dm");
                                    itemObj.put("filePath", book.getPath());
                                    bookmarksList.put(itemObj);
                                }
                                contentJson.put("bookmarks", bookmarksList);
                                tracking.trackJsonEvent(EventCategory.ReceiveBookmark, UserAction.BookmarkSharing, ScreenType.None, ContentSource.DM, contentJson);
                            }
                            break;
                        }
                        // Reached only from the invalid-language branch, the one path that builds
                        // a dialog without showing it.
                        dialog.show();
                        break;
                    }
                } catch (Throwable ignored) 
                {
                }
            }

            // setupWithViewPager creates one tab per adapter page. The loop below sets icons by
            // index and relies on each tab index matching its Section ordinal.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                try {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    int icon = pagerAdapter.getTabIcon(Section.values()[i]);
                    // A tab without a parent raises an exception that the per-tab catch logs, so
                    // one failing tab still leaves the others with their icons.
                    TabLayout parent = tab.parent;
                    if (parent == null) {
                        throw new IllegalArgumentException("Tab not attached to a TabLayout");
                    }
                    // The drawable is loaded with AppCompatResources using the TabLayout's own
                    // context.
                    tab.setIcon(AppCompatResources.getDrawable(parent.getContext(), icon));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }


            // The listener keeps the pending dealer-hint timer and its toast as fields. Every new
            // selection can then cancel both before doing anything else.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                public CountDownTimer countDownTimer = null;
                public Toast toast = null;

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        // Cancelling first means a hint scheduled for the dealer tab does not
                        // appear once another tab has been selected.
                        if(toast != null)
                            toast.cancel();
                        if(countDownTimer != null)
                            countDownTimer.cancel();
                    } catch (Throwable t) {
                    }

                    try{
                        // Any open soft keyboard is closed using the window token of the current
                        // page's view. Failures here are ignored.
                        Fragment fragment = getCurrentFragment();
                        if(fragment != null && fragment.getView() != null) {
                            App.hideKeyboard(fragment.getView().getWindowToken()); //hide keyboard if there is any
                        }
                    } catch (Throwable t) {
                        //Ignore
                    }
                    try {
                        // Stays true unless the Home tab can show the selected car's name in place
                        // of the generic tab title.
                        boolean updateTitle = true;
                        // The Home tab shows the car name only when a car is selected and at least
                        // one package is completed or has its movie download in progress.
                        // Otherwise it falls back to the tab title.
                        if (tab.getPosition() == 0) {
                            //Just if any package are downloaded
                            if ((manager != null) && (manager.getPackagesByState(ContentPackage.DownloadState.PGDownloadStateCompleted, ContentPackage.DownloadState.PGDownloadStateInProgressMovie).size() >= 1)) {
                                ContentManager contentManager = ((GTKApp) App.appContext).getSelectedCar();
                                if (contentManager != null) {
                                    updateTitle = false;
                                    final ContentPackageManager contentStore = ((GTKApp) App.appContext).getCarStore();
                                    final ContentPackage contentPackage = contentStore.getPackage(contentManager.contentId);
                                    updateTitleFor(MCPActivity.this, contentPackage);
                                }
                            }


                        } else if (tab.getPosition() == pagerAdapter.getPosition(Section.Dealersearch)) {
                            //Show hint disclaimer
                            try {
                                final AppPrefs appPrefs = AppPrefs.getInstance();
                                boolean showSnackBar = true;
                                // The preference is read only when present, so the hint is shown
                                // by default until pg.showdealerserachhint is stored as false.
                                if (appPrefs.prefs.contains("pg.showdealerserachhint")) {
                                    showSnackBar = appPrefs.prefs.getBoolean("pg.showdealerserachhint", false);
                                }
                                if (showSnackBar) {
                                    // Duration and interval are both 2500 ms and onTick is empty,
                                    // so the timer fires once, 2.5 seconds after selection.
                                    // onFinish shows the default message, or
                                    // pg.dealerserachmessage when that preference exists.
                                    countDownTimer = new CountDownTimer(2500, 2500) {

                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            try {
                                                String textToDisplay = getString(R.string.dealerMaintananceIssues);
                                                if (appPrefs.prefs.contains("pg.dealerserachmessage")) {
                                                    textToDisplay = appPrefs.prefs.getString("pg.dealerserachmessage", textToDisplay);
                                                }
                                                toast = Toast.makeText(MCPActivity.this, textToDisplay, Toast.LENGTH_LONG);
                                                toast.show();
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                        }
                        if (updateTitle) {
                            // The title is the tab's string resource for the Section at this tab's
                            // position. Development builds append [DEV] to it.
                            final String titleBase = MCPActivity.this.getResources().getString(pagerAdapter.getTabTitle(Section.values()[tab.getPosition()]));
                            String title = titleBase;
                            if (GTKApp.devBuild)
                                title += " [DEV]";
                            MCPActivity.this.getActionBarHelper().views.titleView.setText(title);
                        }
                        // Whether the title came from the line above or from updateTitleFor, it is
                        // copied from the title view into the helper's title so both stay in sync.
                        MCPActivity.this.getActionBarHelper().setHomeVisible(false);
                        MCPActivity.this.getActionBarHelper().setTitle(MCPActivity.this.getActionBarHelper().views.titleView.getText().toString());

                        //Tracking
                        final TrackingManager tracking = TrackingManager.getInstance();

                        //Get screen of the selected tab
                        ScreenType screenInfo = null;
                        // getItem returns the adapter's stored fragment for the position, so no
                        // new page is created. The instanceof chain maps it to the screen type
                        // used for tracking.
                        Fragment fragment = pagerAdapter.getItem(tab.getPosition());

                        if (fragment instanceof FlipFragment) {
                            screenInfo = ScreenType.Home;
                        } else if (fragment instanceof CarSelectionFragment) {
                            screenInfo = ScreenType.CarSelection;
                        } else if (fragment instanceof MyContentFragment) {
                            screenInfo = ScreenType.MyContent;
                        } else if (fragment instanceof DealerSearchFragment || fragment instanceof DealerMapFragment) {
                            // Both dealer fragment types map to DealerSearch, because getFragment
                            // returns the map variant on tablets.
                            screenInfo = ScreenType.DealerSearch;
                        } else if (fragment instanceof LegalFragment) {
                            screenInfo = ScreenType.Legal;
                        } else {
                            // An unmatched fragment is only logged. The event is still tracked
                            // below, with a null screen type.
                            Log.e("Area Enum Selection", "Area Enum not found");
                        }

                        tracking.trackEvent(EventCategory.Click, UserAction.Select, screenInfo, ContentSource.None, (String) null);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });

            try {

                // Home has ordinal 0, so this keeps the pager on its first page.
                viewPager.setCurrentItem(pagerAdapter.getPosition(Section.Home));
            }catch (final Throwable t) {
                t.printStackTrace();
            }


            // Mirrors the Home case of the tab listener. With no completed or movie-in-progress
            // package, the generic Home title is used; otherwise the selected car's model name is
            // used, if a car is selected.
            if (manager.getPackagesByState(ContentPackage.DownloadState.PGDownloadStateCompleted, ContentPackage.DownloadState.PGDownloadStateInProgressMovie).size() == 0) {
                getActionBarHelper().setHomeVisible(false);
                // the tab listener does not fire for the tab selected at start: the Home tab's title
                getActionBarHelper().setTitle(getString(pagerAdapter.getTabTitle(Section.Home)) + (GTKApp.devBuild ? " [DEV]" : ""));
            }
            else {
                getActionBarHelper().setHomeVisible(false);
                ContentManager manager2 = ((GTKApp) App.appContext).getSelectedCar();
                if (manager2 != null) {
                    final ContentPackageManager contentStore = ((GTKApp) App.appContext).getCarStore();
                    final ContentPackage contentPackage = contentStore.getPackage(manager2.contentId);
                    updateActionBarTitle(contentPackage);
                }
            }

            // The tab views are taken by index 0 to 3 from the TabLayout's first child and match
            // Home, CarSelection, MyContent and LEGAL in order. The dealer tab at index 4 gets no
            // description.
            View HOMEIcon  = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(0);
            View CARSELECTIONIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(1);
            View MYCONTENTIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(2);
            View LEGALIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(3);

            final ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
            Handler handler1 = new Handler();
            // After 500 ms, a RenviTro builder on the content root shows one hint anchored to the
            // car-selection tab, with its title, text and key string. Errors are only logged.
            handler1.postDelayed(() -> {
                try{
                    RenviTro.Builder hipBuilder = new RenviTro.Builder(MCPActivity.this, rootView, AppPrefs.getInstance());
                    hipBuilder.addAll(new View[]{CARSELECTIONIcon},
                            new String[]{getString(R.string.hipNewCarTaycanTitle)},
                            new String[]{getString(R.string.hipNewCarTaycan)},
                            new String[]{"HIP_NEW_CAR_TAYCAN"});
                    hipBuilder.showNext();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }, 500);

            // add keys for test
            try {
                // Each tab view gets the name of an Accessibility.TabType constant as its content
                // description, so lookups by description find the tabs.
                HOMEIcon.setContentDescription(Accessibility.TabType.HOME_TAB.name());
                CARSELECTIONIcon.setContentDescription(Accessibility.TabType.CAR_SELECTION_TAB.name());
                MYCONTENTIcon.setContentDescription(Accessibility.TabType.MY_CONTENT_TAB.name());
                LEGALIcon.setContentDescription(Accessibility.TabType.LEGAL_TAB.name());
            } catch (final Throwable t) {
                Log.d("MainActivity", "Error setting up main test keys");
                t.printStackTrace();
            }
        } catch (final Throwable t) {
            // Any setup failure is logged and swallowed, leaving the activity running with
            // whatever parts were already built.
            Log.d("MainActivity", "Error setting up main activity");
            t.printStackTrace();
        }
    }

    @Override
    public void onStart() {

        // Refreshed here as well, so it points at this activity again whenever the activity
        // becomes visible.
        instance = this;
        try {
            final AppPrefs appPrefs = AppPrefs.getInstance();
            super.onStart();

            // The privacy dialog appears until privacySettingsShown is true. It is not cancelable,
            // so it is dismissed only through its single button.
            if (!appPrefs.prefs.getBoolean("privacySettingsShown", false)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setCancelable(false);

                // The localized privacy page is expected as legal_privacy_<locale>.html in the
                // disclaimer directory; for example, locale code de gives legal_privacy_de.html.
                final File dir = new File(AppStorage.instance.getDisclaimerDir(),
                        "legal_privacy_" + GTKApp.getLocaleCode() + ".html");
                // Without that file a no-internet dialog is shown and the flag stays false, so the
                // dialog returns on the next start. Its button starts LaunchActivity with
                // CLEAR_TOP in a new task.
                if (!dir.exists()) {
                    builder.setTitle(getString(R.string.no_internet_title));
                    builder.setMessage(getString(R.string.no_internet_body));
                    builder.setPositiveButton(R.string.privacyCont,
                                    (dialogInterface, i) -> {
                                        Intent intent = new Intent(App.appContext, LaunchActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.appContext.startActivity(intent);
                                    });
                } else {
                    // The flag is committed before the dialog is shown, so the dialog appears only
                    // once even if the user leaves without pressing continue.
                    final SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
                    appPrefsEdit.putBoolean("privacySettingsShown", true);
                    appPrefsEdit.commit();

                    final View dialogView;
                    dialogView = View.inflate(this, R.layout.dialog_privacy_settings, null);
                    builder.setView(dialogView);
                    // The web fragment is looked up by id in the support fragment manager. The
                    // continue button requires it to be non-null, then has it read its checkbox
                    // and save the choice.
                    final LegalWebViewFragment webFragment = (LegalWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.privacy);

                    builder.setPositiveButton(R.string.privacyCont,
                            (dialogInterface, i) -> {
                                Objects.requireNonNull(webFragment).readCheckboxAndSave();
                                dialogInterface.dismiss();
                            });
                }

                Dialog onlineDialog = builder.create();
                onlineDialog.show();
                // button1 is the positive button. It exists only after show(), so its content
                // description is set afterwards.
                View okButton = onlineDialog.findViewById(android.R.id.button1);
                okButton.setContentDescription(Accessibility.PrivacyButton.PRIVACY_CONTINUE_BUTTON.name());
            }
            else {
                // PIC-SERVICE-REFETCH triggers a one-off repair pass. The pass runs only while the
                // network is connected and refetchStarted is still false.
                if (appPrefs.prefs.getBoolean("PIC-SERVICE-REFETCH", false)) {
                    final GTKApp gtkapp = (GTKApp) App.appContext;
                    if (gtkapp.isNetworkConnected()) {
                        if(!refetchStarted) {
                            refetchStarted = true;
                            // Check if all pictures are downloaded
                            final File dir = AppStorage.instance.getPictureDir();
                            try {
                                if (dir.exists()) {
                                    // The filter keeps names ending in _hires.jpeg. A subfolder of
                                    // the picture directory with no such file is collected by
                                    // name.
                                    FilenameFilter filter = (dir1, name) -> name.endsWith("_hires.jpeg");
                                    final File[] files = dir.listFiles();

                                    final ArrayList<String> allPicturesExists = new ArrayList<>();
                                    for (final File file : files) {
                                        // Example: folder A holding only x.jpeg and folder B
                                        // holding x_hires.jpeg yield the list [A]. Plain files at
                                        // the top level are ignored.
                                        if (file.isDirectory() && file.list(filter).length == 0) {
                                            allPicturesExists.add(file.getName());
                                        }
                                    }
                                    if (allPicturesExists.size() > 0) {
                                        final String[] array = new String[allPicturesExists.size()];
                                        int i = 0;

                                        for (final String string : allPicturesExists) {
                                            array[i++] = string;
                                        }

                                        // PictureService is started with the collected folder
                                        // names as its arguments. Nothing is started when every
                                        // folder has a high-resolution image.
                                        new PictureService(true).execute(array);
                                    }
                                } else {
                                    System.out.println(dir + " not found");
                                }
                                // The flag is cleared whether or not any folder lacked pictures,
                                // and also when the directory does not exist, so the pass is not
                                // repeated on later starts.
                                final SharedPreferences.Editor edit = appPrefs.edit();
                                edit.putBoolean("PIC-SERVICE-REFETCH", false);
                                edit.commit();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onTitleSet(final String currentPath) {

        try {
            final Intent intent;
            // Three fixed paths open the movie list screen and every other path opens the generic
            // content area. Both receive the path, plus the selected car's content id under
            // uniqueName.
            if (currentPath.equals("/c/videoClips") || currentPath.equals("/c/videoClusters") || currentPath.equals("/vc/cluster00")) {
                intent = new Intent(MCPActivity.this, MovieListAreaActivity.class);
            } else {
                intent = new Intent(MCPActivity.this, ContentAreaActivity.class);
            }
            intent.putExtra("path", currentPath);
            // If no car is selected this call throws, and the catch below logs it without starting
            // an activity.
            intent.putExtra("uniqueName", ((GTKApp) App.appContext).getSelectedCar().contentId);
            startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
     * TabSelectionListener interface implementation
     *
     */
    @Override
    public void onTabSelected(final String uniqueName, final boolean refresh) {
        // Selects the car in the app and, when refresh is true, jumps to Home. In either case it
        // asks the Home page fragment to reload its data.
        try {

            ((GTKApp) App.appContext).selectCar(uniqueName);
            if(refresh) {
                try {
                    viewPager.setCurrentItem(pagerAdapter.getPosition(Section.Home));
                }catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
            // The cast holds because the Home slot is a field typed as FlipFragment.
            FlipFragment m = (FlipFragment)pagerAdapter.getFragment(Section.Home);
            m.refreshData();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
     * CarModelNavigator: a package opened from a tab page is selected like a tab selection
     */
    @Override
    public void openPackage(final String uniqueName, final boolean refresh) {
        // The same refresh flag applies here: true also moves the pager to Home.
        onTabSelected(uniqueName, refresh);
    }

    /**
     * Builds the title from the package's trimmed model name. Development builds add the model
     * year and wkd on tablets, or only the wkd on phones; for example, " X " with wkd 123 on a
     * phone dev build gives "X [<wkd label> 123]". A null model name leaves the current title
     * unchanged.
     */
    public final void updateActionBarTitle(final ContentPackage contentPackage) {
        final String modelName = contentPackage.modelName;
        final String wkd = contentPackage.wkd;
        if(modelName != null) {
            String title;
            if (App.isTablet()) {
                if (GTKApp.devBuild) {
                    title = modelName.trim() + " [DEV] " + getString(R.string.model_year) + " " + contentPackage.modelYearText + " - " + getString(R.string.wkd) + " " + wkd;
                } else {
                    title = modelName.trim();
                }
            }else{
                if (GTKApp.devBuild) {
                    title = modelName.trim() + " [" + getString(R.string.wkd) + " " + wkd + "]";
                } else {
                    title = modelName.trim();
                }
            }
            getActionBarHelper().views.titleView.setText(title);
        }
    }

    /**
     * Static forwarder to the given activity's instance method, used from the tab listener.
     */
    public static void updateTitleFor(final MCPActivity mcpActivity, final ContentPackage contentPackage) {
        mcpActivity.updateActionBarTitle(contentPackage);
    }

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static MCPActivity getInstance(){
        return instance;
    }

    /**
     * A single bookmark opens its file directly through the CONTENT_FILE extra, in
     * ContentAreaActivity on tablets or ContentViewActivity on phones. Several bookmarks open the
     * bookmark list, which gets no extras, and an empty array does nothing.
     */
    public final void openBookmarks(final Bookmark[] bookmarks) {
        if (bookmarks.length == 1) {
            final Bookmark bookmark = bookmarks[0];
            final Intent intent;
            if (App.isTablet())
                intent = new Intent(MCPActivity.this, ContentAreaActivity.class);
            else
                intent = new Intent(MCPActivity.this, ContentViewActivity.class);
            intent.putExtra("CONTENT_FILE", bookmark.getPath());
            startActivity(intent);
        } else if (bookmarks.length > 1) {
            final Intent intent2 = new Intent(MCPActivity.this, BookmarksActivity.class);
            startActivity(intent2);
        }
    }

    public void showMyContentPath(final String path) {
        try {
            // Inserts the path into the MyContent page, then switches to that page. If the cast or
            // the insert fails, the failure is logged and the pager does not move.
            final MyContentFragment fragment = (MyContentFragment) pagerAdapter.getFragment(Section.MyContent);
            fragment.insertItem(path);
            viewPager.setCurrentItem(pagerAdapter.getPosition(Section.MyContent));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so that getInstance returns null once this activity is gone.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Only a grant of the first requested permission counts. The dealer-search page, the
            // tablet or phone fragment chosen by getFragment, then runs its action if it
            // implements TipListener.
            switch (requestCode) {
                // request code of the permission request forwarded to the dealer search page
                case 963241:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Fragment fragment = pagerAdapter.getFragment(Section.Dealersearch);
                        if (fragment instanceof TipListener) {
                            ((TipListener) fragment).onAction();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Repeated on every resume, and failures are only logged.
            toggleOrientation();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }


    @Override
    public void onStop() {

        try {
            super.onStop();
            System.out.println("Main Activity onStop");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public Fragment getCurrentFragment(){
        // Returns the adapter's stored fragment for the current page. Once instantiateItem has run
        // for that page, this is the fragment actually attached.
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    public int getPageCount() {
        // Returns 0 until onCreate has built the adapter.
        if(pagerAdapter != null) {
            return pagerAdapter.getCount();
        }
        return 0;
    }

    /**
     * Holds one fragment per Section and serves them by ordinal. The fields start as fresh
     * fragments but are replaced in instantiateItem by whatever the FragmentManager actually
     * attaches; after re-creation, that can be a restored instance instead of the one created
     * here.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public FlipFragment homeFragment = new FlipFragment();
        public CarSelectionFragment carSelectionFragment = new CarSelectionFragment();
        public MyContentFragment myContentFragment = new MyContentFragment();
        public LegalFragment legalFragment = new LegalFragment();
        public DealerSearchFragment dealerSearchFragment = new DealerSearchFragment();
        /**
         * Tablets use this map fragment for the Dealersearch slot, and phones use
         * dealerSearchFragment.
         */
        public DealerMapFragment dealerSearchAltFragment = new DealerMapFragment();

        public MainPagerAdapter(final FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            // One page per Section constant, so five pages.
            return Section.values().length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment is attached for the position
            // yet.
            return getFragment(Section.values()[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns the fragment the FragmentManager already holds for
            // this position when one exists, so the matching field is refreshed to it. A field
            // stays unchanged if the fragment's type does not match.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (Section.values()[position]) {
                case Home:
                    if (fragment instanceof FlipFragment) homeFragment = (FlipFragment) fragment;
                    break;
                case CarSelection:
                    if (fragment instanceof CarSelectionFragment) carSelectionFragment = (CarSelectionFragment) fragment;
                    break;
                case MyContent:
                    if (fragment instanceof MyContentFragment) myContentFragment = (MyContentFragment) fragment;
                    break;
                case LEGAL:
                    if (fragment instanceof LegalFragment) legalFragment = (LegalFragment) fragment;
                    break;
                case Dealersearch:
                    // Either dealer fragment type can arrive here, and each is kept in its own
                    // field.
                    if (fragment instanceof DealerMapFragment) dealerSearchAltFragment = (DealerMapFragment) fragment;
                    else if (fragment instanceof DealerSearchFragment) dealerSearchFragment = (DealerSearchFragment) fragment;
                    break;
            }
            return fragment;
        }

        public Fragment getFragment(final Section section) {
            try {
                switch (section) {
                    case Home:
                        return homeFragment;
                    case CarSelection:
                        return carSelectionFragment;
                    case MyContent:
                        return myContentFragment;
                    case LEGAL:
                        return legalFragment;
                    case Dealersearch:
                        // The same Dealersearch slot yields the map fragment on tablets and the
                        // search fragment on phones.
                        if(App.isTablet()) {
                            return dealerSearchAltFragment;
                        }
                        return dealerSearchFragment;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // A null section makes the switch throw, which lands here and returns the Home
                // fragment.
                return homeFragment;
            }
            throw new RuntimeException("Failed to get fragment for position");
        }

        /**
         * Maps each section to its tab drawable. The Home icon is the fallback when the switch
         * fails.
         */
        public int getTabIcon(final Section section) {
            try {
                switch (section) {
                    case Home:
                        return R.drawable.dashboard_icon;
                    case CarSelection:
                        return R.drawable.carselect_icon;
                    case MyContent:
                        return R.drawable.mycontent_icon;
                    case LEGAL:
                        return R.drawable.info_icon;
                    case Dealersearch:
                        return R.drawable.locatedealer_icon;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                return R.drawable.dashboard_icon;
            }
            return R.drawable.dashboard_icon;
        }

        /**
         * Maps each section to a title string resource. A null section falls back to the Home
         * title through the catch.
         */
        public int getTabTitle(Section section) {
            try {
                switch (section) {
                    case Home:
                        return R.string.title_section1;
                    case CarSelection:
                        return R.string.title_section2;
                    case MyContent:
                        return R.string.title_section3;
                    case LEGAL:
                        return R.string.title_section_legal;
                    case Dealersearch:
                        return R.string.title_section4;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                return R.string.title_section1;
            }
            return android.R.string.untitled;
        }

        /**
         * The position is the enum ordinal, for example 3 for LEGAL and 4 for Dealersearch. A null
         * section yields 0, the Home page, through the catch.
         */
        public int getPosition(Section section) {
            try {
                return section.ordinal();
            } catch (Throwable t) {
                t.printStackTrace();
                return 0;
            }
        }
    }
}
