package app.download.model;

import android.graphics.Bitmap;

import java.io.File;
import java.net.URI;

/**
 Model class to store on item in a downloadable rich content package.
 */
public abstract class ContentItem {

    /**
     * Decompressed thumb bitmap
     */
    public Bitmap thumbBitmap;

    /**
     * Downloaded thumb file
     */
    public File thumbFile;

    /**
     * Name of the media item
     */
    public String name;

    /**
     * Title of the item
     */
    public String title;

    /**
     * Last modified time stamp to evaluate
     */
    public long lastModified;

    /**
     * URI of the thumbnail
     */
    public URI thumbUri;

    /**
     * The thumb bitmap and thumb file are not set here; they stay null until their setters are
     * called.
     */
    public ContentItem(String name, String title, long lastModified, URI thumbUri) {
        this.name = name;
        this.title = title;
        this.lastModified = lastModified;
        this.thumbUri = thumbUri;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public File getThumbFile() {
        return thumbFile;
    }

    public URI getThumbUri() {
        return thumbUri;
    }

    public String getTitle() {
        return title;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public void setThumbFile(File thumbFile) {
        this.thumbFile = thumbFile;
    }

    public void setThumbUri(URI thumbUri) {
        this.thumbUri = thumbUri;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
