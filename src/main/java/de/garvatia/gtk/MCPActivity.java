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
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.App;
import app.core.NavigationActivity;
import app.bookmarks.db.BookmarkViewModel;
import app.carmodel.AppPrefs;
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
import app.core.ui.testing.Accessibility;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.google.android.material.tabs.TabLayout;
import com.porsche.de.goodtoknow.R;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.gtk.bean.BookmarksCollection;
import de.garvatia.gtk.legal.LegalWebViewFragment;

import e.b.k.k;
import e.k.d.q;
import e.k.d.x;
import e.n.c0;

import f.b.b.j_2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main activity holding the tab pages.
 */
public class MCPActivity extends NavigationActivity implements TabFragment.TitleListener, TabFragment.TabSelectionListener, TabFragment.FragmentTag {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public MainPagerAdapter pagerAdapter;

    public enum Section {
        Home, CarSelection, MyContent, LEGAL, Dealersearch
    }

    public static MCPActivity instance;
    public static boolean refetchStarted = false;

    /**
     * Saves the bookmarks and shows a confirmation toast.
     *
     * @param bookmarks Bookmarks to save.
     */
    public final void saveBookmarks(final Bookmark[] bookmarks) {
        final BookmarkViewModel viewModel = new c0(this).a(BookmarkViewModel.class);

        viewModel.saveAll(bookmarks);
        Toast.makeText(this, getString(R.string.bookmarksSaved), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        try {
            if(viewPager.getCurrentItem() == 0){
                AppExit.exit();
            }else{
                boolean moveBack = true;
                if(viewPager.getAdapter() instanceof MainPagerAdapter){
                    MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
                    if (viewPager.getCurrentItem() == pagerAdapter.getPosition(Section.Dealersearch)) {
                        Fragment fragment = pagerAdapter.getFragment(Section.Dealersearch);
                        if (fragment instanceof DealerSearchFragment) {
                            DealerSearchFragment dealerSearchFragment = (DealerSearchFragment) fragment;
                            moveBack = !dealerSearchFragment.handleBack();
                        }
                    }
                    if(viewPager.getCurrentItem() == pagerAdapter.getPosition(Section.LEGAL) && !App.isTablet()){
                        ArrayList<e.k.d.a> backStack = h().d_4;
                        int count = backStack != null ? backStack.size() : 0;
                        if(count > 0) {
                            h().n();
                            moveBack = false;
                            getActionBarHelper().setTitle(getString(R.string.title_section_legal));
                            getActionBarHelper().setBackVisible(false);
                        }
                    }
                }
                if(moveBack){
                    try {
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
        instance = this;
        try {
            toggleOrientation();
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_mcp);

            final ContentPackageManager manager = ((GTKApp) App.appContext).getCarStore();
            // Set up the ViewPager with the sections adapter.
            pagerAdapter = new MainPagerAdapter(h());

            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            viewPager.setAdapter(pagerAdapter);
            final Intent intent = getIntent();

            if (intent.getAction() == Intent.ACTION_VIEW) {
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
            if (intent.hasExtra(MCPActivity.this.getString(R.string.filter_label_bookmark)) && bookmarkSharingSupport) {
                try {
                    final String bookmark = intent.getStringExtra(MCPActivity.this.getString(R.string.filter_label_bookmark));
                    final String deviceLanguage = GTKApp.getLocaleCode();
                    j_2 mapper = new j_2();
                    final BookmarksCollection[] bookmarks = mapper.a(bookmark, BookmarksCollection[].class);

                    for (BookmarksCollection bookmarkSet : bookmarks) {
                        Dialog dialog;

                        if (!bookmarkSet.getLang().equals(deviceLanguage) || bookmarkSet.getBookmarks().length <= 0) {
                            if (!bookmarkSet.getLang().equals(deviceLanguage)) {
                                k.a alert = new k.a(this, R.style.AlertDialogTheme);
                                alert.a.f = this.getString(R.string.open_bookmarks_invalid_language);
                                alert.a.h = this.getString(R.string.open_bookmarks_invalid_language_message);
                                alert.b(this.getString(android.R.string.ok), (dialog1, which) -> dialog1.dismiss());
                                dialog =  alert.a();
                            } else {
                                continue;
                            }
                        } else {
                            final ContentPackage contentPackage = manager.getPackage(bookmarkSet.getBookmarks()[0].getPackageId());
                            final Bookmark[] bookmarkArray = bookmarkSet.getBookmarks();

                            //If the package does not exists we have to display some info about this package to the user
                            if (!contentPackage.isCompleted() && !contentPackage.isInProgress()){
                                k.a alert = new k.a(this, R.style.AlertDialogTheme);
                                alert.b(R.string.bookmarksPackageMissingTitle);
                                alert.a.h = getString(R.string.bookmarksPackageMissingText, contentPackage.modelName, contentPackage.wkd);
                                alert.a(R.string.cancel, null);
                                alert.b(R.string.download, (dialog1, which) -> {

                                    if(contentPackage.hasEnoughSpace()){
                                        DisclaimerDialog dialog2 = new DisclaimerDialog();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("uniqueName", contentPackage.name);
                                        dialog2.k(bundle);
                                        dialog2.setOnAcceptListener(() -> saveBookmarks(bookmarkSet.getBookmarks()));
                                        dialog2.a(h(), "DISCLAIMER");
                                    }else{
                                        k.a alert1 = new k.a(this);
                                        alert1.b(R.string.no_free_space_title);
                                        alert1.a.h = getString(R.string.no_free_space_body, contentPackage.getSizeText(), contentPackage.getFreeSpaceText());
                                        alert1.a().show();
                                    }
                                });
                                alert.a().show();
                            }else {
                                //If selected car (in flip) does not equal content package we have to ask the user if the selected car should change to the car from the bookmark
                                saveBookmarks(bookmarkArray);

                                if (!AppPrefs.getInstance().prefs.getString("pg.selectedCar", "").equals(contentPackage.name)) {
                                    k.a alert = new k.a(this, R.style.AlertDialogTheme);
                                    alert.a.f = MCPActivity.this.getString(R.string.open_bookmarks_change_package);
                                    alert.a.h = MCPActivity.this.getString(R.string.open_bookmarks_change_package_message, contentPackage.modelName, contentPackage.wkd);
                                    alert.b(MCPActivity.this.getString(android.R.string.ok), (dialog1, which) -> {
                                        MCPActivity.this.onTabSelected(contentPackage.name, false);
                                        contentPackage.downloadInBackground(null, null, null);
                                        openBookmarks(bookmarkArray);
                                        dialog1.dismiss();
                                    });
                                    alert.a(MCPActivity.this.getString(android.R.string.cancel), (dialog1, which) -> dialog1.dismiss());
                                    dialog = alert.a();
                                    dialog.show();
                                    break;
                                } else {
                                    //Otherwise open bookmarks directly
                                    openBookmarks(bookmarkArray);
                                }
                            }

                            if (bookmarkArray.length > 0) {
                                final TrackingManager tracking = TrackingManager.getInstance();
                                JSONObject contentJson = new JSONObject();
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
                        dialog.show();
                        break;
                    }
                } catch (Throwable ignored) 
                {
                }
            }

            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < pagerAdapter.a(); i++) {
                try {
                    TabLayout.g_2 tab = tabLayout.b(i);
                    int icon = pagerAdapter.getTabIcon(Section.values()[i]);
                    HorizontalScrollView parent = tab.g;
                    if (parent == null) {
                        throw new IllegalArgumentException("Tab not attached to a TabLayout");
                    }
                    tab.a(e.b.l.a.a.c(parent.getContext(), icon));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }


            tabLayout.a(new TabLayout.d_2() {
                public CountDownTimer countDownTimer = null;
                public Toast toast = null;

                @Override
                public void c(TabLayout.g_2 tab) {

                }

                @Override
                public void b(TabLayout.g_2 tab) {
                    try {
                        if(toast != null)
                            toast.cancel();
                        if(countDownTimer != null)
                            countDownTimer.cancel();
                    } catch (Throwable t) {
                    }

                    try{
                        Fragment fragment = getCurrentFragment();
                        if(fragment != null && fragment.K() != null) {
                            App.hideKeyboard(fragment.K().getWindowToken()); //hide keyboard if there is any
                        }
                    } catch (Throwable t) {
                        //Ignore
                    }
                    try {
                        boolean updateTitle = true;
                        if (tab.d == 0) {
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


                        } else if (tab.d == pagerAdapter.getPosition(Section.Dealersearch)) {
                            //Show hint disclaimer
                            try {
                                final AppPrefs appPrefs = AppPrefs.getInstance();
                                boolean showSnackBar = true;
                                if (appPrefs.prefs.contains("pg.showdealerserachhint")) {
                                    showSnackBar = appPrefs.prefs.getBoolean("pg.showdealerserachhint", false);
                                }
                                if (showSnackBar) {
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
                            final String titleBase = MCPActivity.this.getResources().getString(pagerAdapter.getTabTitle(Section.values()[tab.d]));
                            String title = titleBase;
                            if (GTKApp.devBuild)
                                title += " [DEV]";
                            MCPActivity.this.getActionBarHelper().titleHolder.setText(title);
                        }
                        MCPActivity.this.getActionBarHelper().setHomeVisible(false);
                        MCPActivity.this.getActionBarHelper().setTitle(MCPActivity.this.getActionBarHelper().titleHolder.getText().toString());

                        //Tracking
                        final TrackingManager tracking = TrackingManager.getInstance();

                        //Get screen of the selected tab
                        ScreenType screenInfo = null;
                        Fragment fragment = pagerAdapter.a(tab.d);

                        if (fragment instanceof FlipFragment) {
                            screenInfo = ScreenType.Home;
                        } else if (fragment instanceof CarSelectionFragment) {
                            screenInfo = ScreenType.CarSelection;
                        } else if (fragment instanceof MyContentFragment) {
                            screenInfo = ScreenType.MyContent;
                        } else if (fragment instanceof DealerSearchFragment || fragment instanceof DealerMapFragment) {
                            screenInfo = ScreenType.DealerSearch;
                        } else if (fragment instanceof LegalFragment) {
                            screenInfo = ScreenType.Legal;
                        } else {
                            Log.e("Area Enum Selection", "Area Enum not found");
                        }

                        tracking.trackEvent(EventCategory.Click, UserAction.Select, screenInfo, ContentSource.None, (String) null);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void a(TabLayout.g_2 tab) {

                }
            });

            try {

                viewPager.setCurrentItem(pagerAdapter.getPosition(Section.Home));
            }catch (final Throwable t) {
                t.printStackTrace();
            }


            if (manager.getPackagesByState(ContentPackage.DownloadState.PGDownloadStateCompleted, ContentPackage.DownloadState.PGDownloadStateInProgressMovie).size() == 0) {
                getActionBarHelper().setHomeVisible(false);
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

            View HOMEIcon  = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(0);
            View CARSELECTIONIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(1);
            View MYCONTENTIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(2);
            View LEGALIcon = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(3);

            final ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
            Handler handler1 = new Handler();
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
                HOMEIcon.setContentDescription(Accessibility.TabType.HOME_TAB.name());
                CARSELECTIONIcon.setContentDescription(Accessibility.TabType.CAR_SELECTION_TAB.name());
                MYCONTENTIcon.setContentDescription(Accessibility.TabType.MY_CONTENT_TAB.name());
                LEGALIcon.setContentDescription(Accessibility.TabType.LEGAL_TAB.name());
            } catch (final Throwable t) {
                Log.d("MainActivity", "Error setting up main test keys");
                t.printStackTrace();
            }
        } catch (final Throwable t) {
            Log.d("MainActivity", "Error setting up main activity");
            t.printStackTrace();
        }
    }

    @Override
    public void onStart() {

        instance = this;
        try {
            final AppPrefs appPrefs = AppPrefs.getInstance();
            super.onStart();

            if (!appPrefs.prefs.getBoolean("privacySettingsShown", false)) {
                final k.a builder = new k.a(this, R.style.AlertDialogTheme);
                builder.a.r = false;

                final File dir = new File(AppStorage.getDisclaimerDir(),
                        "legal_privacy_" + GTKApp.getLocaleCode() + ".html");
                if (!dir.exists()) {
                    builder.a.f = getString(R.string.no_internet_title);
                    builder.a.h = getString(R.string.no_internet_body);
                    builder.b(R.string.privacyCont,
                                    (dialogInterface, i) -> {
                                        Intent intent = new Intent(App.appContext, LaunchActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.appContext.startActivity(intent);
                                    });
                } else {
                    final SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
                    appPrefsEdit.putBoolean("privacySettingsShown", true);
                    appPrefsEdit.commit();

                    final View dialogView;
                    dialogView = View.inflate(this, R.layout.dialog_privacy_settings, null);
                    builder.a(dialogView);
                    final LegalWebViewFragment webFragment = (LegalWebViewFragment) h().b(R.id.privacy);

                    builder.b(R.string.privacyCont,
                            (dialogInterface, i) -> {
                                Objects.requireNonNull(webFragment).readCheckboxAndSave();
                                dialogInterface.dismiss();
                            });
                }

                Dialog onlineDialog = builder.a();
                onlineDialog.show();
                View okButton = onlineDialog.findViewById(android.R.id.button1);
                okButton.setContentDescription(Accessibility.PrivacyButton.PRIVACY_CONTINUE_BUTTON.name());
            }
            else {
                if (appPrefs.prefs.getBoolean("PIC-SERVICE-REFETCH", false)) {
                    final GTKApp gtkapp = (GTKApp) App.appContext;
                    if (gtkapp.isNetworkConnected()) {
                        if(!refetchStarted) {
                            refetchStarted = true;
                            // Check if all pictures are downloaded
                            final File dir = AppStorage.getPictureDir();
                            try {
                                if (dir.exists()) {
                                    FilenameFilter filter = (dir1, name) -> name.endsWith("_hires.jpeg");
                                    final File[] files = dir.listFiles();

                                    final ArrayList<String> allPicturesExists = new ArrayList<>();
                                    for (final File file : files) {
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

                                        new PictureService(true).execute(array);
                                    }
                                } else {
                                    System.out.println(dir + " not found");
                                }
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
            if (currentPath.equals("/c/videoClips") || currentPath.equals("/c/videoClusters") || currentPath.equals("/vc/cluster00")) {
                intent = new Intent(MCPActivity.this, MovieListAreaActivity.class);
            } else {
                intent = new Intent(MCPActivity.this, ContentAreaActivity.class);
            }
            intent.putExtra("path", currentPath);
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
        try {

            ((GTKApp) App.appContext).selectCar(uniqueName);
            if(refresh) {
                try {
                    viewPager.setCurrentItem(pagerAdapter.getPosition(Section.Home));
                }catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
            FlipFragment m = (FlipFragment)pagerAdapter.getFragment(Section.Home);
            m.refreshData();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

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
            getActionBarHelper().titleHolder.setText(title);
        }
    }

    public static void updateTitleFor(final MCPActivity mcpActivity, final ContentPackage contentPackage) {
        mcpActivity.updateActionBarTitle(contentPackage);
    }

    public static MCPActivity getInstance(){
        return instance;
    }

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
            final MyContentFragment fragment = (MyContentFragment) pagerAdapter.getFragment(Section.MyContent);
            fragment.insertItem(path);
            viewPager.setCurrentItem(pagerAdapter.getPosition(Section.MyContent));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                // request code of the permission request forwarded to the dealer search page
                case 963241:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Fragment fragment = pagerAdapter.getFragment(Section.Dealersearch);
                        if (fragment instanceof TipListener) {
                            ((TipListener) fragment).onPermissionGranted();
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
        return pagerAdapter.a(viewPager.getCurrentItem());
    }

    public int getPageCount() {
        if(pagerAdapter != null) {
            return pagerAdapter.a();
        }
        return 0;
    }

    public class MainPagerAdapter extends x {

        public FlipFragment homeFragment = new FlipFragment();
        public CarSelectionFragment carSelectionFragment = new CarSelectionFragment();
        public MyContentFragment myContentFragment = new MyContentFragment();
        public LegalFragment legalFragment = new LegalFragment();
        public DealerSearchFragment dealerSearchFragment;
        public DealerMapFragment dealerSearchAltFragment;

        public MainPagerAdapter(final q supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int a() {
            return 4;
        }

        @Override
        public Fragment a(int position) {
            return getFragment(Section.values()[position]);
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
                        if(App.isTablet()) {
                            return dealerSearchAltFragment;
                        }
                        return dealerSearchFragment;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                return homeFragment;
            }
            throw new RuntimeException("Failed to get fragment for position");
        }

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
