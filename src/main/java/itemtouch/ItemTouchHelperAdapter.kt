package itemtouch

/**
 * Is told when a list item was moved by dragging or removed by swiping.
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
