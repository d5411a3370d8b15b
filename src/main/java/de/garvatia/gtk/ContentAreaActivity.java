/*
 * Builds a two-pane content area, with a chapter list and a details pane, and sends page requests
 * to whichever layout is present. onCreate reads the title, file, car and scroll offset from the
 * intent. On a fresh start, if the details pane still holds an EmptyFragment, it fills both panes
 * in one transaction. The shared contentFile field feeds the home-click tracking event.
 * openContentView and showFragment stack new pages in the details pane when the layout has one;
 * otherwise openContentView starts ContentViewActivity and showFragment uses the main layout.
 * Every entry point catches Throwable and only prints it.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.core.App;
import app.core.NavigationActivity;
import app.carmodel.ShowContentFragment;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ActionBarHelper.HomeListener;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.gui.view.GTKCardView;

import androidx.fragment.app.FragmentTransaction;

public class ContentAreaActivity extends NavigationActivity {


	/**
	 * Set from the CONTENT_FILE extra and read by the home listener, so the event names the page
	 * the area was opened with. It stays empty when the extra is absent.
	 */
	public String contentFile="";
	
	/**
	 * A null details pane means a single-pane layout, so the page opens in its own
	 * ContentViewActivity with the same two extras. Otherwise a ShowContentFragment is added on
	 * top of the current page.
	 */
	@Override
	public void openContentView(String title, String contentFile) {
		
		try {
			Fragment detailsFragment = getSupportFragmentManager().findFragmentById(R.id.details_frag);
			
			if (detailsFragment == null) {
				Intent buttonIntent = new Intent(this,ContentViewActivity.class);
				buttonIntent.putExtra("CONTENT_TITLE", title);
				buttonIntent.putExtra("CONTENT_FILE", contentFile);
				startActivity(buttonIntent);
			}
			else {
				ShowContentFragment newFragment = new ShowContentFragment();
				
				Bundle args = new Bundle(2);
				args.putString("CONTENT_TITLE", title);
				args.putString("CONTENT_FILE", contentFile);
				newFragment.setArguments(args);
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.add(R.id.details_frag, newFragment, null);
				
				// Pushing the add onto the back stack is what lets the Back step in onBackPressed
				// pop to the previous page and read its path.
				ft.addToBackStack((String) null);
				// commitAllowingStateLoss lets the transaction go through even after the
				// activity's state was saved, but it may be lost on restore. The commit is also
				// scheduled rather than run here.
				ft.commitAllowingStateLoss();
				
				// Because the commit has not run yet, the title is read from the new fragment
				// before it is attached.
				this.getActionBarHelper().actionBar.setTitle(newFragment.getTitle());
				
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The fragment is added, not replaced, so the one beneath stays in the same container and
	 * comes back on Back.
	 */
	public void showFragment(Fragment newFragment) {
		
		try {
			// Show the fragment in the details pane if there is one, else in the main layout
			Fragment detailsFragment = getSupportFragmentManager().findFragmentById(R.id.details_frag);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			if (detailsFragment == null ) {
				ft.add(R.id.fragmentLayout, newFragment, null);
			}
			else {
				ft.add(R.id.details_frag, newFragment, null);
			}
			
			ft.addToBackStack((String) null);
			ft.commitAllowingStateLoss();
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * On tablets the path is read before and after the back step so one event holds both the page
	 * left and the page reached. If the pane holds no content page before the step, Back is
	 * performed without an event. The read after the step casts the pane to ShowContentFragment;
	 * if it is anything else the cast throws, the throwable is caught, and the event is not sent.
	 * On phones Back goes home instead of popping.
	 */
	@Override
	public void onBackPressed () {
		
		try {
			
			if (App.isTablet()) {
				//Event-Tracking Navigation Stack Element
				TrackingManager tm = TrackingManager.getInstance();
						
				// The selected car's contentId goes into each event as packageid.
				String radioid = ((GTKApp)App.appContext).getSelectedCar().contentId;
						
						
				Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.details_frag);
				// An empty pane or a non-content fragment gets a plain Back with no event.
				if (!(currentFrag instanceof ShowContentFragment)) {
					super.onBackPressed();
					return;
				}
				String currentpath = ((ShowContentFragment)currentFrag).getContentFile();
						
				// The path was read before this step; the pane is read again after it, so one
				// event carries both the page left and the page reached.
				super.onBackPressed();
				
		
				String targetpath = ((ShowContentFragment)getSupportFragmentManager().findFragmentById(R.id.details_frag)).getContentFile();
				
				
				// An empty current path is logged as a home click without targetpath. For example,
				// leaving a.html for b.html gives
				// '"packageid":"<id>","button":"back","filepath":"a.html","targetpath":"b.html"',
				// wrapped in single quotes.
				if (currentpath.equals("")){
					tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None,
							ContentSource.DM,"'\"packageid\":\"" + radioid + 
							"\",\"button\":\"home\",\"filepath\":\"" +currentpath + "\"'");
				}else{
					tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None, 
							ContentSource.DM,"'\"packageid\":\"" + radioid + 
							"\",\"button\":\"back\",\"filepath\":\"" +currentpath + 
							"\",\"targetpath\":\"" + targetpath +  "\"'");
				}
			
			}else{
				// On phones Back never pops a fragment here and sends no event.
				getActionBarHelper().goHome();
			}
		
			
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The same call is repeated in onResume, so it runs on every return to the activity.
			super.toggleOrientation();
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.content_area);
			GTKCardView btnContentTips = (GTKCardView) findViewById(R.id.contentTipsBtn);
		
			ContentManager packageInfo;
			
			String contentTitle="";
			
			Integer contentScrollY=0;
			
			
			Bundle extras=getIntent().getExtras();
			
			
			if (extras != null) {
				extras.getString("path");
				if (extras.containsKey("CONTENT_TITLE")) {
					contentTitle=extras.getString("CONTENT_TITLE");
				}
				if (extras.containsKey("CONTENT_FILE")) {
					this.contentFile=extras.getString("CONTENT_FILE");
				}
				// The car is selected before the package lookup at the end of this method, which
				// reads the selected car.
				if (extras.containsKey("uniqueName")) {
					String uniqueName = extras.getString("uniqueName");
					((GTKApp)App.appContext).selectCar(uniqueName);
				}
				
				if (extras.containsKey("CONTENT_SCROLLY")) {
					contentScrollY=extras.getInt("CONTENT_SCROLLY");
				}
				// The title is replaced by text from the page when it is missing, or when it looks
				// like a file name and a file is known. For example, "intro.html" with a file set
				// becomes readPageText(file, null, true).
				if (contentTitle==null || contentTitle.length()==0 || 
					(contentTitle.endsWith(".html") && this.contentFile!=null)) {
					contentTitle=readPageText(this.contentFile,null,true);
				}
			}

			this.getActionBarHelper().setBookmarkVisible(false);
			
			
			
			
			// On tablets the home event also carries filepath, taken from contentFile. On phones
			// it carries only packageid and the button.
			this.getActionBarHelper().homeListener = new HomeListener() {
				@Override
				public void onHomeClick() {
					//Event-Tracking
					TrackingManager tm = TrackingManager.getInstance();
					
					if (App.isTablet()){
						tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None, 
								ContentSource.DM,"'\"packageid\":\"" + 
							((GTKApp)App.appContext).getSelectedCar().contentId + "\",\"button\":" +
							"\"home\",\"filepath\":\"" + ContentAreaActivity.this.contentFile +"\"'");
					}else{
						tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None, 
							ContentSource.DM,"'\"packageid\":\"" + 
							((GTKApp)App.appContext).getSelectedCar().contentId + "\",\"button\":" +
							"\"home\"'");
					}
						
					
				}
			};
			

			// The pane is only filled while it still holds the empty placeholder. Any other
			// fragment type is left as it is.
			Fragment currentFragmment = getSupportFragmentManager().findFragmentById(R.id.details_frag);
			
			// After a recreation the fragment manager restores both panes itself, so adding them
			// again would stack duplicates.
			if (savedInstanceState == null) {
				if (currentFragmment instanceof EmptyFragment) {
					// Add details
					ShowContentFragment newFragment = new ShowContentFragment();

					Bundle args = new Bundle(2);

					args.putString("CONTENT_TITLE", contentTitle);
					args.putString("CONTENT_FILE", this.contentFile);
					args.putInt("CONTENT_SCROLLY", contentScrollY);
					
					newFragment.setArguments(args);
					
					// The list gets only the file, which it uses to mark and scroll to the current
					// page.
					ContentListFragment newButtonFragment = new ContentListFragment();

					Bundle argsButtons = new Bundle(1);
					argsButtons.putString("CONTENT_FILE", this.contentFile);
					newButtonFragment.setArguments(argsButtons);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					ft.add(R.id.list_frag, newButtonFragment, null);
					// Both panes are added in one transaction without addToBackStack, so they form
					// the base that later pages are stacked on.
					ft.add(R.id.details_frag, newFragment, null);

					ft.commitAllowingStateLoss();
				}
			}
			
			packageInfo=((GTKApp)App.appContext).getSelectedCar();
			ContentPackage cp = ((GTKApp)App.appContext).getCarStore().getPackage(packageInfo.contentId);
			// The tips button is hidden when hasDykFile() is false. ContentListFragment separately
			// hides it when the package has no connect URL.
			if (!cp.hasDykFile()) {
				btnContentTips.setVisibility(View.GONE);
			}
		} catch (Throwable ex ) {
			ex.printStackTrace();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        try {

            super.toggleOrientation();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
