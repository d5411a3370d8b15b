/*
 * Adapter listener that carries the loader, through which filter results reach the phone
 * activity's views.
 */
package de.garvatia.gtk;

import adapter.connect.ConnectServiceAdapter;

public class ServiceListListener implements ConnectServiceAdapter.Listener
{
    public final ServiceListLoader loader;

    public ServiceListListener(ServiceListLoader loader)
    {
        this.loader = loader;
    }
}
