/*
 * Shows a bookmark list as one flat list of entries that mixes TitleEvent headers with
 * BookmarkItemEvent rows, and picks the view type from the class of each entry. Header entries use
 * an inflated layout and bookmark entries use an OverviewItemView. Binding fills in the title,
 * hint and checkbox and installs listeners that receive this adapter. The fragment edits entries
 * directly and then calls insertBookmarks, which redraws the whole list. editMode reaches
 * on-screen rows through applyEditMode and reaches rows that appear later through
 * onViewAttachedToWindow.
 */
package app.bookmark.overview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.porsche.de.goodtoknow.R
import de.garvatia.extensible.bookmarks.data.Bookmark
import app.bookmarks.db.BookmarkViewModel
import app.bookmarks.event.BookmarkEvent
import app.bookmarks.event.BookmarkItemEvent
import app.bookmarks.event.TitleEvent
import app.bookmarks.listener.BookmarkTag
import app.overview.ui.OverviewItemView

class BookmarkAdapter(@JvmField val bookmarkViewModel: BookmarkViewModel) : RecyclerView.Adapter<BookmarkAdapter.ItemViewHolder>(), BookmarkTag {

    /**
     * The view type comes only from the class of the entry: TitleEvent gives 0 and anything else
     * gives 1.
     */
    private val itemViewType = 1
    private val headerViewType = 0

    @JvmField
    internal var editMode = false

    @JvmField
    var onSelectionChanged: ((Int) -> Unit)? = null

    /**
     * Nothing here assigns this field; the fragment's getDragDirs allows dragging only while it is
     * non-null.
     */
    @JvmField
    internal var headerView: View? = null

    // Initialized in onAttachedToRecyclerView
    lateinit var recyclerView: RecyclerView

    /**
     * This list is shared with the fragment, which mutates it in place, so every change must be
     * followed by a notify call or positions go out of step.
     */
    @JvmField
    internal var entries = mutableListOf<BookmarkEvent>()

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * RecyclerView.setAdapter triggers this call, so recyclerView is set before applyEditMode or
     * the fragment's observers read it.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView

        (recyclerView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
        }
    }

    override fun getItemViewType(position: Int): Int {

        if (entries[position] is TitleEvent) {
            return headerViewType
        }

        return itemViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        val rootView: View

        if (viewType == headerViewType) {

            rootView = LayoutInflater.from(parent.context).inflate(
                    R.layout.fragment_overview_header,
                    parent,
                    false
            )

        } else {
            rootView = OverviewItemView(parent.context)
        }

        return ItemViewHolder(rootView)
    }

    /**
     * Applies the current editMode to rows scrolled in or recycled after applyEditMode ran,
     * because that method only reaches holders that are laid out.
     */
    override fun onViewAttachedToWindow(holder: ItemViewHolder) {

        if (holder.view is OverviewItemView) {
            holder.view.setLayout(editMode)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val event = entries[position]

        // Checks both the holder type and the entry class, so a holder whose type does not match
        // its entry is left unbound.
        if (holder.itemViewType == itemViewType && event is BookmarkItemEvent) {

            val view = holder.view as OverviewItemView
            val bookmark = event.bookmark
            val name = bookmark.title

            view.findViewById<TextView>(R.id.title).text = name
            view.findViewById<TextView>(R.id.edit_title).also {
                it.hint = name
                // Stores the position from bind time on the edit field.
                it.tag = position
            }

            view.findViewById<CheckBox>(R.id.check).also {
                it.isChecked = event.selected
            }

            // Listeners are reinstalled on every bind because holders are recycled across entries;
            // each listener captures the current event.
            view.findViewById<CheckBox>(R.id.check)
                    .setOnClickListener(SelectionCheckListener(this, event))

            view.findViewById<ImageView>(R.id.handle)
                    .setOnTouchListener(TouchTrackListener(this))

            view.setOnClickListener(BookmarkClickListener(this, name))

        } else if (holder.itemViewType == headerViewType && event is TitleEvent) {

            val view = holder.view
            val title = event.title

            fun setTitle(title: String) {
                view.findViewById<TextView>(R.id.title).text = title
            }

            setTitle(title)
        }
    }

    /**
     * Keeps list order, skips headers and returns an empty list when nothing is selected.
     */
    fun getCheckedBookmarks(): List<Bookmark> {
        return entries.filterIsInstance(BookmarkItemEvent::class.java).filter {
            it.selected
        }.map { it.bookmark }
    }

    /**
     * Wraps each Bookmark in a new event; position must lie in 0..entries.size or addAll throws.
     */
    fun insertBookmarks(bookmarks: List<Bookmark>, position: Int) {

        entries.addAll(position, bookmarks.map { BookmarkItemEvent(it) }.toList())

        notifyDataSetChanged()
    }

    /**
     * Requires recyclerView to be set; only holders currently laid out are found, and rows laid
     * out later pick up the mode in onViewAttachedToWindow.
     */
    internal fun applyEditMode(enabled: Boolean) {

        editMode = enabled

        for (i in 0 until itemCount) {

            if (recyclerView.findViewHolderForAdapterPosition(i) !is ItemViewHolder) {
                continue
            }

            val holder = recyclerView.findViewHolderForAdapterPosition(i) as ItemViewHolder

            if (holder.view is OverviewItemView) {
                holder.view.setLayout(enabled)
            }
        }
    }

    class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
