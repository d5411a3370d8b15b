/*
 * Completes queued DownloadManager requests in tests. completeAll queries all requests and picks
 * the ids this instance has not handled yet. It fetches each one over HTTP into its destination
 * file and sets the request's size and status, then optionally sends ACTION_DOWNLOAD_COMPLETE with
 * the id. The done set belongs to the instance, so each request is fetched only once, also when
 * completeAll is called repeatedly in a polling loop.
 */
package app.carmodel.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.download.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's part of DownloadManager, which Robolectric only records: fetches each enqueued
 * request's URL to its destination, sets its status and size, and broadcasts
 * ACTION_DOWNLOAD_COMPLETE with its id.
 */
public final class DeviceDownloads {
    private final Context context;
    /**
     * Ids already handled, whether they succeeded or failed; a failed request is never tried
     * again.
     */
    private final Set<Long> done = new HashSet<>();

    public DeviceDownloads(Context context) {
        this.context = context;
    }

    /** Completes every request not completed yet and returns their ids. */
    public List<Long> completeAll() throws IOException {
        return completeAll(true);
    }

    /** Fetches every request not completed yet; broadcasts only when told (a restart loses it). */
    public List<Long> completeAll(boolean broadcast) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        List<Long> ids = new ArrayList<>();
        // The query returns every request, so the new ids are gathered first and the cursor is
        // closed before any fetch or broadcast.
        Cursor cursor = dm.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            if (!done.contains(id)) {
                ids.add(id);
            }
        }
        cursor.close();
        for (long id : ids) {
            // The id is marked done before fetching, so an IOException while copying still leaves
            // it skipped on the next call.
            done.add(id);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            fetch(request);
            // Without the broadcast the status is still set, so only code that queries the manager
            // sees the download as finished.
            if (broadcast) {
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        return ids;
    }

    /** Like the device: an unreachable host or a non-200 answer leaves the download failed. */
    private static void fetch(ShadowDownloadManager.ShadowRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        int code;
        try {
            // A connection error counts as code -1, so it takes the same failed path as a non-200
            // answer.
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = -1;
        }
        if (code != 200) {
            connection.disconnect();
            request.setStatus(DownloadManager.STATUS_FAILED);
            return;
        }
        // The destination is a URI whose path gives the file; parent directories are created
        // because the package directory may not exist yet.
        File dest = new File(Uri.parse(request.getDestination().toString()).getPath());
        dest.getParentFile().mkdirs();
        long size;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            size = AppStorage.copyStream(in, out);
        }
        // Total size and bytes received both equal the copied byte count, so readers see the
        // download as fully received.
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }
}
