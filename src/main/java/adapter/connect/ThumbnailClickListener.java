package adapter.connect;

import android.view.View;

public class ThumbnailClickListener implements View.OnClickListener
{
    public final ItemController controller;
    public final int position;
    public final ItemController.ItemAction action;

    public ThumbnailClickListener(ItemController controller, int position, ItemController.ItemAction action)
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
            controller.actionListener.onAction(position, action);
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
