/*
 * Shows one content page on its own in a single-pane layout, started by
 * ContentAreaActivity.openContentView with CONTENT_TITLE and CONTENT_FILE extras. onCreate
 * resolves the title and may overwrite the action bar title with text read from the page. It then
 * puts a ShowContentFragment into fragmentLayout. The contentFile field feeds the home-click
 * event.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import app.core.App;
import app.core.NavigationActivity;
import app.carmodel.ShowContentFragment;
import app.carmodel.download.ContentManager;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ActionBarHelper.HomeListener;

import com.porsche.de.goodtoknow.R;

import androidx.fragment.app.FragmentTransaction;

public class ContentViewActivity extends NavigationActivity {

	public ContentManager packageInfo=null;

	public String contentFile="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.toggleOrientation();
			super.onCreate(savedInstanceState);

			// Set the content view
			setContentView(R.layout.tab_fragment);

			// The current car's content manager
			packageInfo=((GTKApp)App.appContext).getSelectedCar();
			
			String contentTitle="";
			Integer contentScrollY=0;
			
			Bundle extras=getIntent().getExtras();
			if (extras != null) {
				
				this.contentFile = extras.getString("CONTENT_FILE");
				// The "" default applies only when the key is missing; CONTENT_SCROLLY likewise
				// falls back to 0.
				contentTitle= extras.getString("CONTENT_TITLE", "");
				
				contentScrollY=extras.getInt("CONTENT_SCROLLY", contentScrollY);
				
				//Without a usable title, read it from the content file
				if (contentTitle==null || contentTitle.length()==0 || contentTitle.endsWith(".html")) {
					if (this.contentFile!=null) {
						contentTitle=readPageText(this.contentFile,packageInfo,true);
					}
				}
			}

			

			this.getActionBarHelper().setBookmarkVisible(false);
			this.getActionBarHelper().homeListener = new HomeListener() {
				@Override
				public void onHomeClick() {
					//Event-Tracking
					TrackingManager tm = TrackingManager.getInstance();
					
					tm.trackEvent(EventCategory.Click, UserAction.Select,ScreenType.None, 
							ContentSource.DM,"'\"packageid\":\"" + 
								ContentViewActivity.this.packageInfo.contentId + "\",\"button\":" +
								"\"home\",\"filepath\":\"" + ContentViewActivity.this.contentFile +"\"'");
				}
			};
			

			String currentPage=this.contentFile;
			try {
			
				// The second read, with false, sets the visible action bar title only when it
				// returns non-empty text. A failure leaves the existing title.
				String pageTitle=readPageText(currentPage,packageInfo,false);
				if (pageTitle!=null && pageTitle.length()>0)  {
						TextView tv = this.getActionBarHelper().views.titleView;
						if (tv!=null) {
							tv.setText(pageTitle);
						}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
				
			// Create the content fragment
			ShowContentFragment newFragment = new ShowContentFragment();

	       // Pass arguments
	       Bundle args = new Bundle(2);
	       args.putString("CONTENT_TITLE", contentTitle);
	       args.putString("CONTENT_FILE", this.contentFile);
	       args.putInt("CONTENT_SCROLLY", contentScrollY);
	       
	       newFragment.setArguments(args);
	       
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// Put the fragment in place of any restored one
			ft.replace(R.id.fragmentLayout, newFragment,null);
			
			// Commit the transaction
			ft.commitAllowingStateLoss();
			 
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onRestart() {
		
		try {
			super.onRestart();
			Log.i(ContentViewActivity.class.toString(), "ContentViewActivity: restarted");
			// recreate runs onCreate again from the same intent. The page is rebuilt with the
			// intent's CONTENT_SCROLLY, not the last scroll position.
			this.recreate();
		} catch (Throwable t) {
			t.printStackTrace();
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
