package app.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

import app.core.App;

import com.google.android.gms.iid.InstanceID;

import de.garvatia.gtk.GTKApp;

/**
 * One utrack table for queued tracking events. The column order matches the cursor indexes read in
 * TrackingManager.buildJsonBatch.
 */
public class TrackingDbHelper extends SQLiteOpenHelper {

    // database file name
    private static final String DATABASE_NAME = "pg_db.sqlite";

    // database version (should only change when schema changes)
    private static final int DATABASE_VERSION = 1;

    /*
     * TABLE: utrack
     *
     * Columns:
     * (0) id, (1) deviceId, (2) deviceType, (3) operatingSystem,
     * (4) appName, (5) appVersion, (6) eventType, (7) actionType,
     * (8) area, (9) docType, (10) data, (11) timestamp, (12) version
     *
     */
    private static final String TABLE_NAME = "utrack";

    // fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_DEVICE_ID = "deviceId";
    public static final String FIELD_DEVICE_TYPE = "deviceType";
    public static final String FIELD_OPERATING_SYSTEM_VERSION = "operatingSystem";
    public static final String FIELD_APP_NAME = "appName";
    public static final String FIELD_APP_VERSION = "appVersion";
    public static final String FIELD_EVENT_TYPE = "eventType";
    public static final String FIELD_ACTION_TYPE = "actionType";
    public static final String FIELD_AREA = "area";
    public static final String FIELD_DOC_TYPE = "docType";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_VERSION = "version";

    /** The Singleton instance of this class. */
    public static TrackingDbHelper instance = null;

    // device details
    public String deviceId;
    public String deviceType;
    public String operatingSystemVersion;
    public String appName;
    public int appVersion;

