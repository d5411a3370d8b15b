/*
 * Unpacks a downloaded content package's zip into the zip's own folder on a background thread,
 * then either continues with the movie download or reports the failure. onPreExecute marks the
 * package as unzipping and prepares a dialog builder, doInBackground returns "OK" or "FAIL", and
 * onPostExecute branches on that string on the UI thread. cleanupFiles cancels the package's
 * pending downloads and removes its files, and is reached either from the failure dialog's button
 * or directly when no dialog can be shown.
 */
package app.carmodel.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.porsche.de.goodtoknow.R;

import app.core.App;

import app.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 Task for unzipping downloaded content package.
 */
public class UnzipTask extends AsyncTask<Void, Void, String> {

    public AlertDialog.Builder dialogBuilder;
    public ContentPackage item = null; // content package for which this uncompressing task was generated

    public UnzipTask(ContentPackage item) {
        this.item = item;
    }

    public void onPreExecute() {
        try {
            super.onPreExecute();
            // The state changes before the background work starts, so observers see unzipping even
            // while extraction is queued.
            item.state = ContentPackage.DownloadState.PGDownloadStateUnziping;
            Activity current = ((App) App.appContext).getCurrentActivity();
            // With no foreground activity the builder stays null; onPostExecute tries again to
            // create it.
            if (current!=null) {
                dialogBuilder = new AlertDialog.Builder(current);
            }
            Log.d("PostProcessZipTaskAsync", "onPreExecute");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void cleanupFiles() {
        try {
            // Each download id is cancelled only when set, so a package without a video or service
            // part skips that call.
            if (item.contentId != null) {
                DownloadHelper.getInstance().cancelAll(new long[]{item.contentId});
            }
            if (item.videoId != null) {
                DownloadHelper.getInstance().cancelAll(new long[]{item.videoId});
            }
            if (item.connectServiceId != null) {
                DownloadHelper.getInstance().cancelAll(new long[]{item.connectServiceId});
            }
            // File removal shares the try with the cancels, so an exception from any cancel also
            // skips removing the files.
            item.removeAllFiles();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected String doInBackground(Void... params) {
        try {
            File src = item.getZipFile();
            // The target is the zip's parent, so the extracted content lands beside the zip.
            File tagetDir = src.getParentFile();
            Log.d("PostProcessZipTaskAsync", "UnzippingFile source File: "+src.getAbsolutePath()+ " uncompress target:"+tagetDir.getAbsolutePath());
            try {
                FileUtil.unzip(src, tagetDir, false, true);
                return "OK";
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Every failure path ends here, so result is never null and the equals checks in
        // onPostExecute cannot throw.
        return "FAIL";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            super.onPostExecute(result);
            Log.d("PostProcessZipTaskAsync", "onPostExecute result: "+result);
            /**
             *    Remove the old DownloadID entry and continue with the movie download
             */
            if (result.equals("OK")) {
                item.deleteSourceFile();
                if (item.contentId != null) {
                    DownloadHelper.getInstance().cancel(item.contentId);
                }
                // The new state is saved before the movie download starts.
                item.state = ContentPackage.DownloadState.PGDownloadStateInProgressMovie;
                item.saveStateAsync();
                item.startMovieDownload();
            } else if (result.equals("FAIL")) {
                try {
                    Context _context = App.appContext;
                    if (_context!=null) {

                        // The broadcast goes out before any dialog is built, so listeners learn of
                        // the failure even when no dialog can appear.
                        Intent downloadStartedIntent = new Intent("BORADCAST_UNZIP_FAILED");
                        downloadStartedIntent.putExtra("UNZIP_FAILED_CONTENT_PACKAGE", item.name);
                        _context.sendBroadcast(downloadStartedIntent);

                        Resources res = _context.getResources();
                        // create alert dialog instance
                        if (dialogBuilder==null) {
                            Activity current = ((App) App.appContext).getCurrentActivity();
                            if (current!=null) {
                                dialogBuilder = new AlertDialog.Builder(current);
                            }
                        }
                        AlertDialog alert = null;
                        if (dialogBuilder!=null) {
                            try {
                                // The dialog cannot be dismissed by back or outside touch, so
                                // Delete, which runs cleanupFiles, is its only exit.
                                alert = dialogBuilder
                                        .setTitle(res.getString(R.string.download_failure_title))
                                        .setMessage(res.getString(R.string.download_failure_body))
                                        .setCancelable(false)
                                        .setPositiveButton(res.getString(R.string.delete),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        try {
                                                            UnzipTask.this.cleanupFiles();
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).create();

                                alert.show();
                                // Returning here leaves cleanup to the button, so the files remain
                                // until the user confirms.
                                return;
                            } catch (Throwable e) {
                                // If building or showing the dialog fails, the files are cleaned
                                // up at once instead of waiting for a click.
                                cleanupFiles();
                                e.printStackTrace();
                                return;
                            }
                        }

                    }
                    // Reached when there is no context or no activity, so cleanup runs without
                    // asking the user.
                    cleanupFiles();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
