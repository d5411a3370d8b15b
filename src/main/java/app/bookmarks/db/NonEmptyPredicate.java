package app.bookmarks.db;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import androidx.arch.core.util.Function;

import kotlin.jvm.internal.Intrinsics;

/**
 * Maps an array of bookmarks to whether it is not empty.
 */
public final class NonEmptyPredicate<I, O> implements Function {
    /**
     * Holds no state, so one shared instance can serve every caller.
     */
    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate<>();

    @Override
    public Object apply(Object o) {
        Bookmark[] bookmarks = (Bookmark[]) o;
        Intrinsics.checkExpressionValueIsNotNull(bookmarks, "it");
        return !(bookmarks.length == 0);
    }
}
