/*
 * Pairs one language code with the bookmarks for it; @Keep stops code shrinking from renaming or
 * removing the fields, so they keep the names written here.
 */
package de.garvatia.gtk.bean;

import androidx.annotation.Keep;

import de.garvatia.extensible.bookmarks.data.Bookmark;

@Keep
public class BookmarksCollection {

    public String lang;
    public Bookmark[] bookmarks;

    public BookmarksCollection(String lang, Bookmark[] bookmarks) {
        this.lang = lang;
        this.bookmarks = bookmarks;
    }

    public Bookmark[] getBookmarks() {
        return bookmarks;
    }

    public String getLang() {
        return lang;
    }
}
