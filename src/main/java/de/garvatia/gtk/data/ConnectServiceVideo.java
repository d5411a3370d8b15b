/*
 * One video entry of a service, read from JSON through the serialized names. init loads its cover
 * with the same cache-then-download scheme as ConnectService, into the same coverimages folder
 * under the car package. getCoverFilePath computes that cache path without loading anything, and
 * getConvertedDuration formats the duration in seconds as minutes and seconds.
 */
package de.garvatia.gtk.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;

import app.core.App;
import app.download.AppStorage;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

@Keep
public class ConnectServiceVideo {

    @SerializedName("video") public String videoUrl;
    @SerializedName("videoCover") public String videoCoverUrl;
    @SerializedName("videoDuration") public int videoDuration;
    @SerializedName("videoTitle") public String videoTitle;
    // Runtime state, not part of the JSON: transient keeps Gson from reflecting into Bitmap.
    public transient Bitmap coverBitmap;

    /**
     * Same role as in ConnectService: while a load is in progress, further calls return null.
     */
    public boolean mCoverLoadTriggered = false;

    /**
     * Returns the cached file when it exists and is non-empty; otherwise downloads on an AsyncTask
     * and blocks on get() for the result. Returns null when a load is already running or any step
     * throws.
     */
    private Bitmap loadCover(final String carPackage, final String url) {
        if (mCoverLoadTriggered) {
            return null;
        } else {
            mCoverLoadTriggered = true;
        }

        try {
            String path = AppStorage.MovieFiles.getPackageDir(carPackage) + ConnectService.CONNECT_SERVICE_PACKAGE_SUBFOLDER + "coverimages";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Keeps the leading slash of the last path segment; a url with no "/" throws here and
            // ends in the outer catch with null.
            String fileName = url.substring(url.lastIndexOf("/"));
            final String filePath = path + File.separator + fileName;
            final File coverFile = new File(filePath);
            if (coverFile.exists() && coverFile.length() > 0) {
                mCoverLoadTriggered = false;
                return BitmapFactory.decodeFile(filePath);
            }

            return new AsyncTask<Void, Void, Bitmap>() {
                @Override protected Bitmap doInBackground(Void... params) {
                    try {
                        if (coverFile.exists()) {
                            coverFile.delete();
                        }
                        coverFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (coverFile.canWrite()) {

                        try (FileOutputStream out = new FileOutputStream(coverFile)) {
                            Bitmap bitmapResult = BitmapFactory.decodeStream(new URL(url).openStream());
                            if (bitmapResult != null) {
                                bitmapResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }

                            Intent intent = new Intent();
                            intent.setAction(ConnectService.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX);
                            // Uses the same action as service covers, and puts the video title
                            // under "serviceName" where ConnectService puts the service name.
                            intent.putExtra("serviceName", getVideoTitle());
                            App.appContext.sendBroadcast(intent);
                            mCoverLoadTriggered = false;
                            out.flush();
                            out.close();
                            return bitmapResult;
                        } catch (Throwable t) {
                            mCoverLoadTriggered = false;
                        }

                    } else {
                        Log.d("ConnectService", "Could not write to file: '" + coverFile + "'");
                    }

                    return null;
                }
            }.execute().get();

        } catch (Throwable t) {
            mCoverLoadTriggered = false;
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same path as loadCover, so it names the cached cover whether or not that file
     * exists yet. A null videoCoverUrl throws here.
     */
    public String getCoverFilePath(String carPackage) {
        String path = AppStorage.MovieFiles.getPackageDir(carPackage) + ConnectService.CONNECT_SERVICE_PACKAGE_SUBFOLDER + "coverimages";
        String fileName = videoCoverUrl.substring(videoCoverUrl.lastIndexOf("/"));
        String filePath = path + File.separator + fileName;
        return new File(filePath).getAbsolutePath();
    }

    public ConnectServiceVideo(String videoUrl, String videoCoverUrl, int videoDuration, String videoTitle) {
        this.videoUrl = videoUrl;
        this.videoCoverUrl = videoCoverUrl;
        this.videoDuration = videoDuration;
        this.videoTitle = videoTitle;
    }

    /**
     * Minutes are not rolled into hours, and seconds are zero-padded to two digits. Examples: 125
     * gives "2:05", 59 gives "0:59", 3600 gives "60:00".
     */
    public String getConvertedDuration() {
        String second = String.valueOf(videoDuration % 60);
        second = second.length() == 1 ? "0" + second : second;
        int minutes = videoDuration / 60;
        return minutes + ":" + second;
    }

    /**
     * Null until init or setCoverBitmap sets it; unlike ConnectService, no load is started here.
     */
    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Blocks the caller until the cover is read from cache or downloaded.
     */
    public void init(String carPackage) {
        coverBitmap = loadCover(carPackage, videoCoverUrl);
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }
}
