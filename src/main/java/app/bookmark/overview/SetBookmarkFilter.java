package app.bookmark.overview;

import app.bookmarks.event.BookmarkEvent;
import app.bookmarks.event.BookmarkItemEvent;

/**
 * filter that only matches bookmark items set by the user
 */
public final class SetBookmarkFilter extends g.n.c.i_2 implements g.n.b.b {
	@Override
	public final Object a(Object item) {
		BookmarkEvent bookmarkEvent = (BookmarkEvent) item;
		if (bookmarkEvent == null) {
			g.n.c.h_2.a("it");
			throw null;
		}
		// Title entries never match here, unlike in UnsetBookmarkFilter.
		return Boolean.valueOf((bookmarkEvent instanceof BookmarkItemEvent) && ((BookmarkItemEvent) bookmarkEvent).bookmark.isSetByUser());
	}

	static {
		SetBookmarkFilter setBookmarkFilter = new SetBookmarkFilter();
        INSTANCE = setBookmarkFilter;
	}

	public SetBookmarkFilter() {
		super(1);
	}

	public static final SetBookmarkFilter INSTANCE;
}
