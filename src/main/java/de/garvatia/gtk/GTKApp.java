/*
 * Holds app-wide state for the manual app: which car content package is selected, which regional
 * variant the build is, and the startup setup that later code relies on. onCreate runs first and
 * fills the shared singletons (preferences, storage directories, package manager, image cache,
 * fonts, theme settings) before any screen reads them. selectCar, loadSelectedCar and
 * getSelectedCar share one preference key and a static ContentManager cache, so a car chosen once
 * is restored lazily on later launches. Bookmark sharing posts the bookmarks as JSON, then opens
 * the system share sheet with the returned link on the main thread.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.core.App;
import app.bookmark.overview.BookmarkRegistry;
import app.bookmarks.listener.BookmarksCallback;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import c.a.f.images.BitmapCache;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.resources.ThemeSettings;

import com.google.gson.Gson;
import com.porsche.de.goodtoknow.R;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.gtk.bean.BookmarksCollection;
import de.garvatia.gtk.bean.SharedBookmarkRequestContainer;
import de.garvatia.gtk.bean.SharedBookmarkResponseContainer;

import app.util.FileUtil;

import androidx.core.content.res.ResourcesCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Good to Know specific extension of the app.core framework
 * 
 * @see App
 */
public class GTKApp extends App {
  /**
   * Filled lazily by getCarStore. It points at the same object as ContentPackageManager.instance,
   * so every path uses one package manager.
   */
  public ContentPackageManager carStore = null;
  /**
   * Null means no car is chosen or it is not yet restored. getSelectedCar fills it from
   * preferences on first use.
   */
  public ContentManager selectedCar = null;
  /**
   * Static, so each car id maps to one ContentManager for the whole process and reselecting a car
   * reuses it instead of building a new one.
   */
  public static HashMap<String, ContentManager> carCache = new HashMap();

  /**
   * Set by onCreate when the stored code version is lower than the running one. It stays false
   * otherwise.
   */
  public static boolean versionUpgraded;
  public static boolean initialStart;
  public static boolean garvatiaPackage;
  public static boolean devBuild;

  /**
   * selects a car
   *
   * @param carId the car identifier
   * @see ContentPackage
   */
  public void selectCar(String carId) {
    // An empty id skips to the end and clears the selection.
    if (!carId.equals("")) {
      // Selecting the car that is already active returns early, so the preference is not
      // rewritten.
      if ((selectedCar != null) && selectedCar.contentId.equals(carId)) {
        // The car is already selected
        return;
      }
      ContentPackage cpak = this.getCarStore().getPackage(carId);

      // A missing or not-ready package also falls through to the end, leaving selectedCar null
      // rather than the previous car.
      if ((cpak != null) && cpak.isReady()) {
        // Save the selected car in preferences
        SharedPreferences.Editor editor = AppPrefs.getInstance().edit();

        // This key is what loadSelectedCar reads on the next launch. commit writes synchronously,
        // so the value is stored before the method returns.
        editor.putString("pg.selectedCar", carId);
        editor.commit();

        // Use the car that is in the cache
        if (!carCache.containsKey(carId)) {
          carCache.put(carId, new ContentManager(carId));
        }
        this.selectedCar = carCache.get(carId);
        return;
      }
    }
    // No id or the package is not valid
    selectedCar = null;
  }

  /**
   * Gets the car store
   *
   * @return the app's GTK content package manager
   * @see ContentPackageManager
   */
  public ContentPackageManager getCarStore() {
    // Reuses a manager that onCreate already built. It only builds one here when none exists,
    // which happens when this is called before onCreate's setup.
    if (carStore == null) {
      if (ContentPackageManager.instance == null) {
        ContentPackageManager.instance = new ContentPackageManager(appContext);
        ContentPackageManager.instance.initPackages(false);
      }
      carStore = ContentPackageManager.instance;
    }
    return carStore;
  }

