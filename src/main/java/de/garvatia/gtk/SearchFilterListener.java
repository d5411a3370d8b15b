/*
 * Receives the end of a phone search filter pass. It replaces the adapter's list with the filter
 * results, shows either the empty hint or the service list, and then refreshes the adapter.
 */
package de.garvatia.gtk;

import android.view.View;
import android.widget.Filter;

public class SearchFilterListener implements Filter.FilterListener
{
    public final SearchTextWatcher watcher;

    public SearchFilterListener(SearchTextWatcher watcher)
    {
        this.watcher = watcher;
    }

    @Override
    public void onFilterComplete(int count)
    {
        watcher.adapter.services = watcher.adapter.filter.getResults();

        // The activity is reached through the ServiceListListener that ServiceListLoader set on
        // the adapter; without a listener only the list is updated.
        if (watcher.adapter.listener != null)
        {
            if (watcher.adapter.services.isEmpty())
            {
                ((ServiceListListener) watcher.adapter.listener).loader.activity.views.emptyHint.setVisibility( View.VISIBLE);
                ((ServiceListListener) watcher.adapter.listener).loader.activity.views.serviceList.setVisibility(View.GONE);
            }
            else
            {
                ((ServiceListListener) watcher.adapter.listener).loader.activity.views.emptyHint.setVisibility(View.GONE);
                ((ServiceListListener) watcher.adapter.listener).loader.activity.views.serviceList.setVisibility(View.VISIBLE);
            }
        }

        watcher.adapter.notifyDataSetChanged();
    }
}
