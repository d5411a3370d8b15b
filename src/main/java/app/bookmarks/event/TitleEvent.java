/*
 * Event carrying a non-null title; a null title makes the constructor throw before any field is
 * set.
 */
package app.bookmarks.event;

import kotlin.jvm.internal.Intrinsics;

public final class TitleEvent extends BookmarkEvent {
    public final String title;

    public TitleEvent(String title) {
        if (title == null) {
            Intrinsics.checkNotNullParameter(title, "title");
            throw null;
        }
        this.title = title;
    }
}
