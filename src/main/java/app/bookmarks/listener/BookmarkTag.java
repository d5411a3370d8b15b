/*
 * Empty marker interface: it declares no methods, so implementing it adds only the type.
 */
package app.bookmarks.listener;

public interface BookmarkTag {

}
