/*
 * On click, tracks an FAQ selection tagged with the selected car's content id, then opens
 * ConnectFAQPhoneActivity from the phone activity reached through the loader.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.view.View;

import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

public class FaqClickListener implements View.OnClickListener
{
    /**
     * The only route to the activity and its currentPackage.
     */
    public final ServiceListLoader loader;

    public FaqClickListener(ServiceListLoader loader)
    {
        this.loader = loader;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.Connect, ContentSource.FAQ, "'\"packageid\":\"" + loader.activity.currentPackage.contentId + "\"'");

            Intent intent = new Intent(loader.activity, ConnectFAQPhoneActivity.class);
            loader.activity.startActivity(intent);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
