package app.bookmarks.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import e.s.i_2;
import e.s.k;
import e.u.a.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Database implementation of the {@link BookmarkDao} with its insert, delete and update statements.
 */
public final class BookmarkDaoImpl implements BookmarkDao {
    public final i_2 database;
    public final e.s.c_2 insertionAdapter;
    public final e.s.b deletionAdapter;
    public final e.s.b updateAdapter;

    /**
     * Builds one adapter per statement. Placeholders are numbered from 1 in the order the SQL
     * lists them.
     */
    public BookmarkDaoImpl(i_2 database) {
        this.database = database;
        insertionAdapter = new e.s.c_2(database) {
            @Override
            public void a(f_2 statement, Object entity) {
                Bookmark bookmark = (Bookmark) entity;
                // A null order index takes the one-argument call instead of the value. The same
                // pattern is used for every nullable column.
                if (bookmark.getOrderIndex() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, bookmark.getOrderIndex().intValue());
                }
                if (bookmark.getTitle() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, bookmark.getTitle());
                }
                if (bookmark.getPackageId() == null) {
                    statement.a(3);
                } else {
                    statement.a(3, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.a(4);
                } else {
                    statement.a(4, bookmark.getPath());
                }
                // The boolean is stored as 1 or 0 because the column is numeric.
                statement.a(5, (long) (bookmark.isSetByUser() ? 1 : 0));
            }

            @Override
            public String c() {
                // A row that breaks a table constraint is skipped silently rather than failing the
                // batch.
                return "INSERT OR IGNORE INTO `Bookmark`(`order_index`,`title`,`packageId`,`path`,`isSetByUser`) VALUES (?,?,?,?,?)";
            }
        };
        deletionAdapter = new e.s.b(database) {
            @Override
            public void a(f_2 statement, Object entity) {
                Bookmark bookmark = (Bookmark) entity;
                if (bookmark.getPackageId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, bookmark.getPath());
                }
            }

