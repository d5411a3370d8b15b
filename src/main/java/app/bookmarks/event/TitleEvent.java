package app.bookmarks.event;

import g.n.c.h_2;

public final class TitleEvent extends BookmarkEvent {
    public final String title;

    /**
     * Rejects a null title before the field is set.
     */
    public TitleEvent(String title) {
        if (title == null) {
            h_2.a("title");
            throw null;
        }
        this.title = title;
    }
}
