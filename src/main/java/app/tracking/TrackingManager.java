package app.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.carmodel.AppPrefs;

import app.core.App;

import de.garvatia.gtk.GTKApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Clients send tracking events to the instance of this class. The events are stored in a local
 database and sent to the server in one shot once enough entries are stored and WiFi is connected.
 @see TrackingDbHelper

 This class is a singleton.
 */

public class TrackingManager {

    /**
     * Maximum number of logging entries to send in one shot to the server.
     */
    public static final int MAX_BATCH_SIZE = 1000;

    /**
     * Minimum number of stored entries before a transfer is started.
     */
    private static final int MIN_ENTRIES_FOR_TRANSFER = 50;

    /**
     * Applied by BatchSendTask to its worker thread before it sends over the network.
     */
    private static final int THREAD_PRIORITY_BACKGROUND = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_SEC = 30;

    /**
     * Bounded at 128. With one worker, more queued tasks than that are rejected by the executor,
     * and trackEvent's catch logs it.
     */
    public final static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(128);

    public final static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LoggingTask #" + threadCount.getAndIncrement());
        }
    };

    /**
     * Exactly one worker runs database and network work in submit order. Together with the
     * dbHelper lock this keeps dbUsageCount consistent.
     */
    public static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SEC,
            TimeUnit.SECONDS,
            taskQueue,
            threadFactory);
    static {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    /** Singleton instance of this class */
    public static TrackingManager instance = null;

    /** Singleton instance of the database helper */
    public TrackingDbHelper dbHelper;

    /** Instance of the locale database object */
    public SQLiteDatabase database;

    /** If TRUE, all stored data is sent to the server and deleted afterwards. If FALSE, only the sent
     * batch is deleted. */
    public boolean partialSend = false;

    /** Base url where to send logging data to */
    public String serverUrl = "";

    /**
     * Reference count for openDb and releaseDb. The helper is closed when the last user releases.
     */
    public int dbUsageCount = 0;

    /** Last time stamp of sharing preference check */
    public long lastSharingCheck = -1;
    /**
     * Read when the instance is built. trackEvent rereads it later.
     */
    public boolean sharingEnabled = AppPrefs.getInstance().prefs.getBoolean("sharing-check", false);

    /** Constructor */
    public TrackingManager(Context ctx) {
        // Shares one helper, and so one database connection, across all managers.
        if (TrackingDbHelper.instance == null){
            TrackingDbHelper.instance = new TrackingDbHelper(ctx);
        }
        dbHelper = TrackingDbHelper.instance;
    }

    /**
     * Get the singleton instance of the tracking manager.
     *
     * @return The current tracking manager instance
     */
    public static TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager((GTKApp) App.appContext);
        }
        return instance;
    }

    /**
     * Insert a tracking Event in the DB.
     *
     * @param eventType: The event type (e.g. AppStart, Click, AppEnd)
     * @param actionType: The action or interaction type (e.g. Select)
     * @param area: The application area, where the event occurred (e.g. Home, …)
     * @param docType: Document type if available. (e.g. DM, DYK…)
     * @param data: data argument, inserted as SQL value
     */
    public void trackEvent(final EventCategory eventType, final UserAction actionType, final ScreenType area, final ContentSource docType, final String data) {
        try {
            final long now = System.currentTimeMillis();
            // lastSharingCheck is never updated here, so once a minute has passed since it was
            // last set, the preference is reread on every event.
            if (lastSharingCheck + 60000 < now) {
                this.sharingEnabled = AppPrefs.getInstance().prefs.getBoolean("sharing-check", false);
            }
            if (sharingEnabled) {
                // The insert and a threshold-gated send both run on the tracking executor, never
                // on the caller's thread.
                final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Void res = null;
                        res = this.saveEvent();
                        return res;
                    }

                    private Void saveEvent() {
                        Void res = null;
                        try {
                            // Locks the helper so that open, insert and release are not
                            // interleaved with a batch build or a delete.
                            synchronized (TrackingManager.this.dbHelper) {
                                openDb();
                                dbHelper.insertEvent(database, eventType, actionType, area, docType, data, now);
                                releaseDb();
                            }

                            // transfer=true: only sends once at least 50 rows are stored.
                            sendEvents(true, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return res;
                    }

                };
                task.executeOnExecutor(executor);

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * transfer=true means up to 1000 rows go only once 50 or more are stored. false means every
     * stored row is sent regardless of count.
     */
    public final void sendPending(boolean transfer) { // if true, only send once the transfer limit is reached
        try {
            if (((GTKApp) App.appContext).isWifiConnected()) {
                JSONObject msgJsonObject;
                // method used to fill JsonArray
                synchronized (dbHelper) {
                    openDb();
                    int count = dbHelper.countEvents(database);
                    // With 1500 rows and transfer set, a batch of 1000 is built and the rest wait
                    // for a later send.
                    if (count >= MAX_BATCH_SIZE && transfer) {
                        msgJsonObject = buildJsonBatch(MAX_BATCH_SIZE);
                    } else if(transfer && count >= MIN_ENTRIES_FOR_TRANSFER) {
                        msgJsonObject = buildJsonBatch(count);
                        if (msgJsonObject == null) {
                            releaseDb();
                            return;
                        }
                    } else if (transfer) {
                        Log.d("LOGGING_DATA_SOURCE", "Transfer limit not reached - Writing event into local database");
                        releaseDb();
                        return;
                    } else {
                        msgJsonObject = buildJsonBatch(count);
                        if (msgJsonObject == null) {
                            releaseDb();
                            return;
                        }
                    }
                    // BatchSendTask copies this shared field when it is created, under the
                    // dbHelper lock, so a newer sendPending call cannot change its value.
                    partialSend = !transfer;
                    if (msgJsonObject!=null && msgJsonObject.length()>0) {
                        if ( AppPrefs.getInstance().prefs.getBoolean("sharing-check", false)) {
                            // The preference is checked again right before sending, so turning
                            // sharing off stops any send already queued.
                            new BatchSendTask().executeOnExecutor(executor, msgJsonObject);
                        }
                    }
                    releaseDb();
                }
            } else {
                Log.d("LOGGING_DATA_SOURCE", "Could not send entries: WiFi not connected or emulator in use");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes at most one copy of affix from each end; "\"a\"" with "\"" gives "a". A null src is
     * logged and returned as is.
     */
    public final String stripAffixes(String src, String affix) {
        try{
            if (src.startsWith(affix)) {
                src = src.substring(affix.length());
            }
            if (src.endsWith(affix)) {
                src = src.substring(0, src.length() - affix.length());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Returns null when there are no rows or a JSON error occurs. Device fields come from the
     * first row only.
     */
    public final JSONObject buildJsonBatch(int batchSize) {
        try{
            JSONObject msgJson;
            // Rows come in table order, limited to batchSize. deleteOldest later removes the same
            // leading ids.
            Cursor c = dbHelper.queryEvents(database, batchSize);
            if (c.moveToFirst()) {
                // initiate JSONObjects
                try {
                    msgJson = new JSONObject();
                    msgJson.put("deviceId", c.getString(1));
                    msgJson.put("deviceType", c.getString(2));
                    msgJson.put("operatingSystem", c.getString(3));
                    msgJson.put("appName", c.getString(4));
                    msgJson.put("appVersion", c.getString(5));

                    JSONArray entryArray = new JSONArray();
                    do {
                        JSONObject entryJson = new JSONObject();
                        entryJson.put("name", c.getInt(6));
                        entryJson.put("version", c.getInt(12));
                        entryJson.put("timestamp", c.getLong(11));

                        JSONObject dataJson = new JSONObject();

                        // separate data argument string in to adequate information
                        String dataJString = c.getString(10);
                        try {
                            // verify data string
                            if (dataJString != null) {
                                // trackJsonEvent stores data with a "JSON" prefix. A body that
                                // fails to parse is kept under invalidJSONDataString.
                                if (dataJString.startsWith("JSON")) {
                                    dataJString = dataJString.substring("JSON".length());
                                    try {
                                        dataJson = new JSONObject(dataJString);
                                    } catch (JSONException e) {
                                        dataJson.put("invalidJSONDataString", dataJString);
                                    }
                                } else {
                                    try {
                                        dataJString = stripAffixes(dataJString, "\"");
                                        int index = dataJString.indexOf(":");
                                        if (index > -1) {
                                            // Format key" : a;b;c. The key ends one char before
                                            // ':' and the values start two after it; "k\":1;2"
                                            // gives key k and values ["1","2"].
                                            if (dataJString.contains(";")) {
                                                // string is array always contains [1;2;3]
                                                String key = dataJString.substring(0, index - 1);
                                                JSONArray jArray = new JSONArray();
                                                String[] temp = dataJString.substring(index + 2, dataJString.length()).split(Pattern.quote(";"));
                                                for (int i = 0; i < temp.length; i++) {
                                                    jArray.put(temp[i]);
                                                }
                                                dataJson.put(key, jArray);
                                            } else {
                                                // string is simple data pair ["Test","dataSet"]
                                                String[] sub = dataJString.split(Pattern.quote("\",\""));
                                                for (int i = 0; i < sub.length; i++) {
                                                    int insex = sub[i].indexOf(":");
                                                    // A colon in the last position would leave an empty
                                                    // value, so that pair is marked invalid instead.
                                                    if (insex > -1 && insex < sub[i].length() - 1) {
                                                        String key = sub[i].substring(0, insex - 1);
                                                        String value = sub[i].substring(insex + 2, sub[i].length());
                                                        dataJson.put(key, value);
                                                    } else {
                                                        dataJson.put("invalidDataString", dataJString);
                                                    }
                                                }
                                            }
                                        }
                                    }catch (IndexOutOfBoundsException e) {
                                        if (dataJString != null) {
                                            dataJson.put("invalidDataString", dataJString);;
                                        }else {
                                            dataJson.put("invalidDataString", "NULL");;
                                        }
                                    }
                                }
                            }
                        }catch ( Exception e) {
                            dataJson.put("invalidDataString", dataJString);
                            dataJson.put("exception", e.getMessage());
                        }
                        // These enum ordinals are written last, so a data key with the same name
                        // is overwritten.
                        dataJson.put("actionType", c.getInt(7));
                        dataJson.put("area", c.getInt(8));
                        dataJson.put("docType", c.getInt(9));
                        entryJson.put("data", dataJson);
                        entryArray.put(entryJson);
                    } while (c.moveToNext());
                    msgJson.put("events", entryArray);
                    Log.v("JSONObject", "JSONObject generated...");
                } catch (JSONException e) {
                    Log.e("JSONException", "Failed to put JSON Value");
                    e.printStackTrace();
                    c.close();
                    return null;
                }
                return msgJson;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  Close the database instance here. Do not forget to call ...open before usage.
     */
    public final void releaseDb() {
        try {
            // Closes the connection only when this is the last user. The count is lowered even
            // when close is not called.
            if (dbUsageCount <= 1) {
                dbHelper.close();
            }
            dbUsageCount --;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Use this method to insert a tracking Event in the DB, with a JSONObject.
     * The Json must be in JSON-format, start and end with {}.
     *
     * @param eventType: The event type (e.g. AppStart, Click, AppEnd)
     * @param actionType: The action or interaction type (e.g. Select)
     * @param area: The application area, where the event occurred (e.g. Home, …)
     * @param docType: Document type if available. (e.g. DM, DYK…)
     * @param jsonObj: JSONObject for tracking
     *
     * @see JSONObject
     */
    public void trackJsonEvent(EventCategory eventType, UserAction actionType, ScreenType area, ContentSource docType, JSONObject jsonObj) {
        // Quotes are doubled and the value wrapped in single quotes. literalValue undoes both
        // before insert, so '{"a":"x''y"}' is stored as JSON{"a":"x'y"}.
        String jsonString = jsonObj.toString();
        // escape the ' signs in the Json string
        jsonString = jsonString.replace("'", "''");
        // add control string to signal that this contains ascii json string
        trackEvent(eventType, actionType, area, docType, "'" + "JSON" + jsonString + "'");
    }

    /**
     * Send the stored events to the server, either in the calling thread or in a background task.
     *
     * @param transfer: if TRUE, the events are only sent once the transfer limit is reached
     * @param inCurrentThread: if TRUE, the events are sent in the calling thread
     */
    public void sendEvents(final boolean transfer, boolean inCurrentThread) {
        try {
            // true runs on the caller's thread, false queues the send on the single tracking
            // executor.
            if (inCurrentThread) {
                sendPending(transfer);
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            sendPending(transfer);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.executeOnExecutor(executor);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     *  Open the database instance here. Do not forget to call ...release after usage.
     */
    public final void openDb() {
        try {
            // The database handle is shared through a field, so it is valid only between a
            // matching openDb and releaseDb.
            database = dbHelper.getWritableDatabase();
            dbUsageCount ++;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Task to send Log to server
    public class BatchSendTask extends AsyncTask<JSONObject, Void, Void> {
        private final boolean fullSend = partialSend;

        @Override
        protected Void doInBackground(final JSONObject... msgBatch) {
            // send logging data to servers
            android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
            try{
                // With the default empty serverUrl nothing is sent and no rows are deleted.
                if (!serverUrl.equals("")) {
                    synchronized (dbHelper) {
                        openDb();
                        HttpPost postRequest;
                        postRequest = new HttpPost(serverUrl);
                        StringEntity se = new StringEntity(msgBatch[0].toString(), "UTF-8");
                        postRequest.setEntity(se);
                        postRequest.addHeader("Content-Type", "application/json");
                        // send msg and wait for respond
                        HttpResponse response;
                        // get number of rows in DB
                        int rowCount = dbHelper.countEvents(database);
                        // Only the rows sent are deleted; sendPending caps a batch at MAX_BATCH_SIZE.
                        int deleteCount = msgBatch[0].getJSONArray("events").length();
                        if (rowCount >= MIN_ENTRIES_FOR_TRANSFER
                            || fullSend) {
                            Log.i("LOGGING_DATA_SOURCE", "Sending " + deleteCount + " to server");
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpParams httpParameters = httpClient.getParams();
                            // Set the timeout in milliseconds until a connection is established.
                            int timeoutConnection = 60000;// 1 minute
                            HttpConnectionParams.setConnectionTimeout(httpParameters,
                                    timeoutConnection);
                            // Set the default socket timeout (SO_TIMEOUT)
                            // in milliseconds which is the timeout for waiting for data.
                            int timeoutSocket = 60000;// 1 minute
                            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                            response = httpClient.execute(postRequest);
                            Log.i("LOGGING_DATA_SOURCE", "JSON String has been send to the server. Respond: "
                                    + response.getStatusLine()
                                    .getReasonPhrase() + " (Code: "
                                    + response.getStatusLine().getStatusCode()
                                    + ")");

                            // Rows are deleted only on a 2xx reply. Failures and exceptions keep
                            // the rows for a later attempt.
                            if (response.getStatusLine().getStatusCode() < 300 && response.getStatusLine().getStatusCode() > 199) {
                                Log.i("LOGGING_DATA_SOURCE", "Sending " + rowCount + " to server");
                                dbHelper.deleteOldest(database, deleteCount);
                            }
                        }
                        releaseDb();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
