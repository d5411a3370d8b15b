/*
 * Tab screen that shows a thumbnail grid for the selected car's chapters of component "ipicMain"
 * and opens a single IPicSingleFragment when a thumbnail is tapped, logging a tracking event for
 * the tap. An "IPIC_THUMB_DEST" argument opens that single view at once, and onResume resets the
 * action bar title. Any failure while building the view yields a TextView with an error message
 * instead of the grid.
 */
package app.ipic;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.App;
import app.carmodel.TabFragment;
import adapter.connect.ThumbnailAdapter;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ActionBarHelper;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.manifest.ManifestComponent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class IpicGridFragment extends TabFragment {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			final View view = inflater.inflate(R.layout.main_ipics_grid, container, false);
			final GridView imageGrid = view.findViewById(R.id.ipicGrid);
			
			getNavigation().setBookmarkVisible(false);
			
			//get the thumbnail destinations from the manifest chapter target
			final ManifestComponent.Chapter[] chapters = ((GTKApp) App.appContext).getSelectedCar().getChaptersByComponent("ipicMain");
			// Targets are expected to start with "#", which is dropped: "#abc" becomes "abc"; an
			// empty target throws here and ends in the error view below.
			final String[] thumbNames = new String[chapters.length];
			for (int i = 0; i < chapters.length; i++) {
				final String target = chapters[i].getTarget();
				//cut off the pound at the beginning of the iPic guidebookid
				thumbNames[i] = target.substring(1, target.length());
			}
			
			// In landscape, two paddings and two gaps make four margins: a width of 1600 gives
			// sideMargin 100 and images (1600 - 400) / 3 = 400 wide, with vertical spacing and top
			// and bottom padding of 50.
			int neededImageWidth = 0; //zero means: let grid normally calculate column size
			if (App.isLandscape(getActivity())) {
				//in landscape, three images per row
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int sideMargin = metrics.widthPixels / 16;
				neededImageWidth = (metrics.widthPixels - (4 * sideMargin))/3;
				imageGrid.setVerticalSpacing(sideMargin / 2);
				imageGrid.setHorizontalSpacing(sideMargin);
				imageGrid.setPadding(sideMargin, sideMargin / 2, sideMargin, sideMargin / 2);
			}
			
			final ThumbnailAdapter adapter = new ThumbnailAdapter(getActivity(), thumbNames, neededImageWidth);
			imageGrid.setAdapter(adapter);
			
			imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The name is read from the adapter's uuids by the clicked position, not
						// from the local thumbNames array.
						final String thumbName = adapter.uuids[position];
						//go to single ipic view
						IpicGridFragment.openIpicFragment(IpicGridFragment.this, thumbName);
						// The label is a quoted JSON-like fragment carrying the car's content id
						// and the chosen file name.
						TrackingManager.getInstance().trackEvent(
								EventCategory.Click, UserAction.Select, ScreenType.None,
								ContentSource.IPIC,
								"'\"packageid\":\"" + ((GTKApp) App.appContext).getSelectedCar().contentId
								+ "\",\"ipicfile\":\"" + thumbName
								+ "\"'"
						);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
			});
			
			//open a single ipic directly when a thumb destination was passed in the arguments
			Bundle data = getArguments();
			if (data != null && data.containsKey("IPIC_THUMB_DEST")) {
				String thumbDest = data.getString("IPIC_THUMB_DEST");
				if (thumbDest != null) {
					showIpicFragment(thumbDest);
				}
			}
			
			return view;
		} catch (Throwable e) {
			// If the localized error text can't be built (for example without a context), a second
			// TextView shows the exception message.
			System.gc();
			e.printStackTrace();
			try {
				Context context = getContext();
				TextView tv = new TextView(context);
				tv.setText(context.getText(R.string.techErrorOnViewCreate));
				return tv;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			TextView tv = new TextView(getContext());
			tv.setText(e.getMessage());
			return tv;
		}
	}
	
	/**
	 * Any fragment already tagged "IPIC_FRAG" is removed in the same transaction, so at most one
	 * single view is open; without a fragment manager nothing is shown.
	 */
	public final void showIpicFragment(String jsonFileName) {
		final IPicSingleFragment fragment = new IPicSingleFragment();
		final Bundle args = new Bundle(2);
		args.putString("IPIC_THUMB_DEST", jsonFileName);
		fragment.setArguments(args);
		
		final FragmentManager fm = getFragmentManager();
		if (fm != null) {
			final FragmentTransaction transaction = fm.beginTransaction();
			
			final Fragment prev = fm.findFragmentByTag("IPIC_FRAG");
			if (prev != null) {
				transaction.remove(prev);
			}
			
			fragment.show(transaction, "IPIC_FRAG");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The title is set on every resume, so it is restored after returning from other screens.
		ActionBarHelper navigation = getNavigation();
		String title = getString(R.string.interactiveGraphics);
		navigation.setTitle(title);
	}
	
	
	/**
	 * Static entry point the anonymous click listener uses to reach the instance method.
	 */
	public static void openIpicFragment(IpicGridFragment fragment, String jsonFileName) {
		fragment.showIpicFragment(jsonFileName);
	}
}