            @Override
            public String c() {
                // Rows are matched on packageId and path together, so both must be set as they are
                // stored.
                return "DELETE FROM `Bookmark` WHERE `packageId` = ? AND `path` = ?";
            }
        };
        updateAdapter = new e.s.b(database) {
            @Override
            public void a(f_2 statement, Object entity) {
                Bookmark bookmark = (Bookmark) entity;
                if (bookmark.getOrderIndex() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, bookmark.getOrderIndex().intValue());
                }
                if (bookmark.getTitle() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, bookmark.getTitle());
                }
                if (bookmark.getPackageId() == null) {
                    statement.a(3);
                } else {
                    statement.a(3, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.a(4);
                } else {
                    statement.a(4, bookmark.getPath());
                }
                // Positions 6 and 7 repeat the key for the WHERE clause. The row is found by the
                // entity's current packageId and path, so those two cannot be changed through this
                // update.
                statement.a(5, (long) (bookmark.isSetByUser() ? 1 : 0));
                if (bookmark.getPackageId() == null) {
                    statement.a(6);
                } else {
                    statement.a(6, bookmark.getPackageId());
                }
                if (bookmark.getPath() == null) {
                    statement.a(7);
                } else {
                    statement.a(7, bookmark.getPath());
                }
            }

            @Override
            public String c() {
                // With OR ABORT, a constraint conflict stops this statement with an error.
                return "UPDATE OR ABORT `Bookmark` SET `order_index` = ?,`title` = ?,`packageId` = ?,`path` = ?,`isSetByUser` = ? WHERE `packageId` = ? AND `path` = ?";
            }
        };
    }

    public static i_2 getDatabase(BookmarkDaoImpl dao) {
        return dao.database;
    }

    /**
     * Returns 0 when the query yields no row.
     */
    public int countByPackageId(String packageId) {
        k query = k.a("SELECT count(*) FROM bookmark WHERE packageId = ?", 1);
        if (packageId == null) {
            query.a(1);
        } else {
            query.a(1, packageId);
        }
        this.database.b();
        i_2 database = this.database;
        int result = 0;
        Cursor cursor = e.s.r.b.a(database, query, false);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : result;
        } finally {
            cursor.close();
            query.b();
        }
    }

    public LiveData<Bookmark[]> getBookmarksByTitlePath(String title, String packageId, String path) {
        k query = k.a("SELECT * FROM bookmark WHERE title = ? AND packageId = ? AND path = ? ORDER BY order_index", 3);
        if (title == null) {
            query.a(1);
        } else {
            query.a(1, title);
        }
        if (packageId == null) {
            query.a(2);
        } else {
            query.a(2, packageId);
        }
        if (path == null) {
            query.a(3);
        } else {
            query.a(3, path);
        }
        // The result is observed on the bookmark table, so call() can run again whenever that
        // table changes.
        return database.g().a(new String[]{"bookmark"}, false, new Callable<Bookmark[]>() {
            @Override
            public Bookmark[] call() {
                Cursor cursor = e.s.r.b.a(BookmarkDaoImpl.getDatabase(BookmarkDaoImpl.this), query, false);
                Bookmark[] bookmarks;
                try {
                    int orderIndexColumn = d.a.a.a.a.a(cursor, "order_index");
                    int titleColumn = d.a.a.a.a.a(cursor, "title");
                    int packageIdColumn = d.a.a.a.a.a(cursor, "packageId");
                    int pathColumn = d.a.a.a.a.a(cursor, "path");
                    int setByUserColumn = d.a.a.a.a.a(cursor, "isSetByUser");
                    // Sized from the row count, so every slot is filled by the loop below.
                    bookmarks = new Bookmark[cursor.getCount()];
                    int index = 0;
                    while (cursor.moveToNext()) {
                        String bookmarkTitle = cursor.getString(titleColumn);
                        String bookmarkPackageId = cursor.getString(packageIdColumn);
                        String bookmarkPath = cursor.getString(pathColumn);
                        boolean setByUser = cursor.getInt(setByUserColumn) != 0;
                        Bookmark bookmark = new Bookmark(bookmarkTitle, bookmarkPackageId, bookmarkPath, setByUser);
                        // Keeps a stored NULL as null instead of turning it into 0.
                        bookmark.setOrderIndex(cursor.isNull(orderIndexColumn) ? null : Integer.valueOf(cursor.getInt(orderIndexColumn)));
                        bookmarks[index] = bookmark;
                        index++;
                    }
                } finally {
                    cursor.close();
                }
                return bookmarks;
            }

            // The query is released only here, not after call(), because later re-runs reuse the
            // same bound query.
            @Override
            public void finalize() {
                query.b();
            }
        });
    }

    public LiveData<List<Bookmark>> getBookmarksByPackage(String packageId, boolean isSetByUser) {
        k query = k.a("SELECT * FROM bookmark WHERE packageId = ? and isSetByUser = ? ORDER BY order_index", 2);
        if (packageId == null) {
            query.a(1);
        } else {
            query.a(1, packageId);
        }
        // Matches the 1 or 0 stored for the boolean.
        query.a(2, (long) (isSetByUser ? 1 : 0));
        return database.g().a(new String[]{"bookmark"}, false, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() {
                Cursor cursor = e.s.r.b.a(BookmarkDaoImpl.getDatabase(BookmarkDaoImpl.this), query, false);
                List<Bookmark> list;
                try {
                    int orderIndexColumn = d.a.a.a.a.a(cursor, "order_index");
                    int titleColumn = d.a.a.a.a.a(cursor, "title");
                    int packageIdColumn = d.a.a.a.a.a(cursor, "packageId");
                    int pathColumn = d.a.a.a.a.a(cursor, "path");
                    int setByUserColumn = d.a.a.a.a.a(cursor, "isSetByUser");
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
                query.b();
            }
        });
    }
}
