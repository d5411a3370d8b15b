/*
 * Builds the Room database for bookmarks from a single `Bookmark` table, keyed by packageId plus
 * path. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, checks and opens the
 * schema at version 1, and hands it to the configured SQLite helper factory. Opening the database
 * stores it and starts the invalidation tracker that createInvalidationTracker sets up for the
 * `Bookmark` table. clearAllTables empties the table off the main thread, and bookmarkDao lazily
 * builds one DAO per database instance.
 */
package de.garvatia.extensible.bookmarks.data.database;

import android.content.Context;
import android.database.Cursor;

import app.bookmarks.db.BookmarkDao;
import app.bookmarks.db.BookmarkDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BookmarkDatabase_Impl extends BookmarkDatabase {
  /**
   * Written once under the lock in bookmarkDao; volatile so other threads see the finished
   * instance without locking.
   */
  public volatile BookmarkDao _bookmarkDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash passed to RoomOpenHelper is the same string that createAllTables writes into
    // room_master_table, so both sides of the schema check agree.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite primary key means one row per packageId and path pair; inserting the same
        // pair again conflicts rather than adding a duplicate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Bookmark` (`order_index` INTEGER, `title` TEXT NOT NULL, `packageId` TEXT NOT NULL, `path` TEXT NOT NULL, `isSetByUser` INTEGER NOT NULL, PRIMARY KEY(`packageId`, `path`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '15643c8a0747c9dd1308448f9d6a61f9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Bookmark`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (BookmarkDatabase_Impl.this.mCallbacks != null) {
          int _size = BookmarkDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            BookmarkDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and invalidation tracking started before any user callback runs,
        // so callbacks can already query and observe it.
        BookmarkDatabase_Impl.this.mDatabase = _db;
        BookmarkDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (BookmarkDatabase_Impl.this.mCallbacks != null) {
          int _size = BookmarkDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            BookmarkDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drop the FTS content sync triggers before migrating
        final List<String> _triggers = new ArrayList<String>();
        // Names are collected and the cursor closed before any DROP runs, so the schema is not
        // altered while it is being read.
        final Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
          while (_cursor.moveToNext()) {
            _triggers.add(_cursor.getString(0));
          }
        } finally {
          _cursor.close();
        }
        for (String _trigger : _triggers) {
          // Only triggers with this prefix are dropped; any other trigger survives the migration.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            _db.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
          }
        }
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // The last Column argument is the primary-key position: 0 for non-key columns, 1 for
        // packageId and 2 for path, matching PRIMARY KEY(packageId, path).
        final HashMap<String, TableInfo.Column> _columnsBookmark = new HashMap<String, TableInfo.Column>(5);
        _columnsBookmark.put("order_index", new TableInfo.Column("order_index", "INTEGER", false, 0));
        _columnsBookmark.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsBookmark.put("packageId", new TableInfo.Column("packageId", "TEXT", true, 1));
        _columnsBookmark.put("path", new TableInfo.Column("path", "TEXT", true, 2));
        _columnsBookmark.put("isSetByUser", new TableInfo.Column("isSetByUser", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookmark = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookmark = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookmark = new TableInfo("Bookmark", _columnsBookmark, _foreignKeysBookmark, _indicesBookmark);
        final TableInfo _existingBookmark = TableInfo.read(_db, "Bookmark");
        // Any difference in column names, types, nullability, key positions, foreign keys or
        // indices fails the migration; the exception message lists both the expected and the found
        // table.
        if (!_infoBookmark.equals(_existingBookmark)) {
          throw new IllegalStateException("Migration didn't properly handle Bookmark(de.garvatia.extensible.bookmarks.data.Bookmark).\n"
                  + " Expected:\n" + _infoBookmark + "\n"
                  + " Found:\n" + _existingBookmark);
        }
      }
    }, "15643c8a0747c9dd1308448f9d6a61f9", "4161f649799998d0748f99167a7875fc");
    final Context _context = config.context;
    final String _name = config.name;
    // A null context is rejected before building the SQLite configuration; a null name is passed
    // on unchanged.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context)
        .name(_name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the `Bookmark` table is observed; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Bookmark");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any SQL runs.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a transaction so it either empties the table fully or leaves it as
      // it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Bookmark`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These steps run in finally, after the transaction has ended. The WAL checkpoint moves
      // logged pages into the main file, and VACUUM is skipped while an outer transaction is still
      // open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BookmarkDao bookmarkDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // second check under the lock keeps two threads from each creating a DAO.
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized(this) {
        if(_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDaoImpl(this);
        }
        return _bookmarkDao;
      }
    }
  }
}
