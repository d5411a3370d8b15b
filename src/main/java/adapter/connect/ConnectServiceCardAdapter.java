/*
 * Shows connect services as cards in a RecyclerView, with search filtering, download on tap, drag
 * on long press and live updates driven by broadcasts. The adapter and its ServiceFilter are built
 * over the services list; binding reads the filter's matched terms to decide the caption, and
 * refresh swaps in a priority-sorted copy and rebinds every row. Each bind registers per-holder
 * receivers for connectivity, package deletion and cover loading, replacing that holder's previous
 * ones through unregisterHolderReceiver, and tapping a card that has not been downloaded registers
 * a per-service download receiver. All of them are tracked in receivers under a lock on that list,
 * and unregisterAll releases them from the context.
 */
package adapter.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.search.ServiceFilter;
import app.search.ServiceSorter;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.carmodel.download.DownloadHelper.DownloadType;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ConnectServiceContentTabletActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Connect services including Search
 */
public class ConnectServiceCardAdapter extends RecyclerView.Adapter<ConnectServiceCardAdapter.ServiceViewHolder> implements
		Filterable {

	/**
	 * Holder for one service card; card is null when the view has no card child or the lookup
	 * throws, and binding then skips all card updates.
	 */
	public static class ServiceViewHolder extends RecyclerView.ViewHolder {

		public final GTKCardView card;

		/**
		 * The receivers this holder registered at its last bind; each bind unregisters and
		 * replaces them, so a holder keeps at most one receiver of each kind registered.
		 */
		BroadcastReceiver networkReceiver;

		BroadcastReceiver removeReceiver;

		BroadcastReceiver coverReceiver;

		public ServiceViewHolder(final View itemView) {
			super(itemView);

			// Local temporary so the final field is assigned exactly once on both the success and
			// the failure path.
			GTKCardView card1;
			try {
				card1 = (GTKCardView) itemView.findViewById(R.id.card);
			} catch (Throwable e) {
				e.printStackTrace();
				card1 = null;
			}
			card = card1;

		}
	}

	public interface ServiceListener {

	}

	/**
	 * The one context used to register and unregister every receiver, start the content activity
	 * and build the offline dialog.
	 */
	public Context							context;

	/**
	 * Not final: refresh replaces it with a sorted copy. Listeners and receivers read the field
	 * when they run, so they see the current list, not the one from bind time.
	 */
	public ArrayList<ConnectService>												services;

	/**
	 * Besides filtering, its matchedTerms and usedFuzzyMatch are read during binding to decide the
	 * caption.
	 */
	public ServiceFilter							serviceFilter;

	public ServiceListener listener;

	/**
	 * Every change to this list and every walk over it is synchronized on the list itself.
	 */
	public List<BroadcastReceiver> receivers	= new ArrayList<>();

	/**
	 * The filter is built over the same list object as the adapter, but refresh replaces that
	 * field with a sorted copy, so the two can stop sharing a list.
	 */
	public ConnectServiceCardAdapter(final Context context, final ArrayList<ConnectService> services) {
		super();
		this.services = services;
		this.context = context;
		this.serviceFilter = new ServiceFilter(context, this.services);
	}

	@Override
	public int getItemCount() {
		if (services != null) {
			return services.size();
		} else {
			return 0;
		}
	}

	@Override
	public ServiceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

		ServiceViewHolder holder;
		try {
			// attachToRoot is false because RecyclerView attaches the row view itself.
			final View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.connect_card_list_item, parent, false);

			// The listener is given both the adapter and the inflated view, so it can size the
			// card after layout.
			v.getViewTreeObserver().addOnGlobalLayoutListener(new AspectRatioLayoutListener(this, v));

			holder = new ServiceViewHolder(v);
		} catch (final Throwable e) {
			e.printStackTrace();
			// On inflation failure a bare TextView stands in, so its holder has a null card and
			// binding sets no card state.
			holder = new ServiceViewHolder(new TextView(parent.getContext()));
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(final ServiceViewHolder holder, final int position) {

		try {
			// An out-of-range position throws here and the outer catch leaves the row unbound.
			final ConnectService service = services.get(position);

			if (holder.card != null) {
				// Reset first because recycled holders keep the previous service's state; a card
				// becomes AVAILABLE only if it has no package or its download has finished.
				holder.card.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
				holder.card.setLoadingProgress(0);
				if (service.hasPackage()) {
					if (service.isDownloadFinished()) {
						holder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
					}
				} else {
					holder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
				}
				Log.v("CustomAdapter", "Element " + position + " set.");

				// With active search terms the caption is set only when one of the terms occurs in
				// the title; otherwise it keeps whatever the recycled card last showed.
				if (serviceFilter.matchedTerms.size() > 0) {
					for (final String term : serviceFilter.matchedTerms) {
						// Both sides are lowercased with the default locale, so matching ignores
						// case.
						final String serviceTitleLC = service.getTitle().toLowerCase();

						final String query = term.toLowerCase();

						if (serviceTitleLC.contains(query)) {
							// For title "cargo car" and term "car": the first hit starts at 0 and
							// ends at 3, where the title has 'g', so the fuzzy branch below runs.
							int indexOfQuery = serviceTitleLC.indexOf(query);
							int wordEndingIndex = indexOfQuery + query.length();

							// Runs only for fuzzy matches on multi-word titles that start with the
							// term but end mid-word, for example term "car" in title "cargo car".
							if (serviceFilter.usedFuzzyMatch && serviceTitleLC.contains(" ")
									&& serviceTitleLC.startsWith(query) && serviceTitleLC.charAt(wordEndingIndex) != ' ') {
								// query does not match to the end of a word in the title:
								// step through further occurrences until one ends at a blank.

								for (;;) {
									// charAt here assumes wordEndingIndex lies inside the title;
									// the check further down stops the loop before it can run past
									// the end.
									if (serviceTitleLC.charAt(wordEndingIndex) == ' ') {
										// A hit ending at a blank counts as a whole word only if
										// it starts the title or follows a blank; indexOfQuery
										// steps back one to test the character before it.
										if (indexOfQuery <= 0) {
											break;
										}
										indexOfQuery--;
										if (serviceTitleLC.charAt(indexOfQuery) == ' ') {
											break;
										}
									}
									// Search resumes at the end of the previous hit, so the loop
									// steps forward and ends when indexOf returns -1 or the hit
									// reaches the end of the title.
									indexOfQuery = serviceTitleLC.indexOf(query, wordEndingIndex);
									// Continuing the "cargo car" example: the search from 3 finds
									// 6, the end becomes 9, which equals the title length, so the
									// loop stops.
									wordEndingIndex = indexOfQuery + query.length();
									if (indexOfQuery < 0 || wordEndingIndex >= serviceTitleLC.length()) {
										break;
									}
								}

							}
							// The chosen indices are not used after the loop; the caption is
							// always the full title.
							holder.card.setCaption(service.getTitle());
						}
					}
				} else {
					holder.card.setCaption(service.getTitle());
				}
				// The service name is the card's identity; download receivers compare it with
				// their service to tell whether the card still shows that service.
				holder.card.setUniqueId(service.getName());
				// The cover may not be loaded yet; the cover receiver registered below rebinds
				// this row with notifyItemChanged once it arrives.
				holder.card.setBackground(service.getCoverBitmap());

				holder.card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							final TrackingManager tMng = TrackingManager.getInstance();
							// Read at tap time, so it names whichever car is selected then, and
							// goes into every tracking payload of this tap.
							final String packageid = ((GTKApp) App.appContext).getSelectedCar().contentId;
							// Both flags must hold to open the content screen; otherwise a tap
							// only starts or resumes the download path.
							if (service.isDownloadFinished() && service.isDownloadCompleted()) {
								// For package P, service name N and title T the label is
								// '"packageid":"P","servicename":"N","servicetitle":"T"', wrapped
								// in single quotes.
								tMng.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Connect,
										ContentSource.ConnectService, "'" + "\"packageid\":\"" + packageid
												+ "\",\"servicename\":\"" + service.getName()
										+ "\",\"servicetitle\":\"" + service.getTitle() + "\"" + "'");
								final Intent i = new Intent(context, ConnectServiceContentTabletActivity.class);
								i.putExtra("service_name", service.getName());
								context.startActivity(i);
							} else if (v instanceof GTKCardView) {

								// Updates go to the card captured at bind time; the uniqueId
								// checks below guard against it having been rebound to another
								// service in the meantime.
								final GTKCardView cardView = holder.card;

								// Reached only for a GTKCardView, which v is since the listener
								// sits on holder.card; without a network the tap just shows a
								// dialog.
								if (((GTKApp) App.appContext).isNetworkConnected()) {
									if (service.hasPackage()) {

										if (!service.isDownloadStarted()) {
											// Marked started before registering, so a second tap
											// falls into the else branch and starts no second
											// download.
											service.setDownloadStarted(true);
											cardView.setAvailability(GTKCardView.Availability.LOADING);
											cardView.setLoadingProgress(0);

											final String serviceName = service.getName();

											// The action name holds the service name, so each
											// receiver hears only its own service's download.
											final IntentFilter filter = new IntentFilter("DOWNLOAD_INFO_" + serviceName);
											final BroadcastReceiver receiver = new BroadcastReceiver() {

												@Override
												public void onReceive(final Context context, final Intent intent) {
													try {
														// Only package downloads are handled; a broadcast
														// without dlType throws here and ends in the catch
														// below.
														if (intent.getStringExtra("dlType").equals(
																DownloadType.ConnectServicePackage.toString())) {
															final String infoType = intent.getStringExtra("infoType");

															// Unknown infoType values fall through the switch
															// and are ignored; a missing one throws and is
															// caught.
															switch (infoType) {
																case "progress":
																	// A missing extra gives -1, which passes the cap and
																	// is shown as -1; fractions are truncated, so 42.7
																	// shows as 42.
																	final float progress = intent.getFloatExtra(
																			"dlProgress", -1);

																	if (cardView.getUniqueId().equals(
																			service.getName())) {
																		// Progress is capped at 99 so the card reads
																		// complete only on connectReady.
																		cardView.setLoadingProgress((int) (progress > 99 ? 99 : progress));
																	}
																	break;
																case "connectReady":
																	if (cardView.getUniqueId().equals(
																			service.getName())) {
																		cardView.setAvailability(GTKCardView.Availability.AVAILABLE);
																	}
																	// refresh re-sorts and rebinds every item, so the
																	// receiver unregisters itself on both ready and fail
																	// to avoid hearing further broadcasts.
																	refresh(ConnectServiceCardAdapter.this);
																	// Unregistering runs after refresh; any failure,
																	// such as a receiver already removed by
																	// unregisterAll, is only logged.
																	try {
																		context.unregisterReceiver(this);
																		synchronized (receivers) {
																			receivers.remove(this);
																		}
																	} catch (final Exception e) {
																		Log.d("Exception", e.getLocalizedMessage());
																	}
																	tMng.trackEvent(EventCategory.Success, UserAction.DownloadConnectService, ScreenType.Connect,
																			ContentSource.ConnectService, "'" + "\"packageid\":\"" + packageid
																			+ "\",\"servicename\":\"" + service.getName()
																			+ "\",\"servicetitle\":\"" + service.getTitle() + "\"" + "'");
																	break;
																case "connectFail":
																	if (cardView.getUniqueId().equals(
																			service.getName())) {
																		cardView.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
																	}
																	refresh(ConnectServiceCardAdapter.this);
																	try {
																		context.unregisterReceiver(this);
																		synchronized (receivers) {
																			receivers.remove(this);
																		}
																	} catch (final Exception e) {
																		Log.d("Exception", e.getLocalizedMessage());
																	}

																	tMng.trackEvent(EventCategory.Error, UserAction.DownloadConnectService, ScreenType.Connect,
																			ContentSource.ConnectService, "'" + "\"packageid\":\"" + packageid
																			+ "\",\"servicename\":\"" + service.getName()
																			+ "\",\"servicetitle\":\"" + service.getTitle() + "\"" + "'");
																	break;

															}
														}
													} catch (final Throwable e) {
														e.printStackTrace();
													}

												}
											};

											// Every receiver goes into receivers so unregisterAll
											// can remove it when the adapter is discarded.
											context.registerReceiver(receiver, filter);

											synchronized (receivers) {
												receivers.add(receiver);
											}

											// Started only after the receiver is registered, so
											// the first progress broadcasts for this service
											// cannot be missed.
											service.downloadServicePackage();

										} else {
											// A started download that has completed is marked
											// finished here, on the next tap, and the list is then
											// re-sorted and rebound.
											if (service.isDownloadCompleted()) {
												if (cardView.getUniqueId().equals(service.getName())) {
													cardView.setAvailability(GTKCardView.Availability.AVAILABLE);
												}
												service.setDownloadFinished();
												refresh(ConnectServiceCardAdapter.this);
											} else {
												// interaction to loading cards
												// has been disabled
											}
										}

									} else {
										// A service without a package has nothing to download, so
										// one tap marks it finished and it becomes available at
										// once.
										if (cardView.getUniqueId().equals(service.getName())) {
											cardView.setAvailability(GTKCardView.Availability.AVAILABLE);
										}
										service.setDownloadFinished();
										refresh(ConnectServiceCardAdapter.this);
									}
								} else {
									try {
										// Any failure building or showing the dialog is only
										// logged.
										final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
												context);
										builder.setMessage(R.string.no_internet_body).setTitle(
												R.string.no_internet_title);
										builder.create().show();

									} catch (final Throwable e) {
										e.printStackTrace();
									}
								}
							}
						} catch (final Throwable e) {
							e.printStackTrace();
						}
					}
				});

				holder.card.setOnLongClickListener(new View.OnLongClickListener() {
					// Defines the one method for the interface, which is
					// called when the View is long-clicked
					@Override
					public boolean onLongClick(final View v) {

						/*
						 * Create a new ClipData.Item from the service name
						 */
						try {
							// Uses the holder's current position, while the clip data below uses
							// the bind-time position.
							if (services.get(holder.getAdapterPosition()).isDownloadFinished()) {
								// The clip carries the service name as text/plain; startDrag's
								// result becomes the long-click result, so a started drag consumes
								// the press.
								final ClipData.Item item = new ClipData.Item(services.get(position).getName());

								final String[] mimeTypes = {"text/plain"};

								// Instantiates the drag shadow builder.
								final View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

								// Creates a data container for the information
								// to
								// represent.
								final ClipData dragData = new ClipData("ClipDataLabel", mimeTypes, item);

								// Starts the drag

								return v.startDrag(dragData, // the data to be dragged
										shadowBuilder, // the drag shadow builder
										v, // the dragged view as local state
										0 // flags (not currently used, set to 0)
								);
							}

						} catch (final Throwable e) {
							e.printStackTrace();
						}

						// Returning false leaves the long press unconsumed for services whose
						// download has not finished.
						return false;
					}
				});

				// A new network receiver is registered on every bind and replaces the one this
				// holder registered before.
				final IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

				final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, final Intent intent) {

						try {

							// position is captured at bind time, so after re-sorting or recycling
							// this may refer to a different service than the card now shows.
							if (!services.get(position).isDownloadFinished()) {

								if (!((GTKApp) App.appContext).isNetworkConnected()) {
									holder.card
											.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
									// Offline and not yet downloaded: the caption shows the
									// offline text instead of the title.
									holder.card.setCaption(context.getResources().getString(R.string.offline));
								} else {

									// Being online only restores the title; the card stays
									// NOT_AVAILABLE until the download finishes.
									holder.card
											.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
									holder.card.setCaption(services
											.get(position).getTitle());
								}

							} else {

								holder.card
										.setAvailability(GTKCardView.Availability.AVAILABLE);
								holder.card.setCaption(services.get(position)
										.getTitle());

							}

						} catch (final Throwable e) {
							e.printStackTrace();
						}

					}
				};

				try {
					// The old receiver is dropped and the field cleared before registering, so if
					// registerReceiver throws, the holder does not point at a receiver that was
					// already unregistered.
					unregisterHolderReceiver(holder.networkReceiver);
					holder.networkReceiver = null;
					context.registerReceiver(networkReceiver, filter);
					holder.networkReceiver = networkReceiver;
					synchronized (receivers) {
						receivers.add(networkReceiver);
					}
				} catch (final Throwable e) {
					e.printStackTrace();
				}

			}

			// Any matching delete broadcast re-sorts and rebinds the whole list.
			final IntentFilter removeFilter = new IntentFilter();
			removeFilter.addAction("gtk.CONNECT_SERVICE_PACKAGE_DELETED");
			final BroadcastReceiver removeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(final Context context, final Intent intent) {

					try {
						// Only a deletion of the service at the bind-time position triggers
						// refresh; broadcasts without the name extra are ignored.
						if (intent.hasExtra("gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA")) {
							if (intent.getStringExtra(
									"gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA").equals(
									services.get(position).getName())) {
								refresh(ConnectServiceCardAdapter.this);
							}
						}
					} catch (final Throwable e) {
						e.printStackTrace();
					}

				}
			};

			try {
				unregisterHolderReceiver(holder.removeReceiver);
				holder.removeReceiver = null;
				context.registerReceiver(removeReceiver, removeFilter);
				holder.removeReceiver = removeReceiver;
				synchronized (receivers) {
					receivers.add(removeReceiver);
				}
			} catch (final Throwable e) {
				e.printStackTrace();
			}

			// The action has no per-service part, so every holder's cover receiver hears every
			// cover broadcast and each one searches the list.
			final IntentFilter coverLoadedFilter = new IntentFilter();
			coverLoadedFilter
					.addAction("gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX_");

			final BroadcastReceiver coverLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {

					// Broadcasts without a serviceName extra are ignored.
					if (intent.hasExtra("serviceName")) {
						final String serviceName = intent.getStringExtra("serviceName");

						// For services A, B, C and serviceName B, cnt is 1 when the match is
						// found, so row 1 is rebound; no match notifies nothing.
						int cnt = 0;
						// Finds the index of the named service and passes it to notifyItemChanged; only the first
						// match is used.
						for (final ConnectService curService : services) {
							if (curService.getName().equals(serviceName)) {
								notifyItemChanged(cnt);
								break;
							}
							cnt++;
						}

					}
				}
			};

			try {
				unregisterHolderReceiver(holder.coverReceiver);
				holder.coverReceiver = null;
				context.registerReceiver(coverLoadedReceiver, coverLoadedFilter);
				holder.coverReceiver = coverLoadedReceiver;
				synchronized (receivers) {
					receivers.add(coverLoadedReceiver);
				}
			} catch (final Throwable e) {
				e.printStackTrace();
			}

		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is not cleared after this, so a second call tries to unregister the same receivers
	 * again; each failure is only logged.
	 */
	public void unregisterAll() {
		// Iterating inside the lock keeps registration and removal elsewhere from changing the
		// list mid-loop.
		synchronized (receivers) {
			if (receivers.size() > 0) {
				for (final BroadcastReceiver receiver : receivers) {
					try {
						context.unregisterReceiver(receiver);
					} catch (final Exception e) {
						Log.d("Exception", e.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * Removes the receiver from tracking before unregistering, so it leaves receivers even if
	 * unregistering fails; a null receiver, as on a holder's first bind, is skipped.
	 */
	private void unregisterHolderReceiver(final BroadcastReceiver old) {
		if (old == null) {
			return;
		}
		synchronized (receivers) {
			receivers.remove(old);
		}
		try {
			context.unregisterReceiver(old);
		} catch (final Exception e) {
			Log.d("Exception", e.getLocalizedMessage());
		}
	}

	@Override
	public Filter getFilter() {
		// Always the same ServiceFilter instance made in the constructor.
		return serviceFilter;
	}

	/**
	 * Replaces services with a newly sorted list, then signals over the full range from 0 to the
	 * item count.
	 */
	public static void refresh(final ConnectServiceCardAdapter mAdapter) {
		// The sorted list is built from a new array, so the old list object keeps its order; with
		// 5 items notifyItemRangeChanged(0, 5) rebinds every row, and each bind replaces that
		// holder's receivers.
		mAdapter.services = ServiceSorter.sortByPriority(mAdapter.services
				.toArray(new ConnectService[mAdapter.services.size()]));
		final int itemCount = mAdapter.getItemCount();
		mAdapter.notifyItemRangeChanged(0, itemCount);
	}

}
