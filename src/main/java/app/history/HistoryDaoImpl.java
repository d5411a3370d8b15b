package app.history;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import de.garvatia.cui.db.QueryHistoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes query_history_table.
 */
public class HistoryDaoImpl implements HistoryDao {

    public final RoomDatabase db;

    public HistoryDaoImpl(RoomDatabase db) {
        this.db = db;
    }

    public void insert(QueryHistoryEntity entity) {
        db.beginTransaction();
        try {
            db.getOpenHelper().getWritableDatabase().execSQL(
                    "INSERT INTO query_history_table (type, json) VALUES (?, ?)", new Object[]{entity.type, entity.json});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The last count rows, oldest first; the LiveData updates when the table changes.
     */
    public LiveData<List<QueryHistoryEntity>> getLatest(int count) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM (SELECT * FROM query_history_table ORDER BY id DESC LIMIT ?) ORDER BY id", 1);
        query.bindLong(1, count);
        return db.getInvalidationTracker().createLiveData(new String[]{"query_history_table"}, false, () -> {
            final List<QueryHistoryEntity> result = new ArrayList<>();
            try (Cursor cursor = db.query(query)) {
                while (cursor.moveToNext()) {
                    final QueryHistoryEntity entity = new QueryHistoryEntity(
                            cursor.getString(cursor.getColumnIndexOrThrow("type")), cursor.getString(cursor.getColumnIndexOrThrow("json")));
                    entity.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    result.add(entity);
                }
            }
            return result;
        });
    }
}
