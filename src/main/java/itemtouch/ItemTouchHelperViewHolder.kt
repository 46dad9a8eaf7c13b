package itemtouch

/**
 * A list item view holder that shows when it is being dragged or swiped.
 */
interface ItemTouchHelperViewHolder {
    fun onItemSelected()

    fun onItemClear()
}
