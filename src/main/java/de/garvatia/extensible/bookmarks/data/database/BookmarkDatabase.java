/*
 * Declares the Room database for bookmarks, with one accessor for its DAO.
 */
package de.garvatia.extensible.bookmarks.data.database;

import app.bookmarks.db.BookmarkDao;

import androidx.room.RoomDatabase;

public abstract class BookmarkDatabase extends RoomDatabase {
	public abstract BookmarkDao bookmarkDao();
}
