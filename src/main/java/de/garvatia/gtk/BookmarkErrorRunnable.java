/*
 * Shows the bookmark error dialog on the UI thread when a bookmark response has no body or a
 * non-200 status.
 */
package de.garvatia.gtk;

public class BookmarkErrorRunnable implements Runnable
{
    public final BookmarkCallback callback;

    public BookmarkErrorRunnable(BookmarkCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        LaunchActivity.showBookmarkError(callback.activity, callback.intent);
    }
}
