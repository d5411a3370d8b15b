/*
 * Click listener that forwards a tap to the controller's actionListener as onItemReleased, passing
 * the position and holder fixed at construction; any exception is printed instead of being thrown
 * on.
 */
package adapter.connect;

import android.view.View;

public class ThumbnailClickListener implements View.OnClickListener
{
    public final CarCardListAdapter controller;
    public final int position;
    public final CarCardListAdapter.CarCardHolder action;

    public ThumbnailClickListener(CarCardListAdapter controller, int position, CarCardListAdapter.CarCardHolder action)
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
            controller.actionListener.onItemReleased(position, action);
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
