/*
 * Fills the phone service list once the catalog's services are available; it runs either
 * immediately or after the background download. It deletes packages that need an update, sorts the
 * services by priority, installs a ConnectServiceAdapter with a linear layout, and attaches a
 * search watcher. If the catalog has an FAQ, it also enables the FAQ card's click.
 */
package de.garvatia.gtk;

import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.connect.ConnectServiceAdapter;
import app.search.ServiceSorter;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;

import java.util.ArrayList;

public class ServiceListLoader implements Runnable
{
    public final ConnectServicesPhoneActivity activity;

    public ServiceListLoader(ConnectServicesPhoneActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        try
        {
            ConnectService[] services = this.activity.serviceCatalog.connectServices;
            // A null or empty service array skips the list setup entirely, but the FAQ check below
            // still runs.
            if (services != null && services.length > 0)
            {
                for (ConnectService service : services)
                {
                    if (service.isDownloadStarted() || service.isDownloadFinished() || service.isDownloadCompleted())
                    {
                        // Only services whose download has begun or ended are checked for an
                        // outdated package, which is then deleted.
                        if (service.isUpdateNeeded())
                        {
                            service.deleteServicePackage(false);
                        }
                    }
                }

                ArrayList<ConnectService> sortedServices = ServiceSorter.sortByPriority(services);

                final ConnectServiceAdapter adapter = new ConnectServiceAdapter(activity, sortedServices);
                // The listener lets SearchFilterListener find the activity through this loader.
                adapter.listener = new ServiceListListener(this);

                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                activity.views.serviceList.setLayoutManager(layoutManager);
                activity.views.serviceList.setAdapter(adapter);

                // Search is wired only after the adapter exists, because SearchTextWatcher filters
                // this adapter.
                activity.views.searchField.addTextChangedListener(new SearchTextWatcher(this, adapter));
            }

            if (activity.serviceCatalog.hasFaq())
            {
                activity.views.faqButton.setAvailability( GTKCardView.Availability.AVAILABLE);
                activity.views.faqButton.setOnClickListener(new FaqClickListener(this));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
