package app.bookmarks.listener;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import java.util.List;

/**
 * Callback receiving a list of bookmarks.
 */
public interface BookmarksCallback {
    /**
     * Called with the whole list at once rather than once per bookmark.
     */
    void onShareBookmark(List<Bookmark> bookmarks);
}
