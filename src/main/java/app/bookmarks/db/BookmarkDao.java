package app.bookmarks.db;

/**
 * Data access for the bookmark table.
 */
public interface BookmarkDao {
}
