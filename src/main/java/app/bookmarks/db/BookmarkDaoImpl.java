/*
 * Stores and reads bookmarks through one Room database, which all adapters and queries share. The
 * constructor builds three statement adapters that bind a Bookmark's fields to SQL placeholders:
 * insert, delete, and update. countByPackageId runs at once on a non-main thread. The two list
 * queries return LiveData that reruns its query whenever Room's invalidation tracker reports a
 * change to the bookmark table. Rows are matched by the pair packageId and path.
 */
package app.bookmarks.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Database implementation of the {@link BookmarkDao} with its insert, delete and update statements.
 */
public final class BookmarkDaoImpl implements BookmarkDao {
    /**
     * Kept so the LiveData callables can reach it through getDatabase and the repository can open
     * transactions on it.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<Bookmark> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<Bookmark> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<Bookmark> updateAdapter;

    public BookmarkDaoImpl(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<Bookmark>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark entity) {
                Bookmark bookmark = entity;
                // Placeholder positions follow the column list in createQuery: 1 order_index, 2
                // title, 3 packageId, 4 path, 5 isSetByUser. A null field is bound as SQL NULL
                // rather than skipped, so positions never shift.
                if (bookmark.getOrderIndex() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, bookmark.getOrderIndex().intValue());
                }
                if (bookmark.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, bookmark.getTitle());
                }
                if (bookmark.getPackageId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, bookmark.getPath());
                }
                // The boolean is stored as an integer, 1 for true and 0 for false, which the
                // readers below turn back with != 0.
                statement.bindLong(5, (long) (bookmark.isSetByUser() ? 1 : 0));
            }

            @Override
            public String createQuery() {
                // OR IGNORE skips a row that would break a table constraint silently, instead of
                // failing the insert with an error.
                return "INSERT OR IGNORE INTO `Bookmark`(`order_index`,`title`,`packageId`,`path`,`isSetByUser`) VALUES (?,?,?,?,?)";
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark entity) {
                Bookmark bookmark = entity;
                if (bookmark.getPackageId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, bookmark.getPath());
                }
            }

            @Override
            public String createQuery() {
                // In SQL a comparison with NULL is never true, so a bookmark with a null packageId
                // or path deletes no row.
                return "DELETE FROM `Bookmark` WHERE `packageId` = ? AND `path` = ?";
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark entity) {
                Bookmark bookmark = entity;
                // Positions 1 to 5 feed the SET list in the same order as the insert, while 6 and
                // 7 feed the WHERE clause.
                if (bookmark.getOrderIndex() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, bookmark.getOrderIndex().intValue());
                }
                if (bookmark.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, bookmark.getTitle());
                }
                if (bookmark.getPackageId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, bookmark.getPath());
                }
                statement.bindLong(5, (long) (bookmark.isSetByUser() ? 1 : 0));
                // The WHERE values come from the same entity as the SET values, so the row found
                // is the one with this packageId and path. Those two columns are written back
                // unchanged, so only order_index, title and isSetByUser can change.
                if (bookmark.getPackageId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, bookmark.getPath());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT stops this statement and undoes its changes if it would break a
                // constraint, and raises an error to the caller.
                return "UPDATE OR ABORT `Bookmark` SET `order_index` = ?,`title` = ?,`packageId` = ?,`path` = ?,`isSetByUser` = ? WHERE `packageId` = ? AND `path` = ?";
            }
        };
    }

    public static RoomDatabase getDatabase(BookmarkDaoImpl dao) {
        return dao.database;
    }

    /**
     * Returns how many rows have this packageId; two stored rows for a package yield 2. A null
     * argument binds NULL, which matches no row, so the result is 0.
     */
    public int countByPackageId(String packageId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(*) FROM bookmark WHERE packageId = ?", 1);
        if (packageId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, packageId);
        }
        // Room throws here when called on the main thread, unless the database was built to allow
        // main-thread queries.
        this.database.assertNotMainThread();
        RoomDatabase database = this.database;
        int result = 0;
        Cursor cursor = DBUtil.query(database, query, false);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : result;
        } finally {
            // The cursor is closed and the query released back to Room's pool even if reading
            // throws.
            cursor.close();
            query.release();
        }
    }

    /**
     * Returns the rows matching all three arguments as an array sorted by order_index; any null
     * argument matches nothing.
     */
    public LiveData<Bookmark[]> getBookmarksByTitlePath(String title, String packageId, String path) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM bookmark WHERE title = ? AND packageId = ? AND path = ? ORDER BY order_index", 3);
        if (title == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, title);
        }
        if (packageId == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, packageId);
        }
        if (path == null) {
            query.bindNull(3);
        } else {
            query.bindString(3, path);
        }
        // The query is bound once here and kept by the Callable, which reruns on each invalidation
        // of the bookmark table; false means the query does not run inside a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"bookmark"}, false, new Callable<Bookmark[]>() {
            @Override
            public Bookmark[] call() {
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.getDatabase(BookmarkDaoImpl.this), query, false);
                Bookmark[] bookmarks;
                try {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter, and a missing column throws.
                    int orderIndexColumn = CursorUtil.getColumnIndexOrThrow(cursor, "order_index");
                    int titleColumn = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int packageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
                    int pathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "path");
                    int setByUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isSetByUser");
                    // The array is sized from the row count before reading, and each moveToNext
                    // fills the next slot in order.
                    bookmarks = new Bookmark[cursor.getCount()];
                    int index = 0;
                    while (cursor.moveToNext()) {
                        String bookmarkTitle = cursor.getString(titleColumn);
                        String bookmarkPackageId = cursor.getString(packageIdColumn);
                        String bookmarkPath = cursor.getString(pathColumn);
                        boolean setByUser = cursor.getInt(setByUserColumn) != 0;
                        Bookmark bookmark = new Bookmark(bookmarkTitle, bookmarkPackageId, bookmarkPath, setByUser);
                        // order_index is read only when it is not NULL, so a stored NULL becomes a
                        // null Integer.
                        bookmark.setOrderIndex(cursor.isNull(orderIndexColumn) ? null : Integer.valueOf(cursor.getInt(orderIndexColumn)));
                        bookmarks[index] = bookmark;
                        index++;
                    }
                } finally {
                    cursor.close();
                }
                return bookmarks;
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    /**
     * Uses the same reading loop as getBookmarksByTitlePath but collects rows into a list,
     * filtered by package and by the isSetByUser flag.
     */
    public LiveData<List<Bookmark>> getBookmarksByPackage(String packageId, boolean isSetByUser) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM bookmark WHERE packageId = ? and isSetByUser = ? ORDER BY order_index", 2);
        if (packageId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, packageId);
        }
        // Bound as 1 or 0 to match the integer the adapters store.
        query.bindLong(2, (long) (isSetByUser ? 1 : 0));
        return database.getInvalidationTracker().createLiveData(new String[]{"bookmark"}, false, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() {
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.getDatabase(BookmarkDaoImpl.this), query, false);
                List<Bookmark> list;
                try {
                    int orderIndexColumn = CursorUtil.getColumnIndexOrThrow(cursor, "order_index");
                    int titleColumn = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int packageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
                    int pathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "path");
                    int setByUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isSetByUser");
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String bookmarkTitle = cursor.getString(titleColumn);
                        String bookmarkPackageId = cursor.getString(packageIdColumn);
                        String bookmarkPath = cursor.getString(pathColumn);
                        boolean setByUser = cursor.getInt(setByUserColumn) != 0;
                        Bookmark bookmark = new Bookmark(bookmarkTitle, bookmarkPackageId, bookmarkPath, setByUser);
                        bookmark.setOrderIndex(cursor.isNull(orderIndexColumn) ? null : Integer.valueOf(cursor.getInt(orderIndexColumn)));
                        list.add(bookmark);
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }
}
