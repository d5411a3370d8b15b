package app.bookmarks.listener;

import de.garvatia.extensible.bookmarks.data.Bookmark;

/**
 * Callback receiving a single bookmark.
 */
public interface BookmarkCallback {
    /**
     * Called with one bookmark per invocation.
     */
    void handleBookmark(Bookmark bookmark);
}