    public TrackingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // set device specific defines
        try {
            // If the instance id cannot be read, a time-based id stands in, so each process may
            // report under a different device id.
            deviceId = InstanceID.getInstance(context).getId();
        } catch (Throwable e) {
            deviceId = "UNKNOWN-"+System.currentTimeMillis();
            Log.d("LOGGING_DB_HELPER", "FATAL-Error on InstanceID.getInstance(...)", e);
        }
        deviceType = android.os.Build.DEVICE;
        operatingSystemVersion = Build.VERSION.RELEASE;
        appName = GTKApp.getLocaleCode();
        appVersion = App.versionCode;
    }

    /**
     * Delete entries from db
     *
     * @param db: database to save is in
     * @param limit: number of oldest entries to delete from db
     * @return Number of deleted entries
     */
    public int deleteOldest(SQLiteDatabase db, int limit) {
        // LIMIT has no ORDER BY, so the rows deleted match the rows queryEvents read in its
        // default order, not a sorted timestamp order.
        int cnt  = db.delete(TABLE_NAME, FIELD_ID + " IN " + "(SELECT " +  FIELD_ID + " FROM " + TABLE_NAME + " LIMIT " + limit + ")" , null);
        Log.d("LOGGING_DB_HELPER" , cnt + " entries deleted from table " + TABLE_NAME);
        return cnt;
    }

    // -------------------------------------------------------------------------

    /**
     *  Insert a value or multiple with the event details in the data.
     *
     * @param db: database to save event in
     * @param eventType: Type of the event, e.g. AppStart, Click, AppEnd
     * @param actionType: Typo of the action if available, e.g. Delete, StartDL
     * @param area: the application area, e.g. Home, MyContent
     * @param docType: If needed, e.g. if the event is a interaction of a document, this is the document type: DM, DYK, IPIC, Clips, Connect
     * @param data: A String data
     * @param timestamp: Unix timestamp
     */
    public void insertEvent(SQLiteDatabase db, EventCategory eventType, UserAction actionType, ScreenType area, ContentSource docType, String data, long timestamp) {
        int uDoc;
        // Each null enum falls back to None, so stored codes are always valid ordinals.
        if (docType != null) {
            uDoc = docType.ordinal();
        } else {
            uDoc = ContentSource.None.ordinal();
        }
        int uEvent;
        if (eventType != null) {
            uEvent = eventType.ordinal();
        } else {
            uEvent = EventCategory.None.ordinal();
        }
        int uAction;
        if (actionType != null) {
            uAction = actionType.ordinal();
        } else {
            uAction = UserAction.None.ordinal();
        }
        int uArea;
        if (area != null) {
            uArea = area.ordinal();
        } else {
            uArea = ScreenType.None.ordinal();
        }
        String queryStatement = new StringBuilder("INSERT INTO ").append(TABLE_NAME)
                .append(" (").append(FIELD_DEVICE_ID).append(", ")
                .append(FIELD_DEVICE_TYPE).append(", ")
                .append(FIELD_OPERATING_SYSTEM_VERSION).append(", ")
                .append(FIELD_APP_NAME).append(", ")
                .append(FIELD_APP_VERSION).append(", ")
                .append(FIELD_EVENT_TYPE).append(", ")
                .append(FIELD_ACTION_TYPE).append(", ")
                .append(FIELD_AREA).append(", ")
                .append(FIELD_DOC_TYPE).append(", ")
                .append(FIELD_DATA).append(", ")
                .append(FIELD_TIMESTAMP).append(", ")
                .append(FIELD_VERSION).append(")  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
        // Each value's order must match the column list above. The version column is always 1.
        Object[] values = new Object[]{
                deviceId,
                deviceType,
                operatingSystemVersion,
                appName,
                appVersion,
                uEvent,
                uAction,
                uArea,
                uDoc,
                literalValue(data),
                timestamp,
                1
        };
        try {
            db.execSQL(queryStatement, values);
            Log.v("LOGGING_DB_HELPER", "Wrote Insert with values: "
                    + Arrays.toString(values));
        } catch (SQLException e) {
            Log.e("LOGGING_DB_HELPER", "Insertion failed");
            e.printStackTrace();
        }
    }

    /**
     * Converts a data argument given in SQL literal notation into its plain value.
     */
    private static String literalValue(String data) {
        // Null or the text NULL in any case is stored as SQL NULL.
        if (data == null || data.equalsIgnoreCase("NULL")) {
            return null;
        }
        // Strips one pair of wrapping quotes and undoes doubled inner quotes; "'it''s'" gives
        // "it's". A lone "'" is kept as is.
        if (data.length() >= 2 && data.startsWith("'") && data.endsWith("'")) {
            return data.substring(1, data.length() - 1).replace("''", "'");
        }
        return data;
    }

    // -------------------------------------------------------------------------

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // currently not used
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns follow the index list above. The timestamp is stored as TEXT but read back with
        // getLong.
        String queryStatement = new StringBuilder("CREATE TABLE ")
                .append(TABLE_NAME).append("(")
                .append(FIELD_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ")
                .append(FIELD_DEVICE_ID).append(" TEXT, ")
                .append(FIELD_DEVICE_TYPE).append(" TEXT, ")
                .append(FIELD_OPERATING_SYSTEM_VERSION).append(" TEXT, ")
                .append(FIELD_APP_NAME).append(" TEXT, ")
                .append(FIELD_APP_VERSION).append(" TEXT, ")
                .append(FIELD_EVENT_TYPE).append(" INTEGER, ")
                .append(FIELD_ACTION_TYPE).append(" INTEGER, ")
                .append(FIELD_AREA).append(" INTEGER, ")
                .append(FIELD_DOC_TYPE).append(" INTEGER, ")
                .append(FIELD_DATA).append(" TEXT, ")
                .append(FIELD_TIMESTAMP).append(" TEXT, ")
                .append(FIELD_VERSION).append(" INTEGER")
                .append(")").toString();
                try {
                    Log.d("LOGGING_DB_HELPER", "Creating table with: " + queryStatement);
                    db.execSQL(queryStatement);
                } catch (SQLException e) {
                    Log.e("LOGGING_DB_HELPER", "Creation on table failed");
                    e.printStackTrace();
                }
}

    /***
     * Count events in local database
     *
     * @param db: SQLiteDatabase
     * @return number of entries within db
     */
    public int countEvents(SQLiteDatabase db) {
        int rowCount = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        if(cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        return rowCount;
    }

    public Cursor queryEvents(SQLiteDatabase db, int number){
        return db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT " + number, null);
    }
}
