/*
 * Process-wide static state for the bookmark overview, reached through the single Accessor
 * instance: one click callback, one share callback and a sharing flag. Setting a listener replaces
 * the previous one, and a null listener throws. dispatchBookmark and share quietly do nothing
 * until the matching listener is set, so listeners must be registered before taps or shares should
 * reach them.
 */
package app.bookmark.overview;

import app.bookmarks.listener.BookmarkCallback;
import app.bookmarks.listener.BookmarksCallback;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * holds the bookmark listeners and the selection flag
 */
public abstract class BookmarkRegistry {
	public static final class Accessor {
		/**
		 * Only reports the flag; enableSharing and disableSharing are the only Accessor methods
		 * that change it.
		 */
		public final boolean canShare() {
			return selectionEnabled;
		}

		public final void enableSharing() {
			selectionEnabled = true;
		}

		public final void disableSharing() {
			selectionEnabled = false;
		}

		public final void setOnBookmarkClickListener(BookmarkCallback bookmarkListener) {
			if (bookmarkListener == null) {
				// checkNotNullParameter throws for the null argument, so the throw null after it
				// is never reached.
				Intrinsics.checkNotNullParameter(bookmarkListener, "listener");
				throw null;
			}
			BookmarkRegistry.bookmarkListener = bookmarkListener;
		}

		public final void setShareListener(BookmarksCallback bookmarksListListener) {
			if (bookmarksListListener == null) {
				Intrinsics.checkNotNullParameter(bookmarksListListener, "listener");
				throw null;
			}
			BookmarkRegistry.bookmarksListListener = bookmarksListListener;
		}

		public final void share(List<Bookmark> list) {
			if (list == null) {
				Intrinsics.checkNotNullParameter(list, "bookmarks");
				throw null;
			}
			BookmarksCallback listener = bookmarksListListener;
			if (listener != null) {
				// The list is handed on exactly as received.
				listener.onShareBookmark(list);
			}
		}

		public final void dispatchBookmark(Bookmark bookmark) {
			if (bookmark == null) {
				Intrinsics.checkNotNullParameter(bookmark, "bookmark");
				throw null;
			}
			BookmarkCallback listener = bookmarkListener;
			if (listener != null) {
				listener.handleBookmark(bookmark);
			}
		}

		/**
		 * The marker is ignored; Accessor holds no state of its own, everything lives in the
		 * static fields.
		 */
		public Accessor(DefaultConstructorMarker marker) {
		}
	}

	public static boolean selectionEnabled;
	public static BookmarkCallback bookmarkListener;
	public static BookmarksCallback bookmarksListListener;
	public static final Accessor accessor;

	static {
		// Created once when the class is loaded.
		accessor = new Accessor(null);
	}
}
