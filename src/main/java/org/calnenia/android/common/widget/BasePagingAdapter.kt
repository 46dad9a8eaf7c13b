/*
 * Adapts a flat item list to a RecyclerView, with an optional header row at position 0 and a
 * loading footer as the last row while more pages are expected. Subclasses supply the item layout
 * and item holders, and the header and footer hooks throw unless overridden. The item list is
 * locked on itself when read or changed, and each change calls notifyDataSetChanged.
 */
package org.calnenia.android.common.widget

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.R
import org.calnenia.android.common.widget.paging.IPagingBaseAdapter

abstract class BasePagingAdapter(private val items: List<Any>, private val hasHeader: Boolean, private val supportsPaging: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), IPagingBaseAdapter<Any> {

  companion object {
    /**
     * Negative ids keep header and footer apart from the regular row type 0.
     */
    private const val TYPE_HEADER = -1
    private const val TYPE_FOOTER = -2
    private const val TYPE_REGULAR_ROW = 0
  }

  /**
   * Has an effect only when supportsPaging is true; hasMoreItems combines the two.
   */
  private var hasMoreItemsInternal = false
  /**
   * Holds the inflated header View, set each time onCreateViewHolder makes a header holder; null
   * before that.
   */
  private var header: Any? = null

  @SuppressLint("NotifyDataSetChanged")
  override fun addMoreItems(newItems: List<Any>) {
    val currentItems = this.items
    // With a read-only list, new items are dropped and nothing is notified.
    if (currentItems is MutableList<Any>) {
      synchronized(currentItems) { currentItems.addAll(newItems) }
      notifyDataSetChanged()
    }
  }

  protected open fun createNewFooterViewHolderInstance(view: View): RecyclerView.ViewHolder {
    throw IllegalStateException("No implementation for createNewFooterViewHolderInstance()")
  }

  /**
   * Receives the inflated header view that was just stored in header.
   */
  protected open fun createNewHeaderViewHolderInstance(header: Any?): RecyclerView.ViewHolder {
    throw IllegalStateException("No implementation for createNewHeaderViewHolderInstance()")
  }

  protected abstract fun createNewItemViewHolderInstance(view: View): RecyclerView.ViewHolder

  override fun getCoreItemCount(): Int {
    return items.size
  }

  fun getHeader(): Any? {
    return if (!hasHeader) null else header
  }

  @LayoutRes
  protected open fun getHeaderLayoutResId(): Int {
    return 0
  }

  fun getItem(position: Int): Any? {
    // The header position has no item behind it.
    if (this.hasHeader && position == 0) {
      return null
    }
    synchronized(this.items) {
      val index = (if (this.hasHeader) 1 else 0)
      // With a header and 3 items, positions 1 to 3 map to indices 0 to 2, and position 4 (the
      // footer) gives null.
      return if (index <= position && position <= this.items.size - 1 + index) {
        this.items[position - index]
      } else null
    }
  }

  override fun getItemCount(): Int {
    synchronized(this.items) {
      var baseSize = this.items.size
      // For example, 5 items with a header and more pages pending give 7 rows.
      baseSize = if (this.hasHeader && this.hasMoreItems()) {
        baseSize + 2
      } else if (this.hasHeader || this.hasMoreItems()) {
        baseSize + 1
      } else {
        baseSize
      }
      return baseSize
    }
  }

  @LayoutRes
  protected abstract fun getItemLayoutResId(): Int

  override fun getItemViewType(position: Int): Int {
    return if (this.hasHeader && position == 0) {
      TYPE_HEADER
    } else if (this.hasMoreItems() && position == itemCount - 1) {
      TYPE_FOOTER
    } else {
      TYPE_REGULAR_ROW
    }
  }

  override fun hasHeader(): Boolean {
    return this.hasHeader
  }

  override fun hasMoreItems(): Boolean {
    return this.supportsPaging && this.hasMoreItemsInternal
  }

  protected open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
    throw IllegalStateException("No implementation for onBindHeaderViewHolder()")
  }

  protected abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (this.hasHeader && position == 0) {
      this.onBindHeaderViewHolder(holder)
    } else if (holder.itemViewType != TYPE_FOOTER) {
      this.onBindItemViewHolder(holder, position)
    }
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(viewGroup.context)
    if (this.hasHeader && viewType == TYPE_HEADER) {
      val headerResId = this.getHeaderLayoutResId()
      // Throws IllegalArgumentException if a subclass with a header keeps the default layout id of
      // 0.
      require(headerResId != 0)
      this.header = inflater.inflate(headerResId, viewGroup, false)
      return this.createNewHeaderViewHolderInstance(this.header)
    } else if (this.hasMoreItems() && viewType == TYPE_FOOTER) {
      return this.createNewFooterViewHolderInstance(inflater.inflate(R.layout.loading_view, viewGroup, false))
    } else {
      return this.createNewItemViewHolderInstance(inflater.inflate(this.getItemLayoutResId(), viewGroup, false))
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  fun removeItemAt(position: Int) {
    synchronized(this.items) {
      // Position here is a list index with no header offset; an index out of range or a read-only
      // list leaves everything unchanged.
      if (position >= 0 && position < this.items.size && this.items is MutableList<*>) {
        (this.items as MutableList<*>).removeAt(position)
        notifyDataSetChanged()
      }
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  override fun setHasMoreItems(hasMoreItems: Boolean) {
    // When paging is unsupported, the call is ignored and no refresh happens.
    if (this.supportsPaging) {
      this.hasMoreItemsInternal = hasMoreItems
      notifyDataSetChanged()
    }
  }
}
