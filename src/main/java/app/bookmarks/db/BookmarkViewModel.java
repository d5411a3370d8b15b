/*
 * Gives the UI bookmark data as LiveData and passes bookmark writes to a BookmarkRepository
 * created from the application. Reads query the repository's dao directly after casting it to
 * BookmarkDaoImpl, while delete, insert and update go through repository methods. The repository
 * is built once per view model and is shared by every call.
 */
package app.bookmarks.db;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import java.util.Arrays;
import java.util.List;

public final class BookmarkViewModel extends AndroidViewModel {

    public final BookmarkRepository repository;

    public BookmarkViewModel(Application application) {
        super(application);
        // The Application context is used rather than an Activity context, so the repository does
        // not hold on to a screen that gets destroyed while the view model survives.
        repository = new BookmarkRepository(application);
    }

    /**
     * Emits whether bookmarks with the same title, package and path exist.
     */
    public final LiveData<Boolean> isBookmarked(Bookmark bookmark) {
        // The cast throws ClassCastException whenever repository.dao is not a BookmarkDaoImpl, and
        // the same holds for the two package queries below.
        return Transformations.map(((BookmarkDaoImpl) repository.dao).getBookmarksByTitlePath(
                bookmark.getTitle(),
                bookmark.getPackageId(),
                bookmark.getPath()
        ), NonEmptyPredicate.INSTANCE);
    }

    /**
     * Returns the bookmarks of the given package.
     */
    public final LiveData<List<Bookmark>> getPackageBookmarks(String packageId) {
        return ((BookmarkDaoImpl) repository.dao).getBookmarksByPackage(packageId, false);
    }

    public final LiveData<List<Bookmark>> getPackageBookmarksFiltered(String packageId) {
        // This makes the same dao query as getPackageBookmarks, but passes true as the second
        // argument instead of false.
        return ((BookmarkDaoImpl) repository.dao).getBookmarksByPackage(packageId, true);
    }

    public final void delete(Bookmark bookmark) {
        repository.delete(bookmark);
    }

    public final void saveAll(Bookmark... bookmark) {
        // Arrays.copyOf hands the repository its own array, so later writes to the caller's
        // varargs array do not reach it. The Bookmark objects themselves are shared, not copied.
        repository.insert(Arrays.copyOf(bookmark, bookmark.length));
    }

    public final void update(Bookmark... bookmark) {
        repository.update(Arrays.copyOf(bookmark, bookmark.length));
    }

}
