/*
 * Hosts the bookmark list for the package id passed in the fragment arguments. In onStart it
 * observes two LiveData streams from the view model. The filtered stream supplies user-set
 * favourites at the top, and the full stream supplies a header and the remaining rows below it.
 * Each observer removes only its own share of adapter.entries before inserting the new rows. An
 * ItemTouchHelper handles swiping (left deletes, right toggles edit mode) and drag reordering, and
 * saves the new order when a drag ends. The share and delete buttons act on checked bookmarks and
 * slide according to whether any are checked.
 */
package app.bookmark.overview

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.porsche.de.goodtoknow.R
import de.garvatia.extensible.bookmarks.data.Bookmark
import app.bookmarks.db.BookmarkViewModel
import app.bookmarks.event.BookmarkItemEvent
import app.bookmarks.event.TitleEvent
import app.bookmarks.listener.BookmarkFilter
import app.overview.ui.OverviewItemView
import java.util.Collections

class BookmarkOverviewFragment : Fragment(), BookmarkFilter {

    /**
     * Obtained in onCreateView and scoped to this fragment; onStart depends on it having been set
     * there.
     */
    private lateinit var bookmarkViewModel: BookmarkViewModel
    lateinit var adapter: BookmarkAdapter

    /**
     * Each flip is pushed to the adapter through applyEditMode in toggleEditMode.
     */
    private var editMode = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_overview, container, false)

        bookmarkViewModel = ViewModelProviders.of(this).get(BookmarkViewModel::class.java)

        adapter = BookmarkAdapter(bookmarkViewModel)

        // A selection count of zero slides both buttons out by the translation dimension, and any
        // other count brings them back to 0.
        adapter.onSelectionChanged = { selectionSize ->
            if (selectionSize == 0) {
                animateFabs(true)
            } else {
                animateFabs(false)
            }
        }

        view.findViewById<RecyclerView>(R.id.bookmark_list).apply {
            adapter = this@BookmarkOverviewFragment.adapter
        }

        // The zero directions passed here are replaced per row by getDragDirs and getSwipeDirs
        // below.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, 0) {

            // One drawable is reused for every frame, and its colour and bounds are reset on each
            // call.
            private val mBackground = ColorDrawable()

            // Holds the action state from the previous onSelectedChanged call so the end of a drag
            // can be detected.
            var actionState = 0
            var iconDrawable: Drawable? = null

            // Paints a coloured strip as wide as the swipe distance behind the row, with an icon
            // at the exposed edge. For example, with left 0, right 1080 and dX -300, the red strip
            // spans 780 to 1080 and the delete icon sits flush right.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                val itemView = viewHolder.itemView
                val iconMargin = 0
                val iconTop = itemView.top + iconMargin
                val iconBottom = itemView.bottom - iconMargin

                if (dX > 0) {

                    iconDrawable = resources.getDrawable(R.drawable.ic_edit_white)

                    iconDrawable?.let {
                        val iconLeft = itemView.left + iconMargin
                        val iconRight = itemView.left + iconMargin + it.intrinsicHeight

                        it.setBounds(iconLeft, iconTop, iconRight, iconBottom)

                        mBackground.color = resources.getColor(R.color.grey)

                        mBackground.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                    }
                } else if (dX < 0) {

                    iconDrawable = resources.getDrawable(R.drawable.ic_delete_swipe)

                    iconDrawable?.let {
                        val iconLeft = itemView.right - iconMargin - it.intrinsicWidth
                        val iconRight = itemView.right - iconMargin

                        it.setBounds(iconLeft, iconTop, iconRight, iconBottom)

                        mBackground.color = resources.getColor(R.color.red)

                        mBackground.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                    }

                } else { // view is unSwiped
                    // A zero offset collapses the background to empty bounds, so it paints
                    // nothing.
                    mBackground.setBounds(0, 0, 0, 0)
                }

                mBackground.draw(c)

                if (iconDrawable != null) {
                    iconDrawable?.draw(c)
                }
            }

            // Only bookmark rows produce a bookmark here, and headers cannot be swiped because
            // getSwipeDirs returns 0 for them.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // Get corresponding event & bookmark from where it was swiped
                var bookmark: Bookmark? = null

                val adapter = this@BookmarkOverviewFragment.adapter

                (adapter.entries[viewHolder.adapterPosition] as? BookmarkItemEvent)?.let {
                    bookmark = it.bookmark
                }

                if (bookmark != null) {
                    // Left deletes, right toggles edit mode.
                    if (direction == ItemTouchHelper.LEFT) {

                        // The row is not removed here; it disappears when the observers rebuild
                        // entries from the updated data.
                        bookmarkViewModel.delete(bookmark!!)

                    } else if (direction == ItemTouchHelper.RIGHT) {

                        // Rebinding the swiped row brings it back into place instead of leaving it
                        // swiped off.
                        adapter.notifyItemChanged(viewHolder.adapterPosition)

                        toggleEditMode()

                        // Fires the row's BookmarkClickListener, which is set in onBindViewHolder,
                        // only when the toggle has just turned edit mode on.
                        if (editMode) {
                            viewHolder.itemView.callOnClick()
                        }
                    }
                }
            }

            // Dragging is allowed only while the adapter's headerView is set; returning 0 disables
            // it.
            override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

                val adapter = recyclerView.adapter

                if (adapter is BookmarkAdapter && adapter.headerView != null) {
                    return ItemTouchHelper.UP or ItemTouchHelper.DOWN
                }

                return 0
            }

            // Only OverviewItemView rows can be swiped, so the inflated header cannot.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

                if (viewHolder.itemView is OverviewItemView) {
                    return ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                }

                return 0
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {

                val firstPos = viewHolder.adapterPosition
                val secondPos = target.adapterPosition

                val adapter = this@BookmarkOverviewFragment.adapter

                val firstEntry = adapter.entries[firstPos]
                val secondEntry = adapter.entries[secondPos]

                fun swap() {
                    Collections.swap(adapter.entries, firstPos, secondPos)
                    adapter.notifyItemMoved(firstPos, secondPos)
                }

                // A bookmark dropped onto the header is a move between sections. Moving down,
                // where firstPos <= secondPos, refreshes the list so the row snaps back. Moving up
                // marks the bookmark as set by the user and lets the swap carry it past the
                // header.
                if (firstEntry is BookmarkItemEvent && secondEntry is TitleEvent) {
                    // Stop inserting bookmarks over fav + recent divider

                    if (firstPos <= secondPos) {
                        // ... fav is moved into recent: refresh instead of moving
                        adapter.notifyDataSetChanged()
                        return true
                    } else {
                        // ... recent bookmark is moved into favs
                        firstEntry.bookmark.isSetByUser = true
                    }

                } else if (firstEntry is BookmarkItemEvent && secondEntry is BookmarkItemEvent) {
                    // The two bookmarks take each other's list positions as their order index, and
                    // the header counts in these positions. For example, dragging from 3 to 2
                    // gives the dragged bookmark 2 and the other bookmark 3.
                    firstEntry.bookmark.orderIndex = secondPos
                    secondEntry.bookmark.orderIndex = firstPos
                }

                swap()

                return true
            }

            // Reacts only to a change from drag to idle, then saves every bookmark in its current
            // list order in a single update call. This is how the orderIndex and isSetByUser
            // values changed in onMove are stored.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)

                if (this.actionState == ItemTouchHelper.ACTION_STATE_DRAG && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {

                    // onMove with dragging finished

                    val newBookmarkOrder = mutableListOf<Bookmark>()

                    adapter.entries.forEach { event ->
                        this.run {
                            (event as? BookmarkItemEvent)?.let {
                                val bookmark = it.bookmark
                                newBookmarkOrder.add(bookmark)
                            }
                        }
                    }

                    bookmarkViewModel.update(*newBookmarkOrder.toTypedArray())
                }

                // Remembers the current state for the next comparison.
                this.actionState = actionState
            }
        }).also {
            it.attachToRecyclerView(view.findViewById(R.id.bookmark_list))
        }

        view.findViewById<RecyclerView>(R.id.bookmark_list).addItemDecoration(
                DividerItemDecoration(
                        context,
                        DividerItemDecoration.VERTICAL
                )
        )

        // The share button is kept only when BookmarkRegistry.accessor reports that sharing is
        // possible; otherwise it is hidden.
        if (BookmarkRegistry.accessor.canShare()) {
            view.findViewById<FloatingActionButton>(R.id.fab_share).setOnClickListener {
                BookmarkRegistry.accessor.share(adapter.getCheckedBookmarks())
            }
        } else {
            view.findViewById<FloatingActionButton>(R.id.fab_share).hide()
        }

        // Deletes each checked bookmark separately; the observers then rebuild the list.
        view.findViewById<FloatingActionButton>(R.id.fab_delete).setOnClickListener {
            adapter.getCheckedBookmarks().forEach { bookmark ->
                bookmarkViewModel.delete(bookmark)
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing without the package id argument. Removing this fragment's observers before
     * observing again keeps a repeated onStart from stacking a second observer on the LiveData
     * returned here.
     */
    override fun onStart() {
        super.onStart()

        arguments?.getString("BOOKMARK_FRAGMENT_PACKAGE_ID")?.let {

            val packageId = it

            bookmarkViewModel.getPackageBookmarksFiltered(packageId).removeObservers(this)

            // Replaces only the favourites at index 0 and leaves the header and the rows below it
            // untouched.
            bookmarkViewModel.getPackageBookmarksFiltered(packageId).observe(this, Observer<List<Bookmark>> { bookmarks ->

                // Replace the favourite entries at the top of the list
                adapter.entries.removeAll { entry -> entry is BookmarkItemEvent && entry.bookmark.isSetByUser }
                adapter.insertBookmarks(bookmarks, 0)

                // The buttons slide out when no remaining entry is checked.
                val allowAdd = adapter.getCheckedBookmarks().none()
                animateFabs(allowAdd)

                updateEmptyView()
            })

            bookmarkViewModel.getPackageBookmarks(packageId).removeObservers(this)

            // Replaces the header and the non-favourite rows; the header string reads its context
            // from adapter.recyclerView, which was set when the adapter was assigned.
            bookmarkViewModel.getPackageBookmarks(packageId).observe(this, Observer<List<Bookmark>> { bookmarks ->

                // Replace the header and the entries below it
                adapter.entries.removeAll { entry -> entry is TitleEvent || (entry is BookmarkItemEvent && !entry.bookmark.isSetByUser) }

                // The header is added only when there are rows to put under it, so an empty result
                // leaves only favourites.
                if (bookmarks.isNotEmpty()) {
                    adapter.entries.add(TitleEvent(adapter.recyclerView.context.getString(R.string._new)))
                }

                adapter.insertBookmarks(bookmarks, adapter.entries.size)

                val allowAdd = adapter.getCheckedBookmarks().none()
                animateFabs(allowAdd)

                updateEmptyView()
            })
        }
    }

    /**
     * Leaving edit mode always slides the buttons out, while entering it brings them back only if
     * something is already checked.
     */
    fun toggleEditMode() {
        editMode = !editMode

        if (!editMode) {
            animateFabs(true)
        } else if (adapter.getCheckedBookmarks().isNotEmpty()) {
            animateFabs(false)
        }

        adapter.applyEditMode(editMode)
    }

    /**
     * itemCount includes the header entry, so a list holding only the header still counts as
     * non-empty.
     */
    private fun updateEmptyView() {

        if (adapter.itemCount > 0) {
            requireView().findViewById<TextView>(R.id.empty_list_hint).also { it.visibility = View.GONE }
            requireView().findViewById<RecyclerView>(R.id.bookmark_list).also { it.visibility = View.VISIBLE }
        } else {
            requireView().findViewById<TextView>(R.id.empty_list_hint).also { it.visibility = View.VISIBLE }
            requireView().findViewById<RecyclerView>(R.id.bookmark_list).also { it.visibility = View.GONE }
        }
    }

    /**
     * When allowAdd is true, both buttons move to the translation dimension and the delete button
     * starts 100 ms after the share button. When it is false, both return to 0 and the share
     * button follows the delete button by 100 ms. Each move lasts 200 ms.
     */
    private fun animateFabs(allowAdd: Boolean) {

        val first = if (allowAdd) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_delete)
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.fab_share)
        }

        val second = if (allowAdd) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_share)
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.fab_delete)
        }

        val translation = if (allowAdd) {
            resources.getDimension(R.dimen.fab_menu_translation_value)
        } else {
            0f
        }

        first.animate().translationX(translation).setDuration(200).apply {
            setStartDelay(100)
        }

        second.animate().translationX(translation).setDuration(200).apply {
            setStartDelay(0)
        }
    }
}
