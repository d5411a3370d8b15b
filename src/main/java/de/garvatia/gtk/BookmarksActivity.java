/*
 * Sets up the bookmarks screen for the currently selected car. It looks up the car's content
 * package and configures the action bar: a tracked home tap, a title, a hidden bookmark button,
 * and an edit button that toggles the fragment's edit mode. It then puts a
 * BookmarkOverviewFragment into the layout. The shared BookmarkRegistry accessor gets a click
 * listener that opens a bookmark in the tablet or phone content screen, and sharing is switched on
 * or off from a preference. Back goes home through the action bar helper instead of the default
 * back handling.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core.App;
import app.core.NavigationActivity;
import app.bookmark.overview.BookmarkOverviewFragment;
import app.bookmark.overview.BookmarkRegistry;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentPackage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import androidx.fragment.app.FragmentTransaction;

public class BookmarksActivity extends NavigationActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			// Called before super.onCreate and again in onResume.
			toggleOrientation();

			super.onCreate(savedInstanceState);

			// Set the content of the activity to use the tab_fragment.xml layout file
			setContentView(R.layout.tab_fragment);

			// The whole setup sits in one catch-all; if any step throws, such as a null package
			// when its name is read, every later step is skipped and the stack trace is printed.
			final String packageId = ((GTKApp) App.appContext).loadSelectedCar().contentId;
			ContentPackage loadedCar = ((GTKApp) App.appContext).getCarStore().getPackage(packageId);

			getActionBarHelper().homeListener = () -> {
				TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.Bookmark,
					"'\"packageid\":\"" + packageId + "\",\"button\":\"home\"'");
			};
			getActionBarHelper().setTitle(getString(R.string.bookmarks));
			getActionBarHelper().setBookmarkVisible(false);

			getActionBarHelper().views.editButton.setVisibility(View.VISIBLE);

			// Created before the edit listener so the click lambda can capture this instance.
			final BookmarkOverviewFragment fragment = new BookmarkOverviewFragment();
			getActionBarHelper().views.editButton.setOnClickListener(view -> {
				// Edit mode is toggled only while the fragment is visible; taps at other
				// times are ignored.
				if (fragment.isVisible()) {
					fragment.toggleEditMode();
				}
			});

			Bundle b = new Bundle();
			b.putString("BOOKMARK_FRAGMENT_PACKAGE_ID", loadedCar.name);
			fragment.setArguments(b);

			// Start a transaction that puts the bookmark fragment
			// into the fragment layout, in place of any restored one.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentLayout, fragment, null);
			ft.commitAllowingStateLoss();

			// Registered on the static registry accessor rather than on the fragment; the lambda
			// keeps this activity to build and start the intent.
			BookmarkRegistry.accessor.setOnBookmarkClickListener(bookmark -> {
				Intent intent;
				if (App.isTablet()) {
					intent = new Intent(this, ContentAreaActivity.class);
				} else {
					intent = new Intent(this, ContentViewActivity.class);
				}

				intent.putExtra("CONTENT_TITLE", bookmark.getTitle());
				intent.putExtra("CONTENT_FILE", bookmark.getPath());
				startActivity(intent);
			});

			// A missing preference counts as true, so sharing is on unless it was explicitly
			// turned off.
			if(AppPrefs.getInstance().prefs.getBoolean("pg.bookmarkSharingSupport", true)) {
				BookmarkRegistry.accessor.enableSharing();
				BookmarkRegistry.accessor.setShareListener(bookmarks -> ((GTKApp) getApplication()).shareBookmarks(bookmarks));
			} else {
				BookmarkRegistry.accessor.disableSharing();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Does not call super, so the default back behaviour never runs; failures are only
			// printed.
			getActionBarHelper().goHome();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			toggleOrientation();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
