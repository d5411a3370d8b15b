package app.bookmarks.db;

import android.app.Application;
import android.os.AsyncTask;

import app.bookmark.overview.Strings;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.extensible.bookmarks.data.database.BookmarkDatabase;

import e.s.i_2;
import e.u.a.f_2;

import g.n.c.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The BookmarkRepository runs the writes to the bookmark database in background tasks.
 */
public final class BookmarkRepository {
    public final BookmarkDatabase database;
    public final BookmarkDao dao;

    public BookmarkRepository(Application application) {
        if (application == null) {
            h_2.a("application");
            throw null;
        }
        // Uses the application context, and the database name comes from a string resource.
        i_2 t = d.a.a.a.a.a(
                application.getApplicationContext(), BookmarkDatabase.class,
                application.getApplicationContext().getString(Strings.database_name)
        ).a();
        h_2.a(t, "Room.databaseBuilder(app…g.database_name)).build()");
        this.database = (BookmarkDatabase) t;
        this.dao = database.bookmarkDao();
    }

    public final void insert(Bookmark... bookmark) {
        if (bookmark == null) {
            h_2.a("bookmark");
            throw null;
        }
        // The varargs array is copied, so later changes to the caller's array do not reach the
        // background task.
        new InsertTask(dao).execute(Arrays.copyOf(bookmark, bookmark.length));
    }

    public final void update(Bookmark... bookmark) {
        if (bookmark == null) {
            h_2.a("bookmark");
            throw null;
        }
        new UpdateTask(dao).execute(Arrays.copyOf(bookmark, bookmark.length));
    }

    public final void delete(Bookmark bookmark) {
        if (bookmark == null) {
            h_2.a("bookmark");
            throw null;
        }
        // Only this one bookmark is passed to the task.
        new DeleteTask(dao).execute(bookmark);
    }

    public static final class InsertTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public InsertTask(BookmarkDao dao) {
            if (dao == null) {
                h_2.a("dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                h_2.a("params");
                throw null;
            }

            // the order index continues after the bookmarks already stored for the package
            Map<String, Integer> map = new HashMap<>();
            // Declared here and reused as the loop counter for the insert loop below.
            int i = 0;
            for (Bookmark bookmark : bookmarks) {
                // The stored count is read only for the first bookmark of each package. Later ones
                // add 1 to the last index given.
                map.put(
                        bookmark.getPackageId(),
                        (map.get(bookmark.getPackageId()) == null) ? ((BookmarkDaoImpl) dao).countByPackageId(bookmark.getPackageId()) :
                    ((Integer)map.get(bookmark.getPackageId())).intValue() + 1
                );
                bookmark.setOrderIndex(map.get(bookmark.getPackageId()));
            }
            Bookmark[] entities = Arrays.copyOf(bookmarks, bookmarks.length);
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            daoImpl.database.b();
            // All rows go in one transaction. The counts above are read before it starts.
            daoImpl.database.c();
            try {
                e.s.c_2 adapter = daoImpl.insertionAdapter;
                f_2 statement = adapter.a();
                try {
                    for (; i < entities.length; i++) {
                        adapter.a(statement, entities[i]);
                        ((e.u.a.g.f_2) statement).a();
                    }
                } finally {
                    // The statement is handed back whether or not a row fails.
                    adapter.a(statement);
                }
                // Reached only after every row was written. The transaction is ended in all cases.
                daoImpl.database.m();
                return null;
            } finally {
                daoImpl.database.e();
            }
        }
    }

    public static final class UpdateTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public UpdateTask(BookmarkDao dao) {
            if (dao == null) {
                h_2.a("dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                h_2.a("params");
                throw null;
            }
            // Copies only the array, not the bookmarks in it.
            Bookmark[] entities = Arrays.copyOf(bookmarks, bookmarks.length);
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            daoImpl.database.b();
            daoImpl.database.c();
            try {
                e.s.b adapter = daoImpl.updateAdapter;
                f_2 statement = adapter.a();
                try {
                    for (int i = 0; i < entities.length; i++) {
                        adapter.a(statement, entities[i]);
                        ((e.u.a.g.f_2) statement).b();
                    }
                } finally {
                    adapter.a(statement);
                }
                daoImpl.database.m();
                return null;
            } finally {
                daoImpl.database.e();
            }
        }
    }

    public static final class DeleteTask extends AsyncTask<Bookmark, Void, Void> {
        public final BookmarkDao dao;

        public DeleteTask(BookmarkDao dao) {
            if (dao == null) {
                h_2.a("dao");
                throw null;
            }
            this.dao = dao;
        }

        @Override
        public Void doInBackground(Bookmark[] bookmarks) {
            if (bookmarks == null) {
                h_2.a("params");
                throw null;
            }
            // Only the first element is deleted. An empty array makes this line throw.
            Bookmark bookmark = bookmarks[0];
            BookmarkDaoImpl daoImpl = (BookmarkDaoImpl) dao;
            daoImpl.database.b();
            daoImpl.database.c();
            try {
                e.s.b adapter = daoImpl.deletionAdapter;
                f_2 statement = adapter.a();
                try {
                    adapter.a(statement, bookmark);
                } catch (Throwable t) {
                    // On failure the statement is handed back before the error is passed on.
                    adapter.a(statement);
                    throw t;
                }
                e.u.a.g.f_2 frameworkStatement = (e.u.a.g.f_2) statement;
                try {
                    frameworkStatement.b();
                } catch (Throwable t) {
                    adapter.a(statement);
                    throw t;
                }
                // hand the shared statement back to the adapter
                if (frameworkStatement == adapter.c) {
                    adapter.a.set(false);
                }
                // Reached only after the delete ran. The transaction is ended in all cases.
                daoImpl.database.m();
                return null;
            } finally {
                daoImpl.database.e();
            }
        }
    }
}
