package app.bookmark.overview;

import app.bookmarks.listener.BookmarkCallback;
import app.bookmarks.listener.BookmarksCallback;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import java.util.List;

/**
 * holds the bookmark listeners and the selection flag
 */
public abstract class BookmarkRegistry {
	/**
	 * All state lives in static fields, so every caller shares one listener of each kind and one
	 * selection flag.
	 */
	public static final class Accessor {
		public final boolean isSelectionEnabled() {
			return selectionEnabled;
		}

		public final void enableSelection() {
			selectionEnabled = true;
		}

		public final void disableSelection() {
			selectionEnabled = false;
		}

		public final void setBookmarkListener(BookmarkCallback bookmarkListener) {
			if (bookmarkListener == null) {
				g.n.c.h_2.a("listener");
				throw null;
			}
			// Setting a listener replaces the one before; only one is held at a time.
			BookmarkRegistry.bookmarkListener = bookmarkListener;
		}

		public final void setBookmarksListListener(BookmarksCallback bookmarksListListener) {
			if (bookmarksListListener == null) {
				g.n.c.h_2.a("listener");
				throw null;
			}
			BookmarkRegistry.bookmarksListListener = bookmarksListListener;
		}

		public final void dispatchBookmarks(List<Bookmark> list) {
			if (list == null) {
				g.n.c.h_2.a("bookmarks");
				throw null;
			}
			// With no list listener registered, the call does nothing after the null check.
			BookmarksCallback listener = bookmarksListListener;
			if (listener != null) {
				listener.handleBookmarks(list);
			}
		}

		public final void dispatchBookmark(Bookmark bookmark) {
			if (bookmark == null) {
				g.n.c.h_2.a("bookmark");
				throw null;
			}
			// With no single listener registered the bookmark is dropped without notice.
			BookmarkCallback listener = bookmarkListener;
			if (listener != null) {
				listener.handleBookmark(bookmark);
			}
		}

		public Accessor(g.n.c.f_2 marker) {
		}
	}

	public static boolean selectionEnabled;
	public static BookmarkCallback bookmarkListener;
	public static BookmarksCallback bookmarksListListener;
	public static final Accessor accessor;

	static {
		accessor = new Accessor(null);
	}
}
