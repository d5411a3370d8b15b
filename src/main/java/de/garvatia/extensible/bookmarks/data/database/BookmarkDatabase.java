package de.garvatia.extensible.bookmarks.data.database;

import app.bookmarks.db.BookmarkDao;

import e.s.i_2;

/**
 * Root of the bookmark store; the concrete subclass supplies the DAO.
 */
public abstract class BookmarkDatabase extends i_2 {
	public abstract BookmarkDao bookmarkDao();
}
