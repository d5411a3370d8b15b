/*
 * A tap on a bookmark row either hands that bookmark to the registered click callback or, in edit
 * mode, opens a rename dialog for it. The row view is turned into an index into the adapter's
 * entries list, so that list must stay in step with what the recycler view shows. In the dialog, a
 * RenameTextWatcher enables or disables OK as the text changes, OK writes the entered text into
 * the bookmark and passes it to the view model's update, and Cancel closes the dialog through a
 * DismissClickListener.
 */
package app.bookmark.overview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.event.BookmarkEvent;
import app.bookmarks.event.BookmarkItemEvent;

import de.garvatia.extensible.bookmarks.data.Bookmark;

import kotlin.jvm.internal.Intrinsics;

/**
 * click listener for the bookmark elements
 */
public final class BookmarkClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		RecyclerView recyclerView = screen.recyclerView;
		if (recyclerView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
			throw null;
		}
		// getChildAdapterPosition gives the tapped row's adapter index, which is used directly on
		// entries; entries that are not BookmarkItemEvent, such as titles, do nothing on a tap.
		final BookmarkEvent event = screen.entries.get(recyclerView.getChildAdapterPosition(view));
		if (event instanceof BookmarkItemEvent) {
            if (!screen.editMode) {
                BookmarkRegistry.accessor.dispatchBookmark(((BookmarkItemEvent) event).bookmark);
                return;
            }
			ViewGroup listView = screen.recyclerView;
			if (listView == null) {
				Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
				throw null;
			}
			Context context = listView.getContext();
			// The dialog is shown before its fields are looked up because its views exist only
			// once it is shown. The watcher is added before the initial title is set, so setText
			// already runs it and OK starts enabled or disabled to match that title.
			final AlertDialog dialog = new AlertDialog.Builder(context).setView(LayoutIds.dialog_rename).show();
			Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
			((EditText) dialog.findViewById(ViewIds.rename)).addTextChangedListener(new RenameTextWatcher(dialog, view));
			((EditText) dialog.findViewById(ViewIds.rename)).setText(BookmarkClickListener.this.initialTitle);
			( (Button) dialog.findViewById(ViewIds.positive)).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					((BookmarkItemEvent) event).bookmark.setTitle(((EditText) dialog.findViewById(ViewIds.rename)).getText().toString());
					// The bookmark is passed as a one-element array, and the dialog is dismissed
					// only after update returns.
					screen.bookmarkViewModel.update(new Bookmark[]{((BookmarkItemEvent) event).bookmark});
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(ViewIds.negative)).setOnClickListener(new DismissClickListener(dialog));
		}
	}

	public BookmarkClickListener(BookmarkAdapter bookmarkAdapter, String initialTitle) {
		this.screen = bookmarkAdapter;
		this.initialTitle = initialTitle;
	}

	/**
	 * The adapter's recyclerView, entries, editMode and bookmarkViewModel are read on each click,
	 * not copied here.
	 */
	public final BookmarkAdapter screen;
	/**
	 * Text for the rename field, taken from the constructor rather than from the clicked bookmark.
	 */
	public final String initialTitle;
}
