/*
 * Hosts the movie list layout. When the intent carries extras, the car named by the uniqueName
 * extra is selected in the app, and the bookmark action is always hidden. Back goes home through
 * the action bar helper instead of the default back handling, and orientation is re-applied on
 * each resume.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;

import app.core.App;
import app.core.NavigationActivity;

import com.porsche.de.goodtoknow.R;

public class MovieListAreaActivity extends NavigationActivity
{
	@Override
	public void onCreate(Bundle inState)
	{
		try
		{
			toggleOrientation();

			super.onCreate(inState);
			setContentView(R.layout.movie_list_area);

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if(extras != null)
			{
				String carName = extras.getString("uniqueName");
				GTKApp app = (GTKApp) App.appContext;
				app.selectCar(carName);
			}
			getActionBarHelper().setBookmarkVisible(false);
		}
		catch (Throwable ex) { ex.printStackTrace(); }
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			getActionBarHelper().goHome();
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			toggleOrientation();
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}
}
