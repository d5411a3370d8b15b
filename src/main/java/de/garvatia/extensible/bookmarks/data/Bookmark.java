/*
 * Room entity whose identity is the pair of packageId and path, so saving the same page twice for
 * one package targets one row. title, packageId and path are non-null. Of these, only title can
 * change after construction, while the order index and the user flag have setters. The order index
 * maps to the column order_index as a nullable Integer that stays null until set, and rows can be
 * sorted by it.
 */
package de.garvatia.extensible.bookmarks.data;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * A saved page of a content package; one row of the table Bookmark, keyed by packageId and path.
 * Kept so that the serialized field names survive code shrinking (bookmarks are shared as JSON).
 */
@Keep
@Entity(primaryKeys = {"packageId", "path"})
public class Bookmark {

    @ColumnInfo(name = "order_index")
    private Integer orderIndex;
    @NonNull
    private String title;
    @NonNull
    private String packageId;
    @NonNull
    private String path;
    private boolean isSetByUser;

    public Bookmark(@NonNull String title, @NonNull String packageId, @NonNull String path, boolean isSetByUser) {
        this.title = title;
        this.packageId = packageId;
        this.path = path;
        this.isSetByUser = isSetByUser;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @NonNull
    public String getPackageId() {
        return packageId;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    public boolean isSetByUser() {
        return isSetByUser;
    }

    public void setSetByUser(boolean isSetByUser) {
        this.isSetByUser = isSetByUser;
    }
}
