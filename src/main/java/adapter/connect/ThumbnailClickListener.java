package adapter.connect;

import android.view.View;

public class ThumbnailClickListener implements View.OnClickListener
{
    public final CarListAdapter2 controller;
    public final int position;
    public final CarListAdapter2.CarCardHolder action;

    public ThumbnailClickListener(CarListAdapter2 controller, int position, CarListAdapter2.CarCardHolder action)
    {
        this.controller = controller;
        this.position = position;
        this.action = action;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Errors thrown by the listener are logged and swallowed, so a click never crashes the
            // view.
            controller.actionListener.onItemReleased(position, action);
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
