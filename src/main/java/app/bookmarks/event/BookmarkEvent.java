package app.bookmarks.event;

/**
 * Base type of the bookmark events.
 */
public class BookmarkEvent {
}
