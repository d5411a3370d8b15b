/*
 * Handles a tap on a service row. A downloaded service opens ConnectServicesPhoneActivity for it,
 * while a service that isn't downloaded starts its package download when the app reports a network
 * connection, or shows a no-internet dialog otherwise. Starting a download registers a
 * BroadcastReceiver for an action specific to the service and keeps it in the adapter's receivers
 * list. When a ready or fail broadcast arrives, the receiver calls the adapter's static callbacks
 * with the captured holder, unregisters itself and tracks the outcome.
 */
package adapter.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import app.core.App;
import app.carmodel.download.DownloadHelper.DownloadType;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ConnectServiceHolder;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ConnectServicesPhoneActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;

public class ConnectServiceClickListener implements View.OnClickListener {

    public final ConnectService service;
    public final ConnectServiceHolder holder;
    public final ConnectServiceAdapter adapter;

    public ConnectServiceClickListener(final ConnectServiceAdapter adapter, ConnectService service, ConnectServiceHolder holder) {
        this.adapter = adapter;
        this.service = service;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            if (service.isDownloadFinished()) {
                Intent intent = new Intent(adapter.context, ConnectServicesPhoneActivity.class);
                intent.putExtra("name", service.getName());
                intent.putExtra("serviceSelected", true);
                adapter.context.startActivity(intent);

                String packageId = ((GTKApp)App.appContext).getSelectedCar().contentId;
                // Tracked as a Select click with the same label format as the swipe deletion.
                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Connect, ContentSource.ConnectService, "'\"packageid\":\"" + packageId + "\",\"servicename\":\""+service.getName()+"\",\"servicetitle\":\""+service.getTitle()+"\"'");
            } else {
                if (((GTKApp) App.appContext).isNetworkConnected()) {
                    // Both icons are hidden and the spinner is shown before any further check, so
                    // a repeated tap on a row whose download is already running keeps showing
                    // progress.
                    holder.addIcon.setVisibility(View.GONE);
                    holder.arrowIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    // The started flag is set before the receiver and the download are set up, so
                    // a second tap during the download skips this branch and registers no second
                    // receiver.
                    if (service.hasPackage() && !service.isDownloadStarted()) {
                        service.setDownloadStarted(true);

                        IntentFilter intentFilter = new IntentFilter();
                        // The action name carries the service name, so each receiver only gets the
                        // broadcasts of its own service.
                        intentFilter.addAction("DOWNLOAD_INFO_" + service.getName());
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                try {
                                    // Broadcasts for other download types are ignored; a missing
                                    // dlType or infoType extra throws, and the surrounding catch
                                    // drops that broadcast.
                                    String type = intent.getStringExtra("dlType");
                                    if (type.equals(DownloadType.ConnectServicePackage.toString())) {
                                        switch (intent.getStringExtra("infoType")) {
                                            case "progress": {
                                                // progress updates are ignored
                                                break;
                                            }
                                            case "connectReady": {
                                                // Unregistering sits in its own try, so a failure
                                                // there is only logged and the tracking below still
                                                // runs.
                                                ConnectServiceAdapter.onDownloadFinished(adapter, service, holder);

                                                try {
                                                    context.unregisterReceiver(this);
                                                    // Removing it from the adapter's list keeps the
                                                    // screen's teardown from unregistering it a second
                                                    // time.
                                                    adapter.receivers.remove(this);
                                                } catch (Exception e) {
                                                    Log.d("Exception", e.getLocalizedMessage());
                                                }
                                                String packageId = ((GTKApp) App.appContext).getSelectedCar().contentId;
                                                TrackingManager.getInstance().trackEvent(EventCategory.Success, UserAction.DownloadConnectService, ScreenType.Connect, ContentSource.ConnectService, "'\"packageid\":\"" + packageId + "\",\"servicename\":\""+service.getName()+"\",\"servicetitle\":\""+service.getTitle()+"\"'");
                                                break;
                                            }
                                            case "connectFail": {
                                                // A failure resets the service's download state
                                                // through the adapter, returning the row to the add
                                                // icon.
                                                ConnectServiceAdapter.onServiceReset(adapter, service, holder);

                                                try {
                                                    context.unregisterReceiver(this);
                                                    adapter.receivers.remove(this);
                                                } catch (Exception e) {
                                                    Log.d("Exception", e.getLocalizedMessage());
                                                }
                                                String packageId = ((GTKApp) App.appContext).getSelectedCar().contentId;
                                                TrackingManager.getInstance().trackEvent(EventCategory.Error, UserAction.DownloadConnectService, ScreenType.Connect, ContentSource.ConnectService, "'\"packageid\":\"" + packageId + "\",\"servicename\":\""+service.getName()+"\",\"servicetitle\":\""+service.getTitle()+"\"'");
                                                break;
                                            }
                                        }
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }
                        };

                        adapter.context.registerReceiver(receiver, intentFilter);
                        adapter.receivers.add(receiver);

                        // The download is started only after the receiver is registered, so result
                        // broadcasts sent from then on reach it.
                        service.downloadServicePackage();
                    } else if (service.isDownloadCompleted()) {
                        // When isDownloadCompleted reports true although isDownloadFinished
                        // doesn't, the row is finished directly, without a receiver or a new
                        // download.
                        ConnectServiceAdapter.onDownloadFinished(adapter, service, holder);
                    }
                } else {
                    try {
                        // The dialog has only a title and a message, with no buttons.
                        AlertDialog.Builder noInternetBuilder = new AlertDialog.Builder(adapter.context);
                        noInternetBuilder.setMessage(R.string.no_internet_body)
                                .setTitle(R.string.no_internet_title);
                        noInternetBuilder.create().show();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
