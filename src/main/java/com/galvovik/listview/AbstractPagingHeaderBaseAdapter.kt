/*
 * Adds a loading footer row after the basic items of a header-aware RecyclerView adapter while
 * hasMoreItems is true. getItemCount reserves one slot past getBasicItemCount, getItemViewType
 * tags that slot as TYPE_FOOTER, and onCreateViewHolder inflates the loading layout for it through
 * the subclass factory. onBindViewHolder skips that slot, so subclasses only bind basic items.
 * Callers toggle the flag with setHasMoreItems and append pages with addMoreItems; both refresh
 * the whole list.
 */
package com.galvovik.listview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.calnenia.android.common.R
import org.calnenia.android.common.widget.AbstractHeaderBaseAdapter

abstract class AbstractPagingHeaderBaseAdapter<V : RecyclerView.ViewHolder, H, T>(items: List<T>) : AbstractHeaderBaseAdapter<V, H, T>(items), IPagingBaseAdapter<T> {

    private var hasMoreItems = false

    override fun getItemViewType(position: Int): Int {
        // With 10 basic items and the flag set, position 10 is the footer and positions 0 to 9
        // fall through to the superclass.
        return if (position == getBasicItemCount() && useFooter()) {
            TYPE_FOOTER
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): V {
        if (viewType == TYPE_FOOTER){
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.loading_view, viewGroup, false)
            return createNewFooterViewHolderInstance(view)
        }else{
            return super.onCreateViewHolder(viewGroup, viewType)
        }
    }

    private fun useFooter(): Boolean {
        return hasMoreItems()
    }


    override fun getItemCount(): Int {
        var itemCount = getBasicItemCount()
        if (useFooter()) {
            itemCount++
        }
        return itemCount
    }

    override fun getBasicItemCount(): Int {
        // getItemCount is overridden here, so the base count has to come from super, or the footer
        // would be counted inside the basic count.
        return super.getItemCount()
    }

    override fun setHasMoreItems(hasMoreItems: Boolean) {
        this.hasMoreItems = hasMoreItems
        // The footer appears or disappears at the end of the list, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    override fun addMoreItems(newItems: List<T>) {
        // The append runs while holding the items list's lock; the refresh runs after the lock is
        // released.
        synchronized(items) {
            items.addAll(newItems)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: V, position: Int) {
        // Only the footer position with the footer type is skipped; its loading view stays as
        // inflated.
        if (position != getBasicItemCount() || holder.itemViewType != TYPE_FOOTER) {
            onBindBasicItemView(holder, position)
        }
    }

    override fun hasMoreItems(): Boolean {
        return hasMoreItems
    }

    protected abstract fun createNewFooterViewHolderInstance(view: View): V

    abstract fun onBindBasicItemView(holder: V, position: Int)

    companion object {

        // This value must differ from every view type the superclass returns, because
        // getItemViewType and onCreateViewHolder route on equality with it.
        private const val TYPE_FOOTER = Integer.MIN_VALUE
    }

}
