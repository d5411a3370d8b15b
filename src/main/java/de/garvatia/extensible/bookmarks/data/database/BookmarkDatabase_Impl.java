package de.garvatia.extensible.bookmarks.data.database;

import android.content.Context;
import android.database.Cursor;

import app.bookmarks.db.BookmarkDao;
import app.bookmarks.db.BookmarkDaoImpl;

import e.s.g_2;
import e.s.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BookmarkDatabase_Impl extends BookmarkDatabase {
  public volatile BookmarkDao _bookmarkDao;

  @Override
  public e.u.a.c_2 a(e.s.a config) {
    // The 1 passed here is the schema version; the two hashes after the callback must match the
    // identity hash written into room_master_table below, or opening fails.
    final j_2 _openCallback = new j_2(config, new j_2.a(1) {
      @Override
      public void a(e.u.a.b _db) {
        ((e.u.a.g.a)_db).b.execSQL("CREATE TABLE IF NOT EXISTS `Bookmark` (`order_index` INTEGER, `title` TEXT NOT NULL, `packageId` TEXT NOT NULL, `path` TEXT NOT NULL, `isSetByUser` INTEGER NOT NULL, PRIMARY KEY(`packageId`, `path`))");
        ((e.u.a.g.a)_db).b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        ((e.u.a.g.a)_db).b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '15643c8a0747c9dd1308448f9d6a61f9')");
      }

      @Override
      public void b(e.u.a.b _db) {
        ((e.u.a.g.a)_db).b.execSQL("DROP TABLE IF EXISTS `Bookmark`");
      }

      @Override
      public void c(e.u.a.b _db) {
        // Runs the registered callbacks' first hook once the tables have been created on a fresh
        // database.
        if (BookmarkDatabase_Impl.this.h != null) {
          int _size = BookmarkDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            BookmarkDatabase_Impl.this.h.get(_i).a();
          }
        }
      }

      @Override
      public void d(e.u.a.b _db) {
        // The open database must be stored before the callbacks run, so that callbacks touching
        // the database see it.
        BookmarkDatabase_Impl.this.a_4 = _db;
        BookmarkDatabase_Impl.this.a(_db);
        if (BookmarkDatabase_Impl.this.h != null) {
          int _size = BookmarkDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            BookmarkDatabase_Impl.this.h.get(_i).b();
          }
        }
      }

      @Override
      public void e(e.u.a.b _db) {
      }

      @Override
      public void f(e.u.a.b _db) {
        // Drop the FTS content sync triggers before migrating
        final List<String> _triggers = new ArrayList<String>();
        // Trigger names are gathered first and dropped only after the cursor is closed, so the
        // drop statements never run while the query is still being read.
        final Cursor _cursor = ((e.u.a.g.a)_db).a("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
          while (_cursor.moveToNext()) {
            _triggers.add(_cursor.getString(0));
          }
        } finally {
          _cursor.close();
        }
        for (String _trigger : _triggers) {
          // Only triggers with this prefix are dropped; any other trigger in the file is kept.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            ((e.u.a.g.a)_db).b.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
          }
        }
      }

      @Override
      public void g(e.u.a.b _db) {
        // Expected schema of Bookmark. The last argument is the primary-key position: packageId is
        // 1 and path is 2, matching PRIMARY KEY(packageId, path); 0 means not in the key.
        final HashMap<String, e.s.r.c_2.a> _columnsBookmark = new HashMap<String, e.s.r.c_2.a>(5);
        _columnsBookmark.put("order_index", new e.s.r.c_2.a("order_index", "INTEGER", false, 0));
        _columnsBookmark.put("title", new e.s.r.c_2.a("title", "TEXT", true, 0));
        _columnsBookmark.put("packageId", new e.s.r.c_2.a("packageId", "TEXT", true, 1));
        _columnsBookmark.put("path", new e.s.r.c_2.a("path", "TEXT", true, 2));
        _columnsBookmark.put("isSetByUser", new e.s.r.c_2.a("isSetByUser", "INTEGER", true, 0));
        final HashSet<e.s.r.c_2.b> _foreignKeysBookmark = new HashSet<e.s.r.c_2.b>(0);
        final HashSet<e.s.r.c_2.d_2> _indicesBookmark = new HashSet<e.s.r.c_2.d_2>(0);
        final e.s.r.c_2 _infoBookmark = new e.s.r.c_2("Bookmark", _columnsBookmark, _foreignKeysBookmark, _indicesBookmark);
        final e.s.r.c_2 _existingBookmark = e.s.r.c_2.a(_db, "Bookmark");
        // Any difference in columns, types, nullability or key order from the live table aborts
        // opening, rather than letting the app run on a mismatched schema.
        if (!_infoBookmark.equals(_existingBookmark)) {
          throw new IllegalStateException("Migration didn't properly handle Bookmark(de.garvatia.extensible.bookmarks.data.Bookmark).\n"
                  + " Expected:\n" + _infoBookmark + "\n"
                  + " Found:\n" + _existingBookmark);
        }
      }
    }, "15643c8a0747c9dd1308448f9d6a61f9", "4161f649799998d0748f99167a7875fc");
    final Context _context = config.b;
    final String _name = config.c;
    // The context is checked only after the callback is built, but before any helper is created.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final e.u.a.c_2.b _sqliteConfig = new e.u.a.c_2.b(_context, _name, _openCallback);
    final e.u.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public g_2 d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Bookmark is the only table watched for changes; there are no shadow tables or views.
    return new g_2(this, _shadowTablesMap, _viewTables, "Bookmark");
  }

  @Override
  public BookmarkDao bookmarkDao() {
    // Double-checked lazy creation: the volatile field lets later calls skip the lock, and the
    // recheck inside the lock keeps two threads from each building a DAO.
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
