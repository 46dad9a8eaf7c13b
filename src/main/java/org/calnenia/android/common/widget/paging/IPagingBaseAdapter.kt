/*
 * Contract for adapters that append pages and track header and loading-footer state.
 */
package org.calnenia.android.common.widget.paging

interface IPagingBaseAdapter<T> {

  fun addMoreItems(newItems: List<T>)

  fun getCoreItemCount(): Int

  fun hasHeader(): Boolean

  fun hasMoreItems(): Boolean

  fun setHasMoreItems(hasMoreItems: Boolean)
}
