/*
 * Predicate over bookmark entries, shared through INSTANCE, that yields true only for bookmark
 * items whose bookmark reports isSetByUser; titles and any other entry types yield false. A null
 * entry throws instead of yielding false.
 */
package app.bookmark.overview;

import app.bookmarks.event.BookmarkEvent;
import app.bookmarks.event.BookmarkItemEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * filter that only matches bookmark items set by the user
 */
public final class SetBookmarkFilter extends Lambda implements Function1 {
	@Override
	public final Object invoke(Object item) {
		BookmarkEvent bookmarkEvent = (BookmarkEvent) item;
		if (bookmarkEvent == null) {
			Intrinsics.checkNotNullParameter(bookmarkEvent, "it");
			throw null;
		}
		// The result is boxed because Function1.invoke returns Object.
		return Boolean.valueOf((bookmarkEvent instanceof BookmarkItemEvent) && ((BookmarkItemEvent) bookmarkEvent).bookmark.isSetByUser());
	}

	static {
		INSTANCE = new SetBookmarkFilter();
	}

	public SetBookmarkFilter() {
		super(1);
	}

	public static final SetBookmarkFilter INSTANCE;
}
