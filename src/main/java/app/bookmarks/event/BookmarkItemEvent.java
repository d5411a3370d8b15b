package app.bookmarks.event;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import kotlin.jvm.internal.Intrinsics;

/**
 * Event for a single bookmark together with its selection state.
 */
public final class BookmarkItemEvent extends BookmarkEvent {
    /**
     * Fixed for the event's lifetime. The selection state below can change.
     */
    public final Bookmark bookmark;
    public boolean selected;

    /**
     * Rejects a null bookmark before any field is set.
     */
    public BookmarkItemEvent(Bookmark bookmark) {
        if (bookmark == null) {
            Intrinsics.checkNotNullParameter(bookmark, "bookmark");
            throw null;
        }
        this.bookmark = bookmark;
    }
}
