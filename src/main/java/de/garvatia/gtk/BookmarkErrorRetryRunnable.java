/*
 * Shows the bookmark error dialog on the UI thread after handling a bookmark response threw an
 * exception.
 */
package de.garvatia.gtk;

public class BookmarkErrorRetryRunnable implements Runnable
{
    public final BookmarkCallback callback;

    public BookmarkErrorRetryRunnable(BookmarkCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        LaunchActivity.showBookmarkError(callback.activity, callback.intent);
    }
}