  /**
   * Tries to load a previously selected car from prefs, if not successfully (null returned), null
   * is automatically set to the selectedCar property
   *
   * @return The selected car
   * @see ContentManager
   */
  public ContentManager loadSelectedCar() {
    // The empty default means "nothing stored". getPackage is still called with "" before the
    // empty check below rejects it.
    String carId = AppPrefs.getInstance().prefs.getString("pg.selectedCar", "");
    ContentPackage cpak = this.getCarStore().getPackage(carId);

    // Returns null without changing selectedCar. getSelectedCar is the caller that stores the
    // result.
    if ((cpak == null) || !cpak.isReady() || carId.equals("")) {
      return null;
    } else {
      // Update the cache
      if (!carCache.containsKey(carId)) {
        carCache.put(carId, new ContentManager(carId));
      }
      return carCache.get(carId);
    }
  }

  @Override
  public void onCreate() {
    // super.onCreate runs first because the code below reads appContext, versionName and
    // versionCode from App.
    super.onCreate();

    final Context context = GTKApp.appContext;

    // Initialize the preferences.
    if (AppPrefs.instance == null) {
      // Preferences are created first because every later step, and getCarStore, reads them
      // through AppPrefs.getInstance().
      AppPrefs.instance = new AppPrefs(context);
    }

    // Pending tracking events are sent when Wi-Fi connects; this broadcast only reaches receivers
    // registered at run time.
    registerReceiver(new de.garvatia.gtk.data.NetworkStateReceiver(), new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

    // Initialize the storage directories.
    if (AppStorage.instance == null) {
      AppStorage.instance = new AppStorage(context);
      AppStorage storage = AppStorage.instance;
      File packagesDir = storage.packagesDir;
      if (packagesDir == null) {
        // If no directory is set yet, the internal packages directory is resolved with the last
        // argument false. The external one below uses true.
        storage.packagesDir = storage.getExternalPackagesDir(packagesDir, "packages", false);
      }
      File internalPackagesDir = storage.packagesDir;
      File externalPackagesDir = storage.externalPackagesDir;
      if (externalPackagesDir == null) {
        storage.externalPackagesDir = storage.getExternalPackagesDir(externalPackagesDir, "packages", true);
      }
      File resolvedExternalPackagesDir = storage.externalPackagesDir;
    }

    // Initialize the content package manager.
    if (ContentPackageManager.instance == null && context != null) {
      // Packages are initialised with true here, while getCarStore uses false. Whichever runs
      // first creates the shared instance.
      ContentPackageManager.instance = new ContentPackageManager(context);
      ContentPackageManager.instance.initPackages(true);
    }

    // Initialize the image cache.
    if (BitmapCache.instance == null) {
      // The cache size comes from BitmapCache.getCacheSize().
      BitmapCache.instance = new BitmapCache(BitmapCache.getCacheSize(), true, context);
    }
    BitmapCache bitmapCache = BitmapCache.instance;

    final AppPrefs appPrefs = AppPrefs.getInstance();

    garvatiaPackage = this.isGarvatiaPackage();

    // Check if it is the first start of the app.
    initialStart = appPrefs.prefs.contains("isInitialStart");

    if (initialStart) {
      // If the initial start is detected remove the flag again.
      SharedPreferences.Editor removeEditor = appPrefs.prefs.edit();
      removeEditor.remove("isInitialStart");
      removeEditor.commit();

      // Also save the current version as last version in order not to show the 'update popup'
      // when the app is started the first time after installation.
      if (versionName != null) {
        // Storing the running version on the first launch means the upgrade check on the next
        // start compares against it and does not report an upgrade.
        SharedPreferences.Editor versionEditor = appPrefs.edit();
        versionEditor.putString("lastVersion", versionName);
        versionEditor.commit();
        SharedPreferences.Editor codeEditor = appPrefs.edit();
        codeEditor.putInt("codeVersion", versionCode);
        codeEditor.commit();
      }
    } else {
      try {
        // A missing key reads as 0, which also passes this check and sets the refetch flag.
        if (appPrefs.prefs.getInt("codeVersion", 0) <= 2017) {
          SharedPreferences.Editor refetchEditor = appPrefs.edit();
          refetchEditor.putBoolean("PIC-SERVICE-REFETCH", true);
          refetchEditor.commit();
        }

        if (null != versionName) {
          try {
            // Check if the app version is an upgrade.
            final int lastCodeVersion = appPrefs.prefs.getInt(
                "codeVersion",
                0
            );
            // Example: stored 5 and running 6 gives versionUpgraded = true. An equal or higher
            // stored code leaves the flag false.
            if ((lastCodeVersion > -1) && (lastCodeVersion < versionCode)) {
              versionUpgraded = true;
            }
          } catch (final Throwable t) {
            t.printStackTrace();
          }
          // Update app preferences to new app version.
          SharedPreferences.Editor versionEditor = appPrefs.edit();
          // The new version is written after the comparison, so the next start compares against
          // this launch's version.
          versionEditor.putString("lastVersion", versionName);
          versionEditor.commit();
          SharedPreferences.Editor codeEditor = appPrefs.edit();
          codeEditor.putInt("codeVersion", versionCode);
          codeEditor.commit();
        }
      } catch (Throwable t) {
        // Any failure in the version bookkeeping is only printed, so startup continues with the
        // flags as they are.
        t.printStackTrace();
      }
    }

    // Customize App theme
    if (GTKApp.isChinaVersion()) {
      // The China variant loads fonts from bundled asset files. Other variants use font resources.
      FileUtil.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");
      FileUtil.boldItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");
      FileUtil.italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
      FileUtil.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
      FileUtil.thinTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheFranklinGothicCond.ttf");
      Typeface.createFromAsset(getAssets(), "fonts/PorscheFranklinGothicCond.ttf");
    } else {
      FileUtil.boldTypeface = ResourcesCompat.getFont(appContext, R.font.porsche_next_bold);
      FileUtil.boldItalicTypeface = ResourcesCompat.getFont(appContext, R.font.porsche_next_bold_italic);
      FileUtil.italicTypeface = ResourcesCompat.getFont(appContext, R.font.porsche_next_italic);
      FileUtil.regularTypeface = ResourcesCompat.getFont(appContext, R.font.porsche_next_regular);
      FileUtil.thinTypeface = ResourcesCompat.getFont(appContext, R.font.porsche_next_thin);
      ResourcesCompat.getFont(appContext, R.font.porsche_next_thin_italic);
    }

    // Set progress for different devices
    if (App.isTablet()) {
      // Tablets get 0.45 and phones 0.8.
      ThemeSettings.setProgress(0.45f);
    } else {
      ThemeSettings.setProgress(0.8f);
    }
    ThemeSettings.scale = 0.8f;

    // Set after the font branch because it reads the regularTypeface chosen there.
    ThemeSettings.fontTypeface = FileUtil.regularTypeface;
    final String backendUrl = appPrefs.prefs
        .getString("pg.psabackend.url", "");
    // Only a non-empty stored URL overrides ThemeSettings.backendUrl. Otherwise whatever value it
    // already holds is kept.
    if (null != backendUrl &&
        backendUrl.length() > 0) {
      ThemeSettings.backendUrl = backendUrl;
    }

    // Enable bookmark sharing if it is supported, otherwise disable it
    if (appPrefs.prefs.getBoolean("pg.bookmarkSharingSupport"
        , true)) {
      BookmarkRegistry.accessor.enableSharing();
      BookmarkRegistry.accessor.setShareListener(new BookmarksCallback() {
        @Override
        public void onShareBookmark( final List<Bookmark> bookmarks) {
          shareBookmarks(bookmarks);
        }
      });
    } else {
      BookmarkRegistry.accessor.disableSharing();
    }
  }

  /**
   * The dealer search needs the network.
   */
  public boolean isSearchEnabled() {
    // Search is enabled exactly when the device reports a network connection.
    return isNetworkConnected();
  }

  /**
   * The picture service needs the network and the URL that the package index configures.
   */
  public boolean isPictureServiceAvailable() {
    // Returns false when the URL preference is missing or empty, even if the network is up.
    return isNetworkConnected() && !FileUtil.isEmpty(AppPrefs.getInstance().getString("pg.pictureServiceUrl", ""));
  }

  /**
   * Displays the error dialog
   *
   * @param errorTextId the id for the string to display in the dialog
   */
  public AlertDialog buildErrorDialog(int errorTextId) {
    // Uses the current activity as the dialog context and returns the dialog without showing it.
    // Callers show it on the UI thread.
    AlertDialog.Builder builder = new AlertDialog.Builder(GTKApp.this.getCurrentActivity(),R.style.AlertDialogTheme);
    builder.setTitle(R.string.error);
    builder.setMessage(errorTextId);
    return builder.create();
  }

  /**
   * Sends bookmarks to backend and then sends them by sharing intent
   * @param bookmarks list of the bookmarks
   */
  public void shareBookmarks(final List<Bookmark> bookmarks) {
    // Without a connection, a dialog is shown and nothing is sent.
    if(!((GTKApp) appContext).isNetworkConnected()){
      AlertDialog.Builder builder = new AlertDialog.Builder(GTKApp.this.getCurrentActivity());
      builder.setMessage(R.string.no_internet_body);
      builder.setTitle(R.string.no_internet_title);
      builder.create().show();
      return;
    }
    //Strip the anchor from each path and use the page title of the remaining path
    for (Bookmark b : bookmarks ) {
      String link = b.getPath();
      int index = link.toLowerCase().lastIndexOf("#");
      // Example: "a/page.html#sec" has "#" after ".htm", so it becomes "a/page.html". With no "#",
      // the index is -1 and the path is kept. A "#" before ".htm" is also kept.
      if(index > link.toLowerCase().lastIndexOf(".htm")) link = link.substring(0, index);
      b.setTitle(getSelectedCar().chapterTitleForFile(link));
    }
    //Form the http-request and send
    BookmarksCollection[] bookmarksCollection = new BookmarksCollection[1];
    // The locale code goes into both the collection and the container. For an unknown variant it
    // is null.
    bookmarksCollection[0] = new BookmarksCollection(getLocaleCode(), bookmarks.toArray(new Bookmark[bookmarks.size()]));
    SharedBookmarkRequestContainer request = new SharedBookmarkRequestContainer(getLocaleCode(), bookmarksCollection);
    Gson jsonMapper = new Gson();
    String jsonRequest = jsonMapper.toJson(request);
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Connect and read each time out after 15 seconds, which then reports through onFailure.
    builder.connectTimeout(15L, TimeUnit.SECONDS);
    builder.readTimeout(15L, TimeUnit.SECONDS);
    final OkHttpClient client = builder.build();
    final MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
    RequestBody body = RequestBody.Companion.create(mediaType, jsonRequest);
    // The endpoint can be overridden by preference. Otherwise the built-in default is used.
    String url = AppPrefs.getInstance().getString("pg.bookmark.share.url", "https://www.bookmarks.example/api/bookmark");
    Request.Builder builderRequest = new Request.Builder();
    builderRequest.url(url);
    builderRequest.method("POST", body);
    Request requestToComplete = builderRequest.build();
    Call call = client.newCall(requestToComplete);
    // OkHttp runs these callbacks off the main thread, so every dialog and intent below is posted
    // to the UI thread.
    Callback callback = new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Network errors and timeouts show the generic sending error.
        getCurrentActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            buildErrorDialog(R.string.bookmark_sending_error).show();
          }
        });
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Only HTTP 200 with a body counts as success. Any other status shows the same error
        // dialog as a failure.
        if(response.body() != null && response.code() == 200) {
          try {
            Gson jsonMapper = new Gson();
            String jsonResponse = response.body().string();
            // The response is parsed into SharedBookmarkResponseContainer, and only its url field
            // is used. A null url shows the error dialog.
            final String url = jsonMapper.fromJson(jsonResponse, SharedBookmarkResponseContainer.class).getUrl();
            if (url != null) {
              // Send the link by the sharing intent
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  Intent sendIntent = new Intent();
                  sendIntent.setAction(Intent.ACTION_SEND);
                  sendIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.app_name));
                  sendIntent.putExtra(Intent.EXTRA_TEXT, joinTitles(bookmarks, url));
                  sendIntent.setType("text/plain");
                  Intent shareIntent = Intent.createChooser(sendIntent, appContext.getString(R.string.bookmarksShare));
                  // NEW_TASK is needed because the chooser is started from the application
                  // context, not from an activity.
                  shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  appContext.startActivity(shareIntent);
                }
              });
              //Track event
              TrackingManager.getInstance().trackJsonEvent(EventCategory.SendBookmark, UserAction.BookmarkSharing, ScreenType.None, ContentSource.DM, new JSONObject(){{
                put("packageid",GTKApp.this.selectedCar.contentId);
                put("bookmarks", new JSONArray(){{
                  for (Bookmark bookmark : bookmarks) {
                    put(new JSONObject(){{
                      put("title", bookmark.getTitle());
                      put("area", "dm");
                      put("filePath", bookmark.getPath());
                    }});
                  }
                }});
              }});
            } else {
              getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  buildErrorDialog(R.string.bookmark_sending_error).show();
                }
              });
            }
          } catch (Throwable e) {
            // A parse or tracking exception is only printed, so no error dialog appears in that
            // case.
            e.printStackTrace();
          }
        } else {
          getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              buildErrorDialog(R.string.bookmark_sending_error).show();
            }
          });
        }
      }
    };
    // enqueue sends the request asynchronously, so shareBookmarks returns before any response
    // arrives.
    call.enqueue(callback);
  }

  /**
   * joins bookmark titles separated with "\n"
   * @param bookmarks list of the bookmarks to join
   * @param link to add to the end of the text
   * @return collected string
   */
  public static String joinTitles(List<Bookmark> bookmarks, String link){
    // Example: titles "A" and "B" with link "L" give "A\nB\n\nL". An empty list gives "\nL".
    String text = "";
    for (Bookmark bookmark : bookmarks) {
      text = new StringBuilder(text).append(bookmark.getTitle()).append("\n").toString();
    }
    return text + "\n" + link;
  }

  /**
   * Cache for getVersionVariant. It stays null for unknown package names, so those are re-checked
   * on each call.
   */
  public static String versionVariant = null;
  /**
   * Cache for isChinaVersion, filled on first call and never reset.
   */
  public static Boolean chinaVersion = null;

  /**
   * Returns the version variant derived from the application package name.
   *
   * @return The version variant.
   * @see #VERSION_GERMAN
   * @see #VERSION_USA
   * @see #VERSION_INTERNATIONAL
   * @see #VERSION_CHINA
   */
  public static String getVersionVariant() {
    if (null == versionVariant) {
      // read build variant from application package name.
      String packageName = appContext.getPackageName();
      if (packageName != null) {
        // The variant depends only on the package name. Each variant has more than one accepted
        // package name, and any other name leaves the variant null.
        switch (packageName) {
          case "com.porsche.de.goodtoknow":
          case "de.garvatia.gtk.de":
            versionVariant = VERSION_GERMAN;
            break;
          case "com.porsche.enus.goodtoknow":
          case "de.garvatia.gtk":
            versionVariant = VERSION_USA;
            break;
          case "com.porsche.engb.goodtoknow":
          case "de.garvatia.gtk.en":
            versionVariant = VERSION_INTERNATIONAL;
            break;
          case "com.porsche.cn.goodtoknow":
          case "com.porsche.cn.gutzuwissen":
          case "de.garvatia.gtk.cn":
            versionVariant = VERSION_CHINA;
            break;
          default:
            break;
        }
      }
    }
    return versionVariant;
  }

  /**
   * Gets the country code of the version, e.g. "de".
   *
   * @return The locale used for the translation lookup.
   */
  public static String getLocaleCode() {
    // getVersionVariant is called first so that versionVariant is filled before the switch reads
    // it. An unknown variant returns null.
    if (getVersionVariant() != null) {
      switch (versionVariant) {
        case VERSION_GERMAN:
          return "de";

        case VERSION_USA:
          return "us";

        case VERSION_INTERNATIONAL:
          return "en";

        case VERSION_CHINA:
          return "cn";

        default:
          break;
      }
    }
    return null;
  }

  /**
   * Gets the region tag by version
   * @return The region tag (KEY, corresponds to locales)
   */
  public static String getRegionTag() {
    // Like getLocaleCode, but each code is wrapped in underscores. Returns null when the variant
    // is unknown.
    if (getVersionVariant() != null) {
      switch (versionVariant) {
        case VERSION_GERMAN: return "_de_";
        case VERSION_CHINA: return "_cn_";
        case VERSION_INTERNATIONAL: return "_en_";
        case VERSION_USA: return "_us_";
      }
    }
    return null;
  }

  /**
   * Gets the URL for updating the understandings
   * @return The URL where an up-to-date understandings file is situated for the version
   */
  public static String getUnderstandingsUrl(){
    // Each known variant maps to its own dump. The international and USA variants share the "en"
    // one.
    if (getVersionVariant() != null) {
      switch (versionVariant) {
        case VERSION_CHINA:
          return "http://203.0.113.10:8000/understandings/dump/cn";
        case VERSION_INTERNATIONAL:
        case VERSION_USA:
          return "http://203.0.113.10:8000/understandings/dump/en";
        case VERSION_GERMAN:
          return "http://203.0.113.10:8000/understandings/dump/de";
      }
    }
    // Returned only when the variant could not be worked out from the package name.
    return "http://downloads.example/p/psa/hardwords/de/understandings_de.json";
  }

  /**
   * Checks if the current version is intended for China.
   *
   * @return <code>true</code> if the current version is intended for China.
   */
  public static boolean isChinaVersion() {
    if (null == chinaVersion) {
      // When the variant is unknown this caches false, so a later change could not flip the
      // result.
      chinaVersion = new Boolean(VERSION_CHINA.equals(getVersionVariant()));
    }
    return chinaVersion;
  }

  /**
   * Returns the currently selected car.
   *
   * @return The selected car.
   */
  public ContentManager getSelectedCar() {
    // Restores the stored car only while nothing is selected. If loadSelectedCar returns null, it
    // tries again on the next call.
    if (selectedCar == null) {
      selectedCar = loadSelectedCar();
    }
    return selectedCar;
  }

  /**
   * Version variant identifiers.
   */
  private static final String VERSION_GERMAN = "VERSION_GERMAN";
  /**
   * The switch statements only need these strings to be distinct compile-time constants. Their
   * text is never shown.
   */
  private static final String VERSION_USA = "VERSION_USA";
  private static final String VERSION_INTERNATIONAL = "VERSION_INTERNATIONAL";
  private static final String VERSION_CHINA = "VERSION_CHINA";


  /**
   * Checks if the package is an garvatia package
   * @return boolean true - the package is an garvatia package (de.garvatia.*), false otherwise
   */
  public boolean isGarvatiaPackage() {
    final String packageName = appContext.getPackageName();
    // Only four package names return true. Any other name, or a null name, returns false.
    if (null != packageName) {
      switch (packageName) {
        case "de.garvatia.gtk.de":
        case "de.garvatia.gtk":
        case "de.garvatia.gtk.en":
        case "de.garvatia.gtk.cn":
          return true;
        default:
          break;
      }
    }
    return false;
  }
}
