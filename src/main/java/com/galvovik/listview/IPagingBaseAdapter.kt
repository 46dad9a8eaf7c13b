/*
 * Paging contract: basic item count, a more-items flag and appending pages.
 */
package com.galvovik.listview

interface IPagingBaseAdapter<in T> {

    fun getBasicItemCount(): Int

    fun setHasMoreItems(hasMoreItems: Boolean)

    fun addMoreItems(newItems: List<T>)

    fun hasMoreItems(): Boolean
}
