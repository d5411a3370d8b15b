/*
 * Opens the content package described by the "data" bundle in the intent. Type IPIC shows an
 * IpicGridFragment, and type DYK shows a DidYouKnowFragment when either bundle holds DYK content;
 * any other type shows nothing. The chosen fragment replaces the fragment layout and is also
 * recorded in a local list, which onBackPressed uses as its own stack. A home click in the action
 * bar sends a tracking event naming the package id.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.NavigationActivity;
import app.carmodel.DidYouKnowFragment;
import app.ipic.IpicGridFragment;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ActionBarHelper;

import com.porsche.de.goodtoknow.R;

import java.util.ArrayList;

public class PackageViewActivity extends NavigationActivity
{
	public String packageType;
	public Bundle dataBundle;
	/**
	 * Own record of the fragments shown, kept apart from the FragmentManager back stack; the last
	 * entry is the visible one.
	 */
	public ArrayList<Fragment> fragments;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			toggleOrientation();

			super.onCreate(savedInstanceState);
			setContentView(R.layout.tab_fragment);

			fragments = new ArrayList<>();
			getActionBarHelper().homeListener = new ActionBarHelper.HomeListener()
			{
				@Override
				public void onHomeClick()
				{
					// The label is a single-quoted JSON-like string; for example, package id 42
					// gives '"packageid":"42","button":"home"'. A type other than DYK or IPIC
					// tracks a null content source.
					TrackingManager.getInstance()
							.trackEvent(EventCategory.Click,
										UserAction.Select,
										ScreenType.None,
										packageType.equals("DYK") ?
												ContentSource.DYK :
												packageType.equals("IPIC") ?
														ContentSource.IPIC : null,
										"'" + '"' + "packageid" + '"' + ":" + '"' +
												dataBundle.getString(
														"packageid") + '"' + "," +
												'"' + "button" + '"' + ":" +
												'"' + "home" + '"' + "'");
				}
			};

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();

			Fragment fragment = null;
			// Without a "data" extra, no fragment is shown and dataBundle and packageType stay
			// null.
			if(extras != null && extras.containsKey("data"))
			{
				dataBundle = extras.getBundle("data");
				packageType = dataBundle.getString("type");
				if(packageType.equals("IPIC"))
				{
					getActionBarHelper().setTitle(getResources().getString(R.string.interactiveGraphics));
					fragment = new IpicGridFragment();
					// IPIC arguments are set here only when IPIC_THUMB_DEST is present; otherwise
					// the fallback below passes dataBundle anyway.
					if(dataBundle.containsKey("IPIC_THUMB_DEST"))
						fragment.setArguments(dataBundle);
				}
				else if(packageType.equals("DYK"))
				{
					// DYK content may be in either bundle; dataBundle is used when both hold it.
					if(dataBundle.containsKey("DYK") || extras.containsKey("DYK"))
					{
						getActionBarHelper().setTitle(getResources().getString(R.string.usefulTips));
						fragment = new DidYouKnowFragment();
						if(dataBundle.containsKey("DYK"))
							fragment.setArguments(dataBundle);
						else if(extras.containsKey("DYK"))
							fragment.setArguments(extras);
					}
				}
				if(fragment != null)
				{
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Ensures every shown fragment has arguments, so a fragment left without them
					// receives dataBundle.
					if(fragment.getArguments() == null)
						fragment.setArguments(dataBundle);
					fragmentTransaction.replace(R.id.fragmentLayout, fragment, null);
					fragmentTransaction.commit();
					addFragment(fragment);
				}
			}
		}
		catch (Throwable ex) { ex.printStackTrace(); }
	}

	public void addFragment(Fragment fragment)
	{
		try
		{
			fragments.add(fragment);
		}
		catch (Throwable ex) { ex.printStackTrace(); }
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// When exactly one fragment is tracked, back clears the list and goes home through the
			// action bar helper.
			if (fragments.size() == 1)
			{
				fragments.clear();
				getActionBarHelper().goHome();
			}
			else
			{
				// Otherwise the top fragment is removed, with state loss allowed, and the new top
				// gets onResume called directly. With an empty list, get(-1) throws, the catch
				// below swallows it, and back does nothing.
				int i = fragments.size() - 1;
				Fragment fragment = fragments.get(i);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commitAllowingStateLoss();
				fragments.remove(i);
				if (!fragments.isEmpty())
					fragments.get(fragments.size() - 1).onResume();
			}
		}
		catch (Throwable ex) { ex.printStackTrace(); }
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
