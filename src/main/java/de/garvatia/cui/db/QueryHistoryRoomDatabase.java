/*
 * Provides one shared Room database, stored under the name query_history_database, along with its
 * history DAO.
 */
package de.garvatia.cui.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.history.HistoryDao;

public abstract class QueryHistoryRoomDatabase extends RoomDatabase {

    public static volatile QueryHistoryRoomDatabase instance;

    public static QueryHistoryRoomDatabase getInstance(final Context context) {
        // Double-checked locking on the volatile field builds the database only while none exists.
        // Using the application context avoids holding an activity.
        if (instance == null) {
            synchronized (QueryHistoryRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), QueryHistoryRoomDatabase.class, "query_history_database").build();
                }
            }
        }
        return instance;
    }

    public abstract HistoryDao getQueryHistoryDao();
}
