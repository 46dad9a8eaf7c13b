/*
 * Lays out a list as an optional header at position 0, then one row per item, then a loading
 * footer while paging reports more items. getItemCount and getItemViewType derive each row's kind
 * from hasHeader and hasMoreItems(). onCreateViewHolder inflates that kind's layout and hands it
 * to the subclass factories. setHasMoreItems adds or drops the footer.
 */
package org.calnenia.android.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.R

/**
 * A recycler view adapter over a list, like [BasePagingAdapter] but typed: an optional header at
 * position 0, then the items, then a loading footer while more items are expected (paging).
 */
abstract class AbstractListRecyclerViewAdapter<T, VH : RecyclerView.ViewHolder>(
    private val items: List<T>,
    private val hasHeader: Boolean,
    private val supportsPaging: Boolean,
) : RecyclerView.Adapter<VH>() {

    companion object {
        /**
         * Header and footer types are negative so they never clash with the regular row type 0
         * that onCreateViewHolder falls back to.
         */
        private const val TYPE_HEADER = -1
        private const val TYPE_FOOTER = -2
        private const val TYPE_REGULAR_ROW = 0
    }

    /**
     * Only counts while supportsPaging is true, as read through hasMoreItems().
     */
    private var hasMoreItems = false

    @get:LayoutRes
    protected abstract val itemLayoutResId: Int

    protected abstract fun createNewItemViewHolderInstance(view: View): VH

    protected abstract fun onBindItemViewHolder(holder: VH, position: Int)

    /**
     * Subclasses with a header must override this and [headerLayoutResId], or creating the header
     * throws.
     */
    protected open fun createNewHeaderViewHolderInstance(view: View): VH {
        throw IllegalStateException("No implementation for createNewHeaderViewHolderInstance()")
    }

    @get:LayoutRes
    protected open val headerLayoutResId: Int
        get() = 0

    protected open fun onBindHeaderViewHolder(holder: VH) {
        throw IllegalStateException("No implementation for onBindHeaderViewHolder()")
    }

    /**
     * Subclasses that call setHasMoreItems(true) must override this, because the footer row is
     * inflated from loading_view and created here.
     */
    protected open fun createNewFooterViewHolderInstance(view: View): VH {
        throw IllegalStateException("No implementation for createNewFooterViewHolderInstance()")
    }

    fun hasMoreItems(): Boolean = supportsPaging && hasMoreItems

    fun setHasMoreItems(hasMoreItems: Boolean) {
        if (supportsPaging) {
            this.hasMoreItems = hasMoreItems
            // The whole list is redrawn because the footer row appears or disappears.
            notifyDataSetChanged()
        }
    }

    /**
     * Example: 5 items with a header and more items expected give 7 rows: header at 0, items at 1
     * to 5, footer at 6.
     */
    override fun getItemCount(): Int =
        items.size + (if (hasHeader) 1 else 0) + (if (hasMoreItems()) 1 else 0)

    override fun getItemViewType(position: Int): Int =
        if (hasHeader && position == 0) {
            TYPE_HEADER
        } else if (hasMoreItems() && position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_REGULAR_ROW
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> createNewHeaderViewHolderInstance(inflater.inflate(headerLayoutResId, parent, false))
            TYPE_FOOTER -> createNewFooterViewHolderInstance(inflater.inflate(R.layout.loading_view, parent, false))
            else -> createNewItemViewHolderInstance(inflater.inflate(itemLayoutResId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (hasHeader && position == 0) {
            onBindHeaderViewHolder(holder)
        } else if (holder.itemViewType != TYPE_FOOTER) {
            // The position still counts the header, so with a header the item index is position -
            // 1; footer rows get no binding.
            onBindItemViewHolder(holder, position)
        }
    }
}
