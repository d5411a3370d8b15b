package app.bookmarks.db;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import g.n.c.h_2;

/**
 * Maps an array of bookmarks to whether it is not empty.
 */
public final class NonEmptyPredicate<I, O> implements e.c.a.c.a {
    /**
     * Holds no state, so one shared instance can serve every caller.
     */
    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate<>();

    @Override
    public Object a(Object o) {
        Bookmark[] bookmarks = (Bookmark[]) o;
        h_2.a(bookmarks, "it");
        return !(bookmarks.length == 0);
    }
}
