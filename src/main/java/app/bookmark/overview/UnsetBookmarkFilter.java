/*
 * Predicate over bookmark entries, shared through INSTANCE: it yields true for bookmark items not
 * set by the user and for every TitleEvent. Titles therefore pass this filter but not
 * SetBookmarkFilter, while other entry types pass neither. A null entry throws.
 */
package app.bookmark.overview;

import app.bookmarks.event.BookmarkEvent;
import app.bookmarks.event.BookmarkItemEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.bookmarks.event.TitleEvent;

/**
 * filter that matches bookmark items not set by the user and title entries
 */
public final class UnsetBookmarkFilter extends Lambda implements Function1 {
	@Override
	public final Object invoke(Object item) {
		BookmarkEvent bookmarkEvent = (BookmarkEvent) item;
		boolean matches = false;
		if (bookmarkEvent == null) {
			Intrinsics.checkNotNullParameter(bookmarkEvent, "it");
			throw null;
		}
		// Example: a title gives true, an item set by the user gives false, and an item not set by
		// the user gives true.
		if ((bookmarkEvent instanceof BookmarkItemEvent && !((BookmarkItemEvent) bookmarkEvent).bookmark.isSetByUser()) || bookmarkEvent instanceof TitleEvent) {
			matches = true;
		}
		return Boolean.valueOf(matches);
	}

	static {
		INSTANCE = new UnsetBookmarkFilter();
	}

	public UnsetBookmarkFilter() {
		super(1);
	}

	public static final UnsetBookmarkFilter INSTANCE;
}
