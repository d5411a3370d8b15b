/*
 * Response body matching the request container, with an id and a url added. All four fields are
 * public and set through the constructor, and @Keep keeps their names intact under code shrinking.
 */
package de.garvatia.gtk.bean;

import androidx.annotation.Keep;

@Keep
public class SharedBookmarkResponseContainer {

    public String id;
    public String appLang;
    public String url;
    public BookmarksCollection[] bookmarksCollection;

    public SharedBookmarkResponseContainer(String id, String appLang, String url, BookmarksCollection[] bookmarksCollection) {
        this.id = id;
        this.appLang = appLang;
        this.url = url;
        this.bookmarksCollection = bookmarksCollection;
    }

    public String getAppLang() {
        return appLang;
    }

    public BookmarksCollection[] getBookmarksCollection() {
        return bookmarksCollection;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
