/*
 * Implements the Room database for a single table, query_history_table, with id, type and json
 * columns. createOpenHelper gives Room a delegate that creates, drops and validates that table and
 * forwards creation and opening to registered callbacks. createInvalidationTracker makes Room
 * observe the same table. clearAllTables empties it, and getQueryHistoryDao lazily creates one
 * HistoryDaoImpl that later calls share.
 */
package de.garvatia.cui.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.history.HistoryDao;
import app.history.HistoryDaoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("squid:S1192")
public class QueryHistoryRoomDatabase_Impl extends QueryHistoryRoomDatabase {
    public volatile HistoryDao _queryHistoryDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. The first hash passed after the delegate must equal the one that
        // createAllTables writes into room_master_table, because Room compares the two on open.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `query_history_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `json` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"06b3cb25dd90d36dd299898ba7cd71d6\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the data table is dropped; room_master_table stays.
                _db.execSQL("DROP TABLE IF EXISTS `query_history_table`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (QueryHistoryRoomDatabase_Impl.this.mCallbacks != null) {
                    int _size = QueryHistoryRoomDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        QueryHistoryRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker is initialised before any
                // callback sees it.
                QueryHistoryRoomDatabase_Impl.this.mDatabase = _db;
                QueryHistoryRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (QueryHistoryRoomDatabase_Impl.this.mCallbacks != null) {
                    int _size = QueryHistoryRoomDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        QueryHistoryRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                // Expected schema: id is a not-null INTEGER at primary key position 1, type and
                // json are nullable TEXT outside the key, and there are no foreign keys or
                // indices.
                final HashMap<String, TableInfo.Column> _columnsQueryHistoryTable = new HashMap<String, TableInfo.Column>(3);
                _columnsQueryHistoryTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsQueryHistoryTable.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsQueryHistoryTable.put("json", new TableInfo.Column("json", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysQueryHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesQueryHistoryTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoQueryHistoryTable = new TableInfo("query_history_table", _columnsQueryHistoryTable, _foreignKeysQueryHistoryTable, _indicesQueryHistoryTable);
                // Compares the expected schema with the one actually present after a migration and
                // throws on any difference, putting both in the message.
                final TableInfo _existingQueryHistoryTable = TableInfo.read(_db, "query_history_table");
                if (!_infoQueryHistoryTable.equals(_existingQueryHistoryTable)) {
                    throw new IllegalStateException("Migration didn't properly handle query_history_table(de.garvatia.cui.db.QueryHistoryEntity).\n"
                            + " Expected:\n" + _infoQueryHistoryTable + "\n"
                            + " Found:\n" + _existingQueryHistoryTable);
                }
            }
        }, "06b3cb25dd90d36dd299898ba7cd71d6", "36b26894ad57d0d689a8560ca34cfe42");
        // The open helper takes its database name from the Room configuration and uses
        // RoomOpenHelper as its callback, so the delegate runs on create and open.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.name(config.name).callback(_openHelper).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>();
        final Map<String, Set<String>> _viewTables = Collections.emptyMap();
        // There are no shadow tables or views, so only query_history_table is observed.
        final InvalidationTracker tracker = new InvalidationTracker(this, _shadowTablesMap, _viewTables, "query_history_table");
        return tracker;
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete and the VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // endTransaction in the finally block commits the delete only if
            // setTransactionSuccessful was reached; otherwise the delete is rolled back.
            _db.execSQL("DELETE FROM `query_history_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Forces a full WAL checkpoint, then vacuums only outside a transaction, since SQLite
            // rejects VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public HistoryDao getQueryHistoryDao() {
        // Fast path without locking; the volatile field makes a DAO created by another thread
        // visible here.
        if (_queryHistoryDao != null) {
            return _queryHistoryDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, so two threads that both pass the first check
                // still create only one HistoryDaoImpl.
                if(_queryHistoryDao == null) {
                    _queryHistoryDao = new HistoryDaoImpl(this);
                }
                return _queryHistoryDao;
            }
        }
    }
}
