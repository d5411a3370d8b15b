package app.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.download.model2.ContentNode;
import app.carmodel.download.ContentManager;
import app.ui.main.ActionBarHelper;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PackageViewActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * base activity with helpers to open content and package views
 */
public class NavigationActivity extends AppCompatActivity {

    /**
     * Maps a content path to its chapter or component title. With chapterTitle true the chapter
     * title is looked up, otherwise the component title; on a null path, no selected car or any
     * thrown error it returns an empty string.
     */
    public String readPageText(String path, ContentManager carConfig, boolean chapterTitle) {
        String title;
        try {
            // A null ContentManager falls back to the car selected in the application; if that is
            // also null nothing is looked up.
            if (carConfig == null) {
                carConfig = ((GTKApp) App.appContext).getSelectedCar();
            }
            if (carConfig != null) {
                int length = path.length();
                // Anything from the last '#' on is cut off, so "base/a.html#sec" is looked up as
                // "a.html".
                int indexOf = path.lastIndexOf('#');
                if (indexOf > -1) {
                    length = indexOf;
                }
                // The base path already ends with the separator: with basePath "base/",
                // "base/a.html" starts at index 5. Paths that don't start with the base path are
                // used whole.
                int startIndex = path.startsWith(carConfig.basePath) ? carConfig.basePath.length() : 0;
                if (chapterTitle) {
                    title = carConfig.chapterTitleForFile(path.substring(startIndex, length));
                } else {
                    title = carConfig.componentTitleForFile(path.substring(startIndex, length));
                }
                return title;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "";
    }

    /**
     * The node is marked visited before the view opens, so it stays marked even if starting the
     * activity fails.
     */
    public void openItem(ContentNode contentNode) {
        try {
            contentNode.setVisited(true);
            openContentView(contentNode.title, contentNode.file);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void openPackageView(Bundle bundle) {
        try {
            Intent intent = new Intent(this, PackageViewActivity.class);
            intent.putExtra("data", bundle);
            startActivity(intent);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Tablets open the content in ContentAreaActivity and phones in ContentViewActivity; both read
     * the same two extra keys.
     */
    public void openContentView(String title, String file) {
        try {
            Intent intent;
            if (App.isTablet()) {
                intent = new Intent(this, ContentAreaActivity.class);
            } else {
                intent = new Intent(this, ContentViewActivity.class);
            }
            intent.putExtra("CONTENT_TITLE", title);
            intent.putExtra("CONTENT_FILE", file);
            startActivity(intent);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The app hook runs before super.onPause, while onResume calls it after super, so it brackets
     * the time the activity is in front.
     */
    @Override
    public void onPause() {
        try {
            App.onAppPaused();
            super.onPause();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            App.onAppResumed();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Created lazily on first call. Returns null while getSupportActionBar() yields no action bar,
     * and tries again on the next call.
     */
    public ActionBarHelper getActionBarHelper() {
        if (this.actionBarHelper == null) {
            AppCompatActivity activity = this;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                this.actionBarHelper = new ActionBarHelper(actionBar);
            }
        }
        return this.actionBarHelper;
    }

    // the back arrow of ActionBarHelper.setBackVisible goes back like the back key
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // tablets are fixed to landscape, phones to portrait
    public void toggleOrientation() {
        try {
            if (App.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public ActionBarHelper actionBarHelper = null;
}
