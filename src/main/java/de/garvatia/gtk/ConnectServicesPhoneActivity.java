/*
 * Shows the connect services of the selected car on a phone, in one of two modes picked by the
 * "serviceSelected" intent extra. onCreate loads the car's content package, binds the views into
 * PhoneViews, and then either opens a single service through showService or fills the full list
 * through loadServices and ServiceListLoader. showService registers a connectivity receiver that
 * enables or disables the FAQ card, embeds a video FAQ fragment, and builds a table of contents
 * whose items open SimpleWebViewActivity on local files. onDestroy unregisters that receiver and
 * the receivers held by the list adapter.
 */
package de.garvatia.gtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.connect.ConnectServiceAdapter;

import app.core.App;
import app.core.NavigationActivity;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.download.AppStorage;
import app.frontpage.swipe.ConnectServicesFragment;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectServicesPhoneActivity extends NavigationActivity
{
	/**
	 * Filled in onCreate. showService, ServiceListLoader, SearchTextWatcher and
	 * SearchFilterListener all reach views through here, so onCreate must bind them before any of
	 * those run.
	 */
	public PhoneViews views;

	/**
	 * Set from the app's selected car in onCreate. Its contentId selects serviceCatalog and also
	 * goes into the FAQ tracking event.
	 */
	public ContentManager currentPackage;
	/**
	 * Content package whose connectServices array feeds both the single-service lookup and
	 * ServiceListLoader. loadServices parses it from a local file when it has not been parsed yet.
	 */
	public ContentPackage serviceCatalog;

    // broadcast receiver for connectivity handling
    public BroadcastReceiver connectivityReceiver;

	/**
	 * Builds the single-service screen. It expects views to be bound already, which onCreate does
	 * before calling it.
	 */
	public final void showService(final ConnectService service)
	{
		try
		{
            // register broadcast receiver for handling network connectivity changes
            final IntentFilter connectivityFilter = new IntentFilter();
            // CONNECTIVITY_ACTION broadcasts arrive on each network change, so the FAQ card
            // follows the connection while the screen is open.
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Each broadcast reads the current connection state from GTKApp and passes it to
            // applyFaqAvailability through setFaqAvailable.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {
                        ConnectServicesPhoneActivity.setFaqAvailable(ConnectServicesPhoneActivity.this, ((GTKApp)App.appContext).isNetworkConnected());
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            // Registered on the activity context; onDestroy unregisters it through the
            // connectivityReceiver field.
            registerReceiver(connectivityReceiver, connectivityFilter);

			//setup FAQ
			if (service.hasVideos())
			{
				// The fragment replaces whatever the faqConnectButton container holds, so the card
				// content becomes the service's video FAQ.
				ConnectServicesFragment videoFaqFragment = new ConnectServicesFragment( service );
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.faqConnectButton, videoFaqFragment, null );
				transaction.commit();
			}
			else
			{
				views.faqButton.setVisibility( View.GONE );
			}

			// The single-service screen shows only the table of contents, so the search row is
			// hidden.
			views.searchLayout.setVisibility( View.GONE );

			if (service.hasPackage())
			{
				final ArrayList<String> tocNames = new ArrayList<>();
				final ArrayList<String> tocTargets = new ArrayList<>();

				final JSONArray toc = service.getPackageToc();

				// A null or empty table of contents leaves both lists empty, and the list view is
				// then shown with no rows.
				if (toc != null && toc.length() > 0)
				{
					// A JSONException stops the loop at the failing entry. Entries read before it
					// stay in the lists.
					try
					{
						for (int i = 0; i < toc.length(); i++)
						{
							final JSONObject item = toc.getJSONObject(i);
							tocNames.add(item.getString("title"));
							tocTargets.add(item.getString("target"));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				// Each row shows a title using connect_toc_item, and a row's position indexes the
				// same entry in tocTargets.
				final ArrayAdapter<String> tocAdapter = new ArrayAdapter<>(this,
                        R.layout.connect_toc_item, R.id.tocItemName, tocNames.toArray(new String[tocNames.size()]));
				views.tocList.setAdapter(tocAdapter);
				views.tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						try
						{
							String target = service.getServiceFolder() + File.separator + "BAL" + File.separator + tocTargets.get(position);
							String url = "file://" + target;
							Intent intent = new Intent(ConnectServicesPhoneActivity.this, SimpleWebViewActivity.class);
							intent.putExtra("extra.title", service.getTitle());
							intent.putExtra("extra.url", url);

							// With an anchor such as "#s2", the text after the last '#' is the
							// element id. The script scrolls so that element sits 10 px below the
							// top, and it is handed over under "extra.js.after.once".
							if (url.indexOf("#") > -1)
							{
								String element = url.substring(url.lastIndexOf("#")+1);
								String js = "document.getElementById(\"" + element + "\").offsetTop";
								intent.putExtra("extra.js.after.once", "window.scrollTo(0, " + js + " - 10.0);");
							}

							startActivity(intent);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				// A service without a package shows the empty view in place of the table of
				// contents.
				views.tocList.setVisibility( View.GONE);
				views.emptyView.setVisibility(View.VISIBLE);
			}

			if (!service.hasVideos() )
			{
				views.faqButton.setVisibility( View.GONE );
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The content view must be set before any findViewById, and currentPackage must be loaded
	 * before the catalog lookup that uses its contentId. Any exception is logged, which leaves the
	 * screen partly set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.connect_layout);

			this.currentPackage = ((GTKApp)App.appContext).loadSelectedCar();
			this.serviceCatalog = ((GTKApp)App.appContext).getCarStore().getPackage(this.currentPackage.contentId);

			this.views = new PhoneViews();
			this.views.layout = (RelativeLayout) findViewById(R.id.connectLayout);
			this.views.faqButton = (GTKCardView) findViewById(R.id.faqConnectButton);
			this.views.searchLayout = (LinearLayout) findViewById(R.id.connectServiceSearchLayout);
			this.views.searchField = (TextView) findViewById(R.id.connectServiceSearchField);
			this.views.tocList = (ListView) findViewById(R.id.connectServiceToc);
			this.views.emptyView = (TextView) findViewById(android.R.id.empty);
			this.views.serviceList = (RecyclerView) findViewById(R.id.connectServiceList);
			this.views.emptyHint = (TextView) findViewById(R.id.emptyListHint);

			getActionBarHelper().setBookmarkVisible(false);

			// Defaults to false, so an intent without the extra opens the full list.
			boolean isServiceSelected = getIntent().getBooleanExtra("serviceSelected", false);

			if (isServiceSelected)
			{
				views.tocList.setVisibility( View.VISIBLE );
				views.emptyView.setVisibility( View.GONE );
				views.serviceList.setVisibility( View.GONE );

				String name = getIntent().getStringExtra("name");

				// The first service whose name equals the "name" extra is shown. If none matches,
				// the table of contents stays visible but empty.
				for (ConnectService service : serviceCatalog.connectServices)
				{
					if (service.getName().equals(name))
					{
						showService(service);
						return;
					}
				}
			}
			else
			{
				// List mode shows only the RecyclerView. ServiceListLoader fills it.
				views.tocList.setVisibility( View.GONE );
				views.emptyView.setVisibility( View.GONE );
				views.serviceList.setVisibility( View.VISIBLE );

				loadServices();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();

			try
			{
				// The title is reapplied on every resume. Its own try keeps a resource failure
				// from reaching the outer handler.
				getActionBarHelper().setTitle(getResources().getString(R.string.connectServiceTitle));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When the catalog has not been parsed, it is first parsed from its locally stored file. If
	 * services are still missing, ServiceListLoader runs only after the background download.
	 * Otherwise the list is shown at once and a download still starts without a callback.
	 */
	public final void loadServices()
	{
		try
		{
			if (serviceCatalog != null && serviceCatalog.connectServices == null)
			{
				File connectServicePib = serviceCatalog.getConnectServicePib();

				if (connectServicePib != null)
				{
					serviceCatalog.parseConnectServices(AppStorage.instance.readText(connectServicePib));
				}
			}

			final ServiceListLoader servicesLoaded = new ServiceListLoader(this);
			
			if (serviceCatalog.connectServices == null)
			{
				this.serviceCatalog.downloadInBackground(this, servicesLoaded, null );
			}
			else
			{
				servicesLoaded.run();
				this.serviceCatalog.downloadInBackground(this, null, null);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Static entry point used by the connectivity receiver to reach the instance method.
	 */
	public static void setFaqAvailable(ConnectServicesPhoneActivity activity, boolean available)
	{
		activity.applyFaqAvailability( available );
	}

	/**
	 * The enabled flag and the card's availability look are always changed together, so a disabled
	 * card is also shown as not available.
	 */
	public final void applyFaqAvailability( boolean available )
	{
		try
		{
			if (available)
			{
                views.faqButton.setEnabled( true );
                views.faqButton.setAvailability( GTKCardView.Availability.AVAILABLE );
			}
			else
			{
                views.faqButton.setEnabled( false );
                views.faqButton.setAvailability( GTKCardView.Availability.NOT_AVAILABLE );
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

    @Override
    public void onDestroy()
    {
        try
        {
            // super.onDestroy runs first. The receiver cleanup below still follows because the
            // receivers are unregistered on this same context.
            super.onDestroy();

            if (connectivityReceiver != null)
            {
                try
                {
                    // unregisterReceiver throws if the receiver is not registered. That exception
                    // is logged here so the adapter cleanup below still runs.
                    unregisterReceiver( connectivityReceiver );
                }
                catch (Exception e)
                {
                    Log.d( "Exception", e.getLocalizedMessage() );
                }
            }

            // A download that is still running goes on without the list; its receivers are let go.
            if (views.serviceList.getAdapter() instanceof ConnectServiceAdapter)
            {
                // Each download receiver held by the list adapter is unregistered. This only
                // happens when the list adapter is a ConnectServiceAdapter, which is the type
                // ServiceListLoader installs.
                for (BroadcastReceiver receiver : ((ConnectServiceAdapter) views.serviceList.getAdapter()).receivers)
                {
                    unregisterReceiver( receiver );
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Holder for the views bound in onCreate from connect_layout. Other classes read these fields
     * directly.
     */
    public static class PhoneViews
	{
		public RelativeLayout layout;

		public LinearLayout searchLayout;

		public TextView searchField;

		public RecyclerView serviceList;

		public GTKCardView faqButton;

		public ListView tocList;

		public TextView emptyView;

		public TextView emptyHint;
	}
}
