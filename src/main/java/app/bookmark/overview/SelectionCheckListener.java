/*
 * When a row's check box is tapped, its checked state is copied into that row's item, then the
 * selected items are counted across all of the adapter's entries and the count is passed to the
 * adapter's onSelectionChanged callback, if one is set. The count is rebuilt from scratch on each
 * click rather than kept as a running total.
 */
package app.bookmark.overview;

import android.view.View;
import android.widget.CheckBox;

import app.bookmarks.event.BookmarkEvent;
import app.bookmarks.event.BookmarkItemEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;

/**
 * CheckBox listener that updates the selection and reports the number of selected items
 */
public final class SelectionCheckListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		// The check box is looked up inside the clicked view, so this listener must sit on that
		// check box or on a view containing it.
		this.item.selected = ((CheckBox) view.findViewById(ViewIds.check)).isChecked();
		Iterable<BookmarkEvent> entries = this.screen.entries;
		Collection collection = new ArrayList();
		for (Object item : entries) {
			BookmarkEvent bookmarkEvent = (BookmarkEvent) item;
            // Non-item entries never count. Example: two checked items, one unchecked item and a
            // title give a count of 2.
            boolean selected = false;
            if (bookmarkEvent instanceof BookmarkItemEvent) {
				selected = ((BookmarkItemEvent) bookmarkEvent).selected;
            }
			if (selected) {
				collection.add(item);
			}
		}
		
		Function1<? super Integer, Unit> onSelectionChanged = this.screen.onSelectionChanged;
		if (onSelectionChanged != null) {
			onSelectionChanged.invoke(Integer.valueOf(collection.size()));
		}
	}

	public SelectionCheckListener(BookmarkAdapter bookmarkAdapter, BookmarkItemEvent bookmarkItem) {
		this.screen = bookmarkAdapter;
		this.item = bookmarkItem;
	}

	public final BookmarkAdapter screen;
	public final BookmarkItemEvent item;
}
