/*
 * Shows the selected car's connect services on a tablet as cards in a horizontally scrolling
 * two-row grid. onCreate parses or downloads the service list, builds a sorted list, and passes it
 * to showServices, which installs a ConnectServiceCardAdapter with a ResultCallback. Dragging a
 * card onto the delete area removes that service's package, the FAQ card opens
 * ConnectFAQTabletActivity, and typing in the search field filters the adapter and switches
 * between the cards and an empty hint. The `list` built in onCreate is shared by the download
 * callback and the drop handler. onDestroy tells the adapter to unregister its receivers.
 */
package de.garvatia.gtk;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.NavigationActivity;
import adapter.connect.ConnectServiceCardAdapter;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ConnectServicesTabletActivity extends NavigationActivity
{
	/**
	 * Bound in onCreate. Views missing from a layout variant stay null, which is why onCreate
	 * checks each one before use.
	 */
	public TabletViews views;

	public ContentManager currentPackage;
	public ContentPackage serviceCatalog;

	/**
	 * Replaced on each showServices call. The search watcher reads it when text changes, so typing
	 * before the first showServices fails inside its try and is only logged.
	 */
	public ConnectServiceCardAdapter serviceAdapter;

	/**
	 * Each call builds a new adapter over the given list and attaches a ResultCallback. The filter
	 * callback uses that callback to reach this activity's views.
	 */
	public final void showServices(ArrayList<ConnectService> list)
	{
		this.serviceAdapter = new ConnectServiceCardAdapter(ConnectServicesTabletActivity.this, list);
		this.serviceAdapter.listener = new ResultCallback(this);
		views.serviceCards.setAdapter(this.serviceAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			this.currentPackage = ((GTKApp)App.appContext).loadSelectedCar();
			this.serviceCatalog = ((GTKApp)App.appContext).getCarStore().getPackage(this.currentPackage.contentId);

			// The car and catalog are loaded before the layout. The layout must be set before any
			// findViewById below.
			setContentView( R.layout.connect_layout );

			//ConstraintLayout Tablets 7 Zoll
			if(App.isTablet() && App.is7Inch() ){
				Guideline verticalGuidel20 =(Guideline) findViewById(R.id.vertical_20);
				verticalGuidel20.setGuidelinePercent(0.1f);
				Guideline verticalGuidel80 =(Guideline) findViewById(R.id.vertical_80);
				verticalGuidel80.setGuidelinePercent(0.9f);
			}

			views = new TabletViews();
			views.root = (ViewGroup)findViewById( R.id.connectLayout );

			views.searchFaqLayout = findViewById( R.id.searchFaqLayout );

			views.serviceCards = findViewById( R.id.connectServiceCards );
			views.emptyHint = (TextView)findViewById( R.id.emptyListHint );
			views.searchField = (EditText)findViewById( R.id.connectServiceSearchField );
			views.deleteDropArea = (ImageView)findViewById( R.id.connectServiceDeleteDropArea );
			views.faqCard = (CardView)findViewById( R.id.connectButtonFaq );

			final ArrayList<ConnectService> list = new ArrayList<ConnectService>();

			if (views.searchFaqLayout != null)
			{
				// auto-scale faq button
				views.searchFaqLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        // The layout pass runs repeatedly, and the listener acts on the first pass
                        // with a measured height. It then removes itself, so the resize happens
                        // once. For a height of 300, the width is 300/3*4 = 400; integer division
                        // runs first, so 301 also gives 400.
                        if (views.searchFaqLayout.getMeasuredHeight() > 0)
                        {
                            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) views.searchFaqLayout.getLayoutParams();
                            layout.height = views.searchFaqLayout.getMeasuredHeight();
                            layout.width = views.searchFaqLayout.getMeasuredHeight()/3 * 4;
                            views.searchFaqLayout.setLayoutParams(layout);
                            views.searchFaqLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
			}

			if (views.serviceCards != null)
			{
				// A span count of 2 with horizontal orientation gives two rows that scroll
				// sideways.
				views.serviceCards.setLayoutManager( new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false) );
			}

			getActionBarHelper().setBookmarkVisible(false);

			// An unparsed catalog is first parsed from its local file. The download then runs with
			// a callback that rebuilds and shows the list.
			if (serviceCatalog.connectServices == null)
			{
				File connectServicePib = serviceCatalog.getConnectServicePib();

				if (connectServicePib != null)
				{
					serviceCatalog.parseConnectServices(AppStorage.instance.readText(connectServicePib));
				}

				serviceCatalog.downloadInBackground(this, new Runnable() {
					@Override
					public void run()
					{
						try
						{
							// The shared list is cleared before it is refilled. This keeps the
							// drop handler, which searches this list, in step with the latest set
							// of cards.
							list.clear();

							for (ConnectService service : serviceCatalog.connectServices)
							{
								list.add( service );
							}

							// Sorting uses ConnectService's natural ordering.
							Collections.sort( list );

							showServices( list );
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}, null);
			}

			// Without a parsed list (first visit) the cards come from the download callback above.
			if (views.serviceCards != null && serviceCatalog.connectServices != null)
			{

                for (ConnectService service : serviceCatalog.connectServices)
                {
                    // A service that has begun or finished downloading and needs an update has its
                    // package deleted before it is shown.
                    if (service.isDownloadStarted() || service.isDownloadFinished() || service.isDownloadCompleted())
                    {
                        if (service.isUpdateNeeded())
                        {
                            service.deleteServicePackage(false);
                        }
                    }

                    list.add(service);
                }

                Collections.sort( list );

                showServices( list );
			}

			if (views.deleteDropArea != null)
			{
				views.deleteDropArea.setOnDragListener(new View.OnDragListener() {
					@Override
					public boolean onDrag(View v, DragEvent event)
					{
						try
						{
							final int action = event.getAction();

							// DRAG_STARTED makes the drop area visible, and returning true keeps
							// this view receiving the rest of the drag. Entering and exiting
							// toggle the highlight. A drop deletes the matching service's package.
							// DRAG_ENDED hides the area and resets the highlight.
							switch(action) {
								case DragEvent.ACTION_DRAG_STARTED:
									views.deleteDropArea.setAlpha(1);
									return true;

								case DragEvent.ACTION_DRAG_ENTERED:
									setDragHighlight( ConnectServicesTabletActivity.this, true );
									return true;

								case DragEvent.ACTION_DRAG_EXITED:
									setDragHighlight( ConnectServicesTabletActivity.this, false );
									return true;

								case DragEvent.ACTION_DROP:

									// The first clip item's text is compared with each service
									// name. The break ensures at most one service is deleted per
									// drop.
									ClipData.Item item = event.getClipData().getItemAt(0);

									for (ConnectService service : list)
									{
										if (service.getName().equals( item.getText() ))
										{
											// The payload is built by hand. For example, package
											// "p1", service name "s" and title "T" give
											// '"packageid":"p1","servicename":"s","servicetitle":"T"'.
											TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Delete, ScreenType.Connect, ContentSource.ConnectService, "'\"packageid\":\"" + serviceCatalog.name + "\",\"servicename\":\"" + service.getName() + "\",\"servicetitle\":\"" + service.getTitle() + "\"'");
											service.deleteServicePackage( false );
											break;
										}
									}
									return true;

								case DragEvent.ACTION_DRAG_ENDED:
									views.deleteDropArea.setAlpha(0);
									applyDragHighlight( false );
									return true;

								default:
									break;
							}
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}

						// Unhandled actions and exceptions both return false.
						return false;
					}
				});
			}

			if (views.faqCard != null)
			{
				views.faqCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        try
                        {
                            // The tracking event carries the catalog's name as packageid.
                            TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Connect, ContentSource.FAQ, "'\"packageid\":\"" + serviceCatalog.name + "\"'");

                            Intent intent = new Intent( ConnectServicesTabletActivity.this, ConnectFAQTabletActivity.class );
                            ConnectServicesTabletActivity.this.startActivity( intent );
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
			}

			if (views.searchField != null)
			{
				views.searchField.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try
                        {
                            // A new filter pass starts on every text change. When it completes,
                            // the adapter's list becomes the filter results, the empty hint and
                            // the cards swap visibility, and the adapter is refreshed.
                            serviceAdapter.serviceFilter.filter(s, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    serviceAdapter.services = serviceAdapter.serviceFilter.results;

                                    // The listener is always a ResultCallback set by showServices,
                                    // and it is the path from the adapter back to this activity's
                                    // views.
                                    if (serviceAdapter.listener != null)
                                    {
                                        if (serviceAdapter.services.isEmpty())
                                        {
                                            ((ResultCallback)serviceAdapter.listener).activity.views.emptyHint.setVisibility( View.VISIBLE);
                                            ((ResultCallback)serviceAdapter.listener).activity.views.serviceCards.setVisibility( View.GONE);
                                        }
                                        else
                                        {
                                            ((ResultCallback)serviceAdapter.listener).activity.views.emptyHint.setVisibility( View.GONE);
                                            ((ResultCallback)serviceAdapter.listener).activity.views.serviceCards.setVisibility( View.VISIBLE);
                                        }
                                    }

                                    serviceAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Static entry point used by the drag listener to reach the instance method.
	 */
	public static void setDragHighlight(ConnectServicesTabletActivity activity, boolean set)
	{
		activity.applyDragHighlight( set );
	}

	/**
	 * The background and the icon are swapped together: border_fill with delete_active while a
	 * drag is over the area, and border with delete_inactive otherwise.
	 */
	public final void applyDragHighlight( boolean set )
	{
		try
		{
			if (set)
			{
				views.deleteDropArea.setBackground( getResources().getDrawable( R.drawable.border_fill ));
				views.deleteDropArea.setImageDrawable( getResources().getDrawable( R.drawable.delete_active ) );

			}
			else
			{
				views.deleteDropArea.setBackground( getResources().getDrawable( R.drawable.border ));
				views.deleteDropArea.setImageDrawable(getResources().getDrawable(R.drawable.delete_inactive));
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
			if (serviceAdapter != null)
			{
				// The adapter's receivers are released before super.onDestroy. Without a shown
				// list there is no adapter and nothing to release.
				serviceAdapter.unregisterAll();
			}

			super.onDestroy();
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

			getActionBarHelper().setTitle(getResources().getString(R.string.connectServiceTitle));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	// shows the empty hint or the service cards after filtering
	public static class ResultCallback implements ConnectServiceCardAdapter.ServiceListener
	{
		/**
		 * Lets the filter callback reach the activity's emptyHint and serviceCards.
		 */
		public final ConnectServicesTabletActivity activity;

		public ResultCallback(ConnectServicesTabletActivity activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Holder for the views bound in onCreate. Any field may be null when the layout lacks that
	 * view.
	 */
	public static class TabletViews
	{
		public ViewGroup root;
		public LinearLayout searchFaqLayout;
		public RecyclerView serviceCards;
		public EditText searchField;
		public ImageView deleteDropArea;
		public TextView emptyHint;
		public CardView faqCard;
	}
}
