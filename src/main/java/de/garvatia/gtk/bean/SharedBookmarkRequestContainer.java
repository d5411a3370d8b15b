/*
 * Request body that groups the app language with one bookmarks collection per language. The
 * constructor also fills the token field with a fixed string, so callers pass only the language
 * and the collections.
 */
package de.garvatia.gtk.bean;

import androidx.annotation.Keep;

@Keep
public class SharedBookmarkRequestContainer {

    public String appLang;
    public BookmarksCollection[] bookmarksCollection;
    public String token;

    public SharedBookmarkRequestContainer(String appLang, BookmarksCollection[] bookmarksCollection) {
        this.appLang = appLang;
        this.bookmarksCollection = bookmarksCollection;
        token = "YOUR_API_TOKEN";
    }

    public String getAppLang() {
        return appLang;
    }

    public BookmarksCollection[] getBookmarksCollection() {
        return bookmarksCollection;
    }

}
