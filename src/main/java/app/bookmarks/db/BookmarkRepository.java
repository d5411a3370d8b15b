/*
 * Performs bookmark inserts, updates and deletes off the main thread. Each public method starts a
 * new AsyncTask, whose doInBackground runs the matching BookmarkDaoImpl adapter inside one
 * database transaction. The constructor opens the Room database named by the database_name string
 * resource and takes its DAO. Every task casts that DAO to BookmarkDaoImpl to reach the adapters.
 * Before inserting, InsertTask gives each new bookmark an order index that continues the count
 * already stored for its package.
 */
package app.bookmarks.db;

import android.app.Application;
import android.os.AsyncTask;

import app.bookmark.overview.Strings;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.extensible.bookmarks.data.database.BookmarkDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The BookmarkRepository runs the writes to the bookmark database in background tasks.
 */
public final class BookmarkRepository {
    public final BookmarkDatabase database;
    public final BookmarkDao dao;

    /**
     * A null application makes the Kotlin check throw a NullPointerException, so the throw after
     * it is never reached.
     */
    public BookmarkRepository(Application application) {
        if (application == null) {
            Intrinsics.checkNotNullParameter(application, "application");
            throw null;
        }
        RoomDatabase t = Room.databaseBuilder(
                application.getApplicationContext(), BookmarkDatabase.class,
                application.getApplicationContext().getString(Strings.database_name)
        ).build();
        Intrinsics.checkExpressionValueIsNotNull(t, "Room.databaseBuilder(app…g.database_name)).build()");
        // The cast holds because the builder was given BookmarkDatabase.class.
        this.database = (BookmarkDatabase) t;
        this.dao = database.bookmarkDao();
    }

    public final void insert(Bookmark... bookmark) {
        if (bookmark == null) {
            Intrinsics.checkNotNullParameter(bookmark, "bookmark");
            throw null;
        }
        // The arguments are copied into a new array for the task, which runs on a background
        // thread after this method has returned.
        new InsertTask(dao).execute(Arrays.copyOf(bookmark, bookmark.length));
    }

    public final void update(Bookmark... bookmark) {
        if (bookmark == null) {
            Intrinsics.checkNotNullParameter(bookmark, "bookmark");
            throw null;
        }
        new UpdateTask(dao).execute(Arrays.copyOf(bookmark, bookmark.length));
    }

    /**
     * Takes a single bookmark, which DeleteTask reads as the first element of its arguments.
     */
    public final void delete(Bookmark bookmark) {
        if (bookmark == null) {
            Intrinsics.checkNotNullParameter(bookmark, "bookmark");
            throw null;
        }
        new DeleteTask(dao).execute(bookmark);
    }

    public static final class InsertTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public InsertTask(BookmarkDao dao) {
            if (dao == null) {
                Intrinsics.checkNotNullParameter(dao, "dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                Intrinsics.checkNotNullParameter(bookmarks, "params");
                throw null;
            }

            // the order index continues after the bookmarks already stored for the package
            Map<String, Integer> map = new HashMap<>();
            for (Bookmark bookmark : bookmarks) {
                map.put(
                        bookmark.getPackageId(),
                        (map.get(bookmark.getPackageId()) == null) ? ((BookmarkDaoImpl) dao).countByPackageId(bookmark.getPackageId()) :
                    map.get(bookmark.getPackageId()).intValue() + 1
                );
                // The index is stored on the bookmark object itself, so the caller's instances
                // carry it after the task runs.
                bookmark.setOrderIndex(map.get(bookmark.getPackageId()));
            }
            Bookmark[] entities = Arrays.copyOf(bookmarks, bookmarks.length);
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            // Throws if reached on the main thread; doInBackground runs on a worker thread.
            daoImpl.database.assertNotMainThread();
            daoImpl.database.beginTransaction();
            try {
                // Binds and inserts each row; the statement is handed back whether or not a row fails.
                daoImpl.insertionAdapter.insert(entities);
                // Marking success before endTransaction commits the inserts. If an insert throws,
                // this step is skipped and endTransaction rolls back every row of the batch.
                daoImpl.database.setTransactionSuccessful();
                return null;
            } finally {
                daoImpl.database.endTransaction();
            }
        }
    }

    public static final class UpdateTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public UpdateTask(BookmarkDao dao) {
            if (dao == null) {
                Intrinsics.checkNotNullParameter(dao, "dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                Intrinsics.checkNotNullParameter(bookmarks, "params");
                throw null;
            }
            Bookmark[] entities = Arrays.copyOf(bookmarks, bookmarks.length);
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            daoImpl.database.assertNotMainThread();
            daoImpl.database.beginTransaction();
            try {
                // Runs the update statement once per bookmark; any failure leaves the transaction
                // unmarked, so endTransaction undoes every update of the batch.
                daoImpl.updateAdapter.handleMultiple(entities);
                daoImpl.database.setTransactionSuccessful();
                return null;
            } finally {
                daoImpl.database.endTransaction();
            }
        }
    }

    public static final class DeleteTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public DeleteTask(BookmarkDao dao) {
            if (dao == null) {
                Intrinsics.checkNotNullParameter(dao, "dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                Intrinsics.checkNotNullParameter(bookmarks, "params");
                throw null;
            }
            // Only the first argument is deleted, and an empty array would throw
            // ArrayIndexOutOfBoundsException.
            Bookmark bookmark = bookmarks[0];
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            daoImpl.database.assertNotMainThread();
            daoImpl.database.beginTransaction();
            try {
                // Binds and runs the delete, then hands the shared statement back to the adapter.
                daoImpl.deletionAdapter.handle(bookmark);
                daoImpl.database.setTransactionSuccessful();
                return null;
            } finally {
                daoImpl.database.endTransaction();
            }
        }
    }
}
