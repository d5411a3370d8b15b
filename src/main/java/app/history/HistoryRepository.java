package app.history;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import de.garvatia.cui.bean.Entity;
import de.garvatia.cui.db.QueryHistoryEntity;
import de.garvatia.cui.db.QueryHistoryRoomDatabase;

/**
 * Keeps the voice assistant's questions and answers in the query-history database.
 */
public class HistoryRepository {

    public final HistoryDao dao;
    public final Gson gson = new Gson();

    public HistoryRepository(Context context) {
        dao = QueryHistoryRoomDatabase.getInstance(context).getQueryHistoryDao();
    }

    /**
     * Stores the bean off the main thread, as Room requires.
     */
    public void save(Entity entity) {
        final QueryHistoryEntity row = new QueryHistoryEntity(entity.getClass().getSimpleName(), gson.toJson(entity));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> ((HistoryDaoImpl) dao).insert(row));
    }
}
